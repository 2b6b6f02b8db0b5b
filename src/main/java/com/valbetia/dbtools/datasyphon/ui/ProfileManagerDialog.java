/*
 * Builds a modal window where the user can save the caller's current profile to a file, open a
 * profile file through a file chooser, and reopen or remove entries from the recent-profile list.
 * The table shows a snapshot of RecentProfileManager's list, and each save, removal or
 * missing-file cleanup refreshes it with setAll so the rows match the stored list. Both load paths
 * read the file with ProfileXmlManager and register it as recent again. They then pass the config
 * and file to the caller's callback and close the window. Failures leave the window open and show
 * an error alert.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.engine.ProfileXmlManager;
import com.valbetia.dbtools.datasyphon.core.engine.RecentProfileManager;
import com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;
import com.valbetia.dbtools.datasyphon.ui.util.DialogHelper;

import java.io.File;
import java.io.InputStream;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileManagerDialog {

    private static final Logger logger = LoggerFactory.getLogger(ProfileManagerDialog.class);

    /**
     * Wraps a callback that needs only the config in the two-argument form and drops the File. A
     * null callback becomes a wrapper that does nothing, not a null, so the overload below never
     * sees null from here.
     */
    public static void show(Window owner, Supplier<FullProfileConfig> currentConfigSupplier, Consumer<FullProfileConfig> onProfileLoaded) {
        show(owner, currentConfigSupplier, (cfg, f) -> {
            if (onProfileLoaded != null) onProfileLoaded.accept(cfg);
        });
    }

    /**
     * Builds and shows the window, then returns at once because show() does not wait for the
     * window to close. The supplier is read only when the save button is pressed, so it gives the
     * configuration as it is at that moment.
     */
    public static void show(Window owner, Supplier<FullProfileConfig> currentConfigSupplier, BiConsumer<FullProfileConfig, File> onProfileLoaded) {
        Stage stage = new Stage();
        stage.initOwner(owner);
        // APPLICATION_MODAL blocks input to every other window of the application while this one
        // is open.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(I18n.get("profile.dialog.title"));
        stage.setMinWidth(640);
        stage.setMinHeight(480);

        // Tries the minimalist icon first and falls back to the generic one. If neither resource
        // exists, the stage keeps the platform's default icon.
        InputStream iconStream = ProfileManagerDialog.class.getResourceAsStream("/app-icon-minimalist.png");
        if (iconStream == null) {
            iconStream = ProfileManagerDialog.class.getResourceAsStream("/app-icon.png");
        }
        if (iconStream != null) {
            stage.getIcons().add(new Image(iconStream));
        }

        VBox root = new VBox(15);
        root.setPadding(new Insets(20));

        // Header
        Label headerLabel = new Label();
        I18n.bind(headerLabel, "profile.dialog.title");
        headerLabel.getStyleClass().add("title-3");

        // Tool Bar (Actions)
        HBox toolBar = new HBox(12);
        toolBar.setAlignment(Pos.CENTER_LEFT);

        Button saveCurrentBtn = new Button();
        I18n.bind(saveCurrentBtn, "profile.save.title");
        saveCurrentBtn.getStyleClass().addAll("button-outlined", "success");

        Button browseBtn = new Button();
        I18n.bind(browseBtn, "profile.btn.browse");
        browseBtn.getStyleClass().addAll("button-outlined", "accent");

        toolBar.getChildren().addAll(saveCurrentBtn, browseBtn);

        // Recent Profiles Table
        Label recentLbl = new Label();
        I18n.bind(recentLbl, "profile.recent.title");
        recentLbl.getStyleClass().add("title-4");

        TableView<RecentProfileManager.RecentEntry> table = new TableView<>();
        // Copies the stored recent list into an observable list that the table displays. Later
        // changes to the stored list appear only when items.setAll is called below.
        ObservableList<RecentProfileManager.RecentEntry> items = FXCollections.observableArrayList(RecentProfileManager.getRecentProfiles());
        table.setItems(items);
        table.setPlaceholder(new Label(I18n.get("profile.recent.empty")));

        TableColumn<RecentProfileManager.RecentEntry, String> nameCol = new TableColumn<>();
        I18n.bind(nameCol, "profile.col.name");
        // Each cell wraps the entry's field in a new property, so the column does not follow later
        // changes to the entry. Rows change only when items is replaced.
        nameCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getName()));
        nameCol.setPrefWidth(160);

        TableColumn<RecentProfileManager.RecentEntry, String> typeCol = new TableColumn<>();
        I18n.bind(typeCol, "profile.col.dbtype");
        typeCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getDbType()));
        typeCol.setPrefWidth(100);

        TableColumn<RecentProfileManager.RecentEntry, String> pathCol = new TableColumn<>();
        I18n.bind(pathCol, "profile.col.path");
        pathCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getFilePath()));
        pathCol.setPrefWidth(220);

        TableColumn<RecentProfileManager.RecentEntry, String> dateCol = new TableColumn<>();
        I18n.bind(dateCol, "profile.col.date");
        dateCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getFormattedDate()));
        dateCol.setPrefWidth(120);

        // This row-number column has no backing value (Void), so its cell factory derives the text
        // from the row position instead of a cell value factory. Sorting is turned off because the
        // number depends on position, not data.
        TableColumn<RecentProfileManager.RecentEntry, Void> indexCol = new TableColumn<>("#");
        indexCol.setPrefWidth(52);
        indexCol.setMaxWidth(65);
        indexCol.setSortable(false);
        indexCol.setStyle("-fx-alignment: CENTER_RIGHT;");
        indexCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused as the table scrolls. Empty rows must clear both text and
                // style, or they would keep a stale number.
                if (empty) {
                    setText(null);
                    setStyle("");
                } else {
                    // getIndex is zero-based, so the first visible row shows 1. After sorting by
                    // another column the numbers still run 1, 2, 3 in display order.
                    setText(String.valueOf(getIndex() + 1));
                    setStyle("-fx-font-family: monospace; -fx-alignment: CENTER_RIGHT; -fx-padding: 2px 10px 2px 6px; -fx-text-fill: -color-fg-muted;");
                }
            }
        });

        table.getColumns().addAll(indexCol, nameCol, typeCol, pathCol, dateCol);

        VBox.setVgrow(table, Priority.ALWAYS);

        // Bottom Buttons
        HBox bottomBar = new HBox(12);
        bottomBar.setAlignment(Pos.CENTER_RIGHT);

        Button removeBtn = new Button();
        I18n.bind(removeBtn, "profile.btn.remove");
        removeBtn.getStyleClass().addAll("button-outlined", "danger");
        // Remove and load are disabled while nothing is selected. A double-click can still reach
        // loadSelected with no selection, which is why it checks for null.
        removeBtn.disableProperty().bind(table.getSelectionModel().selectedItemProperty().isNull());

        Button loadBtn = new Button();
        I18n.bind(loadBtn, "profile.btn.load_selected");
        loadBtn.getStyleClass().addAll("button-outlined", "success");
        loadBtn.disableProperty().bind(table.getSelectionModel().selectedItemProperty().isNull());

        Button closeBtn = new Button();
        I18n.bind(closeBtn, "profile.btn.close");
        closeBtn.getStyleClass().addAll("button-outlined");
        closeBtn.setOnAction(e -> stage.close());

        bottomBar.getChildren().addAll(removeBtn, loadBtn, closeBtn);

        // Handlers
        Runnable loadSelected = () -> {
            RecentProfileManager.RecentEntry sel = table.getSelectionModel().getSelectedItem();
            if (sel != null) {
                File file = new File(sel.getFilePath());
                // If the file has gone, the handler warns, drops the entry and refreshes the
                // table, and the window stays open. If it exists, the handler loads it.
                if (file.exists()) {
                    try {
                        FullProfileConfig profile = ProfileXmlManager.loadProfile(file);
                        // Re-adding refreshes the entry's name and type. A profile with no single
                        // database type is recorded as MULTI. The table is not refreshed because
                        // the window closes right after.
                        RecentProfileManager.addRecentProfile(profile.getProfileName(), file.getAbsolutePath(), profile.getDatabaseType() != null ? profile.getDatabaseType().name() : "MULTI");
                        logger.info("[ACTION] Loaded Profile Configuration from recent entry: {}", file.getAbsolutePath());
                        // The callback runs before the window closes, so the caller receives the
                        // config while this window is still showing.
                        if (onProfileLoaded != null) onProfileLoaded.accept(profile, file);
                        stage.close();
                    } catch (Exception ex) {
                        logger.error("[ACTION] Failed to load profile from recent entry: {}", file.getAbsolutePath(), ex);
                        Alert alert = new Alert(Alert.AlertType.ERROR, "Error loading profile: " + ex.getMessage());
                        DialogHelper.styleAlert(alert);
                        alert.show();
                    }
                } else {
                    logger.warn("[ACTION] Recent profile file not found: {}", sel.getFilePath());
                    Alert alert = new Alert(Alert.AlertType.WARNING, "File not found: " + sel.getFilePath());
                    DialogHelper.styleAlert(alert);
                    alert.show();
                    // The entry is removed from storage first, then the table is reloaded from it,
                    // so the visible list never shows a path that was just dropped.
                    RecentProfileManager.removeRecentProfile(sel.getFilePath());
                    items.setAll(RecentProfileManager.getRecentProfiles());
                }
            }
        };

        table.setOnMouseClicked((MouseEvent e) -> {
            // Only a double click loads; a single click just selects a row.
            if (e.getClickCount() == 2) {
                loadSelected.run();
            }
        });

        loadBtn.setOnAction(e -> loadSelected.run());

        removeBtn.setOnAction(e -> {
            RecentProfileManager.RecentEntry sel = table.getSelectionModel().getSelectedItem();
            if (sel != null) {
                logger.info("[ACTION] Removed recent profile entry: {}", sel.getFilePath());
                RecentProfileManager.removeRecentProfile(sel.getFilePath());
                items.setAll(RecentProfileManager.getRecentProfiles());
            }
        });

        // The "All Files" filter lets any file be picked, so unsuitable content only shows up as
        // an exception from loadProfile.
        browseBtn.setOnAction(e -> {
            javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
            chooser.setTitle(I18n.get("profile.load.title"));
            chooser.getExtensionFilters().addAll(
                    new javafx.stage.FileChooser.ExtensionFilter("DataSyphon Profile (*.syphon)", "*.syphon"),
                    new javafx.stage.FileChooser.ExtensionFilter("XML Files (*.xml)", "*.xml"),
                    new javafx.stage.FileChooser.ExtensionFilter("All Files (*.*)", "*.*")
            );
            // Returns null when the user cancels, and then nothing else happens.
            File file = chooser.showOpenDialog(stage);
            if (file != null) {
                try {
                    FullProfileConfig profile = ProfileXmlManager.loadProfile(file);
                    RecentProfileManager.addRecentProfile(profile.getProfileName(), file.getAbsolutePath(), profile.getDatabaseType() != null ? profile.getDatabaseType().name() : "MULTI");
                    logger.info("[ACTION] Loaded Profile Configuration from browsed file: {}", file.getAbsolutePath());
                    if (onProfileLoaded != null) onProfileLoaded.accept(profile, file);
                    stage.close();
                } catch (Exception ex) {
                    logger.error("[ACTION] Failed to load profile from browsed file: {}", file.getAbsolutePath(), ex);
                    Alert alert = new Alert(Alert.AlertType.ERROR, "Error loading profile: " + ex.getMessage());
                    DialogHelper.styleAlert(alert);
                    alert.show();
                }
            }
        });

        saveCurrentBtn.setOnAction(e -> {
            FullProfileConfig cfg = currentConfigSupplier.get();
            javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
            chooser.setTitle(I18n.get("profile.save.title"));
            chooser.getExtensionFilters().addAll(
                    new javafx.stage.FileChooser.ExtensionFilter("DataSyphon Profile (*.syphon)", "*.syphon"),
                    new javafx.stage.FileChooser.ExtensionFilter("XML Files (*.xml)", "*.xml"),
                    new javafx.stage.FileChooser.ExtensionFilter("All Files (*.*)", "*.*")
            );
            // The suggested name is the profile name with a trailing .syphon or .xml removed,
            // ignoring case, so "Nightly.SYPHON" becomes "Nightly". A null or blank name falls
            // back to datasyphon_profile.
            String defaultName = (cfg != null && cfg.getProfileName() != null && !cfg.getProfileName().isBlank())
                    ? cfg.getProfileName().replaceAll("(?i)\\.(syphon|xml)$", "") : "datasyphon_profile";
            chooser.setInitialFileName(defaultName);
            
            File file = chooser.showSaveDialog(stage);
            if (file != null) {
                // Smart extension append if not present
                String path = file.getAbsolutePath();
                // Collapses repeated lowercase .syphon suffixes to one, so
                // "a.syphon.syphon.syphon" becomes "a.syphon".
                while (path.endsWith(".syphon.syphon")) {
                    path = path.substring(0, path.length() - ".syphon".length());
                }
                // Appends .syphon unless the path already ends in .syphon or .xml. For example,
                // "report" becomes "report.syphon" and "report.txt" becomes "report.txt.syphon".
                // The check is case-sensitive, so "report.XML" becomes "report.XML.syphon".
                if (!path.endsWith(".syphon") && !path.endsWith(".xml")) {
                    path += ".syphon";
                }
                // The rebuilt path, not the one the chooser returned, is used both for writing and
                // for the recent entry.
                file = new File(path);
                
                try {
                    ProfileXmlManager.saveProfile(cfg, file);
                    RecentProfileManager.addRecentProfile(cfg.getProfileName(), file.getAbsolutePath(), cfg.getDatabaseType() != null ? cfg.getDatabaseType().name() : "MULTI");
                    // Saving keeps the window open, unlike loading, so the table is refreshed here
                    // to show the new or updated entry.
                    items.setAll(RecentProfileManager.getRecentProfiles());
                    logger.info("[ACTION] Saved Profile Configuration to file: {}", file.getAbsolutePath());
                    // Alerts use show(), not showAndWait(), so the handler returns while the alert
                    // is still on screen.
                    Alert alert = new Alert(Alert.AlertType.INFORMATION, I18n.get("profile.save.success", file.getName()));
                    DialogHelper.styleSuccessAlert(alert);
                    alert.show();
                } catch (Exception ex) {
                    logger.error("[ACTION] Failed to save profile to file: {}", file.getAbsolutePath(), ex);
                    Alert alert = new Alert(Alert.AlertType.ERROR, "Error: " + ex.getMessage());
                    DialogHelper.styleAlert(alert);
                    alert.show();
                }
            }
        });

        // The order of children sets the top-to-bottom layout. Only the table is set to grow
        // vertically, so any extra height goes to it.
        root.getChildren().addAll(headerLabel, toolBar, new Separator(), recentLbl, table, bottomBar);

        // The initial size of 720 by 500 is above the 640 by 480 minimum, so the window opens a
        // little larger than it can be shrunk.
        Scene scene = new Scene(root, 720, 500);
        stage.setScene(scene);
        stage.show();
    }
}
