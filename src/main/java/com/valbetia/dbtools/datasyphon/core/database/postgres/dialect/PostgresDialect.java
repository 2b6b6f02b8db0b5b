/*
 * Supplies PostgreSQL's version of the shared dialect: how names are quoted, which column types
 * are rewritten, the SQL to truncate and drop objects, how triggers and foreign-key checks are
 * switched off for a load, and how views, sequences, triggers, routines and domains are listed and
 * turned back into DDL from the system catalogs. Each public lookup method treats a null or blank
 * schema as public and binds names as statement parameters. The listing methods supply names for
 * extractObjectDdl, which picks a catalog query by object type and passes anything it cannot
 * resolve to the base dialect. disableConstraintsAndTriggers and enableConstraintsAndTriggers are
 * a pair that must run on the same connection, because the setting they change lasts for the
 * session.
 */
package com.valbetia.dbtools.datasyphon.core.database.postgres.dialect;

import com.valbetia.dbtools.datasyphon.core.database.common.dialect.BaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Relies on BaseDialect for qualify, executeStatements, logger and the default mapColumnType and
 * extractObjectDdl, and overrides only what differs on PostgreSQL.
 */
public class PostgresDialect extends BaseDialect {

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.POSTGRESQL;
    }

    /**
     * PostgreSQL's reserved key words, which must be quoted to serve as names.
     */
    private static final Set<String> RESERVED_WORDS = Set.of("ALL", "ANALYSE", "ANALYZE", "AND", "ANY", "ARRAY",
            "AS", "ASC", "ASYMMETRIC", "AUTHORIZATION", "BINARY", "BOTH", "CASE", "CAST", "CHECK", "COLLATE",
            "COLLATION", "COLUMN", "CONCURRENTLY", "CONSTRAINT", "CREATE", "CROSS", "CURRENT_CATALOG",
            "CURRENT_DATE", "CURRENT_ROLE", "CURRENT_SCHEMA", "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURRENT_USER",
            "DEFAULT", "DEFERRABLE", "DESC", "DISTINCT", "DO", "ELSE", "END", "EXCEPT", "FALSE", "FETCH", "FOR",
            "FOREIGN", "FREEZE", "FROM", "FULL", "GRANT", "GROUP", "HAVING", "ILIKE", "IN", "INITIALLY", "INNER",
            "INTERSECT", "INTO", "IS", "ISNULL", "JOIN", "LATERAL", "LEADING", "LEFT", "LIKE", "LIMIT", "LOCALTIME",
            "LOCALTIMESTAMP", "NATURAL", "NOT", "NOTNULL", "NULL", "OFFSET", "ON", "ONLY", "OR", "ORDER", "OUTER",
            "OVERLAPS", "PLACING", "PRIMARY", "REFERENCES", "RETURNING", "RIGHT", "SELECT", "SESSION_USER",
            "SIMILAR", "SOME", "SYMMETRIC", "SYSTEM_USER", "TABLE", "TABLESAMPLE", "THEN", "TO", "TRAILING", "TRUE",
            "UNION", "UNIQUE", "USER", "USING", "VARIADIC", "VERBOSE", "WHEN", "WHERE", "WINDOW", "WITH");

    /**
     * A null name gives an empty string, not a quoted one. Surrounding whitespace is trimmed
     * before the checks, so " orders " comes back as orders.
     */
    @Override
    public String quoteIdentifier(String identifier) {
        if (identifier == null) return "";
        String trimmed = identifier.trim();
        // Plain names in one case are returned as they are, unquoted: lower-case names are what
        // PostgreSQL stores, and upper-case ones (rule columns are kept in upper case) fold onto
        // them. Mixed-case names, reserved words and anything else are wrapped in quotes, so my
        // table becomes "my table" and Order becomes "Order".
        if (trimmed.matches("^[A-Za-z_][A-Za-z0-9_$]*$") && !RESERVED_WORDS.contains(trimmed.toUpperCase())
                && (trimmed.equals(trimmed.toLowerCase()) || trimmed.equals(trimmed.toUpperCase()))) {
            // A lower-case reserved word such as select fails the reserved-word test and is quoted
            // as "select". A name beginning with $ fails the pattern and is quoted too.
            return trimmed;
        }
        // Embedded double quotes are doubled so the quoted identifier stays intact
        return "\"" + trimmed.replace("\"", "\"\"") + "\"";
    }

    /**
     * Only the three serial names are rewritten, compared without regard to case, so BIGSERIAL
     * becomes bigint. Any other type is returned as the base mapping produced it, case included.
     */
    @Override
    protected String mapColumnType(ColumnMetadata col) {
        // The driver names serial columns serial, bigserial or smallserial. Their nextval default
        // is copied with them (the sequence comes first), so they take the plain integer type:
        // a serial type would add a second default.
        String type = super.mapColumnType(col);
        return switch (type.toLowerCase()) {
            case "serial" -> "integer";
            case "bigserial" -> "bigint";
            case "smallserial" -> "smallint";
            default -> type;
        };
    }

    @Override
    public String getTruncateTableSql(String schema, String tableName) {
        // CASCADE also empties every table whose foreign keys reference this one, so truncating a
        // parent table does not fail while child rows exist.
        return "TRUNCATE TABLE " + qualify(schema, tableName) + " CASCADE";
    }

    @Override
    public String getDropTableSql(String schema, String tableName) {
        // IF EXISTS makes the drop a no-op when the table is absent. CASCADE also drops dependent
        // objects such as views and foreign-key constraints that point at it.
        return "DROP TABLE IF EXISTS " + qualify(schema, tableName) + " CASCADE";
    }

    @Override
    public String getDropIndexSql(String schema, String indexName, String tableName) {
        // PostgreSQL index names are unique within a schema, so the index is found by its
        // schema-qualified name alone.
        return "DROP INDEX IF EXISTS " + qualify(schema, indexName) + " CASCADE";
    }

    /**
     * With session_replication_role set to replica, ordinary triggers do not fire, and neither do
     * the internal triggers that enforce foreign keys. The setting covers the whole session, so
     * the schema and table list play no part. Rows written in this mode are not checked again when
     * the role is reset.
     */
    @Override
    public void disableConstraintsAndTriggers(Connection conn, String schema, List<TableMetadata> tables) throws SQLException {
        executeStatements(conn, Collections.singletonList("SET session_replication_role = 'replica';"));
    }

    @Override
    public void enableConstraintsAndTriggers(Connection conn, String schema, List<TableMetadata> tables) throws SQLException {
        // origin is PostgreSQL's default role, so normal trigger firing and foreign-key
        // enforcement resume for later statements on this connection.
        executeStatements(conn, Collections.singletonList("SET session_replication_role = 'origin';"));
    }

    @Override
    public List<DatabaseDialect.SchemaObject> listDetailedViews(Connection conn, String schema) throws SQLException {
        // Keyed by name, so a name found by both queries keeps one entry. The materialized view's
        // entry replaces the plain view's but keeps its original place in the order.
        Map<String, DatabaseDialect.SchemaObject> views = new LinkedHashMap<>();
        String effSchema = (schema == null || schema.trim().isEmpty()) ? "public" : schema.trim();

        // Check standard VIEWs
        String sqlViews = "SELECT table_name FROM information_schema.views WHERE table_schema = ? ORDER BY table_name";
        try (PreparedStatement ps = conn.prepareStatement(sqlViews)) {
            ps.setString(1, effSchema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String vName = rs.getString(1);
                    views.put(vName, new DatabaseDialect.SchemaObject(vName, "VIEW"));
                }
            }
        } catch (SQLException e) {
            // A failing query is only logged, so the result may hold just one kind of view, or
            // nothing at all.
            logger.warn("Failed querying information_schema.views: {}", e.getMessage());
        }

        // Check MATERIALIZED VIEWs (from pg_matviews)
        String sqlMatviews = "SELECT matviewname FROM pg_matviews WHERE schemaname = ? ORDER BY matviewname";
        try (PreparedStatement ps = conn.prepareStatement(sqlMatviews)) {
            ps.setString(1, effSchema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String mvName = rs.getString(1);
                    views.put(mvName, new DatabaseDialect.SchemaObject(mvName, "MATERIALIZED VIEW"));
                }
            }
        } catch (SQLException e) {
            logger.warn("Failed querying pg_matviews: {}", e.getMessage());
        }

        // The order is all plain views sorted by name, then all materialized views sorted by name.
        return new ArrayList<>(views.values());
    }

    @Override
    public List<String> listViews(Connection conn, String schema) throws SQLException {
        // Names of both plain and materialized views, in the order listDetailedViews builds them.
        return listDetailedViews(conn, schema).stream().map(DatabaseDialect.SchemaObject::name).toList();
    }

    @Override
    public List<String> listSequences(Connection conn, String schema) throws SQLException {
        List<String> seqs = new ArrayList<>();
        String sql = "SELECT sequence_name FROM information_schema.sequences WHERE sequence_schema = ?";
        // No ORDER BY, so the order is whatever the server returns. Unlike the view listing, a
        // query error is thrown to the caller.
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, (schema == null || schema.trim().isEmpty()) ? "public" : schema.trim());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    seqs.add(rs.getString(1));
                }
            }
        }
        return seqs;
    }

    @Override
    public List<String> listTriggers(Connection conn, String schema) throws SQLException {
        List<String> trigs = new ArrayList<>();
        // information_schema.triggers has one row per event, so a trigger on two events is listed once.
        String sql = "SELECT DISTINCT trigger_name FROM information_schema.triggers WHERE trigger_schema = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, (schema == null || schema.trim().isEmpty()) ? "public" : schema.trim());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    trigs.add(rs.getString(1));
                }
            }
        }
        return trigs;
    }

    @Override
    public List<DatabaseDialect.SchemaObject> listDetailedRoutines(Connection conn, String schema) throws SQLException {
        List<DatabaseDialect.SchemaObject> routines = new ArrayList<>();
        // The kind is read from pg_proc.prokind. Only p is reported as PROCEDURE, and every other
        // kind, aggregates and window functions included, is reported as FUNCTION.
        String effSchema = (schema == null || schema.trim().isEmpty()) ? "public" : schema.trim();

        // Each name carries its identity arguments, for example add_item(integer, text), so
        // overloads stay distinct and the text can be passed back to extractObjectDdl.
        String sql = "SELECT p.proname || '(' || pg_get_function_identity_arguments(p.oid) || ')' AS routine_sig, CASE WHEN p.prokind = 'p' THEN 'PROCEDURE' ELSE 'FUNCTION' END AS routine_type FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace WHERE n.nspname = ? ORDER BY p.proname";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, effSchema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    routines.add(new DatabaseDialect.SchemaObject(rs.getString(1), rs.getString(2)));
                }
            }
        } catch (SQLException ex) {
            // The fallback labels every routine FUNCTION. An error in the fallback query is thrown
            // from this method.
            logger.warn("pg_proc.prokind query failed ({}), falling back to standard routine listing", ex.getMessage());
            // Fallback
            for (String r : listProceduresAndFunctions(conn, schema)) {
                routines.add(new DatabaseDialect.SchemaObject(r, "FUNCTION"));
            }
        }
        return routines;
    }

    @Override
    public List<String> listProceduresAndFunctions(Connection conn, String schema) throws SQLException {
        // Gives the same name(arguments) signatures as listDetailedRoutines, without a kind, and
        // any query error reaches the caller.
        List<String> routines = new ArrayList<>();
        String sql = "SELECT p.proname || '(' || pg_get_function_identity_arguments(p.oid) || ')' AS routine_sig FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace WHERE n.nspname = ? ORDER BY p.proname";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, (schema == null || schema.trim().isEmpty()) ? "public" : schema.trim());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    routines.add(rs.getString(1));
                }
            }
        }
        return routines;
    }

    /**
     * Builds one statement per domain in the schema, for example CREATE DOMAIN s.price AS
     * numeric(10,2). Only the name and the base type with its modifier are read, since typtype d
     * selects domains.
     */
    public List<String> extractDomains(Connection conn, String schema) throws SQLException {
        List<String> ddlList = new ArrayList<>();
        String effSchema = (schema == null || schema.trim().isEmpty()) ? "public" : schema.trim();
        String sql = "SELECT t.typname, pg_catalog.format_type(t.typbasetype, t.typtypmod) AS base_type FROM pg_type t JOIN pg_namespace n ON n.oid = t.typnamespace WHERE t.typtype = 'd' AND n.nspname = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, effSchema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String dName = rs.getString(1);
                    String bType = rs.getString(2);
                    // The DO block catches duplicate_object, so running the statement where the
                    // domain already exists does nothing instead of failing.
                    ddlList.add("DO $$ BEGIN CREATE DOMAIN " + qualify(effSchema, dName) + " AS " + bType + "; EXCEPTION WHEN duplicate_object THEN NULL; END $$;");
                }
            }
        }
        return ddlList;
    }

    @Override
    public String extractObjectDdl(Connection conn, String schema, String objectName, String objectType) throws SQLException {
        // The object name is matched exactly as given, case included, against the catalog's stored
        // names.
        String effSchema = (schema == null || schema.trim().isEmpty()) ? "public" : schema.trim();

        // Four spellings are accepted for views. The catalog row, not objectType, decides whether
        // a plain or a materialized view is produced.
        if ("VIEW".equalsIgnoreCase(objectType) || "MATERIALIZED VIEW".equalsIgnoreCase(objectType) || "MATERIALIZED_VIEW".equalsIgnoreCase(objectType) || "MVIEW".equalsIgnoreCase(objectType)) {
            // pg_get_viewdef with true returns the pretty-printed SELECT body only, so the CREATE
            // header is added here.
            String sql = "SELECT pg_get_viewdef(c.oid, true), c.relkind FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace WHERE n.nspname = ? AND c.relname = ? AND c.relkind IN ('v', 'm')";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, effSchema);
                ps.setString(2, objectName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String def = rs.getString(1);
                        String relkind = rs.getString(2);
                        if (def != null && !def.isBlank()) {
                            // PostgreSQL has no CREATE OR REPLACE for materialized views, so IF
                            // NOT EXISTS is used. Its indexes are not part of the view definition
                            // and are appended after it.
                            if ("m".equalsIgnoreCase(relkind)) {
                                StringBuilder sb = new StringBuilder();
                                sb.append("CREATE MATERIALIZED VIEW IF NOT EXISTS ").append(qualify(schema, objectName)).append(" AS\n").append(def.trim());
                                if (!def.trim().endsWith(";")) sb.append(";");
                                // Append associated indexes
                                List<String> idxDdls = extractIndexesForRelation(conn, effSchema, objectName);
                                for (String idxDdl : idxDdls) {
                                    sb.append("\n").append(idxDdl);
                                    if (!idxDdl.endsWith(";")) sb.append(";");
                                }
                                return sb.toString();
                            }
                            return "CREATE OR REPLACE VIEW " + qualify(schema, objectName) + " AS\n" + def.trim();
                        }
                    }
                }
            }

            // Fallback to standard views catalog
            String fbSql = "SELECT view_definition FROM information_schema.views WHERE table_schema = ? AND table_name = ?";
            // Reached when the catalog query found no row or a blank definition.
            // information_schema.views holds only plain views.
            try (PreparedStatement ps = conn.prepareStatement(fbSql)) {
                ps.setString(1, effSchema);
                ps.setString(2, objectName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return "CREATE OR REPLACE VIEW " + qualify(schema, objectName) + " AS\n" + rs.getString(1);
                    }
                }
            }

        } else if ("SEQUENCE".equalsIgnoreCase(objectType)) {
            // pg_sequences reports last_value as null when the sequence has not been used yet or
            // the current user may not read it.
            String sql = "SELECT sequencename, data_type, start_value, min_value, max_value, increment_by, cycle, cache_size, last_value FROM pg_sequences WHERE schemaname = ? AND sequencename = ?";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, effSchema);
                ps.setString(2, objectName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String seqName = rs.getString("sequencename");
                        String dType = rs.getString("data_type");
                        long startVal = rs.getLong("start_value");
                        long minVal = rs.getLong("min_value");
                        long maxVal = rs.getLong("max_value");
                        long incBy = rs.getLong("increment_by");
                        boolean cycle = rs.getBoolean("cycle");
                        long cache = rs.getLong("cache_size");
                        // getLong returns 0 for SQL NULL, so getObject is checked first to tell an
                        // unused sequence apart from one whose last value is 0.
                        Long lastVal = rs.getObject("last_value") != null ? rs.getLong("last_value") : null;

                        StringBuilder sb = new StringBuilder();
                        sb.append("CREATE SEQUENCE IF NOT EXISTS ").append(qualify(schema, seqName)).append(" AS ").append(dType)
                          .append(" INCREMENT BY ").append(incBy)
                          .append(" MINVALUE ").append(minVal)
                          .append(" MAXVALUE ").append(maxVal)
                          .append(" START WITH ").append(lastVal != null ? lastVal : startVal)
                          .append(" CACHE ").append(cache > 0 ? cache : 1)
                          .append(cycle ? " CYCLE" : " NO CYCLE").append(";\n");
                        // Sets is_called to true so that the next nextval steps past the copied
                        // value. For last_value 41 and increment 1, the sequence starts at 41,
                        // setval marks 41 as used, and nextval returns 42. It also moves a
                        // sequence that IF NOT EXISTS left in place.
                        if (lastVal != null) {
                            sb.append("SELECT setval('").append(qualify(schema, seqName)).append("', ").append(lastVal).append(", true);");
                        }
                        return sb.toString();
                    }
                }
            }
        } else if ("TRIGGER".equalsIgnoreCase(objectType)) {
            // tgisinternal excludes system-generated triggers, such as those behind foreign keys.
            // Because trigger names are unique only per table, LIMIT 1 returns one of the
            // same-named triggers with no set order.
            String sql = "SELECT pg_get_triggerdef(t.oid, true) FROM pg_trigger t JOIN pg_class c ON c.oid = t.tgrelid JOIN pg_namespace n ON n.oid = c.relnamespace WHERE n.nspname = ? AND t.tgname = ? AND NOT t.tgisinternal LIMIT 1";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, effSchema);
                ps.setString(2, objectName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String def = rs.getString(1);
                        if (def != null && !def.isBlank()) {
                            // pg_get_triggerdef returns a CREATE TRIGGER statement with no
                            // terminator, so one is appended.
                            return def.trim() + ";";
                        }
                    }
                }
            }
        } else if ("ROUTINE".equalsIgnoreCase(objectType) || "PROCEDURE".equalsIgnoreCase(objectType) || "FUNCTION".equalsIgnoreCase(objectType)) {
            // The name may be a full signature such as add_item(integer, text) or a bare name. For
            // a bare name with overloads, LIMIT 1 picks one of them with no set order.
            String sql = "SELECT pg_get_functiondef(p.oid) FROM pg_proc p JOIN pg_namespace n ON n.oid = p.pronamespace WHERE n.nspname = ? AND (  (p.proname || '(' || pg_get_function_identity_arguments(p.oid) || ')') = ? OR p.proname = ?) LIMIT 1";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, effSchema);
                ps.setString(2, objectName);
                ps.setString(3, objectName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String def = rs.getString(1);
                        if (def != null && !def.isBlank()) {
                            return def.trim() + ";";
                        }
                    }
                }
            }
        }

        // Reached for unrecognised types and for any object whose catalog lookup found nothing
        // usable.
        return super.extractObjectDdl(conn, schema, objectName, objectType);
    }

    /**
     * Returns the CREATE OR REPLACE FUNCTION text of the function a trigger runs, or null when
     * none is found. The function must exist before its trigger, so this DDL has to run before the
     * trigger's own.
     */
    @Override
    public String extractTriggerFunctionDdl(Connection conn, String schema, String triggerName) throws SQLException {
        String effSchema = (schema == null || schema.trim().isEmpty()) ? "public" : schema.trim();
        String sql = "SELECT pg_get_functiondef(t.tgfoid) FROM pg_trigger t JOIN pg_class c ON c.oid = t.tgrelid JOIN pg_namespace n ON n.oid = c.relnamespace WHERE n.nspname = ? AND t.tgname = ? AND NOT t.tgisinternal AND t.tgfoid > 0 LIMIT 1";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, effSchema);
            ps.setString(2, triggerName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String def = rs.getString(1);
                    if (def != null && !def.isBlank()) {
                        return def.trim() + ";";
                    }
                }
            }
        }
        return null;
    }

    /**
     * Errors are logged only at debug level and give an empty or partial list, so materialized
     * view DDL is still returned without its indexes.
     */
    private List<String> extractIndexesForRelation(Connection conn, String schema, String relName) {
        List<String> list = new ArrayList<>();
        String sql = "SELECT indexdef FROM pg_indexes WHERE schemaname = ? AND tablename = ?";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, schema);
            ps.setString(2, relName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String def = rs.getString(1);
                    if (def != null && !def.isBlank()) {
                        list.add(def.trim());
                    }
                }
            }
        } catch (SQLException e) {
            logger.debug("Failed to extract indexes for relation {}.{}: {}", schema, relName, e.getMessage());
        }
        return list;
    }
}
