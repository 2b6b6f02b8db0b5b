/*
 * Starts the real application in the shared toolkit and checks what a user sees. It covers the
 * main window at step one, step 2's layout, the log console keeping its newest line in view, and
 * the theme switch. A second test serves a local update feed: a newer version must open the update
 * dialog, and an older one must not.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.sun.net.httpserver.HttpServer;
import com.valbetia.dbtools.datasyphon.DatabaseCopierApp;
import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.core.update.UpdateService;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import atlantafx.base.theme.PrimerDark;
import javafx.application.Application;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valbetia.dbtools.datasyphon.ui.Fx.onFx;
import static com.valbetia.dbtools.datasyphon.ui.Fx.waitFor;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Window tests: they need a display (the README runs them under Xvfb).
 */
class ProgramStartTest {

    @BeforeAll
    static void startToolkit() throws Exception {
        // Shared with the other window tests; only the first call in the JVM starts the toolkit.
        Fx.startToolkit();
    }

    @Test
    void programOpensTheMainWindowAtStepOneAndSwitchesTheme() throws Exception {
        DatabaseCopierApp app = new DatabaseCopierApp();
        MainView main = Fx.startProgram(app);
        assertEquals("DataSyphon", ((Stage) main.getScene().getWindow()).getTitle());
        assertTrue(onFx(() -> Fx.shows(main, "STEP 01/06")));
        assertTrue(onFx(() -> !main.lookupAll(".text-field").isEmpty()), "connection fields are shown");

        // The console shows what the wizard logs, its newest line in view after it moves under step 2.
        for (int i = 0; i < 40; i++) ConsoleLogger.info("line " + i);
        // Step index 1 is the second step, which logs the Navigated to Step 2 line.
        onFx(() -> { main.getWizardContainer().goToStep(1); return null; });
        assertTrue(main.getScene().getStylesheets().contains(DatabaseCopierApp.class.getResource("/styles/app.css").toExternalForm()));
        // Step 2 switches its tab pane with buttons of its own: the pane shows no header row.
        String tablesTab = I18n.get("schema.tab.tables");
        Region header = onFx(() -> (Region) main.lookupAll(".tab-pane").stream()
                .filter(n -> n.isVisible() && ((TabPane) n).getTabs().stream().anyMatch(t -> tablesTab.equals(t.getText())))
                .findFirst().orElseThrow().lookup(".tab-header-area"));
        // Being hidden alone could still leave space; a height of 0 shows the header row takes
        // none.
        waitFor(() -> !header.isVisible() && header.getHeight() == 0);
        ListView<?> console = onFx(() -> (ListView<?>) main.lookupAll(".list-view").stream()
                .filter(n -> n.getParent() instanceof GlobalConsoleView).findFirst().orElseThrow());
        // A cell counts as in view only if its bounds lie inside the console's, both taken in
        // scene coordinates.
        waitFor(() -> console.lookupAll(".list-cell").stream().anyMatch(n -> n.isVisible()
                && n instanceof ListCell<?> cell && cell.getText() != null && cell.getText().contains("Navigated to Step 2")
                && console.localToScene(console.getBoundsInLocal()).contains(cell.localToScene(cell.getBoundsInLocal()))));

        Button themeBtn = onFx(() -> Fx.toolbarButton(main, "toolbar.theme.tooltip"));
        // Starts in light mode; one click sets the app's flag and switches the global user-agent
        // stylesheet to PrimerDark's.
        assertFalse(app.isDarkMode());
        onFx(() -> { themeBtn.fire(); return null; });
        assertTrue(app.isDarkMode());
        assertEquals(new PrimerDark().getUserAgentStylesheet(), Application.getUserAgentStylesheet());
    }

    @Test
    void updateCheckNotifiesOnlyForANewerVersion() throws Exception {
        // Windows of other tests check for updates 3 s after they open; those checks end first.
        Thread.sleep(3500);
        String[] version = {"2.1.0"};
        AtomicInteger served = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back to build the feed URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/latest.json", exchange -> {
            byte[] body = ("{\"latestVersion\":\"" + version[0] + "\",\"title\":\"Faster copies\","
                    + "\"downloadUrl\":\"http://127.0.0.1/dl\",\"releaseNotesUrl\":\"http://127.0.0.1/notes\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Counted only after the response is closed, so a count of 2 means both checks got
            // their answer.
            served.incrementAndGet();
        });
        server.start();
        // Points the update check at this server; finally clears the property so later checks use
        // the default feed.
        System.setProperty(UpdateService.FEED_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/latest.json");
        String title = I18n.get("update.dialog.title");
        BooleanSupplier dialogOpen = () -> Fx.window(title) != null;
        try {
            UpdateService.checkNow(null, true);
            // 2.1.0 counts as newer, so the dialog must open; it is hidden so the second check
            // starts with no dialog showing.
            waitFor(dialogOpen);
            onFx(() -> { Fx.window(title).hide(); return null; });

            version[0] = "2.0.0";
            UpdateService.checkNow(null, true);
            waitFor(() -> served.get() == 2);
            // The count shows the second answer arrived; the pause gives a dialog time to appear
            // before asserting that none did for 2.0.0.
            Thread.sleep(500);
            assertFalse(onFx(dialogOpen::getAsBoolean));
        } finally {
            server.stop(0);
            System.clearProperty(UpdateService.FEED_URL_PROPERTY);
        }
    }
}
