/*
 * Carries one snapshot of copy progress from the pipeline to a listener: the event kind, the
 * current table and its position, row counts for that table and overall, a message, an optional
 * error, and the moment the event was created. The shorter constructor sets only these core
 * fields. The longer one runs it first and then adds an overall progress value, an action label
 * and a list of failed objects, which otherwise keep their defaults. There are no setters, so an
 * event's fields do not change after construction.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Progress event emitted by the copy pipeline for UI consumption.
 */
public class CopyProgressEvent {

    public enum EventType {
        STARTED,
        SCHEMA_STEP,
        DATA_STEP,
        TABLE_STARTED,
        TABLE_PROGRESS,
        TABLE_COMPLETED,
        OBJECTS_STEP,
        COMPLETED,
        FAILED,
        LOG_MESSAGE
    }

    private final EventType type;
    private final String currentTable;
    private final int currentTableIndex;
    private final int totalTables;
    private final long currentTableCopiedRows;
    private final long currentTableTotalRows;
    private final long overallCopiedRows;
    private final String message;
    private final LocalDateTime timestamp;
    private final Throwable error;

    /**
     * Stays -1.0 unless the longer constructor is used, so a value below zero means the event
     * carried no overall progress rather than a real 0.0.
     */
    private double overallProgress = -1.0;
    private String currentAction;
    private List<FailedObjectEntry> failedObjects;

    public CopyProgressEvent(EventType type, String currentTable,
                             int currentTableIndex, int totalTables,
                             long currentTableCopiedRows, long currentTableTotalRows,
                             long overallCopiedRows, String message, Throwable error) {
        this.type = type;
        this.currentTable = currentTable;
        this.currentTableIndex = currentTableIndex;
        this.totalTables = totalTables;
        this.currentTableCopiedRows = currentTableCopiedRows;
        this.currentTableTotalRows = currentTableTotalRows;
        this.overallCopiedRows = overallCopiedRows;
        this.message = message;
        // The timestamp comes from the local clock when the event is built, not when a listener
        // receives it.
        this.timestamp = LocalDateTime.now();
        this.error = error;
    }

    public CopyProgressEvent(EventType type, String currentTable,
                             int currentTableIndex, int totalTables,
                             long currentTableCopiedRows, long currentTableTotalRows,
                             long overallCopiedRows, String message, Throwable error,
                             double overallProgress, String currentAction,
                             List<FailedObjectEntry> failedObjects) {
        // Chaining to the nine-argument constructor keeps the timestamp and core fields set the
        // same way for both forms before the three optional fields are filled.
        this(type, currentTable, currentTableIndex, totalTables, currentTableCopiedRows, currentTableTotalRows, overallCopiedRows, message, error);
        this.overallProgress = overallProgress;
        this.currentAction = currentAction;
        this.failedObjects = failedObjects;
    }

    public static CopyProgressEvent log(String message) {
        // A log event carries only its message: index, totals and row counts are zero, the table
        // name and error are null, and overall progress stays -1.0.
        return new CopyProgressEvent(EventType.LOG_MESSAGE, null, 0, 0, 0, 0, 0, message, null);
    }

    public EventType getType() {
        return type;
    }

    public String getCurrentTable() {
        return currentTable;
    }

    public int getCurrentTableIndex() {
        return currentTableIndex;
    }

    public int getTotalTables() {
        return totalTables;
    }

    public long getCurrentTableCopiedRows() {
        return currentTableCopiedRows;
    }

    public long getCurrentTableTotalRows() {
        return currentTableTotalRows;
    }

    public long getOverallCopiedRows() {
        return overallCopiedRows;
    }

    public String getMessage() {
        return message;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public Throwable getError() {
        return error;
    }

    public double getOverallProgress() {
        return overallProgress;
    }

    public String getCurrentAction() {
        return currentAction;
    }

    public List<FailedObjectEntry> getFailedObjects() {
        // Returns the stored reference itself, which is null for events built with the shorter
        // constructor.
        return failedObjects;
    }
}
