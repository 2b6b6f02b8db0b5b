/*
 * Looks up localized texts by key and binds control text properties to them so that they follow
 * the locale. get reads the bundle for the current LOCALE on every call. Each binding recomputes
 * through get whenever LOCALE changes. Setting localeProperty therefore relabels every bound
 * control, while strings fetched earlier with get keep their old language.
 */
package com.valbetia.dbtools.datasyphon.ui.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;

/**
 * The program's texts, read from the i18n/messages bundle of the current locale. Bound texts
 * follow a change of {@link #localeProperty()}; a bound text rejects setText.
 */
public final class I18n {
    private static final String BUNDLE = "i18n.messages";
    /**
     * The locale starts as English and changes only when something sets localeProperty.
     */
    private static final ObjectProperty<Locale> LOCALE = new SimpleObjectProperty<>(Locale.ENGLISH);

    private I18n() {
    }

    public static ObjectProperty<Locale> localeProperty() {
        return LOCALE;
    }

    /**
     * The text of a key, with MessageFormat arguments when any are given. A missing key gives the
     * key itself.
     */
    public static String get(String key, Object... args) {
        String text;
        try {
            // The bundle is looked up on every call; ResourceBundle caches loaded bundles, so
            // repeated calls do not read the file again.
            text = ResourceBundle.getBundle(BUNDLE, LOCALE.get()).getString(key);
        } catch (MissingResourceException e) {
            // A missing bundle or key yields the key itself, so a missing text shows as its key,
            // such as update.current, instead of raising an error.
            return key;
        }
        // Without arguments the text comes back raw, so a single apostrophe stays as it is. With
        // arguments MessageFormat applies its own rules: {0} takes the first argument, and a lone
        // apostrophe starts quoted text.
        return args == null || args.length == 0 ? text : new MessageFormat(text, LOCALE.get()).format(args);
    }

    public static StringBinding createStringBinding(String key, Object... args) {
        // The arguments are captured when the binding is made, and LOCALE is its only dependency,
        // so the text is recomputed only when the locale changes.
        return Bindings.createStringBinding(() -> get(key, args), LOCALE);
    }

    public static void bind(Labeled l, String key, Object... args) {
        // Once bound, the text property throws on a later setText; unbind it first to set text by
        // hand.
        l.textProperty().bind(createStringBinding(key, args));
    }

    public static void bind(MenuItem l, String key, Object... args) {
        l.textProperty().bind(createStringBinding(key, args));
    }

    public static void bind(Tab l, String key, Object... args) {
        l.textProperty().bind(createStringBinding(key, args));
    }

    public static void bind(TableColumn<?, ?> l, String key, Object... args) {
        l.textProperty().bind(createStringBinding(key, args));
    }

    public static void bind(Tooltip l, String key, Object... args) {
        l.textProperty().bind(createStringBinding(key, args));
    }

    public static void bindPrompt(TextInputControl l, String key, Object... args) {
        l.promptTextProperty().bind(createStringBinding(key, args));
    }
}
