/*
 * Holds one index's name, table and uniqueness, with a column list filled one call at a time.
 */
package com.valbetia.dbtools.datasyphon.core.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A secondary index of a table, with its columns in index order.
 */
public class IndexMetadata {
    private final String name;
    private final String tableName;
    private final boolean unique;
    /**
     * Columns stay in the order addColumn is called; getColumns returns this live list.
     */
    private final List<String> columns = new ArrayList<>();

    public IndexMetadata(String name, String tableName, boolean unique) {
        this.name = name;
        this.tableName = tableName;
        this.unique = unique;
    }

    public String getName() { return name; }
    public boolean isUnique() { return unique; }
    public List<String> getColumns() { return columns; }

    public void addColumn(String column) {
        columns.add(column);
    }
}
