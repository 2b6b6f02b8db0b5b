/*
 * Lists the two length-semantics choices for created Oracle tables; each constant holds a fixed
 * label, set once in its constructor and returned by getLabel.
 */
package com.valbetia.dbtools.datasyphon.core.model;

/**
 * Oracle VARCHAR2 length semantics for created tables: CHAR sets the session and DDL to character
 * lengths, AS_IS keeps the source DDL unchanged.
 */
public enum VarcharSemantics {
    CHAR("CHAR (character lengths)"),
    AS_IS("As is (keep source)");

    private final String label;

    VarcharSemantics(String label) {
        this.label = label;
    }

    public String getLabel() { return label; }
}
