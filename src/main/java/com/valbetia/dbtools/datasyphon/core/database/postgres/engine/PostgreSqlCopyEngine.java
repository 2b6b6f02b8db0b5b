/*
 * Adapts the shared copy pipeline for PostgreSQL by hooking three steps of the base engine. Before
 * the pipeline runs, domain definitions from a PostgreSQL source are replayed on the target
 * connection. Index creation uses an IF NOT EXISTS clause. Tables with no column marked virtual
 * are checked against the target catalog for stored generated columns. Failures in the domain and
 * generated-column steps are logged and swallowed, so they do not abort the copy, and the
 * generated-column flags are written into the shared TableMetadata for whatever reads
 * isVirtualColumn afterwards.
 */
package com.valbetia.dbtools.datasyphon.core.database.postgres.engine;

import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.engine.AbstractCopyEngine;
import com.valbetia.dbtools.datasyphon.core.database.postgres.dialect.PostgresDialect;
import com.valbetia.dbtools.datasyphon.core.engine.CopyProgressEvent;
import com.valbetia.dbtools.datasyphon.core.engine.CopyTaskConfig;
import com.valbetia.dbtools.datasyphon.core.engine.ErrorResolutionHandler;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extended Copy Engine for PostgreSQL targets/sources.
 * Supports PostgreSQL User-Defined Domains and Generated Columns.
 */
public class PostgreSqlCopyEngine extends AbstractCopyEngine {

    private static final Logger logger = LoggerFactory.getLogger(PostgreSqlCopyEngine.class);

    public PostgreSqlCopyEngine(CopyTaskConfig config, Consumer<CopyProgressEvent> progressListener, ErrorResolutionHandler errorResolutionHandler) {
        super(config, progressListener, errorResolutionHandler);
    }

    @Override
    protected String getEngineName() {
        return "PostgreSqlCopyEngine";
    }

    @Override
    protected void preExecutePipeline(Connection sourceConn, Connection targetConn,
                                      DatabaseDialect sourceDialect, DatabaseDialect targetDialect) throws SQLException {
        // Domain replay only happens when the source dialect is PostgresDialect; any other source
        // skips this step entirely.
        if (sourceDialect instanceof PostgresDialect pgSource) {
            try {
                // Each returned entry is a complete SQL statement read from the configured source
                // schema, and it is executed as-is on the target.
                List<String> domains = pgSource.extractDomains(sourceConn, config.getSourceConfig().getSchemaName());
                if (!domains.isEmpty()) {
                    emit(CopyProgressEvent.log("Pre-applying " + domains.size() + " PostgreSQL User-Defined Domains to target..."));
                    try (Statement stmt = targetConn.createStatement()) {
                        for (String dSql : domains) {
                            try {
                                // Statements run one at a time so that a single failure, such as a
                                // domain that already exists, does not stop the rest; such
                                // failures are only logged at debug level.
                                stmt.execute(dSql);
                            } catch (SQLException dEx) {
                                logger.debug("Domain execution notice: {}", dEx.getMessage());
                            }
                        }
                    }
                    // With autocommit on, each execute has already been committed, so an explicit
                    // commit is needed only when autocommit is off to make the domains durable
                    // before the pipeline continues.
                    if (!targetConn.getAutoCommit()) {
                        targetConn.commit();
                    }
                }
            } catch (Exception ex) {
                // The broad catch also covers extraction and commit errors, so the copy carries on
                // without domains instead of failing.
                logger.warn("Could not pre-apply PostgreSQL domains: {}", ex.getMessage());
            }
        }
    }

    @Override
    protected String generateIndexTargetClause(DatabaseDialect targetDialect, String targetSchema, String indexName) {
        // The schema argument is not used here; only the quoted index name follows the clause.
        return "INDEX IF NOT EXISTS " + targetDialect.quoteIdentifier(indexName);
    }

    @Override
    protected void inspectVirtualColumns(Connection sourceConn, Connection targetConn,
                                        DatabaseDialect sourceDialect, DatabaseDialect targetDialect,
                                        TableMetadata table, String sourceSchema, String targetSchema) {
        // Fallback setup for virtual columns, PostgreSQL catalog define this as attgenerated = 's'
        boolean hasVirtualMarked = table.getColumns().stream().anyMatch(ColumnMetadata::isVirtualColumn);
        // The catalog is queried only when no column is flagged yet, so a table that already has
        // any virtual column marked is left exactly as it is.
        if (!hasVirtualMarked) {
            // Uses the target schema when given and falls back to the source schema; when both are
            // null nothing is checked.
            String checkSchema = targetSchema != null ? targetSchema : sourceSchema;
            if (checkSchema != null) {
                String pgCatalogSql = "SELECT a.attname " +
                        "FROM pg_attribute a " +
                        "JOIN pg_class c ON a.attrelid = c.oid " +
                        "JOIN pg_namespace n ON c.relnamespace = n.oid " +
                        "WHERE n.nspname = ? AND c.relname = ? " +
                        "AND a.attgenerated = 's' AND NOT a.attisdropped";
                try (PreparedStatement ps = targetConn.prepareStatement(pgCatalogSql)) {
                    // Both names are lowercased to match PostgreSQL's folding of unquoted
                    // identifiers, so a table or schema created with quoted mixed-case names will
                    // not be found.
                    ps.setString(1, checkSchema.toLowerCase());
                    ps.setString(2, table.getTableName().toLowerCase());
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            String vColName = rs.getString("attname");
                            // Generated columns reported by the catalog but missing from the
                            // metadata are skipped silently.
                            ColumnMetadata col = table.findColumn(vColName);
                            if (col != null) {
                                col.setVirtualColumn(true);
                                logger.info("Detected PostgreSQL generated column: {}.{}", table.getTableName(), vColName);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // On any failure the table metadata is left unchanged and only a debug message
                    // is written.
                    logger.debug("Failed to check PostgreSQL generated columns dynamically: {}", ex.getMessage());
                }
            }
        }
    }
}
