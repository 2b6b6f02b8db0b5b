/*
 * Builds and runs Oracle SQL to truncate and drop tables, and to disable or re-enable foreign keys
 * and triggers; it also lists schema objects from the ALL_* dictionary views and extracts object
 * DDL. DDL extraction first settles the object type through ALL_OBJECTS. It then tries
 * DBMS_METADATA.GET_DDL, then rebuilds the text from ALL_SOURCE, and finally falls back to the
 * base class. Every text returned is passed through charset repair using the database character
 * set, which is read once and cached on the instance. Where a schema is given it is upper-cased
 * before it filters dictionary owners, because Oracle stores unquoted names in upper case.
 */
package com.valbetia.dbtools.datasyphon.core.database.oracle.dialect;

import com.valbetia.dbtools.datasyphon.core.database.common.cleaner.DdlCleaner;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.BaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.CharsetDetectorUtil;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Oracle-specific dialect for object drop, truncate, and constraint management.
 */
public class OracleDialect extends BaseDialect {

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.ORACLE;
    }

    @Override
    public String quoteIdentifier(String identifier) {
        // A null identifier yields an empty string rather than failing.
        if (identifier == null) {
            return "";
        }
        String trimmed = identifier.trim();
        // Names made only of letters, digits, _, # and $ are left unquoted, so Oracle folds them
        // to upper case; for example "Orders" resolves to ORDERS. Any other name, such as "my
        // table", is wrapped in double quotes and keeps its exact case.
        if (trimmed.matches("^[A-Za-z0-9_#$]+$")) {
            return trimmed;
        }
        return "\"" + trimmed + "\"";
    }

    @Override
    public String getTruncateTableSql(String schema, String tableName) {
        return "TRUNCATE TABLE " + qualify(schema, tableName);
    }

    @Override
    public String getDropTableSql(String schema, String tableName) {
        // CASCADE CONSTRAINTS also drops foreign keys in other tables that point at this one.
        // PURGE bypasses the recycle bin, so the name is freed at once.
        return "DROP TABLE " + qualify(schema, tableName) + " CASCADE CONSTRAINTS PURGE";
    }

    @Override
    public void disableConstraintsAndTriggers(Connection conn, String schema, List<TableMetadata> tables) throws SQLException {
        List<String> sqls = new ArrayList<>();
        // Dictionary views store unquoted names in upper case. A null owner looks in the current
        // schema, where the unqualified ALTER statements below resolve.
        String owner = (schema != null && !schema.trim().isEmpty()) ? schema.trim().toUpperCase() : null;

        for (TableMetadata table : tables) {
            String tbl = table.getTableName().toUpperCase();
            // The OWNER bind exists only when a schema was given, which is why parameter 2 is set
            // conditionally below.
            String queryFk = "SELECT CONSTRAINT_NAME FROM ALL_CONSTRAINTS WHERE CONSTRAINT_TYPE = 'R' AND TABLE_NAME = ?" + 
                            (owner != null ? " AND OWNER = ?" : " AND OWNER = SYS_CONTEXT('USERENV', 'CURRENT_SCHEMA')");
            try (PreparedStatement ps = conn.prepareStatement(queryFk)) {
                ps.setString(1, tbl);
                if (owner != null) {
                    ps.setString(2, owner);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String fkName = rs.getString(1);
                        // Dictionary constraint names go through quoteIdentifier, so a name with
                        // lower case or special characters is quoted and matched exactly.
                        sqls.add("ALTER TABLE " + qualify(schema, table.getTableName()) + " DISABLE CONSTRAINT " + quoteIdentifier(fkName));
                    }
                }
            } catch (SQLException e) {
                // A failed lookup skips only this table's keys; its triggers are still queued
                // below.
                logger.warn("Could not query foreign keys for Oracle table {}: {}", tbl, e.getMessage());
            }
            sqls.add("ALTER TABLE " + qualify(schema, table.getTableName()) + " DISABLE ALL TRIGGERS");
        }
        executeStatements(conn, sqls);
    }

    @Override
    public void enableConstraintsAndTriggers(Connection conn, String schema, List<TableMetadata> tables) throws SQLException {
        List<String> sqls = new ArrayList<>();
        String owner = (schema != null && !schema.trim().isEmpty()) ? schema.trim().toUpperCase() : null;

        for (TableMetadata table : tables) {
            String tbl = table.getTableName().toUpperCase();
            String queryFk = "SELECT CONSTRAINT_NAME FROM ALL_CONSTRAINTS WHERE CONSTRAINT_TYPE = 'R' AND TABLE_NAME = ?" + 
                            (owner != null ? " AND OWNER = ?" : " AND OWNER = SYS_CONTEXT('USERENV', 'CURRENT_SCHEMA')");
            try (PreparedStatement ps = conn.prepareStatement(queryFk)) {
                ps.setString(1, tbl);
                if (owner != null) {
                    ps.setString(2, owner);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String fkName = rs.getString(1);
                        sqls.add("ALTER TABLE " + qualify(schema, table.getTableName()) + " ENABLE CONSTRAINT " + quoteIdentifier(fkName));
                    }
                }
            } catch (SQLException e) {
                logger.warn("Could not query foreign keys for Oracle table {}: {}", tbl, e.getMessage());
            }
            sqls.add("ALTER TABLE " + qualify(schema, table.getTableName()) + " ENABLE ALL TRIGGERS");
        }
        executeStatements(conn, sqls);
    }

    @Override
    public List<DatabaseDialect.SchemaObject> listDetailedViews(Connection conn, String schema) throws SQLException {
        Map<String, DatabaseDialect.SchemaObject> views = new LinkedHashMap<>();
        // With no schema, every view visible to the session is listed, and same-named views of
        // different owners collapse into one entry.
        String owner = (schema != null && !schema.trim().isEmpty()) ? schema.toUpperCase() : null;

        // 1. Regular Views
        String sqlViews = "SELECT VIEW_NAME FROM ALL_VIEWS" + (owner != null ? " WHERE OWNER = ?" : "") + " ORDER BY VIEW_NAME";
        try (PreparedStatement ps = conn.prepareStatement(sqlViews)) {
            if (owner != null) {
                ps.setString(1, owner);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String vName = rs.getString(1);
                    views.put(vName, new DatabaseDialect.SchemaObject(vName, "VIEW"));
                }
            }
        } catch (SQLException e) {
            logger.warn("Failed querying ALL_VIEWS: {}", e.getMessage());
        }

        // 2. Materialized Views
        String sqlMViews = "SELECT MVIEW_NAME FROM ALL_MVIEWS" + (owner != null ? " WHERE OWNER = ?" : "") + " ORDER BY MVIEW_NAME";
        try (PreparedStatement ps = conn.prepareStatement(sqlMViews)) {
            if (owner != null) {
                ps.setString(1, owner);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String mvName = rs.getString(1);
                    views.put(mvName, new DatabaseDialect.SchemaObject(mvName, "MATERIALIZED VIEW"));
                }
            }
        } catch (SQLException e) {
            logger.warn("Failed querying ALL_MVIEWS: {}", e.getMessage());
        }

        return new ArrayList<>(views.values());
    }

    @Override
    public List<String> listViews(Connection conn, String schema) throws SQLException {
        // Names only, in the same order as listDetailedViews.
        return listDetailedViews(conn, schema).stream().map(DatabaseDialect.SchemaObject::name).toList();
    }

    @Override
    public List<String> listSequences(Connection conn, String schema) throws SQLException {
        List<String> seqs = new ArrayList<>();
        String sql = "SELECT SEQUENCE_NAME FROM ALL_SEQUENCES" + (schema != null && !schema.trim().isEmpty() ? " WHERE SEQUENCE_OWNER = ?" : "");
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (schema != null && !schema.trim().isEmpty()) {
                ps.setString(1, schema.toUpperCase());
            }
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
        String sql = "SELECT TRIGGER_NAME FROM ALL_TRIGGERS" + (schema != null && !schema.trim().isEmpty() ? " WHERE OWNER = ?" : "");
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (schema != null && !schema.trim().isEmpty()) {
                ps.setString(1, schema.toUpperCase());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    trigs.add(rs.getString(1));
                }
            }
        }
        return trigs;
    }

    /**
     * Stays null until a read succeeds, so a failed or empty read is retried on the next call.
     * Once set, the first connection's value is reused for every later connection given to this
     * instance.
     */
    private String databaseCharset = null;
    /**
     * Synchronized so that concurrent callers see one cached value and do not race on the first
     * read.
     */
    private synchronized String getDatabaseCharset(Connection conn) {
        if (databaseCharset != null) return databaseCharset;
        String sql = "SELECT VALUE FROM NLS_DATABASE_PARAMETERS WHERE PARAMETER = 'NLS_CHARACTERSET'";
        try (Statement s = conn.createStatement();
             ResultSet rs = s.executeQuery(sql)) {
            if (rs.next()) {
                databaseCharset = rs.getString(1);
            }
        } catch (Exception ex) {
            logger.debug("Failed to read NLS_CHARACTERSET: {}", ex.getMessage());
        }
        return databaseCharset;
    }

    @Override
    public List<DatabaseDialect.SchemaObject> listDetailedRoutines(Connection conn, String schema) throws SQLException {
        Map<String, DatabaseDialect.SchemaObject> procs = new LinkedHashMap<>();
        String sql = "SELECT OBJECT_NAME, OBJECT_TYPE FROM ALL_OBJECTS WHERE OBJECT_TYPE IN ('PROCEDURE', 'FUNCTION', 'PACKAGE', 'JAVA SOURCE', 'TYPE')" +
                     (schema != null && !schema.trim().isEmpty() ? " AND OWNER = ?" : "") +
                     " ORDER BY OBJECT_NAME, CASE OBJECT_TYPE WHEN 'PACKAGE' THEN 1 WHEN 'JAVA SOURCE' THEN 2 ELSE 3 END";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (schema != null && !schema.trim().isEmpty()) {
                ps.setString(1, schema.toUpperCase());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString(1);
                    String type = rs.getString(2);
                    // Key by name and type so same-named objects of different types are kept
                    procs.putIfAbsent(name + "#" + type, new DatabaseDialect.SchemaObject(name, type));
                }
            }
        }
        return new ArrayList<>(procs.values());
    }

    @Override
    public List<String> listProceduresAndFunctions(Connection conn, String schema) throws SQLException {
        // A name held by two object types appears twice in this list.
        return listDetailedRoutines(conn, schema).stream().map(DatabaseDialect.SchemaObject::name).toList();
    }

    @Override
    public String extractObjectDdl(Connection conn, String schema, String objectName, String objectType) throws SQLException {
        String effType = objectType != null ? objectType.trim().toUpperCase() : "";
        String owner = (schema != null && !schema.trim().isEmpty()) ? schema.trim().toUpperCase() : null;
        
        String originalName = objectName != null ? objectName.trim() : "";
        String upperName = originalName.toUpperCase();

        // Auto-detect object type if it is a general routine or view, to route to correct DBMS_METADATA type (e.g. MATERIALIZED VIEW)
        if (effType.isEmpty() || "ROUTINE".equals(effType) || "VIEW".equals(effType)) {
            String exactType = null;
            // Matches either the name as given or its upper-cased form. Exact-case matches sort
            // first, then MATERIALIZED VIEW, JAVA SOURCE, PACKAGE, TYPE and the rest, and only the
            // first row is used. So a name listed as both TABLE and MATERIALIZED VIEW resolves to
            // the materialized view.
            String findTypeSql = "SELECT OBJECT_TYPE FROM ALL_OBJECTS WHERE (OBJECT_NAME = ? OR OBJECT_NAME = ?)" + (owner != null ? " AND OWNER = ?" : "") + 
                                 " ORDER BY CASE WHEN OBJECT_NAME = ? THEN 1 ELSE 2 END, CASE OBJECT_TYPE WHEN 'MATERIALIZED VIEW' THEN 1 WHEN 'JAVA SOURCE' THEN 2 WHEN 'PACKAGE' THEN 3 WHEN 'TYPE' THEN 4 ELSE 5 END";
            try (PreparedStatement ps = conn.prepareStatement(findTypeSql)) {
                ps.setString(1, originalName);
                ps.setString(2, upperName);
                // Bind positions shift with the optional owner: with an owner, slot 3 is the owner
                // and slot 4 is the ORDER BY name; without one, slot 3 is the ORDER BY name.
                if (owner != null) {
                    ps.setString(3, owner);
                    ps.setString(4, originalName);
                } else {
                    ps.setString(3, originalName);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        exactType = rs.getString(1);
                    }
                }
            } catch (SQLException ex) {
                logger.warn("Failed to detect exact object type for {}: {}", originalName, ex.getMessage());
            }
            // If nothing matched or the query failed, the requested type stands. A ROUTINE type
            // therefore skips GET_DDL and goes straight to ALL_SOURCE.
            if (exactType != null) {
                effType = exactType;
            }
        }

        // Read before branching because every path below repairs its text with this charset.
        String dbCharset = getDatabaseCharset(conn);

        // native JAVA SOURCE DDL extractor via DBMS_METADATA type JAVA_SOURCE
        if ("JAVA SOURCE".equals(effType)) {
            // If this returns nothing, the code continues with metaType JAVA_SOURCE, which asks
            // GET_DDL once more before later fallbacks.
            String javaDdl = getJavaSource(conn, owner, originalName);
            if (javaDdl != null && !javaDdl.isBlank()) {
                javaDdl = CharsetDetectorUtil.repairEncoding(javaDdl, dbCharset);
                return DdlCleaner.cleanDdl(javaDdl);
            }
        }

        // Try native DBMS_METADATA package extractor
        String metaType = effType;
        // DBMS_METADATA type names use underscores where the dictionary uses spaces; MVIEW is also
        // accepted as input.
        if ("MATERIALIZED VIEW".equals(effType) || "MVIEW".equals(effType)) {
            metaType = "MATERIALIZED_VIEW";
        } else if ("JAVA SOURCE".equals(effType)) {
            metaType = "JAVA_SOURCE";
        }

        // An empty or ROUTINE type has no GET_DDL equivalent.
        if (!"ROUTINE".equals(effType) && !effType.isEmpty()) {
            try {
                // This returns null only when GET_DDL yields no row; an error instead jumps to the
                // warning below and then to the ALL_SOURCE fallback.
                String ddl = fetchDdlViaDbmsMetadata(conn, owner, originalName, metaType);
                // Retry with the upper-cased name if the original name yields nothing
                if (ddl == null && !originalName.equals(upperName)) {
                    ddl = fetchDdlViaDbmsMetadata(conn, owner, upperName, metaType);
                }
                
                // If it is a package, append body as well
                if ("PACKAGE".equals(effType)) {
                    try {
                        // Errors fetching the body are swallowed, so a specification without a
                        // body is still returned.
                        String bodyDdl = fetchDdlViaDbmsMetadata(conn, owner, originalName, "PACKAGE_BODY");
                        if (bodyDdl == null && !originalName.equals(upperName)) {
                            bodyDdl = fetchDdlViaDbmsMetadata(conn, owner, upperName, "PACKAGE_BODY");
                        }
                        if (bodyDdl != null && !bodyDdl.isBlank()) {
                            // Spec and body are joined by a slash line so that each can run as its
                            // own unit.
                            ddl = ddl + "\n/\n" + bodyDdl;
                        }
                    } catch (Exception e) {
                        // package body may be missing, ignore
                    }
                }

                if (ddl != null && !ddl.isBlank()) {
                    ddl = CharsetDetectorUtil.repairEncoding(ddl, dbCharset);
                    return DdlCleaner.cleanDdl(ddl);
                }
            } catch (SQLException e) {
                logger.warn("DBMS_METADATA.GET_DDL failed for {} (as {}) {}: {}", effType, metaType, originalName, e.getMessage());
            }
        }

        // native fallback ALL_SOURCE reconstruction
        if ("ROUTINE".equals(effType) || "FUNCTION".equals(effType) || "PROCEDURE".equals(effType) || "PACKAGE".equals(effType)
                || "PACKAGE BODY".equals(effType) || "TYPE".equals(effType) || "TRIGGER".equals(effType)) {
            String sourceDdl = getSourceFromAllSource(conn, owner, originalName, effType);
            if (sourceDdl != null && !sourceDdl.isBlank()) {
                sourceDdl = CharsetDetectorUtil.repairEncoding(sourceDdl, dbCharset);
                return DdlCleaner.cleanDdl(sourceDdl);
            }
        }

        // Gets the caller's original, un-normalised arguments. Its result is charset-repaired but
        // not passed through DdlCleaner here.
        String superDdl = super.extractObjectDdl(conn, schema, objectName, objectType);
        if (superDdl != null) {
            superDdl = CharsetDetectorUtil.repairEncoding(superDdl, dbCharset);
        }
        return superDdl;
    }

    /**
     * Returns GET_DDL output for the original name and then the upper-cased name, skipping blanks
     * and ignoring errors. If neither gives text, it rebuilds the source from ALL_SOURCE. It
     * returns null if nothing is found or the fallback query fails.
     */
    private String getJavaSource(Connection conn, String owner, String name) {
        // Try DBMS_METADATA with both the original and upper case names
        String upperName = name != null ? name.toUpperCase() : "";
        for (String candidateName : List.of(name, upperName)) {
            if (candidateName == null || candidateName.isBlank()) {
                continue;
            }
            try {
                String ddl = fetchDdlViaDbmsMetadata(conn, owner, candidateName, "JAVA_SOURCE");
                if (ddl != null && !ddl.isBlank()) {
                    return ddl;
                }
            } catch (Exception e) {
                // Ignore, try fallback
            }
        }

        // Rows are appended in LINE order with no separator, so line breaks come only from the
        // stored TEXT.
        String sql = "SELECT TEXT FROM ALL_SOURCE WHERE (NAME = ? OR UPPER(NAME) = ?)" + (owner != null ? " AND OWNER = ?" : "") + " AND TYPE = 'JAVA SOURCE' ORDER BY LINE";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, name);
            ps.setString(2, upperName);
            if (owner != null) {
                ps.setString(3, owner);
            }
            try (ResultSet rs = ps.executeQuery()) {
                StringBuilder sb = new StringBuilder();
                boolean hasRows = false;
                while (rs.next()) {
                    hasRows = true;
                    String line = rs.getString(1);
                    if (line != null) {
                        sb.append(line);
                    }
                }
                if (hasRows) {
                    String code = sb.toString().trim();
                    // Form standard CREATE OR REPLACE AND RESOLVE JAVA SOURCE NAMED "NAME" AS CODE
                    if (!code.toUpperCase().startsWith("CREATE")) {
                        code = "CREATE OR REPLACE AND RESOLVE JAVA SOURCE NAMED \"" + name + "\" AS\n" + code + "\n/";
                    } else if (!code.endsWith("/") && !code.endsWith(";")) {
                        code = code + "\n/";
                    }
                    return code;
                }
            }
        } catch (SQLException ex) {
            logger.warn("ALL_SOURCE extraction for JAVA SOURCE {} failed: {}", name, ex.getMessage());
        }
        return null;
    }

    /**
     * Returns GET_DDL text for one object, cleaned by DdlCleaner, or null when the query yields no
     * row. Other SQL errors reach the caller.
     */
    private String fetchDdlViaDbmsMetadata(Connection conn, String owner, String name, String type) throws SQLException {
        // Omit storage, tablespace, segment attributes and SQL terminator from the generated DDL
        try (Statement s = conn.createStatement()) {
            String setParamsPlsql = "BEGIN " +
                "DBMS_METADATA.SET_TRANSFORM_PARAM(DBMS_METADATA.SESSION_TRANSFORM, 'STORAGE', false); " +
                "DBMS_METADATA.SET_TRANSFORM_PARAM(DBMS_METADATA.SESSION_TRANSFORM, 'TABLESPACE', false); " +
                "DBMS_METADATA.SET_TRANSFORM_PARAM(DBMS_METADATA.SESSION_TRANSFORM, 'SEGMENT_ATTRIBUTES', false); " +
                "DBMS_METADATA.SET_TRANSFORM_PARAM(DBMS_METADATA.SESSION_TRANSFORM, 'SQLTERMINATOR', false); " +
                "END;";
            // These are session-level settings, so they also hold for later GET_DDL calls on this
            // connection; if setting them fails, GET_DDL still runs with whatever settings the
            // session has.
            s.execute(setParamsPlsql);
        } catch (Exception e) {
            // Ignore if unable to set session transform params
        }

        String sql = "SELECT DBMS_METADATA.GET_DDL(?, ?, ?) FROM DUAL";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, type);
            ps.setString(2, name);
            // A null owner is bound as SQL NULL, which leaves the schema to GET_DDL's default.
            ps.setString(3, owner);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    Clob clob = rs.getClob(1);
                    // Clob positions start at 1, so this reads the whole LOB in one piece. Callers
                    // may clean the text again after adding package bodies.
                    String raw = clob != null ? clob.getSubString(1, (int) clob.length()) : null;
                    // GET_DDL returns a temporary LOB, which is released here.
                    if (clob != null) clob.free();
                    return DdlCleaner.cleanDdl(raw);
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds runnable source from ALL_SOURCE rows, matching the name as given or upper-cased.
     * The type filter picks spec and body together for packages and types, one type for
     * procedures, functions and triggers, and no filter for ROUTINE. It returns null when no row
     * matches or the query fails.
     */
    private String getSourceFromAllSource(Connection conn, String owner, String name, String effType) {
        String upperName = name != null ? name.toUpperCase() : "";
        
        String typeFilter = "";
        if ("PACKAGE".equals(effType) || "PACKAGE BODY".equals(effType)) {
            typeFilter = " AND TYPE IN ('PACKAGE', 'PACKAGE BODY')";
        } else if ("TYPE".equals(effType)) {
            typeFilter = " AND TYPE IN ('TYPE', 'TYPE BODY')";
        } else if ("PROCEDURE".equals(effType)) {
            typeFilter = " AND TYPE = 'PROCEDURE'";
        } else if ("FUNCTION".equals(effType)) {
            typeFilter = " AND TYPE = 'FUNCTION'";
        } else if ("TRIGGER".equals(effType)) {
            typeFilter = " AND TYPE = 'TRIGGER'";
        }

        // Specs (PACKAGE, TYPE) sort before all other types, and each type's lines follow in LINE
        // order, so a specification always comes before its body.
        String sql = "SELECT TYPE, TEXT FROM ALL_SOURCE WHERE (NAME = ? OR NAME = ?)" + (owner != null ? " AND OWNER = ?" : "") + typeFilter + 
                     " ORDER BY CASE TYPE WHEN 'PACKAGE' THEN 1 WHEN 'TYPE' THEN 1 ELSE 2 END, LINE";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, name);
            ps.setString(2, upperName);
            if (owner != null) {
                ps.setString(3, owner);
            }
            try (ResultSet rs = ps.executeQuery()) {
                StringBuilder sb = new StringBuilder();
                String currentType = null;
                boolean hasRows = false;
                while (rs.next()) {
                    hasRows = true;
                    String type = rs.getString(1);
                    String line = rs.getString(2);
                    
                    // A change of TYPE closes the previous unit with a slash line and opens the
                    // next. For example, rows (PACKAGE, "PACKAGE pk AS") followed by (PACKAGE
                    // BODY, "PACKAGE BODY pk AS") give "CREATE OR REPLACE PACKAGE pk AS ... /
                    // CREATE OR REPLACE PACKAGE BODY pk AS ...".
                    if (currentType != null && !currentType.equals(type)) {
                        sb.append("\n/\n");
                        if (line != null && !line.toUpperCase().trim().startsWith("CREATE")) {
                            sb.append("CREATE OR REPLACE ");
                        }
                    } else if (currentType == null) {
                        if (line != null && !line.toUpperCase().trim().startsWith("CREATE")) {
                            sb.append("CREATE OR REPLACE ");
                        }
                    }
                    currentType = type;
                    if (line != null) {
                        sb.append(line);
                    }
                }
                if (hasRows) {
                    String code = sb.toString().trim();
                    // A unit ending in "END;" already ends with a semicolon, so it gets no
                    // trailing slash; any other ending gains one.
                    if (!code.endsWith("/") && !code.endsWith(";")) {
                        code = code + "\n/";
                    }
                    return code;
                }
            }
        } catch (SQLException ex) {
            logger.warn("ALL_SOURCE extraction failed for {}: {}", name, ex.getMessage());
        }
        return null;
    }
}
