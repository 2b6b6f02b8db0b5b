/*
 * Reads a database's table structure into TableMetadata objects: columns with type, size and
 * nullability, primary keys, foreign-key targets, indexes, remarks and estimated row counts.
 * extractTables takes one of two paths. When the connection is Oracle and a schema is set, five
 * schema-wide dictionary queries fill all the tables at once (six when the column query falls
 * back). Otherwise each table that DatabaseMetaData.getTables lists gets four per-table metadata
 * calls, and PostgreSQL or MySQL statistics add row estimates. Table names pass through
 * isExcluded, which joins built-in Oracle system-name rules with user wildcard patterns split by
 * parsePatterns. refreshTableColumnsAndMetadata re-reads a single table along the same two paths,
 * and an optional listener receives progress, new table shells and tables whose details were
 * filled in later.
 */
package com.valbetia.dbtools.datasyphon.core.metadata;

import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schema extractor.
 * Reads tables, columns, primary keys, foreign keys, indexes, and comments.
 * Uses bulk dictionary queries for Oracle (ALL_TABLES/ALL_TAB_COLS), and statistics-based
 * row count estimates for PostgreSQL (pg_class reltuples) and MySQL (information_schema.tables).
 */
public class SchemaExtractor {

    private static final Logger logger = LoggerFactory.getLogger(SchemaExtractor.class);

    /**
     * Callback for long scans. onProgress reports a stage label, a 1-based position (0 resets a
     * stage) and the total table count. onTableDiscovered hands over each table once it is
     * created. On the Oracle path that table is still an empty shell; on the generic path it is
     * already complete. onTableUpdated fires on the Oracle path after columns or constraints have
     * been added to a table that was already discovered. It has a no-op default, so implementers
     * need only the first two methods.
     */
    public interface SchemaExtractionListener {
        void onProgress(String stage, int current, int total, String tableName);
        void onTableDiscovered(TableMetadata table);
        default void onTableUpdated(TableMetadata table) {}
    }

    /**
     * Extract accessible tables from the database for the active configuration.
     *
     * @param conn the active JDBC connection
     * @param config the connection configuration
     * @return list of discovered tables
     */
    public static List<TableMetadata> extractTables(Connection conn, ConnectionConfig config) throws SQLException {
        // An empty pattern string still applies the built-in Oracle system-table exclusions in
        // isExcluded.
        return extractTables(conn, config, "");
    }

    /**
     * Extract accessible tables from the database for the active configuration, skipping excluded patterns.
     *
     * @param conn the active JDBC connection
     * @param config the connection configuration
     * @param excludePatternStr comma/space/semicolon-separated list of table naming filters
     * @return list of discovered tables
     */
    public static List<TableMetadata> extractTables(Connection conn, ConnectionConfig config, String excludePatternStr) throws SQLException {
        // A null listener turns off every progress and discovery callback, because each call site
        // checks for null first.
        return extractTables(conn, config, excludePatternStr, null);
    }

    /**
     * Full entry point. It normalises the schema, parses the exclusion patterns, picks the Oracle
     * dictionary path or the generic JDBC path, and logs the count and elapsed time. Errors from
     * the table list query, and from the Oracle column fallback, propagate as SQLException. Errors
     * from per-table or constraint steps are logged, and the scan carries on.
     */
    public static List<TableMetadata> extractTables(Connection conn, ConnectionConfig config, String excludePatternStr, SchemaExtractionListener listener) throws SQLException {
        long startTime = System.currentTimeMillis();
        List<TableMetadata> result = new ArrayList<>();
        
        // The catalog comes from the live connection, not from the config, and it is passed
        // unchanged to every DatabaseMetaData call on the generic path.
        String catalog = conn.getCatalog();
        // A blank or whitespace-only schema becomes null, which DatabaseMetaData treats as "do not
        // filter by schema" and which also disables the Oracle fast path below.
        String schema = (config.getSchemaName() != null && !config.getSchemaName().trim().isEmpty()) 
                        ? config.getSchemaName().trim() : null;
                        
        // The Oracle dictionary stores unquoted identifiers in upper case, so "hr" must become
        // "HR" for OWNER = ? to match.
        if (config.getDatabaseType() == DatabaseType.ORACLE && schema != null) {
            schema = schema.toUpperCase();
        }

        List<String> excludePatterns = parsePatterns(excludePatternStr);
        ConsoleLogger.info(String.format("Scanning schema [%s] (Excluding patterns: %s)...",
                schema != null ? schema : "DEFAULT",
                excludePatternStr != null && !excludePatternStr.isEmpty() ? excludePatternStr : "none"));

        // The fast path needs a concrete owner, because all its dictionary queries filter on
        // OWNER. An Oracle connection with no schema therefore goes through the generic JDBC path.
        if (config.getDatabaseType() == DatabaseType.ORACLE && schema != null) {
            // Fast path for Oracle
            result = extractOracleTablesFast(conn, schema, excludePatterns, listener);
        } else {
            // Standard JDBC metadata path
            result = extractGenericTables(conn, config, catalog, schema, excludePatterns, listener);
        }

        // Elapsed time covers the whole scan, including every column, key and index query, not
        // only the table listing.
        long elapsed = System.currentTimeMillis() - startTime;
        ConsoleLogger.success(String.format("Discovered %d tables in %,d ms", result.size(), elapsed));

        return result;
    }

    /**
     * Refresh column metadata, primary keys, foreign key references, and indexes for a table dynamically.
     *
     * @param conn JDBC connection
     * @param config connection configuration
     * @param table target table metadata to refresh
     * @throws SQLException if schema refresh fails
     */
    public static void refreshTableColumnsAndMetadata(Connection conn, ConnectionConfig config, TableMetadata table) throws SQLException {
        // A null table is a silent no-op rather than an error.
        if (table == null) {
            return;
        }
        String tableName = table.getTableName();
        String catalog = conn.getCatalog();
        // A blank schema becomes null, as in extractTables.
        String schema = (config.getSchemaName() != null && !config.getSchemaName().trim().isEmpty())
                        ? config.getSchemaName().trim() : null;
        // The schema is upper-cased for Oracle, as in extractTables, so the same OWNER value is
        // used in all four dictionary queries below.
        if (config.getDatabaseType() == DatabaseType.ORACLE && schema != null) {
            schema = schema.toUpperCase();
        }

        // 清空现有元数据，防止重复追加
        table.getColumns().clear();
        table.getPrimaryKeys().clear();
        table.getForeignKeyReferences().clear();
        table.getIndexes().clear();

        // The same two-way choice as extractTables. Here all four Oracle queries lack a catch
        // around their outer call, except the first column query, so a failure leaves the table
        // partly filled and throws to the caller.
        if (config.getDatabaseType() == DatabaseType.ORACLE && schema != null) {
            // 1. 提取列（使用 ALL_TAB_COLS 识别虚拟列并排除隐藏列）
            String colSql = "SELECT COLUMN_NAME, DATA_TYPE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE, NULLABLE, VIRTUAL_COLUMN " +
                    "FROM ALL_TAB_COLS " +
                    "WHERE OWNER = ? AND TABLE_NAME = ? AND HIDDEN_COLUMN = 'NO' " +
                    "ORDER BY COLUMN_ID";
            // Stays false if ALL_TAB_COLS is unavailable or fails, which triggers the
            // ALL_TAB_COLUMNS query further down.
            boolean querySuccess = false;
            try (PreparedStatement ps = conn.prepareStatement(colSql)) {
                ps.setString(1, schema);
                // The table name comes from the dictionary, so it is compared as stored; a quoted
                // mixed-case name is not upper-cased.
                ps.setString(2, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String colName = rs.getString("COLUMN_NAME");
                        String typeName = rs.getString("DATA_TYPE");
                        int colSize = rs.getInt("DATA_LENGTH");
                        // getInt returns 0 for SQL NULL, so a column without a precision (such as
                        // VARCHAR2) reads as 0 here and falls back to DATA_LENGTH below.
                        int prec = rs.getInt("DATA_PRECISION");
                        int scale = rs.getInt("DATA_SCALE");
                        boolean nullable = "Y".equalsIgnoreCase(rs.getString("NULLABLE"));
                        String virt = rs.getString("VIRTUAL_COLUMN");

                        int jdbcType = resolveOracleJdbcType(typeName);
                        // Size is the precision when one exists, otherwise the byte length. For
                        // example, NUMBER(10,2) gives size 10 and scale 2, and VARCHAR2(50) has a
                        // null precision, so it gives size 50 and scale 0. Default value and
                        // remarks are not read on this path and stay null.
                        ColumnMetadata col = new ColumnMetadata(
                                colName,
                                typeName,
                                jdbcType,
                                prec > 0 ? prec : colSize,
                                scale,
                                nullable,
                                null,
                                null
                        );

                        if ("YES".equalsIgnoreCase(virt)) {
                            col.setVirtualColumn(true);
                        }
                        table.getColumns().add(col);
                    }
                    querySuccess = true;
                }
            } catch (SQLException e) {
                logger.debug("ALL_TAB_COLS query failed, falling back to ALL_TAB_COLUMNS: {}", e.getMessage());
                // Columns added before the failure are dropped so the fallback query does not list
                // them twice.
                table.getColumns().clear();
            }

            if (!querySuccess) {
                // ALL_TAB_COLUMNS has no VIRTUAL_COLUMN field, so columns loaded through this
                // fallback are never flagged virtual. This query has no catch, so its failure
                // propagates.
                String fallbackSql = "SELECT COLUMN_NAME, DATA_TYPE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE, NULLABLE " +
                        "FROM ALL_TAB_COLUMNS " +
                        "WHERE OWNER = ? AND TABLE_NAME = ? " +
                        "ORDER BY COLUMN_ID";
                try (PreparedStatement ps = conn.prepareStatement(fallbackSql)) {
                    ps.setString(1, schema);
                    ps.setString(2, tableName);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            String colName = rs.getString("COLUMN_NAME");
                            String typeName = rs.getString("DATA_TYPE");
                            int colSize = rs.getInt("DATA_LENGTH");
                            int prec = rs.getInt("DATA_PRECISION");
                            int scale = rs.getInt("DATA_SCALE");
                            boolean nullable = "Y".equalsIgnoreCase(rs.getString("NULLABLE"));

                            int jdbcType = resolveOracleJdbcType(typeName);
                            ColumnMetadata col = new ColumnMetadata(
                                    colName,
                                    typeName,
                                    jdbcType,
                                    prec > 0 ? prec : colSize,
                                    scale,
                                    nullable,
                                    null,
                                    null
                            );
                            table.getColumns().add(col);
                        }
                    }
                }
            }

            // 2. 提取主键（包含单列主键和复合主键）
            String pkSql = "SELECT cons.CONSTRAINT_NAME, cons.CONSTRAINT_TYPE, cols.COLUMN_NAME " +
                    "FROM ALL_CONSTRAINTS cons " +
                    "JOIN ALL_CONS_COLUMNS cols ON cons.CONSTRAINT_NAME = cols.CONSTRAINT_NAME AND cons.OWNER = cols.OWNER " +
                    "WHERE cons.OWNER = ? AND cons.TABLE_NAME = ? " +
                    "AND cons.CONSTRAINT_TYPE IN ('P', 'U')";
            // Rows of unique constraints ('U') are returned too, but only 'P' rows change the
            // table. A composite key adds one entry per column.
            try (PreparedStatement ps = conn.prepareStatement(pkSql)) {
                ps.setString(1, schema);
                ps.setString(2, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String cType = rs.getString("CONSTRAINT_TYPE");
                        String colName = rs.getString("COLUMN_NAME");
                        if ("P".equalsIgnoreCase(cType)) {
                            table.getPrimaryKeys().add(colName);
                            // findColumn can only flag the key column because the columns were
                            // loaded above. Running this step first would record the key name but
                            // flag nothing.
                            ColumnMetadata col = table.findColumn(colName);
                            if (col != null) {
                                col.setPrimaryKey(true);
                            }
                        }
                    }
                }
            }

            // 3. 提取外键
            String fkSql = "SELECT a.COLUMN_NAME, r.TABLE_NAME as PK_TABLE " +
                    "FROM ALL_CONSTRAINTS c " +
                    "JOIN ALL_CONS_COLUMNS a ON c.OWNER = a.OWNER AND c.CONSTRAINT_NAME = a.CONSTRAINT_NAME " +
                    "LEFT JOIN ALL_CONSTRAINTS r ON c.R_OWNER = r.OWNER AND c.R_CONSTRAINT_NAME = r.CONSTRAINT_NAME " +
                    "WHERE c.OWNER = ? AND c.TABLE_NAME = ? AND c.CONSTRAINT_TYPE = 'R'";
            // LEFT JOIN keeps foreign-key rows whose referenced constraint is not visible. Those
            // rows have a null PK_TABLE, so the column is flagged as a foreign key but no target
            // table is recorded.
            try (PreparedStatement ps = conn.prepareStatement(fkSql)) {
                ps.setString(1, schema);
                ps.setString(2, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String colName = rs.getString("COLUMN_NAME");
                        String pkTable = rs.getString("PK_TABLE");
                        if (pkTable != null) {
                            // Keyed by column name, so a column that belongs to two foreign keys
                            // keeps only the last target read.
                            table.getForeignKeyReferences().put(colName, pkTable);
                        }
                        ColumnMetadata col = table.findColumn(colName);
                        if (col != null) {
                            col.setForeignKey(true);
                        }
                    }
                }
            }

            // 4. 提取索引（ALL_INDEXES + ALL_IND_COLUMNS）
            String idxSql = "SELECT i.INDEX_NAME, i.UNIQUENESS, c.COLUMN_NAME, c.COLUMN_POSITION " +
                    "FROM ALL_INDEXES i " +
                    "JOIN ALL_IND_COLUMNS c ON i.OWNER = c.INDEX_OWNER AND i.INDEX_NAME = c.INDEX_NAME " +
                    "WHERE i.OWNER = ? AND i.TABLE_NAME = ? " +
                    "  AND i.INDEX_TYPE IN ('NORMAL', 'BITMAP', 'NORMAL/REV') " +
                    "  AND NOT EXISTS ( " +
                    "      SELECT 1 FROM ALL_CONSTRAINTS cons " +
                    "      WHERE cons.OWNER = i.OWNER AND cons.CONSTRAINT_TYPE = 'P' AND cons.CONSTRAINT_NAME = i.INDEX_NAME " +
                    "  ) " +
                    "ORDER BY i.INDEX_NAME, c.COLUMN_POSITION";
            // Only NORMAL, BITMAP and NORMAL/REV indexes are listed, so function-based and domain
            // indexes are left out. Indexes that share their name with a primary-key constraint of
            // the same owner are also filtered out.
            try (PreparedStatement ps = conn.prepareStatement(idxSql)) {
                ps.setString(1, schema);
                ps.setString(2, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    // Insertion order follows ORDER BY INDEX_NAME, and columns arrive in
                    // COLUMN_POSITION order, so each index keeps its column order.
                    Map<String, IndexMetadata> indexMap = new LinkedHashMap<>();
                    while (rs.next()) {
                        String idxName = rs.getString("INDEX_NAME");
                        boolean unique = "UNIQUE".equalsIgnoreCase(rs.getString("UNIQUENESS"));
                        String colName = rs.getString("COLUMN_NAME");

                        // The lambda runs once per upper-cased index name. It creates the index
                        // from the first row's uniqueness and attaches it to the table, and later
                        // rows for that index only append columns.
                        IndexMetadata im = indexMap.computeIfAbsent(idxName.toUpperCase(), k -> {
                            IndexMetadata created = new IndexMetadata(idxName, tableName, unique);
                            table.addIndex(created);
                            return created;
                        });
                        if (colName != null) {
                            im.addColumn(colName);
                        }
                    }
                }
            }
        } else {
            // 其余情况使用标准 JDBC 元数据
            DatabaseMetaData meta = conn.getMetaData();
            // Columns must come before keys and indexes: key extraction flags columns through
            // findColumn, and extractIndexes reads the primary-key list.
            extractColumns(meta, catalog, schema, table);
            extractPrimaryKeys(meta, catalog, schema, table);
            extractForeignKeys(meta, catalog, schema, table);
            extractIndexes(meta, catalog, schema, table);
        }
    }

    /**
     * Bulk extract Oracle schemas using Oracle system catalogs (ALL_TABLES and ALL_TAB_COLS).
     */
    private static List<TableMetadata> extractOracleTablesFast(Connection conn, String schema, List<String> excludePatterns, SchemaExtractionListener listener) throws SQLException {
        // Keyed by upper-cased table name so later dictionary rows can find their table.
        // LinkedHashMap keeps the ALL_TABLES order, which is also the order of the returned list.
        Map<String, TableMetadata> tableMap = new LinkedHashMap<>();

        // 1. Fetch table names and row counts, applying exclusion filters
        List<String[]> rawTables = new ArrayList<>();
        int excludedCount = 0;
        String tableSql = "SELECT TABLE_NAME, NUM_ROWS FROM ALL_TABLES WHERE OWNER = ? ORDER BY TABLE_NAME";
        try (PreparedStatement ps = conn.prepareStatement(tableSql)) {
            // The existing note concerns bulk speed. Fetch size only sets how many rows the driver
            // pulls per round trip; it does not limit the result.
            ps.setFetchSize(1000); // 提高大批量数据获取性能
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String tableName = rs.getString("TABLE_NAME");
                    // getLong returns 0 when NUM_ROWS is NULL, as it is for tables without
                    // gathered statistics, so such tables start with an estimate of 0.
                    long numRows = rs.getLong("NUM_ROWS");

                    if (isExcluded(tableName, excludePatterns, DatabaseType.ORACLE)) {
                        // Counted only for the summary log line. Excluded tables never enter
                        // tableMap, so every later query skips their rows.
                        excludedCount++;
                        continue;
                    }
                    // Kept as a name and count pair so that total is known before any shell is
                    // announced. The count is parsed back to a long below.
                    rawTables.add(new String[]{tableName, String.valueOf(numRows)});
                }
            }
        }

        // Total is the number of kept tables. It is the denominator for every progress stage that
        // follows.
        int total = rawTables.size();

        // 2. Construct TableMetadata shells
        for (int i = 0; i < total; i++) {
            String[] raw = rawTables.get(i);
            String tableName = raw[0];
            long numRows = Long.parseLong(raw[1]);

            TableMetadata tbl = new TableMetadata(schema, tableName);
            // Clamp negative row counts to zero
            tbl.setEstimatedRowCount(Math.max(0, numRows));
            tableMap.put(tableName.toUpperCase(), tbl);
            if (listener != null) {
                // Each table is announced as an empty shell first. Its columns and constraints are
                // added to the same object later and reported through onTableUpdated.
                listener.onProgress(I18n.get("progress.stage.discovering"), i + 1, total, tableName);
                listener.onTableDiscovered(tbl);
            }
        }
        ConsoleLogger.info(String.format("Oracle Dictionary: Found %d tables (Excluded %d tables). Fetching column metadata...",
                tableMap.size(), excludedCount));

        // 3. Fetch all column metadata in a single bulk query
        String colSql = "SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE, NULLABLE, VIRTUAL_COLUMN " +
                        "FROM ALL_TAB_COLS " +
                        "WHERE OWNER = ? AND HIDDEN_COLUMN = 'NO' " +
                        "ORDER BY TABLE_NAME, COLUMN_ID";
        // Stays false on any SQLException from ALL_TAB_COLS, which switches to the ALL_TAB_COLUMNS
        // query.
        boolean bulkColSuccess = false;
        try (PreparedStatement ps = conn.prepareStatement(colSql)) {
            ps.setQueryTimeout(60); // 设置 60 秒查询超时
            ps.setFetchSize(1000);
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                String previousTableName = null;
                int colCompletedCount = 0;
                while (rs.next()) {
                    String tName = rs.getString("TABLE_NAME");
                    // Upper-cased to match the keys set when the shells were built.
                    TableMetadata tbl = tableMap.get(tName.toUpperCase());
                    if (tbl == null) {
                        continue; // Might have been excluded earlier
                    }

                    // Progress relies on ORDER BY TABLE_NAME keeping each table's rows together. A
                    // change of name means the previous table is complete. For tables A (2
                    // columns) and B (1 column), the rows A, A, B report A as 1 when B appears,
                    // and the flush after the loop reports B as 2.
                    if (previousTableName != null && !previousTableName.equalsIgnoreCase(tName)) {
                        colCompletedCount++;
                        if (listener != null) {
                            TableMetadata prevTbl = tableMap.get(previousTableName.toUpperCase());
                            listener.onProgress(I18n.get("progress.stage.columns"), colCompletedCount, total, previousTableName);
                            if (prevTbl != null) {
                                listener.onTableUpdated(prevTbl);
                            }
                        }
                    }
                    // Set only after the excluded-table check, so skipped rows never start or end
                    // a progress step. A kept table with no column rows is never counted, so the
                    // final count can be below total.
                    previousTableName = tName;

                    String colName = rs.getString("COLUMN_NAME");
                    String typeName = rs.getString("DATA_TYPE");
                    int colSize = rs.getInt("DATA_LENGTH");
                    int prec = rs.getInt("DATA_PRECISION");
                    int scale = rs.getInt("DATA_SCALE");
                    boolean nullable = "Y".equalsIgnoreCase(rs.getString("NULLABLE"));
                    String virt = rs.getString("VIRTUAL_COLUMN");

                    // Same size rule as the single-table refresh: precision when positive,
                    // otherwise DATA_LENGTH. NULL scale reads as 0.
                    int jdbcType = resolveOracleJdbcType(typeName);
                    ColumnMetadata col = new ColumnMetadata(
                            colName,
                            typeName,
                            jdbcType,
                            prec > 0 ? prec : colSize,
                            scale,
                            nullable,
                            null, 
                            null
                    );
                    if ("YES".equalsIgnoreCase(virt)) {
                        col.setVirtualColumn(true);
                    }
                    tbl.getColumns().add(col);
                }

                // The last table never sees a name change, so it is counted and reported here,
                // after the loop ends.
                if (previousTableName != null) {
                    colCompletedCount++;
                    if (listener != null) {
                        TableMetadata lastTbl = tableMap.get(previousTableName.toUpperCase());
                        listener.onProgress(I18n.get("progress.stage.columns"), colCompletedCount, total, previousTableName);
                        if (lastTbl != null) {
                            listener.onTableUpdated(lastTbl);
                        }
                    }
                }
                // Set only when the loop finishes. An exception during iteration leaves it false
                // and triggers the fallback with cleared columns.
                bulkColSuccess = true;
            }
        } catch (SQLException e) {
            logger.warn("ALL_TAB_COLS bulk query failed, falling back to ALL_TAB_COLUMNS: {}", e.getMessage());
            // Columns read before the failure go, so the fallback does not add them twice.
            tableMap.values().forEach(t -> t.getColumns().clear());
        }

        // Runs a second full column pass through ALL_TAB_COLUMNS, with its own progress count
        // starting at zero. This query has no catch, so a failure here propagates out of
        // extractTables, and its columns carry no virtual flag.
        if (!bulkColSuccess) {
            String fallbackSql = "SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, DATA_LENGTH, DATA_PRECISION, DATA_SCALE, NULLABLE " +
                            "FROM ALL_TAB_COLUMNS " +
                            "WHERE OWNER = ? " +
                            "ORDER BY TABLE_NAME, COLUMN_ID";
            try (PreparedStatement ps = conn.prepareStatement(fallbackSql)) {
                ps.setQueryTimeout(60);
                ps.setFetchSize(1000);
                ps.setString(1, schema);
                try (ResultSet rs = ps.executeQuery()) {
                    String previousTableName = null;
                    int colCompletedCount = 0;
                    while (rs.next()) {
                        String tName = rs.getString("TABLE_NAME");
                        TableMetadata tbl = tableMap.get(tName.toUpperCase());
                        if (tbl == null) continue;

                        if (previousTableName != null && !previousTableName.equalsIgnoreCase(tName)) {
                            colCompletedCount++;
                            if (listener != null) {
                                TableMetadata prevTbl = tableMap.get(previousTableName.toUpperCase());
                                listener.onProgress(I18n.get("progress.stage.columns"), colCompletedCount, total, previousTableName);
                                if (prevTbl != null) {
                                    listener.onTableUpdated(prevTbl);
                                }
                            }
                        }
                        previousTableName = tName;

                        String colName = rs.getString("COLUMN_NAME");
                        String typeName = rs.getString("DATA_TYPE");
                        int colSize = rs.getInt("DATA_LENGTH");
                        int prec = rs.getInt("DATA_PRECISION");
                        int scale = rs.getInt("DATA_SCALE");
                        boolean nullable = "Y".equalsIgnoreCase(rs.getString("NULLABLE"));

                        int jdbcType = resolveOracleJdbcType(typeName);
                        ColumnMetadata col = new ColumnMetadata(
                                colName,
                                typeName,
                                jdbcType,
                                prec > 0 ? prec : colSize,
                                scale,
                                nullable,
                                null,
                                null
                        );
                        tbl.getColumns().add(col);
                    }

                    if (previousTableName != null) {
                        colCompletedCount++;
                        if (listener != null) {
                            TableMetadata lastTbl = tableMap.get(previousTableName.toUpperCase());
                            listener.onProgress(I18n.get("progress.stage.columns"), colCompletedCount, total, previousTableName);
                            if (lastTbl != null) {
                                listener.onTableUpdated(lastTbl);
                            }
                        }
                    }
                }
            }
        }

        if (listener != null) {
            // Progress 0 marks the start of the constraint stage before any constraint row is
            // read.
            listener.onProgress(I18n.get("progress.stage.constraints"), 0, total, "");
        }

        // 4. 批量提取约束元数据：主键 PK/UK、外键 FK
        // 约束名 -> 表名 映射，用于解析外键引用的表
        Map<String, String> pkConstraintToTableMap = new HashMap<>();

        // 批量拉取主键/唯一键（UK）
        String pkSql = "SELECT cons.CONSTRAINT_NAME, cons.CONSTRAINT_TYPE, cols.TABLE_NAME, cols.COLUMN_NAME " +
                       "FROM ALL_CONSTRAINTS cons " +
                       "JOIN ALL_CONS_COLUMNS cols ON cons.CONSTRAINT_NAME = cols.CONSTRAINT_NAME AND cons.OWNER = cols.OWNER " +
                       "WHERE cons.OWNER = ? AND cons.CONSTRAINT_TYPE IN ('P', 'U') " +
                       "ORDER BY cols.TABLE_NAME";
        // Must run before the foreign-key query, because it fills pkConstraintToTableMap. If this
        // query fails, the map stays empty and no foreign-key target can be resolved, although the
        // columns are still flagged.
        try (PreparedStatement ps = conn.prepareStatement(pkSql)) {
            ps.setQueryTimeout(60); // 设置 60 秒查询超时
            ps.setFetchSize(1000);
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                String previousTableName = null;
                int pkCompletedCount = 0;
                while (rs.next()) {
                    String cName = rs.getString("CONSTRAINT_NAME");
                    String cType = rs.getString("CONSTRAINT_TYPE");
                    String tName = rs.getString("TABLE_NAME");

                    // The constraint-to-table entry is stored before the excluded-table check, so
                    // a foreign key pointing at an excluded table still resolves to that table's
                    // name. Unique constraints are stored too, since foreign keys may reference
                    // them.
                    if (cName != null && tName != null) {
                        pkConstraintToTableMap.put(cName.toUpperCase(), tName);
                    }

                    TableMetadata tbl = tableMap.get(tName.toUpperCase());
                    if (tbl == null) continue;

                    if (previousTableName != null && !previousTableName.equalsIgnoreCase(tName)) {
                        pkCompletedCount++;
                        if (listener != null) {
                            TableMetadata prevTbl = tableMap.get(previousTableName.toUpperCase());
                            listener.onProgress(I18n.get("progress.stage.constraints"), pkCompletedCount, total, previousTableName);
                            if (prevTbl != null) {
                                listener.onTableUpdated(prevTbl);
                            }
                        }
                    }
                    previousTableName = tName;

                    // Only 'P' rows add primary-key columns. 'U' rows serve only as foreign-key
                    // targets through the map above.
                    if ("P".equalsIgnoreCase(cType)) {
                        String colName = rs.getString("COLUMN_NAME");
                        tbl.getPrimaryKeys().add(colName);
                        ColumnMetadata col = tbl.findColumn(colName);
                        if (col != null) {
                            col.setPrimaryKey(true);
                        }
                    }
                }

                if (previousTableName != null) {
                    pkCompletedCount++;
                    if (listener != null) {
                        TableMetadata lastTbl = tableMap.get(previousTableName.toUpperCase());
                        listener.onProgress(I18n.get("progress.stage.constraints"), pkCompletedCount, total, previousTableName);
                        if (lastTbl != null) {
                            listener.onTableUpdated(lastTbl);
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            logger.warn("Could not bulk extract PKs via ALL_CONSTRAINTS: {}", ex.getMessage());
        }

        if (listener != null) {
            // Resets the constraint bar again for the foreign-key pass, which counts from zero.
            listener.onProgress(I18n.get("progress.stage.constraints"), 0, total, "");
        }

        // 一次性批量提取外键关联
        String fkSql = "SELECT c.TABLE_NAME, a.COLUMN_NAME, c.R_CONSTRAINT_NAME " +
                       "FROM ALL_CONSTRAINTS c " +
                       "JOIN ALL_CONS_COLUMNS a ON c.OWNER = a.OWNER AND c.CONSTRAINT_NAME = a.CONSTRAINT_NAME " +
                       "WHERE c.OWNER = ? AND c.CONSTRAINT_TYPE = 'R' " +
                       "ORDER BY c.TABLE_NAME";
        try (PreparedStatement ps = conn.prepareStatement(fkSql)) {
            ps.setQueryTimeout(60); // 设置 60 秒查询超时
            ps.setFetchSize(1000);
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                String previousTableName = null;
                int fkCompletedCount = 0;
                while (rs.next()) {
                    String tName = rs.getString("TABLE_NAME");
                    TableMetadata tbl = tableMap.get(tName.toUpperCase());
                    if (tbl == null) continue;

                    if (previousTableName != null && !previousTableName.equalsIgnoreCase(tName)) {
                        fkCompletedCount++;
                        if (listener != null) {
                            TableMetadata prevTbl = tableMap.get(previousTableName.toUpperCase());
                            listener.onProgress(I18n.get("progress.stage.constraints"), fkCompletedCount, total, previousTableName);
                            if (prevTbl != null) {
                                listener.onTableUpdated(prevTbl);
                            }
                        }
                    }
                    previousTableName = tName;

                    String colName = rs.getString("COLUMN_NAME");
                    String rConstraintName = rs.getString("R_CONSTRAINT_NAME");
                    // The lookup covers only constraints owned by this schema. A foreign key into
                    // another owner's key finds no entry, so only the column's foreign-key flag is
                    // set.
                    String pkTable = (rConstraintName != null) ? pkConstraintToTableMap.get(rConstraintName.toUpperCase()) : null;
                    
                    if (pkTable != null) {
                        // Keyed by column name, so a column in two foreign keys keeps the last
                        // target read.
                        tbl.getForeignKeyReferences().put(colName, pkTable);
                    }
                    
                    ColumnMetadata col = tbl.findColumn(colName);
                    if (col != null) {
                        col.setForeignKey(true);
                    }
                }

                if (previousTableName != null) {
                    fkCompletedCount++;
                    if (listener != null) {
                        TableMetadata lastTbl = tableMap.get(previousTableName.toUpperCase());
                        listener.onProgress(I18n.get("progress.stage.constraints"), fkCompletedCount, total, previousTableName);
                        if (lastTbl != null) {
                            listener.onTableUpdated(lastTbl);
                        }
                    }
                }
            }
        } catch (SQLException ex) {
            logger.warn("Could not bulk extract FKs: {}", ex.getMessage());
        }

        // 5. 批量提取所有索引
        String idxSql = "SELECT i.TABLE_NAME, i.INDEX_NAME, i.UNIQUENESS, c.COLUMN_NAME, c.COLUMN_POSITION " +
                        "FROM ALL_INDEXES i " +
                        "JOIN ALL_IND_COLUMNS c ON i.OWNER = c.INDEX_OWNER AND i.INDEX_NAME = c.INDEX_NAME " +
                        "WHERE i.OWNER = ? " +
                        "  AND i.INDEX_TYPE IN ('NORMAL', 'BITMAP', 'NORMAL/REV') " +
                        "  AND NOT EXISTS ( " +
                        "      SELECT 1 FROM ALL_CONSTRAINTS cons " +
                        "      WHERE cons.OWNER = i.OWNER AND cons.CONSTRAINT_TYPE = 'P' AND cons.CONSTRAINT_NAME = i.INDEX_NAME " +
                        "  ) " +
                        "ORDER BY i.TABLE_NAME, i.INDEX_NAME, c.COLUMN_POSITION";
        // Same index-type and primary-key-name filters as the single-table refresh, applied to the
        // whole owner at once. A failure is logged, and the tables keep whatever columns and keys
        // they already have.
        try (PreparedStatement ps = conn.prepareStatement(idxSql)) {
            ps.setQueryTimeout(60); // 设置 60 秒查询超时
            ps.setFetchSize(1000);
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                // 使用 TABLE_NAME + "." + INDEX_NAME 来避免不同表同名索引冲突
                Map<String, IndexMetadata> tableIndexMap = new HashMap<>();
                while (rs.next()) {
                    String tName = rs.getString("TABLE_NAME");
                    TableMetadata tbl = tableMap.get(tName.toUpperCase());
                    if (tbl == null) continue;

                    String idxName = rs.getString("INDEX_NAME");
                    boolean unique = "UNIQUE".equalsIgnoreCase(rs.getString("UNIQUENESS"));
                    String colName = rs.getString("COLUMN_NAME");

                    // For table ORDERS and index IX_DATE the key is "ORDERS.IX_DATE". Rows for
                    // that index then share one IndexMetadata, whose uniqueness comes from its
                    // first row.
                    String key = tName.toUpperCase() + "." + idxName.toUpperCase();
                    IndexMetadata im = tableIndexMap.computeIfAbsent(key, k -> {
                        IndexMetadata created = new IndexMetadata(idxName, tName, unique);
                        tbl.addIndex(created);
                        return created;
                    });
                    if (colName != null) {
                        im.addColumn(colName);
                    }
                }
            }
        } catch (SQLException ex) {
            logger.warn("Could not bulk extract Indexes: {}", ex.getMessage());
        }

        // A fresh list of the map's values in ALL_TABLES name order. Excluded tables are absent.
        return new ArrayList<>(tableMap.values());
    }

    /**
     * Standard JDBC metadata table extraction, used when the Oracle fast path does not apply.
     */
    private static List<TableMetadata> extractGenericTables(Connection conn, ConnectionConfig config, String catalog, String schema, List<String> excludePatterns, SchemaExtractionListener listener) throws SQLException {
        List<TableMetadata> result = new ArrayList<>();
        // Only "TABLE" is requested, so views and other object types are not listed.
        DatabaseMetaData meta = conn.getMetaData();
        String[] types = { "TABLE" };

        Map<String, TableMetadata> tableMap = new LinkedHashMap<>();
        try (ResultSet rs = meta.getTables(catalog, schema, "%", types)) {
            while (rs.next()) {
                String tableName = rs.getString("TABLE_NAME");
                String tableSchema = rs.getString("TABLE_SCHEM");
                String remarks = rs.getString("REMARKS");

                if (isExcluded(tableName, excludePatterns, config.getDatabaseType())) {
                    continue;
                }

                // The schema the driver reports takes priority. The configured schema is used only
                // when TABLE_SCHEM is null.
                TableMetadata tbl = new TableMetadata(tableSchema != null ? tableSchema : schema, tableName);
                tbl.setRemarks(remarks);
                // Upper-cased keys let the row-count lookup match names whatever case pg_class or
                // information_schema returns them in.
                tableMap.put(tableName.toUpperCase(), tbl);
            }
        }

        // Estimates are filled before the per-table loop, so each table already carries its row
        // count when the listener receives it.
        populateFastEstimatedRowCounts(conn, config, schema, tableMap);

        int total = tableMap.size();
        int idx = 1;
        for (TableMetadata table : tableMap.values()) {
            if (listener != null) {
                // Unlike the Oracle path, progress is reported before a table is read, and
                // onTableDiscovered fires only after all four extraction calls have filled it.
                listener.onProgress(I18n.get("progress.stage.structure"), idx++, total, table.getTableName());
            }
            // This order matters: the key steps flag columns that must already exist, and
            // extractIndexes reads the primary-key list. Each call logs and swallows its own
            // SQLException, so one failing step does not stop the others.
            extractColumns(meta, catalog, schema, table);
            extractPrimaryKeys(meta, catalog, schema, table);
            extractForeignKeys(meta, catalog, schema, table);
            extractIndexes(meta, catalog, schema, table);
            result.add(table);
            if (listener != null) {
                listener.onTableDiscovered(table);
            }
        }
        return result;
    }

    /**
     * Fills estimated row counts from database system statistics instead of running `COUNT(*)`.
     */
    private static void populateFastEstimatedRowCounts(Connection conn, ConnectionConfig config, String schema, Map<String, TableMetadata> tableMap) {
        // PostgreSQL needs a concrete schema to filter pg_namespace. Without one, no estimate is
        // set. relkind 'r' limits the query to ordinary tables.
        if (config.getDatabaseType() == DatabaseType.POSTGRESQL && schema != null) {
            String sql = "SELECT c.relname, c.reltuples::bigint FROM pg_class c " +
                         "JOIN pg_namespace n ON n.oid = c.relnamespace " +
                         "WHERE n.nspname = ? AND c.relkind = 'r'";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, schema);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String tName = rs.getString(1);
                        long reltuples = rs.getLong(2);
                        TableMetadata tbl = tableMap.get(tName.toUpperCase());
                        if (tbl != null) {
                            // Negative reltuples values are clamped to 0 by Math.max. A table
                            // missing from pg_class results keeps its estimate unchanged.
                            tbl.setEstimatedRowCount(Math.max(0, reltuples));
                        }
                    }
                }
            } catch (Exception e) {
                // Ignore if pg_class statistics fail (e.g. permissions)
            }
        } else if (config.getDatabaseType() == DatabaseType.MYSQL && config.getDatabaseName() != null) {
            String sql = "SELECT table_name, table_rows FROM information_schema.tables WHERE table_schema = ?";
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, config.getDatabaseName());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String tName = rs.getString(1);
                        // getLong returns 0 when table_rows is NULL, so such tables read as 0
                        // rows.
                        long rows = rs.getLong(2);
                        TableMetadata tbl = tableMap.get(tName.toUpperCase());
                        if (tbl != null) {
                            tbl.setEstimatedRowCount(Math.max(0, rows));
                        }
                    }
                }
            } catch (Exception e) {
                // Row count estimates are optional
            }
        }
    }

    private static void extractColumns(DatabaseMetaData meta, String catalog, String schema, TableMetadata table) {
        // "%" requests all columns of this one table. The table name is passed as a metadata
        // pattern, so the driver applies its own case and wildcard rules to it.
        try (ResultSet rs = meta.getColumns(catalog, schema, table.getTableName(), "%")) {
            while (rs.next()) {
                String colName = rs.getString("COLUMN_NAME");
                String typeName = rs.getString("TYPE_NAME");
                int dataType = rs.getInt("DATA_TYPE");
                int colSize = rs.getInt("COLUMN_SIZE");
                int decimalDigits = rs.getInt("DECIMAL_DIGITS");
                int nullable = rs.getInt("NULLABLE");
                String defVal = rs.getString("COLUMN_DEF");
                String remarks = rs.getString("REMARKS");

                ColumnMetadata col = new ColumnMetadata(
                        colName, typeName, dataType, colSize, decimalDigits, nullable == 1, defVal, remarks);

                // Parse virtual / generated column properties
                try {
                    String isGen = rs.getString("IS_GENERATEDCOLUMN");
                    if ("YES".equalsIgnoreCase(isGen)) {
                        col.setVirtualColumn(true);
                    }
                } catch (Exception e) {
                    // Ignore if not supported
                }
                // Fallback for drivers that put the generation expression in COLUMN_DEF. For
                // example, "GENERATED ALWAYS AS (a + b)" lower-cases to a matching prefix and
                // marks the column virtual.
                if (!col.isVirtualColumn() && defVal != null) {
                    String lowerDef = defVal.trim().toLowerCase();
                    if (lowerDef.startsWith("generated always as") || lowerDef.startsWith("as (") || lowerDef.startsWith("as(")) {
                        col.setVirtualColumn(true);
                    }
                }

                table.getColumns().add(col);
            }
        } catch (SQLException e) {
            logger.warn("Failed to extract columns for table {}: {}", table.getTableName(), e.getMessage());
        }
    }

    private static void extractPrimaryKeys(DatabaseMetaData meta, String catalog, String schema, TableMetadata table) {
        // Each returned row is one key column, so a composite key adds several entries in the
        // order the driver returns them.
        try (ResultSet rs = meta.getPrimaryKeys(catalog, schema, table.getTableName())) {
            while (rs.next()) {
                String colName = rs.getString("COLUMN_NAME");
                if (colName != null) {
                    table.getPrimaryKeys().add(colName);
                    ColumnMetadata col = table.findColumn(colName);
                    if (col != null) {
                        col.setPrimaryKey(true);
                    }
                }
            }
        } catch (SQLException e) {
            logger.warn("Failed to extract primary keys for table {}: {}", table.getTableName(), e.getMessage());
        }
    }

    private static void extractForeignKeys(DatabaseMetaData meta, String catalog, String schema, TableMetadata table) {
        // getImportedKeys lists the keys this table references. A column that appears in several
        // imported keys keeps the last PKTABLE_NAME read.
        try (ResultSet rs = meta.getImportedKeys(catalog, schema, table.getTableName())) {
            while (rs.next()) {
                String fkCol = rs.getString("FKCOLUMN_NAME");
                String pkTable = rs.getString("PKTABLE_NAME");
                if (fkCol != null && pkTable != null) {
                    table.getForeignKeyReferences().put(fkCol, pkTable);
                    ColumnMetadata col = table.findColumn(fkCol);
                    if (col != null) {
                        col.setForeignKey(true);
                    }
                }
            }
        } catch (SQLException e) {
            logger.warn("Failed to extract foreign keys for table {}: {}", table.getTableName(), e.getMessage());
        }
    }

    private static void extractIndexes(DatabaseMetaData meta, String catalog, String schema, TableMetadata table) {
        // unique=false asks for all indexes, not only unique ones. approximate=false asks the
        // driver for exact statistics.
        try (ResultSet rs = meta.getIndexInfo(catalog, schema, table.getTableName(), false, false)) {
            Map<String, IndexMetadata> indexMap = new LinkedHashMap<>();
            while (rs.next()) {
                String indexName = rs.getString("INDEX_NAME");
                // Rows of type tableIndexStatistic carry no index name and describe the table, so
                // they are skipped.
                if (indexName == null) continue;

                // Skip an index named like the single primary key column
                if (table.getPrimaryKeys().size() == 1 && indexName.equalsIgnoreCase(table.getPrimaryKeys().get(0))) {
                    continue;
                }

                boolean nonUnique = rs.getBoolean("NON_UNIQUE");
                String colName = rs.getString("COLUMN_NAME");
                if (colName == null) continue;

                // The upper-cased index name groups the rows. The first row fixes uniqueness by
                // inverting NON_UNIQUE and registers the index on the table once. Later rows only
                // append columns.
                IndexMetadata idx = indexMap.computeIfAbsent(indexName.toUpperCase(), k -> {
                    IndexMetadata im = new IndexMetadata(indexName, table.getTableName(), !nonUnique);
                    table.addIndex(im);
                    return im;
                });
                idx.addColumn(colName);
            }
        } catch (SQLException e) {
            logger.warn("Failed to extract indexes for table {}: {}", table.getTableName(), e.getMessage());
        }
    }

    /**
     * Utility helper to split filter configuration patterns.
     */
    public static List<String> parsePatterns(String patternStr) {
        List<String> list = new ArrayList<>();
        // Null or blank input gives an empty list, and isExcluded then applies only the Oracle
        // system rules.
        if (patternStr == null || patternStr.trim().isEmpty()) {
            return list;
        }
        // Split by commas, semicolons, or whitespace
        String[] parts = patternStr.split("[,;\\s]+");
        for (String part : parts) {
            if (!part.trim().isEmpty()) {
                list.add(part.trim());
            }
        }
        return list;
    }

    /**
     * Checks if a table name matches any exclusion pattern.
     * Supports: "*" (wildcard), "?" (single character), "." (literal dot).
     * On Oracle, also always excludes recycle-bin and system tables ("BIN$", "SYS_", or "SYS" names containing "$").
     */
    public static boolean isExcluded(String tableName, List<String> patterns, DatabaseType type) {
        // A null name counts as excluded, so nameless rows never become tables.
        if (tableName == null) return true;
        // Both the name and each pattern are upper-cased, so matching ignores case.
        String upper = tableName.toUpperCase();

        // 1. Always filter out Oracle's internal table prefixes; other databases' SYS_ tables are
        // their users' own.
        if (type == DatabaseType.ORACLE && (upper.startsWith("BIN$") || upper.startsWith("SYS_") || (upper.startsWith("SYS") && upper.contains("$")))) {
            return true;
        }

        // With no patterns, only the Oracle rule above can exclude a table.
        if (patterns == null || patterns.isEmpty()) {
            return false;
        }

        for (String pat : patterns) {
            // Null or blank entries are skipped, so a list holding only blanks excludes nothing.
            if (pat == null || pat.trim().isEmpty()) {
                continue;
            }
            String p = pat.trim().toUpperCase();

            // Convert user pattern into standard Java regex pattern
            // Quote it whole, so dots, dollars and other regex characters are literal
            p = Pattern.quote(p);
            // Map * to .* and ? to .
            p = p.replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q");

            // String.matches requires the whole name to match. "ORD*" becomes \QORD\E.*\Q\E and
            // matches "ORDERS" and "ORD". A pattern without a wildcard, such as "ORD", matches
            // only "ORD", and "TMP_?" matches "TMP_1" but not "TMP_12".
            if (upper.matches(p)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resolves Oracle-specific column metadata types to standard JDBC types.
     */
    private static int resolveOracleJdbcType(String typeName) {
        // A null type name falls through to OTHER instead of throwing.
        if (typeName == null) return Types.OTHER;
        String u = typeName.toUpperCase();
        // The checks are substring tests, and their order decides the result. VARCHAR must come
        // before CHAR because "VARCHAR2" and "NVARCHAR2" also contain "CHAR". "NCHAR" then gives
        // CHAR, and "NCLOB" contains no "CHAR", so it still reaches the CLOB check.
        if (u.contains("VARCHAR")) return Types.VARCHAR;
        if (u.contains("CHAR")) return Types.CHAR;
        if (u.contains("NUMBER")) return Types.NUMERIC;
        // Oracle DATE holds a time of day, so it shares TIMESTAMP with types such as "TIMESTAMP(6)
        // WITH TIME ZONE".
        if (u.contains("DATE") || u.contains("TIMESTAMP")) return Types.TIMESTAMP;
        if (u.contains("CLOB")) return Types.CLOB;
        if (u.contains("BLOB")) return Types.BLOB;
        // "BINARY_FLOAT" and "FLOAT" give FLOAT. Types matching none of these substrings, such as
        // RAW or LONG, give OTHER.
        if (u.contains("FLOAT")) return Types.FLOAT;
        return Types.OTHER;
    }
}
