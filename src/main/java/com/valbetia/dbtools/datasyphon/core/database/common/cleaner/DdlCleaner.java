package com.valbetia.dbtools.datasyphon.core.database.common.cleaner;

import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.model.VarcharSemantics;

/**
 * Static facade for DDL cleaning operations.
 * Delegates all calls to the respective database-specific strategy handlers.
 *
 * <p>All methods default to Oracle cleaner when no DatabaseType is specified.
 */
public final class DdlCleaner {

    /**
     * Static-only facade; never instantiated.
     */
    private DdlCleaner() {}

    /**
     * Gets the appropriate cleaner for a given database type.
     *
     * @param dbType The target database type
     * @return DatabaseDdlCleaner implementation
     */
    public static DatabaseDdlCleaner getCleaner(DatabaseType dbType) {
        // Same lookup as the factory, including the Oracle fallback for null or unregistered
        // types.
        return DdlCleanerFactory.getCleaner(dbType);
    }

    /**
     * Basic whitespace and format cleaning using the default cleaner (Oracle).
     * For explicit database type, use {@link #cleanDdl(String, DatabaseType)}.
     */
    public static String cleanDdl(String ddl) {
        // The null type resolves to the Oracle cleaner inside the factory.
        return DdlCleanerFactory.getCleaner(null).cleanDdl(ddl);
    }

    /**
     * Basic whitespace and format cleaning using the specified cleaner strategy.
     *
     * @param ddl the object DDL
     * @param dbType target database type
     * @return formatted DDL
     */
    public static String cleanDdl(String ddl, DatabaseType dbType) {
        return DdlCleanerFactory.getCleaner(dbType).cleanDdl(ddl);
    }

    /**
     * Cleans DDL for JDBC execution with default cleaner.
     */
    public static String cleanForJdbc(String ddl) {
        return DdlCleanerFactory.getCleaner(null).cleanForJdbc(ddl, null);
    }

    /**
     * Cleans DDL for JDBC execution based on the object type (e.g. PL/SQL trailing terminators).
     */
    public static String cleanForJdbc(String ddl, String objectType) {
        // Always uses the Oracle cleaner, whatever the target database is.
        return DdlCleanerFactory.getCleaner(null).cleanForJdbc(ddl, objectType);
    }

    /**
     * Cleans DDL for JDBC execution based on the object type using the specified strategy.
     */
    public static String cleanForJdbc(String ddl, String objectType, DatabaseType dbType) {
        return DdlCleanerFactory.getCleaner(dbType).cleanForJdbc(ddl, objectType);
    }

    public static String adaptSchema(String ddl, String sourceSchema, String targetSchema) {
        return DdlCleanerFactory.getCleaner(null).adaptSchema(ddl, sourceSchema, targetSchema);
    }

    public static String adaptSchema(String ddl, String sourceSchema, String targetSchema, DatabaseType dbType) {
        return DdlCleanerFactory.getCleaner(dbType).adaptSchema(ddl, sourceSchema, targetSchema);
    }

    public static String ensureCreateOrReplace(String ddl) {
        // Passes a null object type, so the cleaner has only the DDL text to decide on.
        return DdlCleanerFactory.getCleaner(null).ensureReplaceOrAlter(ddl, null);
    }

    public static String ensureCreateOrReplace(String ddl, DatabaseType dbType) {
        return DdlCleanerFactory.getCleaner(dbType).ensureReplaceOrAlter(ddl, null);
    }

    public static String applyVarcharSemantics(String ddl, VarcharSemantics semantics) {
        // Oracle is named explicitly here; the factory would pick the same cleaner for null.
        return DdlCleanerFactory.getCleaner(DatabaseType.ORACLE).applyVarcharSemantics(ddl, semantics);
    }

    public static String applyVarcharSemantics(String ddl, VarcharSemantics semantics, DatabaseType dbType) {
        return DdlCleanerFactory.getCleaner(dbType).applyVarcharSemantics(ddl, semantics);
    }

    public static String stripStorageClauses(String ddl) {
        return DdlCleanerFactory.getCleaner(DatabaseType.ORACLE).stripStorageClauses(ddl);
    }

    public static String stripDoubleQuotes(String ddl) {
        return DdlCleanerFactory.getCleaner(DatabaseType.ORACLE).stripDoubleQuotes(ddl);
    }

    /**
     * These detection helpers always apply the Oracle cleaner's rules.
     */
    public static boolean isMaterializedView(String ddl) {
        return DdlCleanerFactory.getCleaner(null).isMaterializedView(ddl);
    }

    public static boolean isPlSql(String ddl, String objectType) {
        return DdlCleanerFactory.getCleaner(null).isPlSql(ddl, objectType);
    }

    public static boolean isJavaSource(String ddl, String objectType) {
        // Uses the interface default unless the Oracle cleaner overrides isJavaSource.
        return DdlCleanerFactory.getCleaner(null).isJavaSource(ddl, objectType);
    }
}
