/*
 * Adapts the shared copy engine to a MySQL target through hooks that the base class calls.
 * configureSession and disableConstraints switch the target session's foreign key and unique
 * checks off, and enableConstraints switches them back on; each commits only when autocommit is
 * off. inspectVirtualColumns marks generated columns on the table metadata by reading the target's
 * information_schema, so later steps can tell them apart. Every hook runs on the connection it is
 * given and holds no state of its own.
 */
package com.valbetia.dbtools.datasyphon.core.database.mysql.engine;

import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.engine.AbstractCopyEngine;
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
 * Implementation of CopyEngine for MySQL databases.
 */
public class MySqlCopyEngine extends AbstractCopyEngine {

    private static final Logger logger = LoggerFactory.getLogger(MySqlCopyEngine.class);

    public MySqlCopyEngine(CopyTaskConfig config, Consumer<CopyProgressEvent> progressListener, 
                           ErrorResolutionHandler errorResolutionHandler) {
        super(config, progressListener, errorResolutionHandler);
    }

    @Override
    protected String getEngineName() {
        return "MySqlCopyEngine";
    }

    @Override
    protected void configureSession(Connection targetConn, DatabaseDialect targetDialect) throws SQLException {
        // Foreign key checks are off from the start, so that Drop & Recreate can drop a parent
        // table and an index that a foreign key uses can be rebuilt; enableConstraints turns them
        // back on after the data phase.
        try (Statement stmt = targetConn.createStatement()) {
            stmt.execute("SET FOREIGN_KEY_CHECKS = 0;");
        }
    }

    @Override
    protected void disableConstraints(Connection targetConn, DatabaseDialect targetDialect, 
                                      String targetSchema, List<TableMetadata> sortedTables) {
        emit(CopyProgressEvent.log("Disabling FOREIGN_KEY_CHECKS and UNIQUE_CHECKS on Target MySQL..."));
        try (Statement stmt = targetConn.createStatement()) {
            stmt.execute("SET FOREIGN_KEY_CHECKS = 0;");
            // UNIQUE_CHECKS = 0 lets MySQL relax uniqueness checking on secondary indexes during
            // the bulk load; a plain SET changes only this session, not other connections.
            stmt.execute("SET UNIQUE_CHECKS = 0;");
            // JDBC throws on commit() when autocommit is on, so the commit is only attempted
            // inside a manual transaction.
            if (!targetConn.getAutoCommit()) {
                targetConn.commit();
            }
        } catch (SQLException e) {
            emit(CopyProgressEvent.log("Warning: Could not disable foreign key checks on MySQL target: " + e.getMessage()));
            logger.warn("Could not disable FK checks on MySQL: {}", e.getMessage());
        }
    }

    @Override
    protected void enableConstraints(Connection targetConn, DatabaseDialect targetDialect, 
                                     String targetSchema, List<TableMetadata> sortedTables) {
        emit(CopyProgressEvent.log("Re-enabling FOREIGN_KEY_CHECKS and UNIQUE_CHECKS on Target MySQL..."));
        try (Statement stmt = targetConn.createStatement()) {
            // Mirrors disableConstraints in the same order, restoring both session checks to their
            // MySQL defaults.
            stmt.execute("SET FOREIGN_KEY_CHECKS = 1;");
            stmt.execute("SET UNIQUE_CHECKS = 1;");
            if (!targetConn.getAutoCommit()) {
                targetConn.commit();
            }
        } catch (SQLException e) {
            emit(CopyProgressEvent.log("Warning: Could not re-enable foreign key checks on MySQL target: " + e.getMessage()));
            logger.warn("Could not re-enable FK checks on MySQL: {}", e.getMessage());
        }
    }

    @Override
    protected void inspectVirtualColumns(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect, TableMetadata table, String sourceSchema, String targetSchema) {
        // If any column is already marked, the catalog lookup is skipped for the whole table, even
        // when other columns are still unmarked.
        boolean hasVirtualMarked = table.getColumns().stream().anyMatch(ColumnMetadata::isVirtualColumn);
        if (!hasVirtualMarked) {
            // The query runs on the target connection, so the target schema is preferred and the
            // source schema is the fallback; when both are null nothing is checked.
            String checkSchema = targetSchema != null ? targetSchema : sourceSchema;
            if (checkSchema != null) {
                // A column matches when EXTRA mentions GENERATED (for example "VIRTUAL GENERATED"
                // or "STORED GENERATED") or when it has a non-empty generation expression.
                String mySqlCatalogSql = "SELECT COLUMN_NAME FROM information_schema.COLUMNS " +
                                        "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND (EXTRA LIKE '%GENERATED%' OR (GENERATION_EXPRESSION IS NOT NULL AND GENERATION_EXPRESSION != ''))";
                try (PreparedStatement ps = targetConn.prepareStatement(mySqlCatalogSql)) {
                    ps.setString(1, checkSchema);
                    ps.setString(2, table.getTableName());
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            String vColName = rs.getString("COLUMN_NAME");
                            // A catalog column with no match in the metadata returns null and is
                            // ignored.
                            ColumnMetadata col = table.findColumn(vColName);
                            if (col != null) {
                                col.setVirtualColumn(true);
                                logger.info("Detected MySQL generated column: {}.{}", table.getTableName(), vColName);
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.debug("Failed to check MySQL generated columns dynamically: {}", ex.getMessage());
                }
            }
        }
    }
}
