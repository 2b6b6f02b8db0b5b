/*
 * Lists three conflict modes, each pairing an I18n key with an English fallback label;
 * getDescription and toString return the translated label.
 */
package com.valbetia.dbtools.datasyphon.core.model;

import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

public enum ConflictMode {
    DROP_AND_RECREATE("schema.conflict.drop", "Drop & Recreate"),
    TRUNCATE_ONLY("schema.conflict.truncate", "Truncate Data Only"),
    SKIP_EXISTING("schema.conflict.skip", "Skip Existing");

    private final String i18nKey;
    private final String defaultDescription;

    ConflictMode(String i18nKey, String defaultDescription) {
        this.i18nKey = i18nKey;
        this.defaultDescription = defaultDescription;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    public String getDescription() {
        try {
            // Any exception from the lookup yields the fallback; a null return is passed through
            // unchanged.
            return I18n.get(i18nKey);
        } catch (Exception e) {
            return defaultDescription;
        }
    }

    /**
     * Returning the label lets any component that renders the enum through toString show
     * translated text.
     */
    @Override
    public String toString() {
        return getDescription();
    }
}
