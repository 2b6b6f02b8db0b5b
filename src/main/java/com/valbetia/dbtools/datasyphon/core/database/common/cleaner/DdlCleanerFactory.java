package com.valbetia.dbtools.datasyphon.core.database.common.cleaner;

import com.valbetia.dbtools.datasyphon.core.database.mysql.cleaner.MySqlDdlCleaner;
import com.valbetia.dbtools.datasyphon.core.database.oracle.cleaner.OracleDdlCleaner;
import com.valbetia.dbtools.datasyphon.core.database.postgres.cleaner.PostgresDdlCleaner;
import com.valbetia.dbtools.datasyphon.core.database.sqlserver.cleaner.SqlServerDdlCleaner;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Factory for database-specific DDL cleaners.
 * Returns the appropriate cleaner based on the target database type.
 */
public class DdlCleanerFactory {

    /**
     * One instance per database type, created at class initialisation and shared by every caller,
     * so any state a cleaner holds is shared as well. The map is written only in the static block.
     */
    private static final Map<DatabaseType, DatabaseDdlCleaner> CLEANERS = new EnumMap<>(DatabaseType.class);

    static {
        CLEANERS.put(DatabaseType.ORACLE, new OracleDdlCleaner());
        CLEANERS.put(DatabaseType.POSTGRESQL, new PostgresDdlCleaner());
        CLEANERS.put(DatabaseType.MYSQL, new MySqlDdlCleaner());
        CLEANERS.put(DatabaseType.SQL_SERVER, new SqlServerDdlCleaner());
    }

    /**
     * Gets the appropriate cleaner for a given database type.
     * Falls back to Oracle cleaner if no database-specific implementation exists.
     *
     * @param dbType The target database type
     * @return DatabaseDdlCleaner implementation (never null, defaults to Oracle)
     */
    public static DatabaseDdlCleaner getCleaner(DatabaseType dbType) {
        if (dbType == null) {
            return CLEANERS.get(DatabaseType.ORACLE);
        }
        // Types without a registered cleaner also fall back to Oracle; the result is non-null only
        // while ORACLE stays registered.
        return CLEANERS.getOrDefault(dbType, CLEANERS.get(DatabaseType.ORACLE));
    }
}
