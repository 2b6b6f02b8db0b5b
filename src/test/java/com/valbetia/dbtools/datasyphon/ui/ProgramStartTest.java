package com.valbetia.dbtools.datasyphon.ui;

import com.sun.net.httpserver.HttpServer;
import com.valbetia.dbtools.datasyphon.DatabaseCopierApp;
import com.valbetia.dbtools.datasyphon.core.update.UpdateService;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import atlantafx.base.theme.PrimerDark;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Window tests: they need a display (the README runs them under Xvfb).
 */
class ProgramStartTest {

    @BeforeAll
    static void startToolkit() throws Exception {
        // Keeps the recent list and any saved state out of the real home directory.
        System.setProperty("user.home", Files.createTempDirectory("datasyphon-home").toString());
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    static <T> T onFx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!onFx(condition::getAsBoolean)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    static boolean anyText(Node root, String prefix) {
        return root.lookupAll(".label").stream().anyMatch(n -> n instanceof Labeled l && l.getText() != null && l.getText().startsWith(prefix));
    }

    @Test
    void programOpensTheMainWindowAtStepOneAndSwitchesTheme() throws Exception {
        DatabaseCopierApp app = new DatabaseCopierApp();
        Stage stage = onFx(Stage::new);
        onFx(() -> { app.start(stage); return null; });
        waitFor(() -> stage.isShowing() && stage.getScene().getRoot() instanceof MainView);

        MainView main = (MainView) stage.getScene().getRoot();
        assertEquals("DataSyphon", stage.getTitle());
        assertTrue(onFx(() -> anyText(main, "STEP 01/06")));
        assertTrue(onFx(() -> !main.lookupAll(".text-field").isEmpty()), "connection fields are shown");

        // The console lists what the wizard logs.
        onFx(() -> { main.getWizardContainer().goToStep(1); return null; });
        waitFor(() -> main.lookupAll(".list-view").stream().anyMatch(n -> n.getParent() instanceof GlobalConsoleView
                && ((ListView<?>) n).getItems().stream().anyMatch(r -> r.toString().contains("Navigated to Step 2"))));

        String tooltip = I18n.get("toolbar.theme.tooltip");
        Button themeBtn = onFx(() -> main.lookupAll(".button").stream()
                .filter(n -> n instanceof Button b && b.getTooltip() != null && tooltip.equals(b.getTooltip().getText()))
                .map(n -> (Button) n).findFirst().orElseThrow());
        assertFalse(app.isDarkMode());
        onFx(() -> { themeBtn.fire(); return null; });
        assertTrue(app.isDarkMode());
        assertEquals(new PrimerDark().getUserAgentStylesheet(), Application.getUserAgentStylesheet());
    }

    @Test
    void updateCheckNotifiesOnlyForANewerVersion() throws Exception {
        String[] version = {"2.1.0"};
        AtomicInteger served = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/latest.json", exchange -> {
            byte[] body = ("{\"latestVersion\":\"" + version[0] + "\",\"title\":\"Faster copies\","
                    + "\"downloadUrl\":\"http://127.0.0.1/dl\",\"releaseNotesUrl\":\"http://127.0.0.1/notes\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            served.incrementAndGet();
        });
        server.start();
        System.setProperty(UpdateService.FEED_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/latest.json");
        String title = I18n.get("update.dialog.title");
        BooleanSupplier dialogOpen = () -> Window.getWindows().stream()
                .anyMatch(w -> w instanceof Stage s && title.equals(s.getTitle()) && s.isShowing());
        try {
            UpdateService.checkNow(null, true);
            waitFor(dialogOpen);
            onFx(() -> { Window.getWindows().stream().filter(w -> w instanceof Stage s && title.equals(s.getTitle()))
                    .toList().forEach(Window::hide); return null; });

            version[0] = "2.0.0";
            UpdateService.checkNow(null, true);
            waitFor(() -> served.get() == 2);
            Thread.sleep(500);
            assertFalse(onFx(dialogOpen::getAsBoolean));
        } finally {
            server.stop(0);
            System.clearProperty(UpdateService.FEED_URL_PROPERTY);
        }
    }
}
