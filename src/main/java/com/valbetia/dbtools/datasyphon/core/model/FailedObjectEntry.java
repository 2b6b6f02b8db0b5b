/*
 * Holds one immutable failure record: object name and type, the phase, the error message, the SQL
 * state, the SQL that failed and a row count. The error report reads the name, type, phase,
 * message and SQL.
 */
package com.valbetia.dbtools.datasyphon.core.model;

/**
 * One object that failed during a copy: what it is, in which phase, the error and the SQL that
 * failed.
 */
public class FailedObjectEntry {
    private final String objectName;
    private final String objectType;
    private final String phase;
    private final String errorMessage;
    /**
     * May be null; only getSqlState exposes it.
     */
    private final String sqlState;
    private final String failedSql;
    /**
     * A row count recorded with the failure.
     */
    private final long rowCount;

    public FailedObjectEntry(String objectName, String objectType, String phase, String errorMessage,
                             String sqlState, String failedSql, long rowCount) {
        this.objectName = objectName;
        this.objectType = objectType;
        this.phase = phase;
        this.errorMessage = errorMessage;
        this.sqlState = sqlState;
        this.failedSql = failedSql;
        this.rowCount = rowCount;
    }

    public String getObjectName() { return objectName; }
    public String getObjectType() { return objectType; }
    public String getPhase() { return phase; }
    public String getErrorMessage() { return errorMessage; }
    public String getSqlState() { return sqlState; }
    public String getFailedSql() { return failedSql; }
    public long getRowCount() { return rowCount; }
}
