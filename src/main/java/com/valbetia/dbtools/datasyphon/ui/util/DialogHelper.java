/*
 * Static helpers that create JavaFX alerts and give them one look: the app stylesheet, a window
 * icon cached in a static field, style classes on confirm and cancel buttons, and a tinted
 * circular icon badge chosen by alert type. createAlert and createSuccessAlert fill in the
 * optional texts and then delegate to styleAlert or styleSuccessAlert. The success variant runs
 * styleAlert first and then swaps the graphic for a green check. showErrorResolutionDialog can be
 * called from any thread: off the FX thread it hands the prompt to the FX thread and blocks for
 * the answer. Each chosen button maps to an ErrorResolution, with CANCEL as the fallback.
 */
package com.valbetia.dbtools.datasyphon.ui.util;

import com.valbetia.dbtools.datasyphon.core.engine.ErrorResolution;
import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import java.io.InputStream;
import java.net.URL;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Centralized helper to style all application dialogs and alerts consistently,
 * using FontIcon graphics.
 */
public class DialogHelper {

    /**
     * Loaded lazily the first time a window needs an icon, then reused for every alert. If neither
     * resource exists it stays null, so loading is attempted again on later calls.
     */
    private static Image appIcon = null;

    /**
     * Creates a themed Alert with no title or header text.
     */
    public static Alert createAlert(Alert.AlertType type, String content) {
        // Null title and header leave the Alert's own defaults for those texts in place.
        return createAlert(type, null, null, content);
    }

    /**
     * Creates a themed Alert with the specified title, header, and content.
     */
    public static Alert createAlert(Alert.AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        if (title != null) {
            alert.setTitle(title);
        }
        if (header != null) {
            alert.setHeaderText(header);
        }
        if (content != null) {
            alert.setContentText(content);
        }
        styleAlert(alert);
        return alert;
    }

    /**
     * Styles an existing Alert with the application's global CSS stylesheet, window icon,
     * button style classes and a themed graphic.
     */
    public static void styleAlert(Alert alert) {
        if (alert == null) return;

        DialogPane pane = alert.getDialogPane();
        
        // Apply central CSS
        URL css = DialogHelper.class.getResource("/styles/app.css");
        // The contains check stops a second styleAlert call on the same alert from adding the
        // stylesheet twice.
        if (css != null && !pane.getStylesheets().contains(css.toExternalForm())) {
            pane.getStylesheets().add(css.toExternalForm());
        }

        // Apply stage icon and button styling
        applyStageIconAndButtons(alert);

        // Applied again on showing because the window may not exist before then. setOnShowing
        // replaces any showing handler already set on this alert.
        alert.setOnShowing(ev -> applyStageIconAndButtons(alert));

        // Themed icon matching the alert type
        pane.setGraphic(createThemedGraphic(alert.getAlertType()));
    }

    private static void applyStageIconAndButtons(Alert alert) {
        if (alert == null) return;
        DialogPane pane = alert.getDialogPane();

        try {
            // getScene() or the window may not be available yet, and the resulting exception is
            // swallowed, so the button styling below still runs.
            Stage stage = (Stage) pane.getScene().getWindow();
            // The icon is added only when the stage has none, so the repeated call from onShowing
            // does not stack duplicates.
            if (stage != null && stage.getIcons().isEmpty()) {
                if (appIcon == null) {
                    // Prefers the minimalist icon resource and falls back to the regular one.
                    InputStream iconStream = DialogHelper.class.getResourceAsStream("/app-icon-minimalist.png");
                    if (iconStream == null) {
                        iconStream = DialogHelper.class.getResourceAsStream("/app-icon.png");
                    }
                    if (iconStream != null) {
                        appIcon = new Image(iconStream);
                    }
                }
                if (appIcon != null) {
                    stage.getIcons().add(appIcon);
                }
            }
        } catch (Exception e) {
            // window not available yet
        }

        // Accent for confirming buttons, outline for cancelling ones
        for (ButtonType bt : pane.getButtonTypes()) {
            Button btn = (Button) pane.lookupButton(bt);
            if (btn != null) {
                if (bt.getButtonData() == ButtonBar.ButtonData.OK_DONE || bt.getButtonData() == ButtonBar.ButtonData.YES) {
                    if (!btn.getStyleClass().contains("accent")) {
                        btn.getStyleClass().add("accent");
                    }
                } else if (bt.getButtonData() == ButtonBar.ButtonData.CANCEL_CLOSE || bt.getButtonData() == ButtonBar.ButtonData.NO) {
                    if (!btn.getStyleClass().contains("button-outlined")) {
                        btn.getStyleClass().add("button-outlined");
                    }
                }
            }
        }
    }

    /**
     * Creates a success alert styled in green.
     */
    public static Alert createSuccessAlert(String content) {
        return createSuccessAlert(null, null, content);
    }

    /**
     * Creates a success alert with specified title, header, and content.
     */
    public static Alert createSuccessAlert(String title, String header, String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        if (title != null) {
            alert.setTitle(title);
        }
        if (header != null) {
            alert.setHeaderText(header);
        }
        if (content != null) {
            alert.setContentText(content);
        }
        styleSuccessAlert(alert);
        return alert;
    }

    /**
     * Styles an existing Alert as a success alert (green graphics).
     */
    public static void styleSuccessAlert(Alert alert) {
        if (alert == null) return;
        styleAlert(alert);
        // styleAlert has already set the INFORMATION badge, and this overwrites it with the green
        // check.
        alert.getDialogPane().setGraphic(createSuccessGraphic());
    }

    /**
     * Creates a themed green check circle graphic.
     */
    public static StackPane createSuccessGraphic() {
        FontIcon icon = new FontIcon(Feather.CHECK_CIRCLE);
        icon.setIconSize(30);
        icon.setStyle("-fx-font-family: 'FeatherIcons'; -fx-icon-color: #3fb950; -fx-fill: #3fb950;");

        // The same green as the icon at 0.16 alpha gives a faint tinted disc. The 50% radius turns
        // the 46x46 pane into a circle.
        String circleBg = "-fx-background-color: rgba(63, 185, 80, 0.16); -fx-background-radius: 50%;";
        
        StackPane badge = new StackPane(icon);
        badge.setStyle(circleBg);
        badge.setPrefSize(46, 46);
        badge.setMaxSize(46, 46);
        badge.setAlignment(Pos.CENTER);
        // An 8-pixel margin on each side of the 30-pixel icon fills the 46-pixel badge exactly (30
        // + 2 × 8 = 46).
        StackPane.setMargin(icon, new Insets(8));
        return badge;
    }

    private static StackPane createThemedGraphic(Alert.AlertType type) {
        FontIcon icon;
        String circleBg;
        
        // ERROR, WARNING and CONFIRMATION each get their own icon and color. Every other type,
        // such as INFORMATION or NONE, falls through to the blue info icon.
        if (type == Alert.AlertType.ERROR) {
            icon = new FontIcon(Feather.X_CIRCLE);
            icon.setIconSize(30);
            icon.setStyle("-fx-font-family: 'FeatherIcons'; -fx-icon-color: #f85149; -fx-fill: #f85149;");
            circleBg = "-fx-background-color: rgba(248, 81, 73, 0.16); -fx-background-radius: 50%;";
        } else if (type == Alert.AlertType.WARNING) {
            icon = new FontIcon(Feather.ALERT_TRIANGLE);
            icon.setIconSize(30);
            icon.setStyle("-fx-font-family: 'FeatherIcons'; -fx-icon-color: #d29922; -fx-fill: #d29922;");
            circleBg = "-fx-background-color: rgba(210, 153, 34, 0.16); -fx-background-radius: 50%;";
        } else if (type == Alert.AlertType.CONFIRMATION) {
            icon = new FontIcon(Feather.HELP_CIRCLE);
            icon.setIconSize(30);
            icon.setStyle("-fx-font-family: 'FeatherIcons'; -fx-icon-color: #58a6ff; -fx-fill: #58a6ff;");
            circleBg = "-fx-background-color: rgba(88, 166, 255, 0.16); -fx-background-radius: 50%;";
        } else {
            icon = new FontIcon(Feather.INFO);
            icon.setIconSize(30);
            icon.setStyle("-fx-font-family: 'FeatherIcons'; -fx-icon-color: #388bfd; -fx-fill: #388bfd;");
            circleBg = "-fx-background-color: rgba(56, 139, 253, 0.16); -fx-background-radius: 50%;";
        }

        StackPane badge = new StackPane(icon);
        badge.setStyle(circleBg);
        badge.setPrefSize(46, 46);
        badge.setMaxSize(46, 46);
        badge.setAlignment(Pos.CENTER);
        StackPane.setMargin(icon, new Insets(8));
        return badge;
    }

    /**
     * Presents the error resolution dialog (Ignore, Ignore All, Cancel) synchronously.
     * Safe to invoke from both the JavaFX FX Application Thread or any background threads.
     */
    public static ErrorResolution showErrorResolutionDialog(FailedObjectEntry entry) {
        // On the FX thread the prompt runs directly. Waiting on the future here would deadlock,
        // because the runLater task could never run while this thread blocks.
        if (Platform.isFxApplicationThread()) {
            return promptErrorResolution(entry);
        } else {
            CompletableFuture<ErrorResolution> future = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    // If building or showing the dialog throws, the future still completes with
                    // CANCEL, so the waiting thread is not left blocked by that failure.
                    future.complete(promptErrorResolution(entry));
                } catch (Throwable t) {
                    future.complete(ErrorResolution.CANCEL);
                }
            });
            try {
                // Blocks the background caller until the user answers. On interruption the flag is
                // restored and CANCEL is returned.
                return future.get();
            } catch (Exception e) {
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                return ErrorResolution.CANCEL;
            }
        }
    }

    /**
     * Presents a standardized and themed error alert.
     */
    public static void showError(Window owner, String title, String content) {
        Alert alert = createAlert(Alert.AlertType.ERROR, title, null, content);
        if (owner != null) {
            alert.initOwner(owner);
        }
        // Blocks until the alert is closed and returns nothing, since an error alert has no choice
        // to report.
        alert.showAndWait();
    }

    private static ErrorResolution promptErrorResolution(FailedObjectEntry entry) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(I18n.get("dialog.error.title"));
        // The header is formatted with the object's name and type, and the content with the
        // failing phase and error message.
        alert.setHeaderText(I18n.get("dialog.error.header", entry.getObjectName(), entry.getObjectType()));
        
        String phase = entry.getPhase();
        String errorMsg = entry.getErrorMessage();
        alert.setContentText(I18n.get("dialog.error.content", phase, errorMsg));

        // OK_DONE makes styleAlert add "accent" to Ignore, and CANCEL_CLOSE makes it add
        // "button-outlined" to Cancel. The classes added below stack on top of these, while Ignore
        // All (OTHER) gets only its explicit classes.
        ButtonType ignoreBtn = new ButtonType(I18n.get("dialog.error.btn.ignore"), ButtonBar.ButtonData.OK_DONE);
        ButtonType ignoreAllBtn = new ButtonType(I18n.get("dialog.error.btn.ignore_all"), ButtonBar.ButtonData.OTHER);
        ButtonType cancelBtn = new ButtonType(I18n.get("dialog.error.btn.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);

        alert.getButtonTypes().setAll(ignoreBtn, ignoreAllBtn, cancelBtn);

        // Style the alert dynamically
        styleAlert(alert);

        DialogPane pane = alert.getDialogPane();
        
        // Stylize buttons
        Button btnIgnore = (Button) pane.lookupButton(ignoreBtn);
        if (btnIgnore != null) btnIgnore.getStyleClass().addAll("button-outlined", "warning");
        
        Button btnIgnoreAll = (Button) pane.lookupButton(ignoreAllBtn);
        if (btnIgnoreAll != null) btnIgnoreAll.getStyleClass().addAll("button-outlined", "accent");
        
        Button btnCancel = (Button) pane.lookupButton(cancelBtn);
        if (btnCancel != null) btnCancel.getStyleClass().addAll("danger");

        // Show SQL details if available as an expandable area
        if (entry.getFailedSql() != null && !entry.getFailedSql().isBlank()) {
            TextArea sqlArea = new TextArea(entry.getFailedSql());
            sqlArea.setEditable(false);
            sqlArea.setWrapText(true);
            sqlArea.setPrefRowCount(8);
            sqlArea.setStyle("-fx-font-family: monospace; -fx-font-size: 11.5px;");

            VBox expContent = new VBox(6.0);
            Label sqlLabel = new Label(I18n.get("dialog.error.sql_label"));
            sqlLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 11.5px;");
            expContent.getChildren().addAll(sqlLabel, sqlArea);
            
            pane.setExpandableContent(expContent);
            pane.setExpanded(false);
        }

        // Any result other than the two ignore buttons, including an empty result, falls through
        // to CANCEL.
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent()) {
            if (result.get() == ignoreBtn) {
                return ErrorResolution.IGNORE;
            } else if (result.get() == ignoreAllBtn) {
                return ErrorResolution.IGNORE_ALL;
            }
        }
        return ErrorResolution.CANCEL;
    }
}
