/*
 * Wraps the engine that CopyEngineFactory builds for a task configuration and forwards each
 * CopyEngine call to it unchanged. The engine is chosen once, in the constructor, and never
 * replaced, so run, pause, cancel and the failure and file queries all reach the same instance.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.valbetia.dbtools.datasyphon.core.database.common.engine.CopyEngine;
import com.valbetia.dbtools.datasyphon.core.database.common.engine.CopyEngineFactory;
import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

/**
 * Copy engine that delegates all operations to the engine
 * created by CopyEngineFactory for the given configuration.
 */
public class CopyPipelineEngine implements CopyEngine {

    private final CopyEngine delegate;

    public CopyPipelineEngine(CopyTaskConfig config, Consumer<CopyProgressEvent> progressListener) {
        // Without a handler, null is passed on to the factory, and the created engine decides how
        // to deal with that.
        this(config, progressListener, null);
    }

    public CopyPipelineEngine(CopyTaskConfig config, Consumer<CopyProgressEvent> progressListener, ErrorResolutionHandler errorResolutionHandler) {
        this.delegate = CopyEngineFactory.createEngine(config, progressListener, errorResolutionHandler);
    }

    @Override
    public void run() {
        delegate.run();
    }

    @Override
    public void cancel() {
        delegate.cancel();
    }

    @Override
    public void setPaused(boolean isPaused) {
        delegate.setPaused(isPaused);
    }

    @Override
    public boolean isPaused() {
        return delegate.isPaused();
    }

    @Override
    public List<FailedObjectEntry> getFailedObjects() {
        return delegate.getFailedObjects();
    }

    @Override
    public File getAutoSavedRerunProfileFile() {
        return delegate.getAutoSavedRerunProfileFile();
    }

    @Override
    public File getAutoSavedErrorReportFile() {
        return delegate.getAutoSavedErrorReportFile();
    }

    /**
     * Exposes the wrapped engine for callers that need its concrete type or members beyond the
     * CopyEngine interface.
     */
    public CopyEngine getDelegate() {
        return delegate;
    }
}
