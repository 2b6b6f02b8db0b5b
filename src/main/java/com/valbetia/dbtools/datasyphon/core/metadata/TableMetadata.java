/*
 * Collects one table's columns, primary key names, foreign key map and indexes, all created empty
 * and filled through the live collections the getters return. The row estimate stays 0 until it is
 * set. findColumn is the name lookup over the column list that hasColumn builds on.
 */
package com.valbetia.dbtools.datasyphon.core.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A source table with the columns, keys and indexes that SchemaExtractor fills in. The collections
 * are live and mutable.
 */
public class TableMetadata {
    private final String schemaName;
    private final String tableName;
    private final List<ColumnMetadata> columns = new ArrayList<>();
    /**
     * Primary key column names, kept as plain strings apart from the columns list.
     */
    private final List<String> primaryKeys = new ArrayList<>();
    /**
     * Foreign key column -> referenced table.
     */
    private final Map<String, String> foreignKeyReferences = new LinkedHashMap<>();
    private final List<IndexMetadata> indexes = new ArrayList<>();
    private long estimatedRowCount;
    private String remarks;

    public TableMetadata(String schemaName, String tableName) {
        this.schemaName = schemaName;
        this.tableName = tableName;
    }

    public String getTableName() { return tableName; }
    public List<ColumnMetadata> getColumns() { return columns; }
    public List<String> getPrimaryKeys() { return primaryKeys; }
    public Map<String, String> getForeignKeyReferences() { return foreignKeyReferences; }
    public List<IndexMetadata> getIndexes() { return indexes; }

    public void addIndex(IndexMetadata index) {
        indexes.add(index);
    }

    /**
     * Finds a column by name without regard to case: rules hold upper-case names while
     * PostgreSQL reports lower-case ones.
     */
    public ColumnMetadata findColumn(String name) {
        if (name == null) return null;
        for (ColumnMetadata col : columns) {
            if (name.trim().equalsIgnoreCase(col.getName())) {
                return col;
            }
        }
        return null;
    }

    /**
     * Same matching rules as findColumn, so null gives false.
     */
    public boolean hasColumn(String name) {
        return findColumn(name) != null;
    }

    public long getEstimatedRowCount() { return estimatedRowCount; }
    public void setEstimatedRowCount(long estimatedRowCount) { this.estimatedRowCount = estimatedRowCount; }

    public void setRemarks(String remarks) { this.remarks = remarks; }
}
