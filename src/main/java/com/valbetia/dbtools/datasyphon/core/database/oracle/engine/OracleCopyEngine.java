/*
 * Copy engine for Oracle targets that overrides the base copy engine's hooks for session setup,
 * table creation, virtual-column detection and value conversion. Table creation prefers the
 * source's own DDL when both sides are the same database type and otherwise uses DDL generated by
 * the target dialect. It then applies the configured varchar semantics and runs the result,
 * keeping the last statement tried in the inherited lastAttemptedTableDdl field. Virtual columns
 * are found in the target's data dictionary, and dates outside Oracle's year range are clamped
 * before they are written.
 */
package com.valbetia.dbtools.datasyphon.core.database.oracle.engine;

import com.valbetia.dbtools.datasyphon.core.database.common.cleaner.DdlCleaner;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.engine.AbstractCopyEngine;
import com.valbetia.dbtools.datasyphon.core.engine.CopyProgressEvent;
import com.valbetia.dbtools.datasyphon.core.engine.CopyTaskConfig;
import com.valbetia.dbtools.datasyphon.core.engine.ErrorResolutionHandler;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.VarcharSemantics;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OracleCopyEngine extends AbstractCopyEngine {
    private static final Logger logger = LoggerFactory.getLogger(OracleCopyEngine.class);

    public OracleCopyEngine(CopyTaskConfig config, Consumer<CopyProgressEvent> progressListener, ErrorResolutionHandler errorResolutionHandler) {
        super(config, progressListener, errorResolutionHandler);
    }

    @Override
    protected String getEngineName() { return "OracleCopyEngine"; }

    @Override
    protected void configureSession(Connection targetConn, DatabaseDialect targetDialect) throws SQLException {
        // AS_IS and null both leave the session default. Any other value's enum constant name is
        // put into the ALTER SESSION statement exactly as written. A failure only logs a warning,
        // so the copy goes on with the default length semantics.
        if (config.getVarcharSemantics() != null && config.getVarcharSemantics() != VarcharSemantics.AS_IS) {
            try (Statement stmt = targetConn.createStatement()) {
                stmt.execute("ALTER SESSION SET NLS_LENGTH_SEMANTICS = '" + config.getVarcharSemantics().name() + "'");
                emit(CopyProgressEvent.log("Configured Target Oracle session: NLS_LENGTH_SEMANTICS = " + config.getVarcharSemantics().name()));
            } catch (SQLException ex) {
                logger.warn("Could not set NLS_LENGTH_SEMANTICS on target Oracle: {}", ex.getMessage());
            }
        }
    }

    @Override
    protected void executeCreateTable(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect,
                                      DatabaseDialect targetDialect, String sourceSchema, String targetSchema,
                                      TableMetadata table) throws SQLException {
        String tableName = table.getTableName();
        String ddl = null;

        // Native DDL is only tried for copies between the same database type. Extracted text that
        // is blank or starts with "--" is treated as unusable. Extraction errors are only logged
        // at debug level, so control falls through to generated DDL.
        if (sourceDialect.getDatabaseType() == targetDialect.getDatabaseType()) {
            try {
                String nativeDdl = sourceDialect.extractObjectDdl(sourceConn, sourceSchema, tableName, "TABLE");
                if (nativeDdl != null && !nativeDdl.isBlank() && !nativeDdl.startsWith("--")) {
                    ddl = adaptNativeDdl(nativeDdl, sourceSchema, targetSchema);
                }
            } catch (Exception ex) {
                logger.debug("Native DDL extraction failed for table {}: {}", tableName, ex.getMessage());
            }
        }

        if (ddl == null || ddl.isBlank()) {
            ddl = targetDialect.generateCreateTableDdl(table, targetSchema);
        }

        // Runs whenever a semantics value is set, AS_IS included, and on either kind of DDL.
        if (config.getVarcharSemantics() != null) {
            ddl = DdlCleaner.applyVarcharSemantics(ddl, config.getVarcharSemantics());
        }

        // With no DDL, the method only emits a warning event and returns without throwing, so the
        // caller gets no exception for the table.
        if (ddl == null || ddl.isBlank()) {
            emit(CopyProgressEvent.log("Warning: No DDL could be generated for table: " + tableName));
            return;
        }

        String execDdl = cleanDdlForJdbc(ddl, "TABLE");
        // Set before executing, so after a failure the field holds the statement that failed. A
        // fallback attempt overwrites it.
        lastAttemptedTableDdl = execDdl;
        try (Statement stmt = targetConn.createStatement()) {
            stmt.execute(execDdl);
            emit(CopyProgressEvent.log("Created table DDL on target: " + tableName));
        } catch (SQLException e) {
            // A retry with generated DDL happens only for same-type copies, and only when that DDL
            // differs from the first one (compared before cleaning). If the retry succeeds, the
            // original error is swallowed. If it fails, the original exception e is rethrown, not
            // the fallback's.
            if (sourceDialect.getDatabaseType() == targetDialect.getDatabaseType()) {
                String fallbackDdl = targetDialect.generateCreateTableDdl(table, targetSchema);
                if (config.getVarcharSemantics() != null) {
                    fallbackDdl = DdlCleaner.applyVarcharSemantics(fallbackDdl, config.getVarcharSemantics());
                }
                if (fallbackDdl != null && !fallbackDdl.equals(ddl)) {
                    String cleanFallback = cleanDdlForJdbc(fallbackDdl, "TABLE");
                    lastAttemptedTableDdl = cleanFallback;
                    try (Statement fallbackStmt = targetConn.createStatement()) {
                        fallbackStmt.execute(cleanFallback);
                        emit(CopyProgressEvent.log("Created table DDL on target (via fallback): " + tableName));
                        return;
                    } catch (SQLException fallbackEx) {
                        logger.warn("Fallback DDL creation also failed for {}: {}", tableName, fallbackEx.getMessage());
                    }
                }
            }
            emit(CopyProgressEvent.log("Warning: Failed to create table DDL for " + tableName + ": " + e.getMessage()));
            throw e;
        }
    }

    @Override
    protected void inspectVirtualColumns(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, 
                                         DatabaseDialect targetDialect, TableMetadata table, String sourceSchema, String targetSchema) {
        // If even one column is already flagged, the dictionary lookup is skipped, so the flags
        // are taken as complete.
        boolean hasVirtualMarked = table.getColumns().stream().anyMatch(ColumnMetadata::isVirtualColumn);
        if (hasVirtualMarked) return; // Already marked

        // The query runs on the target connection, so the table must already exist there. Names
        // are upper-cased to match how Oracle stores unquoted identifiers, so a table or schema
        // created with a quoted mixed-case name finds no rows.
        String checkSchema = targetSchema != null ? targetSchema : sourceSchema;
        
        if (checkSchema != null) {
            String qry = "SELECT COLUMN_NAME FROM ALL_TAB_COLS WHERE OWNER = ? AND TABLE_NAME = ? AND HIDDEN_COLUMN = 'NO' AND VIRTUAL_COLUMN = 'YES'";
            try (PreparedStatement ps = targetConn.prepareStatement(qry)) {
                ps.setString(1, checkSchema.toUpperCase());
                ps.setString(2, table.getTableName().toUpperCase());
                try (java.sql.ResultSet rsVirt = ps.executeQuery()) {
                    while (rsVirt.next()) {
                        String vColName = rsVirt.getString("COLUMN_NAME");
                        // Dictionary columns missing from the metadata are ignored. Any query
                        // failure is logged at debug level and leaves the flags unchanged.
                        ColumnMetadata col = table.findColumn(vColName);
                        if (col != null) {
                            col.setVirtualColumn(true);
                            logger.info("Detected virtual column via Oracle dictionary: {}.{}", table.getTableName(), vColName);
                        }
                    }
                }
            } catch (Exception ex) {
                logger.debug("Failed to check Oracle virtual columns dynamically for table {}: {}", table.getTableName(), ex.getMessage());
            }
        }
    }

    @Override
    protected Object sanitizeValueForTarget(DatabaseDialect targetDialect, Object val, ColumnMetadata col) {
        if (val == null) return null;
        
        if (val instanceof java.sql.Timestamp ts) {
            java.time.LocalDateTime ldt = ts.toLocalDateTime();
            int year = ldt.getYear();
            // For example, year 10000 becomes 9999-12-31 23:59:59 and keeps the original
            // nanoseconds.
            if (year > 9999) {
                logger.warn("Date year {} exceeds Oracle max year 9999 for column {}. Clamping to 9999-12-31 23:59:59.", year, col.getName());
                return java.sql.Timestamp.valueOf(java.time.LocalDateTime.of(9999, 12, 31, 23, 59, 59, ts.getNanos()));
            }
            // Years from -4712 to -1 pass unchanged. Year 0 or anything below -4712 becomes
            // 0001-01-01 00:00:00, dropping the nanoseconds.
            if (year < -4712 || year == 0) {
                logger.warn("Date year {} is out of Oracle valid range (-4712 to 9999, non-zero) for column {}. Adjusting to 0001-01-01.", year, col.getName());
                return java.sql.Timestamp.valueOf(java.time.LocalDateTime.of(1, 1, 1, 0, 0, 0));
            }
        } else if (val instanceof java.sql.Date d) {
            java.time.LocalDate ld = d.toLocalDate();
            int year = ld.getYear();
            // Same limits as the Timestamp branch, with no time part. For example, year 12000
            // becomes 9999-12-31.
            if (year > 9999) {
                logger.warn("Date year {} exceeds Oracle max year 9999 for column {}. Clamping to 9999-12-31.", year, col.getName());
                return java.sql.Date.valueOf(java.time.LocalDate.of(9999, 12, 31));
            }
            if (year < -4712 || year == 0) {
                logger.warn("Date year {} is out of Oracle valid range for column {}. Adjusting to 0001-01-01.", year, col.getName());
                return java.sql.Date.valueOf(java.time.LocalDate.of(1, 1, 1));
            }
        }
        
        return val;
    }
}
