/*
 * Single-method callback that receives a failed object entry and returns an ErrorResolution.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;

@FunctionalInterface
public interface ErrorResolutionHandler {
    ErrorResolution resolveError(FailedObjectEntry error);
}
