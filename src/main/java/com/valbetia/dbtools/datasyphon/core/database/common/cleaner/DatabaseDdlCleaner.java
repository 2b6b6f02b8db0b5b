package com.valbetia.dbtools.datasyphon.core.database.common.cleaner;

import com.valbetia.dbtools.datasyphon.core.model.VarcharSemantics;

import java.util.regex.Pattern;

/**
 * Database-specific DDL cleaner interface.
 * Handles syntax transformations and object type constraints
 * required for safe DDL execution in a target DB (PostgreSQL, MySQL, etc.)
 */
public interface DatabaseDdlCleaner {

    String cleanDdl(String ddl);

    String cleanForJdbc(String ddl, String objectType);

    String adaptSchema(String ddl, String sourceSchema, String targetSchema);

    String ensureReplaceOrAlter(String ddl, String objectType);

    boolean isMaterializedView(String ddl);

    boolean isPlSql(String ddl, String objectType);

    /**
     * These defaults return the DDL unchanged; cleaners that need the transformation override
     * them.
     */
    default String applyVarcharSemantics(String ddl, VarcharSemantics semantics) {
        return ddl;
    }

    default String stripStorageClauses(String ddl) {
        return ddl;
    }

    default String stripDoubleQuotes(String ddl) {
        return ddl;
    }

    /**
     * An object type containing "JAVA" decides on its own; otherwise the DDL must contain the
     * words JAVA SOURCE. The pattern is compiled on every call.
     */
    default boolean isJavaSource(String ddl, String objectType) {
        if (objectType != null && objectType.trim().toUpperCase().contains("JAVA")) return true;
        return ddl != null && Pattern.compile("(?i)\\bJAVA\\s+SOURCE\\b").matcher(ddl).find();
    }
}
