/*
 * Choices a handler can return for a failed object during a copy.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

public enum ErrorResolution {
    IGNORE,
    IGNORE_ALL,
    CANCEL
}
