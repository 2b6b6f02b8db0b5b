/*
 * Maps a DatabaseType to a new DatabaseDialect instance on every call, with Oracle as the answer
 * for a null type.
 */
package com.valbetia.dbtools.datasyphon.core.database.common.dialect;

import com.valbetia.dbtools.datasyphon.core.database.mysql.dialect.MySqlDialect;
import com.valbetia.dbtools.datasyphon.core.database.oracle.dialect.OracleDialect;
import com.valbetia.dbtools.datasyphon.core.database.postgres.dialect.PostgresDialect;
import com.valbetia.dbtools.datasyphon.core.database.sqlserver.dialect.SqlServerDialect;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;

/**
 * Creates the dialect of a database type. A null type gives Oracle, as the cleaner and engine
 * factories do.
 */
public final class DatabaseDialectFactory {

    private DatabaseDialectFactory() {
    }

    public static DatabaseDialect getDialect(DatabaseType type) {
        if (type == null) {
            return new OracleDialect();
        }
        // The switch covers every constant with no default, so adding a DatabaseType constant
        // stops compilation here until it gets a dialect.
        return switch (type) {
            case MYSQL -> new MySqlDialect();
            case POSTGRESQL -> new PostgresDialect();
            case SQL_SERVER -> new SqlServerDialect();
            case ORACLE -> new OracleDialect();
        };
    }
}
