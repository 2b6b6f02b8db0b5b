package com.valbetia.dbtools.datasyphon.core.database.common.engine;

import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;

import java.io.File;
import java.util.List;

/**
 * Core abstraction representing the universal copy/replication engine interface.
 */
public interface CopyEngine extends Runnable {
    
    /**
     * Requests an execution termination.
     */
    void cancel();
    
    /**
     * Toggles the pause state.
     */
    void setPaused(boolean paused);
    
    /**
     * Checks if the engine is paused.
     */
    boolean isPaused();

    /**
     * Returns a list of failed objects metrics/details.
     */
    List<FailedObjectEntry> getFailedObjects();

    /**
     * Gets the location of the generated rerun profile, if any.
     */
    File getAutoSavedRerunProfileFile();

    /**
     * Gets the location of the generated error report, if any.
     */
    File getAutoSavedErrorReportFile();
}
