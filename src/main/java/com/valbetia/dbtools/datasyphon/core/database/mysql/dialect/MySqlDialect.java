/*
 * Supplies MySQL-specific SQL to the copy process. Identifiers are wrapped in backticks, generated
 * tables get an InnoDB and utf8mb4 suffix, and foreign key checks are switched off and on around
 * loading. Object listings read information_schema and use the connection's current catalog when
 * no schema is given. DDL extraction runs SHOW CREATE for the concrete object type and resolves
 * generic ROUTINE requests to FUNCTION or PROCEDURE first. It strips DEFINER clauses and falls
 * back to the inherited extraction when the statement fails or returns no row.
 */
package com.valbetia.dbtools.datasyphon.core.database.mysql.dialect;

import com.valbetia.dbtools.datasyphon.core.database.common.dialect.BaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;

public class MySqlDialect extends BaseDialect {

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.MYSQL;
    }

    @Override
    public String quoteIdentifier(String identifier) {
        // A null identifier yields an empty string rather than empty backticks; other values are
        // trimmed before quoting.
        if (identifier == null) return "";
        // Embedded backticks are doubled so the identifier cannot break out of its quotes
        return "`" + identifier.trim().replace("`", "``") + "`";
    }

    @Override
    public String generateCreateTableDdl(com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata table, String targetSchema) {
        String baseDdl = super.generateCreateTableDdl(table, targetSchema);
        // The engine and charset options are appended verbatim to the inherited CREATE TABLE text,
        // so every table generated through this dialect uses InnoDB and utf8mb4.
        return baseDdl + " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
    }

    @Override
    public String getTruncateTableSql(String schema, String tableName) {
        return "TRUNCATE TABLE " + qualify(schema, tableName);
    }

    @Override
    public String getDropTableSql(String schema, String tableName) {
        return "DROP TABLE IF EXISTS " + qualify(schema, tableName);
    }

    @Override
    public String getDropIndexSql(String schema, String indexName, String tableName) {
        // MySQL names an index within its table, so the index name stays unqualified and the
        // schema goes on the table after ON.
        return "DROP INDEX " + quoteIdentifier(indexName) + " ON " + qualify(schema, tableName);
    }

    @Override
    public void disableConstraintsAndTriggers(java.sql.Connection conn, String schema, java.util.List<com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata> tables) throws java.sql.SQLException {
        // FOREIGN_KEY_CHECKS is a session variable, so it affects only this connection and must be
        // switched back on the same connection; schema and tables are not used.
        executeStatements(conn, java.util.Collections.singletonList("SET FOREIGN_KEY_CHECKS = 0;"));
    }

    @Override
    public void enableConstraintsAndTriggers(java.sql.Connection conn, String schema, java.util.List<com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata> tables) throws java.sql.SQLException {
        executeStatements(conn, java.util.Collections.singletonList("SET FOREIGN_KEY_CHECKS = 1;"));
    }

    @Override
    public java.util.List<String> listViews(java.sql.Connection conn, String schema) throws java.sql.SQLException {
        java.util.List<String> views = new java.util.ArrayList<>();
        String sql = "SELECT table_name FROM information_schema.views WHERE table_schema = ?";
        try (java.sql.PreparedStatement ps = conn.prepareStatement(sql)) {
            // A null or blank schema is replaced by conn.getCatalog(), which for MySQL is the
            // connection's current database.
            ps.setString(1, (schema == null || schema.trim().isEmpty()) ? conn.getCatalog() : schema.trim());
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    views.add(rs.getString(1));
                }
            }
        }
        return views;
    }

    @Override
    public java.util.List<String> listTriggers(java.sql.Connection conn, String schema) throws java.sql.SQLException {
        java.util.List<String> trigs = new java.util.ArrayList<>();
        String sql = "SELECT trigger_name FROM information_schema.triggers WHERE trigger_schema = ?";
        try (java.sql.PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, (schema == null || schema.trim().isEmpty()) ? conn.getCatalog() : schema.trim());
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    trigs.add(rs.getString(1));
                }
            }
        }
        return trigs;
    }

    /**
     * Overrides the default so that each routine keeps its information_schema routine_type,
     * PROCEDURE or FUNCTION, instead of the generic ROUTINE label. listProceduresAndFunctions
     * derives its names from this list.
     */
    @Override
    public java.util.List<DatabaseDialect.SchemaObject> listDetailedRoutines(java.sql.Connection conn, String schema) throws java.sql.SQLException {
        java.util.List<DatabaseDialect.SchemaObject> routines = new java.util.ArrayList<>();
        String sql = "SELECT routine_name, routine_type FROM information_schema.routines WHERE routine_schema = ?";
        try (java.sql.PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, (schema == null || schema.trim().isEmpty()) ? conn.getCatalog() : schema.trim());
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    routines.add(new DatabaseDialect.SchemaObject(rs.getString(1), rs.getString(2)));
                }
            }
        }
        return routines;
    }

    @Override
    public java.util.List<String> listProceduresAndFunctions(java.sql.Connection conn, String schema) throws java.sql.SQLException {
        return listDetailedRoutines(conn, schema).stream()
                .map(DatabaseDialect.SchemaObject::name)
                .toList();
    }

    @Override
    public String extractObjectDdl(java.sql.Connection conn, String schema, String objectName, String objectType) throws java.sql.SQLException {
        String showSql;
        // SHOW CREATE TABLE and VIEW return the name and then the DDL, while TRIGGER, PROCEDURE
        // and FUNCTION put sql_mode second and the DDL third.
        int ddlColIndex = 2; // Column index of DDL in SHOW CREATE <type> output, default is 2

        if ("TABLE".equalsIgnoreCase(objectType)) {
            showSql = "SHOW CREATE TABLE " + qualify(schema, objectName);
        } else if ("VIEW".equalsIgnoreCase(objectType)) {
            showSql = "SHOW CREATE VIEW " + qualify(schema, objectName);
        } else if ("TRIGGER".equalsIgnoreCase(objectType)) {
            showSql = "SHOW CREATE TRIGGER " + qualify(schema, objectName);
            ddlColIndex = 3;
        } else if ("PROCEDURE".equalsIgnoreCase(objectType)) {
            showSql = "SHOW CREATE PROCEDURE " + qualify(schema, objectName);
            ddlColIndex = 3;
        } else if ("FUNCTION".equalsIgnoreCase(objectType)) {
            showSql = "SHOW CREATE FUNCTION " + qualify(schema, objectName);
            ddlColIndex = 3;
        } else if ("ROUTINE".equalsIgnoreCase(objectType)) {
            // Query routine_type to route correctly
            String routineType = null;
            // A failed lookup is only logged at debug level. routineType then stays null, as it
            // does when no row matches, and the routine is treated as a procedure.
            String checkSql = "SELECT routine_type FROM information_schema.routines WHERE routine_schema = ? AND routine_name = ?";
            try (java.sql.PreparedStatement ps = conn.prepareStatement(checkSql)) {
                ps.setString(1, (schema == null || schema.trim().isEmpty()) ? conn.getCatalog() : schema.trim());
                ps.setString(2, objectName);
                try (java.sql.ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        routineType = rs.getString(1);
                    }
                }
            } catch (java.sql.SQLException e) {
                logger.debug("Failed querying routine_type for {}: {}", objectName, e.getMessage());
            }

            if ("FUNCTION".equalsIgnoreCase(routineType)) {
                // Recursion happens once, with a concrete type that takes the SHOW CREATE branch.
                return extractObjectDdl(conn, schema, objectName, "FUNCTION");
            } else {
                return extractObjectDdl(conn, schema, objectName, "PROCEDURE");
            }
        } else {
            // Types with no SHOW CREATE form here go straight to the inherited extraction.
            return super.extractObjectDdl(conn, schema, objectName, objectType);
        }

        try (java.sql.Statement stmt = conn.createStatement();
             java.sql.ResultSet rs = stmt.executeQuery(showSql)) {
            if (rs.next()) {
                String ddl = rs.getString(ddlColIndex);
                if (ddl != null) {
                    // Removes DEFINER clauses with the same pattern MySqlDdlCleaner uses, so the
                    // returned DDL carries no source account.
                    ddl = ddl.replaceAll(
                            "(?i)\\bDEFINER\\s*=\\s*(?:`[^`]+`|[^\\s@]+)(?:@(?:`[^`]+`|[^\\s]+))?",
                            ""
                    );
                }
                return ddl;
            }
        } catch (java.sql.SQLException e) {
            // A failing SHOW CREATE is not rethrown; execution falls through to the inherited
            // extraction below.
            logger.warn("SHOW CREATE failed for {} {}: {}", objectType, objectName, e.getMessage());
        }

        // Reached when SHOW CREATE returned no row or failed.
        return super.extractObjectDdl(conn, schema, objectName, objectType);
    }
}
