package com.valbetia.dbtools.datasyphon.core.database.common.dialect;

import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;

/**
 * Per-database SQL generation and catalog queries. An implementation supplies identifier quoting,
 * DDL text and schema object listings for one DatabaseType.
 */
public interface DatabaseDialect {

    DatabaseType getDatabaseType();

    /**
     * Quotes an identifier according to the database dialect,
     * e.g. backticks in MySQL.
     */
    String quoteIdentifier(String identifier);

    /**
     * Formats schema-qualified table or column names according to the dialect.
     */
    default String qualify(String schema, String name) {
        // A null, empty or whitespace-only schema gives an unqualified quoted name. The name
        // itself is trimmed without a null check, so it must not be null.
        if (schema == null || schema.trim().isEmpty()) {
            return quoteIdentifier(name.trim());
        }
        // Schema and name are quoted separately so the dot stays a separator. For example, MySQL
        // turns ("sales", " orders ") into `sales`.`orders`.
        return quoteIdentifier(schema.trim()) + "." + quoteIdentifier(name.trim());
    }

    /**
     * Generates full CREATE TABLE DDL string using the database-specific dialect.
     */
    String generateCreateTableDdl(TableMetadata table, String targetSchema);

    /**
     * Generates the list of CREATE INDEX DDL statements for the given table.
     */
    java.util.List<String> generateCreateIndexDdl(TableMetadata table, String targetSchema);

    /**
     * Returns a SQL statement to drop an index by name.
     */
    String getDropIndexSql(String schema, String indexName, String tableName);

    /**
     * Returns a SQL statement to truncate a table based on dialect compatibility.
     */
    String getTruncateTableSql(String schema, String tableName);

    /**
     * Returns a SQL statement to drop a table based on dialect compatibility.
     */
    String getDropTableSql(String schema, String tableName);

    /**
     * Disables constraints and triggers.
     */
    void disableConstraintsAndTriggers(java.sql.Connection conn, String schema, java.util.List<TableMetadata> tables) throws java.sql.SQLException;

    /**
     * Enables constraints and triggers.
     */
    void enableConstraintsAndTriggers(java.sql.Connection conn, String schema, java.util.List<TableMetadata> tables) throws java.sql.SQLException;

    /**
     * Lists all view names inside a specific schema.
     */
    java.util.List<String> listViews(java.sql.Connection conn, String schema) throws java.sql.SQLException;

    /**
     * Generic schema object representation.
     */
    record SchemaObject(String name, String type) {}

    /**
     * Lists all view objects with their specific types inside a specific schema.
     */
    default java.util.List<SchemaObject> listDetailedViews(java.sql.Connection conn, String schema) throws java.sql.SQLException {
        // Every entry gets the generic type VIEW, in listViews order. Stream.toList makes the
        // returned list unmodifiable.
        return listViews(conn, schema).stream()
                .map(v -> new SchemaObject(v, "VIEW"))
                .toList();
    }

    /**
     * Lists all sequence names inside a specific schema.
     */
    java.util.List<String> listSequences(java.sql.Connection conn, String schema) throws java.sql.SQLException;

    /**
     * Lists all sequence objects with specific types inside a specific schema.
     */
    default java.util.List<SchemaObject> listDetailedSequences(java.sql.Connection conn, String schema) throws java.sql.SQLException {
        // Every entry is tagged SEQUENCE. The list is unmodifiable, like the other detailed
        // listings.
        return listSequences(conn, schema).stream()
                .map(s -> new SchemaObject(s, "SEQUENCE"))
                .toList();
    }

    /**
     * Lists all trigger names inside a specific schema.
     */
    java.util.List<String> listTriggers(java.sql.Connection conn, String schema) throws java.sql.SQLException;

    /**
     * Lists all trigger objects with their specific types inside a specific schema.
     */
    default java.util.List<SchemaObject> listDetailedTriggers(java.sql.Connection conn, String schema) throws java.sql.SQLException {
        return listTriggers(conn, schema).stream()
                .map(t -> new SchemaObject(t, "TRIGGER"))
                .toList();
    }

    /**
     * Lists all stored procedure/function names inside a specific schema.
     */
    java.util.List<String> listProceduresAndFunctions(java.sql.Connection conn, String schema) throws java.sql.SQLException;

    /**
     * Lists all routine objects with specific types inside a specific schema.
     */
    default java.util.List<SchemaObject> listDetailedRoutines(java.sql.Connection conn, String schema) throws java.sql.SQLException {
        // listProceduresAndFunctions cannot tell procedures from functions, so entries get type
        // ROUTINE. MySqlDialect overrides this with the real routine_type.
        return listProceduresAndFunctions(conn, schema).stream()
                .map(r -> new SchemaObject(r, "ROUTINE"))
                .toList();
    }

    /**
     * Extracts the native DDL definition string for a given schema object (TABLE, VIEW, PROCEDURE, FUNCTION, TRIGGER, etc.).
     */
    String extractObjectDdl(java.sql.Connection conn, String schema, String objectName, String objectType) throws java.sql.SQLException;

    /**
     * Extracts the native dependent function or procedure DDL definition for a given trigger name in the target schema.
     * Returns null if not applicable.
     */
    default String extractTriggerFunctionDdl(java.sql.Connection conn, String schema, String triggerName) throws java.sql.SQLException {
        // This default covers dialects where a trigger has no separate function body. Callers must
        // handle a null result.
        return null;
    }
}
