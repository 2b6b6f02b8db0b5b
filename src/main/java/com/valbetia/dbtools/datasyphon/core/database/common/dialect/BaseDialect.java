/*
 * Builds generic CREATE TABLE, CREATE INDEX and DROP INDEX text from table metadata, naming
 * objects through qualify and quoteIdentifier. Column types pass through mapColumnType, which
 * subclasses can override. The listing methods return empty lists and extractObjectDdl returns a
 * placeholder line until a dialect overrides them. executeStatements runs a batch on one
 * Statement, logging and skipping each statement that fails.
 */
package com.valbetia.dbtools.datasyphon.core.database.common.dialect;

import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.IndexMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for database dialects providing common default implementations.
 */
public abstract class BaseDialect implements DatabaseDialect {

    /**
     * Built from getClass, so log lines carry the concrete dialect's class name rather than
     * BaseDialect.
     */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public List<String> generateCreateIndexDdl(TableMetadata table, String targetSchema) {
        // A null table or null index list yields an empty list, never null.
        List<String> ddlList = new ArrayList<>();
        if (table == null || table.getIndexes() == null) {
            return ddlList;
        }

        for (IndexMetadata idx : table.getIndexes()) {
            // Indexes with no columns are skipped, since they would produce an empty column list.
            if (idx.getColumns() == null || idx.getColumns().isEmpty()) continue;

            StringBuilder sb = new StringBuilder();
            sb.append("CREATE ");
            if (idx.isUnique()) sb.append("UNIQUE ");
            // The index and its table are both qualified with the same targetSchema, so a unique
            // index over columns a and b comes out as CREATE UNIQUE INDEX <qualified index> ON
            // <qualified table> (a, b).
            sb.append("INDEX ").append(qualify(targetSchema, idx.getName())).append(" ON ")
                    .append(qualify(targetSchema, table.getTableName())).append(" (");

            for (int i = 0; i < idx.getColumns().size(); i++) {
                sb.append(quoteIdentifier(idx.getColumns().get(i)));
                if (i < idx.getColumns().size() - 1) sb.append(", ");
            }
            sb.append(")");

            ddlList.add(sb.toString());
        }
        return ddlList;
    }

    @Override
    public String getDropIndexSql(String schema, String indexName, String tableName) {
        // The base form drops by the qualified index name alone.
        return "DROP INDEX " + qualify(schema, indexName);
    }

    @Override
    public String generateCreateTableDdl(TableMetadata table, String targetSchema) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(qualify(targetSchema, table.getTableName())).append(" (\n");

        List<ColumnMetadata> cols = table.getColumns();
        for (int i = 0; i < cols.size(); i++) {
            ColumnMetadata col = cols.get(i);
            String def = col.getDefaultValue() != null ? col.getDefaultValue().trim() : "";
            // A column counts as virtual if it is flagged so, or if its default text begins with
            // "generated always as", "as (" or "as(", compared case-insensitively.
            boolean isVirtual = col.isVirtualColumn()
                    || def.toLowerCase().startsWith("generated always as")
                    || def.toLowerCase().startsWith("as (")
                    || def.toLowerCase().startsWith("as(");

            // SQL Server computed columns get only a name and expression, with no type or NOT
            // NULL. A default "as (a+b)" is kept as is, while "a+b" becomes "AS (a+b)". An empty
            // default leaves only the name.
            if (getDatabaseType() == DatabaseType.SQL_SERVER && isVirtual) {
                sb.append("    ").append(quoteIdentifier(col.getName()));
                if (def.toLowerCase().startsWith("as ")) {
                    sb.append(" ").append(def);
                } else if (!def.isEmpty()) {
                    sb.append(" AS ").append(def.startsWith("(") ? def : "(" + def + ")");
                }
            } else {
                sb.append("    ").append(quoteIdentifier(col.getName())).append(" ");
                sb.append(mapColumnType(col));

                if (!col.isNullable()) {
                    sb.append(" NOT NULL");
                }

                if (!def.isEmpty()) {
                    if (isVirtual) {
                        if (def.toLowerCase().startsWith("generated always as")) {
                            sb.append(" ").append(def);
                        } else {
                            if (getDatabaseType() == DatabaseType.POSTGRESQL) {
                                String expr = def.startsWith("(") ? def : "(" + def + ")";
                                // For PostgreSQL a default "a+b" becomes "GENERATED ALWAYS AS
                                // (a+b) STORED".
                                sb.append(" GENERATED ALWAYS AS ").append(expr).append(" STORED");
                            } else if (getDatabaseType() == DatabaseType.ORACLE ||
                                    getDatabaseType() == DatabaseType.MYSQL) {
                                String expr = def.startsWith("(") ? def : "(" + def + ")";
                                sb.append(" AS ").append(expr);
                            } else {
                                sb.append(" AS ").append(def);
                            }
                        }
                    } else {
                        // A non-virtual default starting with "generated " is written verbatim
                        // instead of after DEFAULT.
                        if (def.toLowerCase().startsWith("generated ")) {
                            sb.append(" ").append(def);
                        } else {
                            sb.append(" DEFAULT ").append(def);
                        }
                    }
                }
            }

            // A comma follows every column except the last, and the last as well when a primary
            // key constraint comes after it.
            if (i < cols.size() - 1 || !table.getPrimaryKeys().isEmpty()) {
                sb.append(",\n");
            } else {
                sb.append("\n");
            }
        }

        if (!table.getPrimaryKeys().isEmpty()) {
            // getPrimaryKeys must return a non-null list. The constraint is named PK_ plus the
            // table name, passed through quoteIdentifier.
            sb.append("    CONSTRAINT ").append(quoteIdentifier("PK_" + table.getTableName()))
                    .append(" PRIMARY KEY (");
            for (int i = 0; i < table.getPrimaryKeys().size(); i++) {
                sb.append(quoteIdentifier(table.getPrimaryKeys().get(i)));
                if (i < table.getPrimaryKeys().size() - 1) sb.append(", ");
            }
            sb.append(")\n");
        }

        sb.append(")");
        return sb.toString();
    }

    /**
     * Maps source database column types to generic cross-database compatible types.
     */
    protected String mapColumnType(ColumnMetadata col) {
        String type = col.getTypeName();
        // A missing type name falls back to VARCHAR(255).
        if (type == null) return "VARCHAR(255)";

        String upper = type.toUpperCase();
        // Any type containing CHAR has its parenthesised part removed and the size appended, using
        // 255 when the size is 0 or less. For example, "varchar2(10 byte)" with size 40 gives
        // "VARCHAR2(40)".
        if (upper.contains("VARCHAR") || upper.contains("CHAR")) {
            int size = col.getColumnSize() > 0 ? col.getColumnSize() : 255;
            return upper.replaceAll("\\(.*\\)", "") + "(" + size + ")";
        }

        // DECIMAL or NUMERIC anywhere in the name, or exactly NUMBER, gets (size, scale) when the
        // size is positive and the scale is not negative. For example, NUMBER with size 10 and
        // scale 2 gives "NUMBER(10, 2)". Otherwise the original type text is returned, with its
        // case unchanged.
        if ((upper.contains("DECIMAL") || upper.contains("NUMERIC") || upper.equals("NUMBER"))
                && col.getColumnSize() > 0 && col.getDecimalDigits() >= 0) {
            return upper.replaceAll("\\(.*\\)", "") + "(" + col.getColumnSize() + ", " + col.getDecimalDigits() + ")";
        }

        return type;
    }

    /**
     * Executes multiple statements safely, ignoring non-fatal errors with logging.
     */
    protected void executeStatements(Connection conn, List<String> sqlList) throws SQLException {
        // A statement's SQLException is logged at warn and the loop moves on, so only a failure to
        // create or close the Statement reaches the caller.
        try (Statement stmt = conn.createStatement()) {
            for (String sql : sqlList) {
                try {
                    stmt.execute(sql);
                } catch (SQLException e) {
                    logger.warn("Non-fatal statement error during constraint/trigger management: {} -> {}",
                            sql, e.getMessage());
                }
            }
        }
    }

    @Override
    public List<String> listViews(Connection conn, String schema) throws SQLException {
        // Each default returns a new mutable empty list.
        return new ArrayList<>();
    }

    @Override
    public List<String> listSequences(Connection conn, String schema) throws SQLException {
        return new ArrayList<>();
    }

    @Override
    public List<String> listTriggers(Connection conn, String schema) throws SQLException {
        return new ArrayList<>();
    }

    @Override
    public List<String> listProceduresAndFunctions(Connection conn, String schema) throws SQLException {
        return new ArrayList<>();
    }

    @Override
    public String extractObjectDdl(Connection conn, String schema, String objectName, String objectType) throws SQLException {
        // The result begins with "--", so it reads as an SQL comment rather than DDL.
        return "-- DDL not extracted for " + objectType + " " + objectName;
    }
}
