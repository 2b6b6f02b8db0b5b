/*
 * Supplies SQL Server-specific SQL to the shared dialect layer. This covers bracket-quoted
 * identifiers, DROP ... IF EXISTS statements, bulk disabling and enabling of constraints and
 * triggers, catalog listings read from sys.* views, object definitions via OBJECT_DEFINITION, and
 * type mapping for variable-length and decimal columns. Each listing query takes an optional
 * schema: when it is null or blank, both the filter clause and its bound parameter are left out,
 * so the SQL text and the binding must change together. The name-only listings are derived from
 * the detailed ones, and anything not handled here falls through to BaseDialect.
 */
package com.valbetia.dbtools.datasyphon.core.database.sqlserver.dialect;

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
import java.util.List;

/**
 * Dialect implementation for Microsoft SQL Server (MS SQL Server).
 * Leans on SQL Server catalog views to perform structure scanning.
 */
public class SqlServerDialect extends BaseDialect {

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.SQL_SERVER;
    }

    @Override
    public String quoteIdentifier(String identifier) {
        // A null name yields an empty string rather than empty brackets; otherwise the name is
        // trimmed first, so " a]b " becomes "[a]]b]".
        if (identifier == null) return "";
        // Closing brackets inside a name are escaped by doubling them
        return "[" + identifier.trim().replace("]", "]]") + "]";
    }

    @Override
    public String getTruncateTableSql(String schema, String tableName) {
        return "TRUNCATE TABLE " + qualify(schema, tableName);
    }

    @Override
    public String getDropTableSql(String schema, String tableName) {
        // IF EXISTS turns dropping a missing table into a no-op instead of an error.
        return "DROP TABLE IF EXISTS " + qualify(schema, tableName);
    }

    @Override
    public String getDropIndexSql(String schema, String indexName, String tableName) {
        // SQL Server names an index within its table, so the index name stays unqualified and the
        // table reference carries the schema.
        return "DROP INDEX IF EXISTS " + quoteIdentifier(indexName) + " ON " + qualify(schema, tableName);
    }

    @Override
    public void disableConstraintsAndTriggers(Connection conn, String schema, List<TableMetadata> tables) throws SQLException {
        // Statements are collected first and then run together through executeStatements, two per
        // table, so three tables give six statements and an empty list gives none.
        List<String> sqls = new ArrayList<>();
        for (TableMetadata table : tables) {
            String tableRef = qualify(schema, table.getTableName());
            // NOCHECK suspends foreign key and check constraint enforcement, so rows can be loaded
            // in any table order; disabling triggers keeps them from firing on copied rows.
            sqls.add("ALTER TABLE " + tableRef + " NOCHECK CONSTRAINT ALL;");
            sqls.add("ALTER TABLE " + tableRef + " DISABLE TRIGGER ALL;");
        }
        executeStatements(conn, sqls);
    }

    @Override
    public void enableConstraintsAndTriggers(Connection conn, String schema, List<TableMetadata> tables) throws SQLException {
        List<String> sqls = new ArrayList<>();
        for (TableMetadata table : tables) {
            String tableRef = qualify(schema, table.getTableName());
            // WITH CHECK CHECK re-validates the rows already present, so data loaded while checks
            // were off that breaks a constraint makes this statement fail rather than leaving the
            // constraint unverified.
            sqls.add("ALTER TABLE " + tableRef + " WITH CHECK CHECK CONSTRAINT ALL;");
            sqls.add("ALTER TABLE " + tableRef + " ENABLE TRIGGER ALL;");
        }
        executeStatements(conn, sqls);
    }

    @Override
    public List<DatabaseDialect.SchemaObject> listDetailedViews(Connection conn, String schema) throws SQLException {
        List<DatabaseDialect.SchemaObject> views = new ArrayList<>();
        // Classify Indexed Views (MATERIALIZED / INDEXED VIEW) vs standard VIEW via existence of type=1 Clustered Index
        String sql = "SELECT v.name, CASE WHEN EXISTS (SELECT 1 FROM sys.indexes i WHERE i.object_id = v.object_id AND i.type = 1) THEN 'INDEXED VIEW' ELSE 'VIEW' END AS view_type " +
                     "FROM sys.views v " +
                     "INNER JOIN sys.schemas s ON v.schema_id = s.schema_id " +
                     (schema != null && !schema.trim().isEmpty() ? "WHERE s.name = ? " : "") +
                     "ORDER BY v.name";
        // The parameter is bound under the same condition that appended the schema filter, keeping
        // the placeholder count and the bindings in step.
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (schema != null && !schema.trim().isEmpty()) {
                ps.setString(1, schema.trim());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Column 2 holds the label computed in the query, either 'INDEXED VIEW' or
                    // 'VIEW'.
                    views.add(new DatabaseDialect.SchemaObject(rs.getString(1), rs.getString(2)));
                }
            }
        }
        return views;
    }

    @Override
    public List<String> listViews(Connection conn, String schema) throws SQLException {
        // Keeps the name ordering of the detailed query and returns an unmodifiable list.
        return listDetailedViews(conn, schema).stream().map(DatabaseDialect.SchemaObject::name).toList();
    }

    @Override
    public List<String> listSequences(Connection conn, String schema) throws SQLException {
        List<String> seqs = new ArrayList<>();
        String sql = "SELECT seq.name " +
                     "FROM sys.sequences seq " +
                     "INNER JOIN sys.schemas s ON seq.schema_id = s.schema_id " +
                     (schema != null && !schema.trim().isEmpty() ? "WHERE s.name = ? " : "") +
                     "ORDER BY seq.name";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (schema != null && !schema.trim().isEmpty()) {
                ps.setString(1, schema.trim());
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
        // Joining through sys.tables keeps only triggers whose parent is a table, and
        // is_ms_shipped = 0 drops system-shipped ones.
        String sql = "SELECT tr.name " +
                     "FROM sys.triggers tr " +
                     "INNER JOIN sys.tables t ON tr.parent_id = t.object_id " +
                     "INNER JOIN sys.schemas s ON t.schema_id = s.schema_id " +
                     "WHERE tr.is_ms_shipped = 0 " +
                     (schema != null && !schema.trim().isEmpty() ? "AND s.name = ? " : "") +
                     "ORDER BY tr.name";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (schema != null && !schema.trim().isEmpty()) {
                ps.setString(1, schema.trim());
            }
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
        // Differentiate Stored Procedures ('P') and Functions ('FN', 'IF', 'TF')
        String sql = "SELECT obj.name, CASE WHEN obj.type = 'P' THEN 'PROCEDURE' ELSE 'FUNCTION' END AS routine_type " +
                     "FROM sys.objects obj " +
                     "INNER JOIN sys.schemas s ON obj.schema_id = s.schema_id " +
                     "WHERE obj.type IN ('P', 'FN', 'IF', 'TF') AND obj.is_ms_shipped = 0 " +
                     (schema != null && !schema.trim().isEmpty() ? "AND s.name = ? " : "") +
                     "ORDER BY obj.name";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (schema != null && !schema.trim().isEmpty()) {
                ps.setString(1, schema.trim());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Scalar, inline and table-valued functions all come back labelled 'FUNCTION'.
                    routines.add(new DatabaseDialect.SchemaObject(rs.getString(1), rs.getString(2)));
                }
            }
        }
        return routines;
    }

    @Override
    public List<String> listProceduresAndFunctions(Connection conn, String schema) throws SQLException {
        return listDetailedRoutines(conn, schema).stream().map(DatabaseDialect.SchemaObject::name).toList();
    }

    @Override
    public String extractObjectDdl(Connection conn, String schema, String objectName, String objectType) throws SQLException {
        // Only the name and optional schema are matched, and objectType is not used; without a
        // schema, the first row returned is taken if several schemas hold that name.
        String sql = "SELECT OBJECT_DEFINITION(obj.object_id) " +
                     "FROM sys.objects obj " +
                     "INNER JOIN sys.schemas s ON obj.schema_id = s.schema_id " +
                     "WHERE obj.name = ?" + (schema != null && !schema.trim().isEmpty() ? " AND s.name = ?" : "");
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, objectName);
            if (schema != null && !schema.trim().isEmpty()) {
                ps.setString(2, schema.trim());
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String def = rs.getString(1);
                    // OBJECT_DEFINITION returns null for objects that are not modules, such as
                    // tables; null or blank results fall through to the base implementation.
                    if (def != null && !def.isBlank()) {
                        return def.trim();
                    }
                }
            }
        }
        return super.extractObjectDdl(conn, schema, objectName, objectType);
    }

    @Override
    protected String mapColumnType(ColumnMetadata col) {
        String type = col.getTypeName();
        if (type == null) return "NVARCHAR(255)";

        // The type is upper-cased and any parenthesized suffix is stripped, so "nvarchar(50)"
        // becomes "NVARCHAR" and the length is taken from getColumnSize instead of the type text.
        String upper = type.toUpperCase().replaceAll("\\(.*\\)", "").trim();
        int size = col.getColumnSize();

        // Unicode SQL Server columns scaling
        if ("NVARCHAR".equals(upper) || "NTEXT".equals(upper)) {
            // 4000 is the largest explicit NVARCHAR length, so a size of 5000, 0 or a negative
            // value becomes NVARCHAR(MAX); NTEXT is mapped the same way.
            if (size > 0 && size <= 4000) {
                return "NVARCHAR(" + size + ")";
            }
            return "NVARCHAR(MAX)";
        }
        if ("VARCHAR".equals(upper) || "TEXT".equals(upper)) {
            // VARCHAR and TEXT are capped at 8000, the largest explicit length, and larger or
            // unknown sizes become VARCHAR(MAX).
            if (size > 0 && size <= 8000) {
                return "VARCHAR(" + size + ")";
            }
            return "VARCHAR(MAX)";
        }
        if ("VARBINARY".equals(upper) || "IMAGE".equals(upper)) {
            // VARBINARY and IMAGE follow the same 8000 limit, so larger or unknown sizes become
            // VARBINARY(MAX).
            if (size > 0 && size <= 8000) {
                return "VARBINARY(" + size + ")";
            }
            return "VARBINARY(MAX)";
        }
        if ("DECIMAL".equals(upper) || "NUMERIC".equals(upper)) {
            // Precision defaults to 18 when the size is unknown and scale to 0 when it is
            // negative, both are capped at 38, and the scale is then clamped to the precision. For
            // example, size 0 with 4 digits gives DECIMAL(18, 4), and size 5 with 10 digits gives
            // DECIMAL(5, 5).
            int p = Math.min(col.getColumnSize() > 0 ? col.getColumnSize() : 18, 38);
            int s = Math.min(col.getDecimalDigits() >= 0 ? col.getDecimalDigits() : 0, 38);
            if (s > p) s = p;
            return upper + "(" + p + ", " + s + ")";
        }

        // All other types are mapped by BaseDialect.
        return super.mapColumnType(col);
    }
}
