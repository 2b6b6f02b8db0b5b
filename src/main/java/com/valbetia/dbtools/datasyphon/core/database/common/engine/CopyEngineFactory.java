package com.valbetia.dbtools.datasyphon.core.database.common.engine;

import com.valbetia.dbtools.datasyphon.core.database.mysql.engine.MySqlCopyEngine;
import com.valbetia.dbtools.datasyphon.core.database.oracle.engine.OracleCopyEngine;
import com.valbetia.dbtools.datasyphon.core.database.postgres.engine.PostgreSqlCopyEngine;
import com.valbetia.dbtools.datasyphon.core.database.sqlserver.engine.SqlServerCopyEngine;
import com.valbetia.dbtools.datasyphon.core.engine.CopyProgressEvent;
import com.valbetia.dbtools.datasyphon.core.engine.CopyTaskConfig;
import com.valbetia.dbtools.datasyphon.core.engine.ErrorResolutionHandler;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;

import java.util.function.Consumer;

/**
 * Factory to initialize the appropriate engine instance based on the job target database dialect.
 */
public final class CopyEngineFactory {

    /**
     * This is a static factory only and cannot be instantiated.
     */
    private CopyEngineFactory() {
    }

    /**
     * Instantiate the corresponding CopyEngine instance based on the target type of the config.
     */
    public static CopyEngine createEngine(CopyTaskConfig config, Consumer<CopyProgressEvent> progressListener) {
        // Passes a null error resolution handler through to the chosen engine.
        return createEngine(config, progressListener, null);
    }

    /**
     * Instantiate the corresponding CopyEngine instance based on the target type of the config with a custom error resolution handler.
     */
    public static CopyEngine createEngine(CopyTaskConfig config, Consumer<CopyProgressEvent> progressListener, ErrorResolutionHandler errorResolutionHandler) {
        if (config == null || config.getTargetConfig() == null) {
            throw new IllegalArgumentException("CopyTaskConfig and TargetConfig must not be null");
        }

        // A target config without a database type builds an Oracle engine instead of failing.
        DatabaseType targetType = config.getTargetConfig().getDatabaseType();
        if (targetType == null) {
            targetType = DatabaseType.ORACLE; // Default Fallback
        }

        // Any type without its own case also falls through to the Oracle engine, including
        // constants added to DatabaseType later.
        switch (targetType) {
            case POSTGRESQL:
                return new PostgreSqlCopyEngine(config, progressListener, errorResolutionHandler);
            case MYSQL:
                return new MySqlCopyEngine(config, progressListener, errorResolutionHandler);
            case SQL_SERVER:
                return new SqlServerCopyEngine(config, progressListener, errorResolutionHandler);
            case ORACLE:
            default:
                return new OracleCopyEngine(config, progressListener, errorResolutionHandler);
        }
    }
}
