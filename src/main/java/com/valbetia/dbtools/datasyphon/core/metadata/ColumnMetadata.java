/*
 * Holds one column's catalog facts, fixed at construction, plus three flags that start false and
 * can be changed afterwards. The type name is the engine's own name, while dataType holds the JDBC
 * type code. TableMetadata keeps these in a list and looks them up by name.
 */
package com.valbetia.dbtools.datasyphon.core.metadata;

/**
 * One column as read from the source catalog: JDBC type, size, nullability, default text and the
 * virtual, primary key and foreign key flags that SchemaExtractor sets.
 */
public class ColumnMetadata {
    private final String name;
    private final String typeName;
    /**
     * A java.sql.Types code; the engine's own type name is held separately in typeName.
     */
    private final int dataType;
    /**
     * Length or precision as the driver reports it; decimalDigits is the scale.
     */
    private final int columnSize;
    private final int decimalDigits;
    private final boolean nullable;
    /**
     * The default as the catalog's text, not as a parsed value; null when the catalog reports
     * none.
     */
    private final String defaultValue;
    private final String remarks;
    /**
     * The flags are the only mutable state; the catalog values never change after construction.
     */
    private boolean virtualColumn;
    private boolean primaryKey;
    private boolean foreignKey;

    public ColumnMetadata(String name, String typeName, int dataType, int columnSize, int decimalDigits,
                          boolean nullable, String defaultValue, String remarks) {
        this.name = name;
        this.typeName = typeName;
        this.dataType = dataType;
        this.columnSize = columnSize;
        this.decimalDigits = decimalDigits;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
        this.remarks = remarks;
    }

    public String getName() { return name; }
    public String getTypeName() { return typeName; }
    public int getDataType() { return dataType; }
    public int getColumnSize() { return columnSize; }
    public int getDecimalDigits() { return decimalDigits; }
    public boolean isNullable() { return nullable; }
    public String getDefaultValue() { return defaultValue; }

    public boolean isVirtualColumn() { return virtualColumn; }
    public void setVirtualColumn(boolean virtualColumn) { this.virtualColumn = virtualColumn; }
    public void setPrimaryKey(boolean primaryKey) { this.primaryKey = primaryKey; }
    public void setForeignKey(boolean foreignKey) { this.foreignKey = foreignKey; }
}
