/*
 * Drives the main window through the jobs around the wizard: closing or starting a new profile
 * with unsaved edits, opening a recent profile and saving it, and opening help, support and about.
 * Each test starts a fresh program, acts through its toolbar and dialogs, and waits on visible
 * text such as the title marker, where a trailing " *" means unsaved changes. The shared
 * changeTargetDatabase helper makes the wizard dirty, which is the starting point for the close
 * and save checks.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.DatabaseCopierApp;
import com.valbetia.dbtools.datasyphon.core.engine.ProfileXmlManager;
import com.valbetia.dbtools.datasyphon.core.engine.RecentProfileManager;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig;
import com.valbetia.dbtools.datasyphon.core.rule.RuleCondition;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import javafx.scene.control.SplitMenuButton;
import javafx.scene.input.Clipboard;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valbetia.dbtools.datasyphon.ui.Fx.click;
import static com.valbetia.dbtools.datasyphon.ui.Fx.onFx;
import static com.valbetia.dbtools.datasyphon.ui.Fx.shows;
import static com.valbetia.dbtools.datasyphon.ui.Fx.waitFor;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The jobs around the wizard: exit, new, open and save profiles, help, support and about.
 */
class ShellJobsTest {

    @BeforeAll
    static void startToolkit() throws Exception {
        Fx.startToolkit();
    }

    /**
     * Makes the wizard dirty by changing only the target database name and applying it back
     * together with the current source config, so the title gains its " *" marker.
     */
    static void changeTargetDatabase(WizardContainer wizard, String db) throws Exception {
        onFx(() -> {
            ConnectionConfig target = wizard.getConnectionView().getTargetConfig();
            target.setDatabaseName(db);
            wizard.getConnectionView().applyConfig(wizard.getConnectionView().getSourceConfig(), target, null);
            return null;
        });
    }

    @Test
    void closeAsksToSaveCancelKeepsTheWindowAndNewProfileResets() throws Exception {
        MainView main = Fx.startProgram(new DatabaseCopierApp());
        Stage stage = (Stage) main.getScene().getWindow();
        changeTargetDatabase(main.getWizardContainer(), "changed");
        waitFor(() -> shows(main, "● Unsaved Profile *"));

        // Calls the close-request handler directly with a real close event, because a consumed
        // event is how the handler keeps the window open.
        WindowEvent close = new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST);
        // The future carries the consumed flag back to the test thread, and kept.get() blocks
        // until the handler returns, which can only happen after the dialog is answered.
        CompletableFuture<Boolean> kept = new CompletableFuture<>();
        Fx.later(() -> {
            stage.getOnCloseRequest().handle(close);
            kept.complete(close.isConsumed());
        });
        waitFor(() -> Fx.window("Unsaved Changes") != null);
        click(Fx.root(Fx.window("Unsaved Changes")), "Cancel");
        assertTrue(kept.get());
        assertTrue(stage.isShowing());

        // Cancel kept the edit, so New Profile still finds unsaved changes and prompts again.
        Fx.later(() -> Fx.toolbarButton(main, "toolbar.new_profile.tooltip").fire());
        waitFor(() -> Fx.window("Unsaved Changes") != null);
        click(Fx.root(Fx.window("Unsaved Changes")), "Do Not Save");
        // Do Not Save discards the edit and resets the wizard, and the empty target database name
        // is the sign that the reset is done.
        waitFor(() -> "".equals(main.getWizardContainer().getConnectionView().getTargetConfig().getDatabaseName()));
        assertFalse(onFx(() -> main.getWizardContainer().hasUnsavedChanges()));
        waitFor(() -> shows(main, "● Unsaved Profile") && !shows(main, "● Unsaved Profile *"));
    }

    @Test
    void recentProfileOpensIntoEveryStepAndSaveWritesItBack() throws Exception {
        // Each setting differs from a fresh profile (port 3307, views off, one IS_NOT_NULL rule),
        // so each step proves that it took its value from the file.
        FullProfileConfig profile = new FullProfileConfig();
        profile.setProfileName("shop_copy");
        profile.setDatabaseType(DatabaseType.MYSQL);
        profile.getSourceConfig().setDatabaseType(DatabaseType.MYSQL);
        profile.getSourceConfig().setPort(3307);
        profile.getSourceConfig().setDatabaseName("shop");
        profile.getTargetConfig().setDatabaseType(DatabaseType.MYSQL);
        profile.getTargetConfig().setDatabaseName("shop_copy");
        profile.setCopyViews(false);
        profile.getRuleProfile().addCondition(new RuleCondition("RECV_NO", RuleCondition.Operator.IS_NOT_NULL, "", 1));
        File file = Files.createTempDirectory("profiles").resolve("shop.syphon").toFile();
        ProfileXmlManager.saveProfile(profile, file);
        // Registering the file as recent is what makes it appear in the Open button's drop-down.
        RecentProfileManager.addRecentProfile(profile.getProfileName(), file.getAbsolutePath(), "MYSQL");

        MainView main = Fx.startProgram(new DatabaseCopierApp());
        WizardContainer wizard = main.getWizardContainer();
        SplitMenuButton open = onFx(() -> (SplitMenuButton) main.lookup(".split-menu-button"));
        onFx(() -> { open.show(); return null; });
        // The test waits until the menu has entries after showing it, then hides the menu and
        // fires the first entry, which should be the profile just added.
        waitFor(() -> !open.getItems().isEmpty());
        onFx(() -> { open.hide(); open.getItems().get(0).fire(); return null; });
        // The source database name changing to "shop" marks the end of the load, and the other
        // steps are checked only after it.
        waitFor(() -> "shop".equals(wizard.getConnectionView().getSourceConfig().getDatabaseName()));

        assertEquals(3307, wizard.getConnectionView().getSourceConfig().getPort());
        assertFalse(wizard.getSchemaView().isCopyViews());
        assertEquals(RuleCondition.Operator.IS_NOT_NULL, onFx(() -> wizard.getRuleView().buildProfileFromUI()).getConditions().get(0).getOperator());
        // A freshly opened profile is titled by its file name and has no " *".
        assertTrue(onFx(() -> shows(main, "● shop.syphon") && !shows(main, "● shop.syphon *")));

        changeTargetDatabase(wizard, "shop_archive");
        // The file is read back on the next line without waiting, so the save must have finished
        // within this call.
        onFx(() -> { Fx.toolbarButton(main, "toolbar.save.tooltip").fire(); return null; });
        assertEquals("shop_archive", ProfileXmlManager.loadProfile(file).getTargetConfig().getDatabaseName());
        assertTrue(onFx(() -> shows(main, "● shop.syphon") && !shows(main, "● shop.syphon *")));
    }

    @Test
    void helpSupportAndAboutOpenFromTheWindow() throws Exception {
        MainView main = Fx.startProgram(new DatabaseCopierApp());
        onFx(() -> {
            // The user guide toggle is found by the start of its tooltip text, and the Step 1
            // heading shown afterwards comes from the guide.
            main.lookupAll(".button").stream().map(n -> (javafx.scene.control.Button) n)
                    .filter(b -> b.getTooltip() != null && b.getTooltip().getText().startsWith("Toggle User Guide"))
                    .findFirst().orElseThrow().fire();
            return null;
        });
        waitFor(() -> shows(main, "Step 1: Connections"));

        onFx(() -> { Fx.toolbarButton(main, "toolbar.donate.tooltip").fire(); return null; });
        waitFor(() -> Fx.window("Support DataSyphon") != null);
        // Copy Link changes its label to "Link Copied" and puts DEFAULT_COFFEE_URL on the system
        // clipboard.
        click(Fx.root(Fx.window("Support DataSyphon")), "Copy Link");
        assertTrue(onFx(() -> shows(Fx.root(Fx.window("Support DataSyphon")), "Link Copied")));
        assertEquals(SupportDialog.DEFAULT_COFFEE_URL, onFx(() -> Clipboard.getSystemClipboard().getString()));
        onFx(() -> { Fx.window("Support DataSyphon").close(); return null; });

        onFx(() -> { Fx.toolbarButton(main, "toolbar.about.tooltip").fire(); return null; });
        waitFor(() -> Fx.window("About DataSyphon") != null);
        // The About dialog must show the version string "v2.0.0".
        assertTrue(onFx(() -> shows(Fx.root(Fx.window("About DataSyphon")), "v2.0.0")));
        onFx(() -> { Fx.window("About DataSyphon").close(); return null; });
    }
}
