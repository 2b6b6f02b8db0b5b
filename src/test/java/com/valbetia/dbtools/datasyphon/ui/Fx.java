/*
 * Test helpers that start the JavaFX toolkit once per JVM, launch the program into a fresh Stage,
 * and find and drive nodes by their shown text. Anything that touches nodes runs on the FX thread
 * through onFx, which blocks the test thread for up to 30 s. waitFor polls a condition the same
 * way until it holds, and later is the non-blocking variant for actions that open modal dialogs.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.DatabaseCopierApp;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the window tests share: the FX toolkit, the program's start, and finding what a user sees.
 */
final class Fx {

    private Fx() {
    }

    /**
     * synchronized, with a system property as the flag, because Platform.startup throws if called
     * twice in one JVM; the flag is set last, so a failed start leaves it unset.
     */
    static synchronized void startToolkit() throws Exception {
        if (System.getProperty("datasyphon.test.toolkit") != null) return;
        // Keeps the recent list out of the real home directory.
        System.setProperty("user.home", Files.createTempDirectory("datasyphon-home").toString());
        Platform.startup(() -> { });
        // Without this, closing the last window would shut the toolkit down for the tests that
        // follow.
        Platform.setImplicitExit(false);
        System.setProperty("datasyphon.test.toolkit", "started");
    }

    /** Starts the program as its main does and waits for the main window. */
    static MainView startProgram(DatabaseCopierApp app) throws Exception {
        // The Stage is created on the FX thread, as JavaFX requires.
        Stage stage = onFx(Stage::new);
        onFx(() -> { app.start(stage); return null; });
        // Done once the stage is showing and its root has become the MainView.
        waitFor(() -> stage.isShowing() && stage.getScene().getRoot() instanceof MainView);
        return (MainView) stage.getScene().getRoot();
    }

    /**
     * Must not be called on the FX thread: the queued call cannot run while get blocks that
     * thread, so the call times out. The callable's exception comes back wrapped in
     * ExecutionException, and a busy FX thread gives TimeoutException after 30 s.
     */
    static <T> T onFx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Runs on the FX thread without waiting: for actions that open a modal dialog. */
    static void later(Runnable action) {
        Platform.runLater(action);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        // Each check runs on the FX thread, 100 ms apart; after 30 s the test fails with "timed
        // out".
        while (!onFx(condition::getAsBoolean)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    /** The first visible node under root whose shown text starts with the given text. */
    static <T extends Labeled> T labeled(Parent root, Class<T> type, String text) {
        // A prefix match, so "STEP 01" finds STEP 01/06; isVisible reads only the node's own flag,
        // not its parents'. Returns null when nothing matches, and it reads nodes, so callers run
        // it on the FX thread.
        return root.lookupAll("*").stream()
                .filter(n -> type.isInstance(n) && n.isVisible() && ((Labeled) n).getText() != null
                        && ((Labeled) n).getText().startsWith(text))
                .map(type::cast).findFirst().orElse(null);
    }

    static boolean shows(Parent root, String text) {
        return labeled(root, Labeled.class, text) != null;
    }

    /** Clicks the visible button that shows the text, once it is there and enabled. */
    static void click(Parent root, String text) throws Exception {
        waitFor(() -> {
            ButtonBase b = labeled(root, ButtonBase.class, text);
            return b != null && !b.isDisabled();
        });
        // The button is looked up again on the FX thread to fire it, since the one found during
        // the wait stays inside that lambda.
        onFx(() -> { labeled(root, ButtonBase.class, text).fire(); return null; });
    }

    /** The toolbar button whose tooltip is the text of the key. */
    static Button toolbarButton(Parent root, String key) {
        String tooltip = I18n.get(key);
        // Compares the whole tooltip with the key's text in the current language; no match throws
        // NoSuchElementException.
        return root.lookupAll(".button").stream()
                .filter(n -> n instanceof Button b && b.getTooltip() != null && tooltip.equals(b.getTooltip().getText()))
                .map(n -> (Button) n).findFirst().orElseThrow();
    }

    /** The showing window with the title, or null. */
    static Stage window(String title) {
        // Only showing stages count, so a dialog that has been hidden gives null.
        return (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && title.equals(s.getTitle()) && s.isShowing())
                .findFirst().orElse(null);
    }

    static Parent root(Window window) {
        return window.getScene().getRoot();
    }
}
