/*
 * Supplies the SQL Server variant of the copy engine: it gives its name to the shared base class
 * and marks computed columns in a table's metadata as virtual. Flags already set by the metadata
 * profile take precedence. Only when no column is flagged does it read the SQL Server catalog
 * views on the target connection and match the returned names back to the table's columns.
 */
package com.valbetia.dbtools.datasyphon.core.database.sqlserver.engine;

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
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlServerCopyEngine extends AbstractCopyEngine {
    private static final Logger logger = LoggerFactory.getLogger(SqlServerCopyEngine.class);

    public SqlServerCopyEngine(CopyTaskConfig config, Consumer<CopyProgressEvent> progressListener, ErrorResolutionHandler errorResolutionHandler) {
        super(config, progressListener, errorResolutionHandler);
    }

    @Override
    protected String getEngineName() {
        return "SqlServerCopyEngine";
    }

    /**
     * SQL Server computed columns check.
     * Checks for virtual computed columns flag in Metadata Profile first, then dynamic sys.computed_columns catalog query.
     */
    @Override
    protected void inspectVirtualColumns(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect, TableMetadata table, String sourceSchema, String targetSchema) {
        // 1. Check if metadata profile already flagged columns (isVirtualColumn == true)
        boolean hasVirtualMarked = table.getColumns().stream().anyMatch(ColumnMetadata::isVirtualColumn);
        // If even one column is already flagged, the catalog query is skipped entirely, so a
        // profile that flags only some computed columns leaves the others unflagged.
        if (hasVirtualMarked) {
            return;
        }

        // 2. Fallback: query sys.computed_columns on the target connection
        String checkSchema = targetSchema != null ? targetSchema : sourceSchema;

        // The target schema is preferred and the source schema is the fallback; with both null the
        // lookup is skipped and no column gets flagged.
        if (checkSchema != null) {
            // The joins resolve each computed column's name by object id and column id, then
            // filter by schema name and table name, which are bound as parameters.
            String sqlServerCatalogSql =
                    "SELECT c.name FROM sys.computed_columns cc " +
                    "JOIN sys.columns c ON cc.object_id = c.object_id AND cc.column_id = c.column_id " +
                    "JOIN sys.tables t ON c.object_id = t.object_id " +
                    "JOIN sys.schemas s ON t.schema_id = s.schema_id " +
                    "WHERE s.name = ? AND t.name = ?";
            try (PreparedStatement ps = targetConn.prepareStatement(sqlServerCatalogSql)) {
                ps.setString(1, checkSchema);
                ps.setString(2, table.getTableName());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String vColName = rs.getString("name");
                        // Catalog names with no matching column in the metadata are passed over
                        // silently.
                        ColumnMetadata col = table.findColumn(vColName);
                        if (col != null) {
                            col.setVirtualColumn(true);
                            logger.info("Detected SQL Server computed column: {}.{}", table.getTableName(), vColName);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception while preparing, running or reading the query is logged at debug
                // level and swallowed, and columns flagged from rows read before the failure stay
                // flagged.
                logger.debug("Failed to check SQL Server computed columns dynamically: {}", ex.getMessage());
            }
        }
    }
}
