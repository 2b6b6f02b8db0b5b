/*
 * Builds the main window layout from a header toolbar, the wizard container in the centre and a
 * footer status bar, all placed on this BorderPane. The header's profile actions (new, open,
 * recent, save, save as) act on the one shared WizardContainer. New, open, recent and exit first
 * go through its promptSaveIfModified check. A status badge reads the container's current file and
 * unsaved flag and is redrawn by listeners, by the save buttons and by a one-second timer. Once
 * the view is placed in a window, a background update check is scheduled.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.DatabaseCopierApp;
import com.valbetia.dbtools.datasyphon.core.engine.RecentProfileManager;
import com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig;
import com.valbetia.dbtools.datasyphon.core.update.UpdateService;

import java.io.InputStream;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main application view.
 *
 * <p>Displays a clean header, a footer status bar, and the central {@link WizardContainer}
 * which handles all wizard navigation and screen display.</p>
 */
public class MainView extends BorderPane {

    private static final Logger logger = LoggerFactory.getLogger(MainView.class);

    /**
     * Supplies the current theme state and the theme toggle used by the header's theme button.
     */
    private final DatabaseCopierApp app;
    /**
     * Single wizard instance that every toolbar action and the public methods below delegate to.
     */
    private final WizardContainer wizardContainer;
    /**
     * Created with the field so createHeader can fill and restyle it; its text and colours are set
     * only by the badge runnable there.
     */
    private final Label profileStatusBadge = new Label();

    public MainView(DatabaseCopierApp app) {
        this.app = app;
        // Must exist before createHeader runs, because the badge runnable is executed at once
        // during header construction and calls into the container.
        this.wizardContainer = new WizardContainer();

        // ── Top: Header ───────────────────────────────────────────────────────
        HBox header = createHeader();
        setTop(header);

        // ── Center: Wizard Container ──────────────────────────────────────────
        setCenter(wizardContainer);

        // ── Bottom: Footer ────────────────────────────────────────────────────
        HBox footer = createFooter();
        setBottom(footer);

        // Start background update check when the scene/window is attached
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                // A new window listener is added for each non-null scene, and every non-null
                // window it reports schedules its own check, delayed by three seconds.
                newScene.windowProperty().addListener((wObs, oldWin, newWin) -> {
                    if (newWin != null) {
                        UpdateService.scheduleBackgroundCheck(
                                newWin, java.time.Duration.ofSeconds(3)
                        );
                    }
                });
            }
        });
    }

    /**
     * Binding the tooltip to an I18n key makes its text follow language switches; the 150 ms show
     * delay is much shorter than the JavaFX default of one second.
     */
    private static void setupTooltip(javafx.scene.control.Control control, String key) {
        javafx.scene.control.Tooltip tooltip = new javafx.scene.control.Tooltip();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(tooltip, key);
        tooltip.setShowDelay(javafx.util.Duration.millis(150));
        control.setTooltip(tooltip);
    }

    // =========================================================================
    // Header
    // =========================================================================

    private HBox createHeader() {
        HBox header = new HBox(12);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(10, 18, 10, 18));
        // Border colours are given as top, right, bottom, left, so only the bottom edge shows a
        // line under the header.
        header.setStyle("-fx-border-color: transparent transparent -color-border-subtle transparent; -fx-border-width: 1px;");

        // Left: App icon + title
        HBox brandBox = new HBox(12);
        brandBox.setAlignment(Pos.CENTER_LEFT);

        // The industrial icon is tried first and the plain one is the fallback; if neither
        // resource exists, the brand box holds only the labels.
        InputStream is = MainView.class.getResourceAsStream("/app-icon-industrial.png");
        if (is == null) {
            is = MainView.class.getResourceAsStream("/app-icon.png");
        }
        if (is != null) {
            // The image is scaled to fit within 48×48 with its aspect ratio kept (preserveRatio)
            // and smooth filtering on.
            javafx.scene.image.Image icon = new javafx.scene.image.Image(is, 48, 48, true, true);
            javafx.scene.image.ImageView iconView = new javafx.scene.image.ImageView(icon);
            brandBox.getChildren().add(iconView);
        }

        Label titleLabel = new Label();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(titleLabel, "app.name");
        titleLabel.getStyleClass().add("title-3");
        titleLabel.setStyle("-fx-font-weight: bold; -fx-letter-spacing: 1px; -fx-text-fill: -color-fg-default;");

        Label techBadge = new Label();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(techBadge, "app.badge.tech");
        techBadge.getStyleClass().add("technical-badge");
        techBadge.setStyle("-fx-background-color: -color-bg-subtle; -fx-text-fill: -color-fg-muted; -fx-border-color: -color-border-subtle; -fx-border-width: 1px;");

        // Persistent profile status indicator badge
        profileStatusBadge.getStyleClass().add("technical-badge");

        // Listener setup to update badge dynamically
        Runnable updateProfileBadge = () -> {
            // Badge states: with file prod.xml and unsaved edits it reads "● prod.xml *" in
            // warning colours; with no edits it reads "● prod.xml" in success colours. With no
            // file it always uses warning colours, adding " *" only when there are unsaved edits.
            java.io.File f = wizardContainer.getCurrentProfileFile();
            boolean dirty = wizardContainer.hasUnsavedChanges();
            if (f != null) {
                profileStatusBadge.setText("● " + f.getName() + (dirty ? " *" : ""));
                if (dirty) {
                    profileStatusBadge.setStyle("-fx-background-color: -color-warning-subtle; -fx-text-fill: -color-warning-fg; -fx-border-color: -color-warning-emphasis; -fx-border-width: 1px;");
                } else {
                    profileStatusBadge.setStyle("-fx-background-color: -color-success-subtle; -fx-text-fill: -color-success-fg; -fx-border-color: -color-success-emphasis; -fx-border-width: 1px;");
                }
            } else {
                profileStatusBadge.setText("● " + com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("profile.status.unsaved") + (dirty ? " *" : ""));
                profileStatusBadge.setStyle("-fx-background-color: -color-warning-subtle; -fx-text-fill: -color-warning-fg; -fx-border-color: -color-warning-emphasis; -fx-border-width: 1px;");
            }
        };
        // Initial render, so the badge has text before the first event or timer tick.
        updateProfileBadge.run();

        // A profile file change or a locale change re-renders the badge at once, and the save
        // buttons call the same runnable themselves. Edits and resets fire no event of their
        // own, so the badge is also re-rendered every second to follow the unsaved mark.
        wizardContainer.currentProfileFileProperty().addListener((obs, o, n) -> updateProfileBadge.run());
        javafx.animation.Timeline badgeRefresh = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.seconds(1), e -> updateProfileBadge.run()));
        // Nothing here stops the timeline, so the refresh keeps running for as long as the view
        // exists.
        badgeRefresh.setCycleCount(javafx.animation.Animation.INDEFINITE);
        badgeRefresh.play();
        // Needed because the "unsaved" text above is fetched once with I18n.get, not bound, so it
        // would not follow a language switch on its own.
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.localeProperty().addListener((obs, o, n) -> updateProfileBadge.run());

        // Child order sets left-to-right order: title, tech badge, then profile badge, all after
        // the optional icon.
        brandBox.getChildren().addAll(titleLabel, techBadge, profileStatusBadge);

        // Brand box takes up the free space, pushing the buttons to the right
        HBox.setHgrow(brandBox, Priority.ALWAYS);

        // New Profile
        Button newProfileBtn = new Button("", new FontIcon(Feather.FILE_PLUS));
        newProfileBtn.getStyleClass().addAll("button-outlined");
        setupTooltip(newProfileBtn, "toolbar.new_profile.tooltip");
        newProfileBtn.setOnAction(e -> handleNewProfile());

        // Open Profile (SplitMenuButton)
        javafx.scene.control.SplitMenuButton openProfileBtn = new javafx.scene.control.SplitMenuButton();
        openProfileBtn.setGraphic(new FontIcon(Feather.FOLDER));
        openProfileBtn.getStyleClass().addAll("button-outlined");
        setupTooltip(openProfileBtn, "toolbar.open_profile.tooltip");
        // Clicking the main part of the split button opens the profile manager. Opening the arrow
        // menu rebuilds the recent list, so it reflects profiles recorded since the last time it
        // was shown.
        openProfileBtn.setOnAction(e -> handleOpenProfile());

        // Populate recent list on show
        openProfileBtn.setOnShowing(e -> refreshRecentMenuItems(openProfileBtn));

        // Save Profile
        Button saveProfileBtn = new Button("", new FontIcon(Feather.SAVE));
        saveProfileBtn.getStyleClass().addAll("button-outlined", "success");
        setupTooltip(saveProfileBtn, "toolbar.save.tooltip");
        saveProfileBtn.setOnAction(e -> {
            wizardContainer.saveProfileDirect();
            // Redrawing right after the save shows the cleared unsaved mark at once, instead of up
            // to a second later on the next timer tick.
            updateProfileBadge.run();
        });

        // Save As / Export Profile
        Button saveAsProfileBtn = new Button("", new FontIcon(Feather.COPY));
        saveAsProfileBtn.getStyleClass().addAll("button-outlined");
        setupTooltip(saveAsProfileBtn, "toolbar.save_as.tooltip");
        saveAsProfileBtn.setOnAction(e -> {
            wizardContainer.saveProfileAs();
            updateProfileBadge.run();
        });

        // Separator
        Separator sep1 = new Separator(Orientation.VERTICAL);

        // Theme toggle
        Button themeBtn = new Button();
        themeBtn.getStyleClass().addAll("button-outlined");
        setupTooltip(themeBtn, "toolbar.theme.tooltip");

        Runnable updateThemeIcon = () -> {
            // The icon shows the mode the button switches to: a sun while dark mode is on, a moon
            // while it is off.
            FontIcon icon = new FontIcon(app.isDarkMode() ? Feather.SUN : Feather.MOON);
            themeBtn.setGraphic(icon);
        };

        updateThemeIcon.run();
        themeBtn.setOnAction(e -> {
            // The toggle runs first so that the log line and the icon both read the new mode.
            app.toggleTheme();
            logger.info("[ACTION] Theme toggled to: {}", app.isDarkMode() ? "DARK" : "LIGHT");
            updateThemeIcon.run();
        });

        // ── Right: Donate & Update ───────────────────────────────────────────────────
        Button donateBtn = new Button("", new FontIcon(Feather.COFFEE));
        donateBtn.getStyleClass().addAll("button-outlined");
        setupTooltip(donateBtn, "toolbar.donate.tooltip");
        donateBtn.setOnAction(e -> {
            // Before the view is in a scene there is no owner, and the dialog is then shown with a
            // null owner.
            Window owner = getScene() != null ? getScene().getWindow() : null;
            SupportDialog.show(owner);
        });

        Button updateBtn = new Button("", new FontIcon(Feather.REFRESH_CW));
        updateBtn.getStyleClass().addAll("button-outlined");
        setupTooltip(updateBtn, "toolbar.update.tooltip");
        updateBtn.setOnAction(e -> {
            Window owner = getScene() != null ? getScene().getWindow() : null;
            UpdateService.checkNow(owner, false);
        });

        // About button
        Button aboutBtn = new Button("", new FontIcon(Feather.INFO));
        aboutBtn.getStyleClass().addAll("button-outlined");
        setupTooltip(aboutBtn, "toolbar.about.tooltip");
        aboutBtn.setOnAction(e -> {
            Window owner = getScene() != null ? getScene().getWindow() : null;
            SplashScreen.showAbout(owner);
        });

        // Separator
        Separator sep2 = new Separator(Orientation.VERTICAL);

        // Exit button
        Button exitBtn = new Button("", new FontIcon(Feather.LOG_OUT));
        exitBtn.getStyleClass().addAll("button-outlined", "danger");
        setupTooltip(exitBtn, "toolbar.exit.tooltip");
        // No event is passed here, so nothing is consumed; the event parameter matters only to
        // callers that hand in a close event.
        exitBtn.setOnAction(e -> handleAppExit(null));

        header.getChildren().addAll(
                brandBox, newProfileBtn, openProfileBtn, saveProfileBtn, saveAsProfileBtn, sep1,
                themeBtn, donateBtn, updateBtn, aboutBtn, sep2, exitBtn
        );
        return header;
    }

    private void handleNewProfile() {
        // The reset is passed to promptSaveIfModified as the action to run, rather than being
        // called directly.
        wizardContainer.promptSaveIfModified(() -> wizardContainer.resetToNewProfile());
    }

    private void handleOpenProfile() {
        wizardContainer.promptSaveIfModified(() -> {
            logger.info("[ACTION] Opening Profile Manager Dialog from Open Profile button");
            // The first argument lets the dialog build a profile from the current wizard state on
            // demand; the second applies a chosen profile together with its file, so the badge can
            // pick up that file's name.
            ProfileManagerDialog.show(getScene().getWindow(), 
                    wizardContainer::buildCurrentProfile, 
                    (cfg, f) -> wizardContainer.applyProfile(cfg, f));
        });
    }

    public void handleAppExit(javafx.event.Event event) {
        // The exit action is handed to the save check like the other profile-replacing actions.
        boolean canExit = wizardContainer.promptSaveIfModified(() -> {
            logger.info("[ACTION] User requested application exit. Closing DataSyphon.");
            javafx.application.Platform.exit();
            // Platform.exit shuts down the JavaFX toolkit, and System.exit(0) then ends the whole
            // JVM, so nothing after this callback runs.
            System.exit(0);
        });
        // When promptSaveIfModified returns false, consuming a supplied close event keeps the
        // window open.
        if (!canExit && event != null) {
            event.consume();
        }
    }

    private void refreshRecentMenuItems(javafx.scene.control.SplitMenuButton openProfileBtn) {
        // Cleared on every showing, so repeated openings never stack duplicate entries.
        openProfileBtn.getItems().clear();
        
        java.util.List<RecentProfileManager.RecentEntry> recents = RecentProfileManager.getRecentProfiles();
        if (!recents.isEmpty()) {
            int count = 0;
            for (RecentProfileManager.RecentEntry entry : recents) {
                // Entries are taken in the order RecentProfileManager returns them; with 14
                // recents, only the first 10 become menu items.
                if (count >= 10) break; // Limit top recent to 10 entries
                // Each label takes the form name (type) — formatted date, built from the stored
                // entry and not from the file's contents.
                String text = entry.getName() + " (" + entry.getDbType() + ") — " + entry.getFormattedDate();
                javafx.scene.control.MenuItem item = new javafx.scene.control.MenuItem(text);
                // Profile names often hold underscores, which must not be read as mnemonics.
                item.setMnemonicParsing(false);
                item.setOnAction(ev -> {
                    java.io.File f = new java.io.File(entry.getFilePath());
                    // If the recorded file no longer exists, the click does nothing and the entry
                    // stays in the list.
                    if (f.exists()) {
                        wizardContainer.promptSaveIfModified(() -> {
                            try {
                                FullProfileConfig p = com.valbetia.dbtools.datasyphon.core.engine.ProfileXmlManager.loadProfile(f);
                                // The loaded profile is applied with its file, so later direct
                                // saves and the badge refer to that file.
                                wizardContainer.applyProfile(p, f);
                                // Refresh its record time
                                RecentProfileManager.addRecentProfile(p.getProfileName(), f.getAbsolutePath(), p.getDatabaseType() != null ? p.getDatabaseType().name() : "MULTI");
                            } catch (Exception ex) {
                                // Load failures are logged and shown in a non-blocking alert.
                                logger.error("Failed to load profile {}: {}", entry.getFilePath(), ex.getMessage());
                                com.valbetia.dbtools.datasyphon.ui.util.DialogHelper.createAlert(Alert.AlertType.ERROR, "Error loading profile: " + ex.getMessage()).show();
                            }
                        });
                    }
                });
                openProfileBtn.getItems().add(item);
                count++;
            }
        } else {
            // A disabled placeholder shows that the list is empty without offering an action.
            javafx.scene.control.MenuItem emptyItem = new javafx.scene.control.MenuItem();
            com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(emptyItem, "profile.recent.empty");
            emptyItem.setDisable(true);
            openProfileBtn.getItems().add(emptyItem);
        }

        // The separator and the manage entry are added in both branches, so the menu always offers
        // the full profile manager.
        openProfileBtn.getItems().add(new javafx.scene.control.SeparatorMenuItem());

        javafx.scene.control.MenuItem manageItem = new javafx.scene.control.MenuItem();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(manageItem, "profile.recent.manage_all");
        // Opens the same dialog as the main part of the button, with the same save check first.
        manageItem.setOnAction(ev -> handleOpenProfile());
        openProfileBtn.getItems().add(manageItem);
    }

    // =========================================================================
    // Footer
    // =========================================================================

    private HBox createFooter() {
        HBox footer = new HBox(16);
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.setPadding(new Insets(6, 16, 6, 16));
        // Mirrors the header border: only the top edge shows, as a line above the footer.
        footer.setStyle("-fx-border-color: -color-border-subtle transparent transparent transparent; -fx-border-width: 1px;");

        Label readyLabel = new Label();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(readyLabel, "app.ready");
        readyLabel.getStyleClass().addAll("text-muted", "success");
        readyLabel.setStyle("-fx-font-size: 12.5px; -fx-font-weight: bold;");

        Label hintLabel = new Label();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(hintLabel, "app.footer");
        hintLabel.getStyleClass().add("text-muted");
        hintLabel.setStyle("-fx-font-size: 12.5px;");

        // Both labels are bound to I18n keys, so the footer needs no locale listener, unlike the
        // profile badge.
        footer.getChildren().addAll(readyLabel, new Separator(Orientation.VERTICAL), hintLabel);
        return footer;
    }

    // =========================================================================
    // Public API
    // =========================================================================

    public void applyProfile(FullProfileConfig profile) {
        // Unlike the header's load paths, no file is passed here, so this call goes through the
        // container's overload that takes only the profile.
        wizardContainer.applyProfile(profile);
    }

    /**
     * Gives other parts of the application direct access to the single wizard instance behind this
     * view.
     */
    public WizardContainer getWizardContainer() {
        return wizardContainer;
    }
}
