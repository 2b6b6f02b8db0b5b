/*
 * Shows a reusable progress window for background work, with a spinner, a progress bar, a status
 * message, an elapsed-time badge and a cancel button. The stage and its controls are built on the
 * first show and kept, so one instance can be shown, hidden and shown again. Public methods that
 * touch controls move to the JavaFX Application Thread when called from elsewhere. Each show
 * stores the cancel callback and prompt, resets progress to indeterminate and restarts the timer;
 * hide stops the timer and clears both. Cancelling, by button or window close, may ask for
 * confirmation, then hides the window before running the callback.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;
import com.valbetia.dbtools.datasyphon.ui.util.DialogHelper;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pop-up dialog for long-running background tasks.
 * Features:
 * - Spinning progress animation
 * - Seconds-by-seconds elapsed time tracker
 * - Graceful "Cancel Process" with confirmation prompt support
 */
public class TaskProgressDialog {

    private static final Logger logger = LoggerFactory.getLogger(TaskProgressDialog.class);

    /**
     * Null until the first show creates it; it is reused afterwards, so the layout code runs once
     * per instance.
     */
    private Stage dialogStage;
    private final Label titleLabel = new Label();
    private final ProgressIndicator spinner = new ProgressIndicator();
    private final ProgressBar progressBar = new ProgressBar(0.0);
    private final Label messageLabel = new Label();
    private final Label timerLabel = new Label("⏱ 00:00s");
    private final Button cancelBtn = new Button();

    /**
     * Per-show state: set by show, cleared by hide, and read when cancelling, so a cancel after
     * hide finds no callback.
     */
    private Runnable onCancelCallback;
    private String confirmationPrompt;
    private Timeline timerTimeline;
    /**
     * Wall-clock start of the current show in milliseconds. The badge derives elapsed time from it
     * rather than counting ticks, so a late tick does not make the display drift.
     */
    private long startTimestamp = 0L;

    /**
     * Show the dialog. May be called from any thread; the work runs on the JavaFX Application Thread.
     *
     * @param owner Optional parent window
     * @param title Dialog title text
     * @param initialMessage Initial active status message
     * @param confirmPrompt Prompt for confirmation on cancel click (null to skip confirmation)
     * @param onCancel Callback invoked when user confirms cancellation
     */
    public void show(Window owner, String title, String initialMessage, String confirmPrompt, Runnable onCancel) {
        // Reposts the whole call to the FX thread and returns at once, so from a worker thread the
        // window appears some time after show returns.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> show(owner, title, initialMessage, confirmPrompt, onCancel));
            return;
        }

        this.onCancelCallback = onCancel;
        this.confirmationPrompt = confirmPrompt;

        boolean created = dialogStage == null;
        if (created) {
            dialogStage = new Stage();
            dialogStage.initStyle(StageStyle.UTILITY);
            dialogStage.setResizable(false);
            dialogStage.setMinWidth(480);
            dialogStage.setMinHeight(270);
            dialogStage.setWidth(480);
            dialogStage.setHeight(270);

            // Prefers the minimalist icon, falls back to the standard one, and leaves the default
            // icon if neither resource exists.
            java.io.InputStream iconStream = getClass().getResourceAsStream("/app-icon-minimalist.png");
            if (iconStream == null) {
                iconStream = getClass().getResourceAsStream("/app-icon.png");
            }
            if (iconStream != null) {
                dialogStage.getIcons().add(new Image(iconStream));
            }

            VBox card = new VBox(14);
            card.getStyleClass().add("card");
            card.setAlignment(Pos.CENTER);
            card.setPadding(new Insets(20, 24, 20, 24));
            card.setStyle("-fx-background-color: -color-bg-default;");

            titleLabel.getStyleClass().addAll("title-3", "text-bold");

            spinner.setMaxSize(44, 44);
            spinner.setProgress(-1.0); // Spinning state first

            progressBar.setPrefWidth(420);
            progressBar.setMaxWidth(420);
            progressBar.setProgress(-1.0); // Default to indeterminate state

            messageLabel.getStyleClass().addAll("text-muted");
            messageLabel.setWrapText(true);
            messageLabel.setAlignment(Pos.CENTER);
            messageLabel.setStyle("-fx-text-alignment: center; -fx-font-size: 13.5px;");
            messageLabel.setMaxWidth(440);

            timerLabel.getStyleClass().add("technical-badge");
            timerLabel.setStyle("-fx-background-color: -color-accent-subtle; -fx-text-fill: -color-accent-fg; -fx-border-color: -color-accent-emphasis; -fx-border-width: 1px; -fx-font-size: 13px;");

            I18n.bind(cancelBtn, "common.btn.cancel");
            cancelBtn.getStyleClass().addAll("button-outlined", "danger");
            cancelBtn.setOnAction(e -> handleCancelClick());

            HBox footerBox = new HBox(14, timerLabel, cancelBtn);
            footerBox.setAlignment(Pos.CENTER);

            card.getChildren().addAll(titleLabel, spinner, progressBar, messageLabel, new Separator(), footerBox);

            Scene scene = new Scene(card);
            java.net.URL cssUrl = getClass().getResource("/styles/app.css");
            if (cssUrl != null) {
                scene.getStylesheets().add(cssUrl.toExternalForm());
            }

            dialogStage.setScene(scene);

            // Route the window close button through the cancel handling
            dialogStage.setOnCloseRequest(e -> {
                // Consuming the request keeps the window open and lets handleCancelClick decide,
                // so declining the confirmation leaves the dialog showing and the task running.
                e.consume();
                handleCancelClick();
            });
        }

        // The owner can be set only before the stage is first shown, so only the show that creates
        // it sets one. That owner stays for every later show, and later owners are ignored.
        if (owner != null && created) {
            dialogStage.initOwner(owner);
            dialogStage.initModality(Modality.APPLICATION_MODAL);
        }

        // The window title is copied from the label, so both show the same text, including the
        // localized default when title is null.
        titleLabel.setText(title != null ? title : I18n.get("progress.running.title"));
        dialogStage.setTitle(titleLabel.getText());
        messageLabel.setText(initialMessage != null ? initialMessage : "");
        // Both indicators are reset here because a reused dialog would otherwise start at the
        // previous task's last progress.
        progressBar.setProgress(-1.0); // Default to indeterminate on show
        spinner.setProgress(-1.0);

        // The badge text is reset by hand because the timeline's first tick only arrives one
        // second after it starts.
        startTimestamp = System.currentTimeMillis();
        timerLabel.setText("⏱ 00:00s");
        startTimer();

        if (owner != null) {
            dialogStage.centerOnScreen();
        }
        dialogStage.show();
        logger.debug("[DIALOG] Task progress dialog shown: {}", title);
    }

    /**
     * Update the progress label message from any thread.
     */
    public void updateMessage(String message) {
        // Always posted with runLater, even from the FX thread, so the text changes after the
        // current event handling finishes; a null message clears the label.
        Platform.runLater(() -> messageLabel.setText(message != null ? message : ""));
    }

    /**
     * Update progress percentage (0.0 to 1.0).
     * If progress is < 0.0, reverts to indeterminate mode.
     */
    public void updateProgress(double progress) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> updateProgress(progress));
            return;
        }
        // Any negative value, not only -1, turns both indicators indeterminate. Values above 1.0
        // are clamped, so 1.3 shows as full and 0.25 as a quarter.
        if (progress < 0.0) {
            progressBar.setProgress(-1.0);
            spinner.setProgress(-1.0);
        } else {
            double clamped = Math.min(1.0, Math.max(0.0, progress));
            progressBar.setProgress(clamped);
            spinner.setProgress(clamped);
        }
    }

    /**
     * Update progress step metrics from any thread.
     */
    public void updateProgress(int current, int total, String message) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> updateProgress(current, total, message));
            return;
        }
        // For example, 3 of 4 gives 0.75, and 5 of 4 gives 1.25, which is clamped to full. A total
        // of zero or less gives -1.0 and shows as indeterminate instead of dividing by zero. A
        // null message keeps the current text.
        double progress = total > 0 ? (double) current / total : -1.0;
        updateProgress(progress);
        if (message != null) {
            messageLabel.setText(message);
        }
    }

    /**
     * Hide and close the dialog.
     */
    public void hide() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::hide);
            return;
        }
        // The timer is stopped and the cancel state cleared even if the stage was never created or
        // is already hidden, so calling hide twice changes nothing further.
        stopTimer();
        if (dialogStage != null && dialogStage.isShowing()) {
            dialogStage.hide();
        }
        onCancelCallback = null;
        confirmationPrompt = null;
        logger.debug("[DIALOG] Task progress dialog hidden");
    }

    public boolean isShowing() {
        return dialogStage != null && dialogStage.isShowing();
    }

    private void handleCancelClick() {
        // A null, empty or whitespace-only prompt skips the question and cancels straight away.
        if (confirmationPrompt != null && !confirmationPrompt.trim().isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.initOwner(dialogStage);
            alert.setTitle(I18n.get("dialog.cancel.title"));
            alert.setHeaderText(null);
            alert.setContentText(confirmationPrompt);

            ButtonType yesBtn = new ButtonType(I18n.get("dialog.confirm.yes"), ButtonBar.ButtonData.OK_DONE);
            ButtonType noBtn = new ButtonType(I18n.get("dialog.confirm.no"), ButtonBar.ButtonData.CANCEL_CLOSE);
            alert.getButtonTypes().setAll(yesBtn, noBtn);

            DialogHelper.styleAlert(alert);

            // showAndWait runs a nested event loop until the alert closes. Only the yes button
            // cancels; the no button or dismissing the alert leaves the task running and the
            // dialog open.
            java.util.Optional<ButtonType> res = alert.showAndWait();
            if (res.isPresent() && res.get() == yesBtn) {
                executeCancel();
            }
        } else {
            executeCancel();
        }
    }

    private void executeCancel() {
        // The callback is copied first because hide clears the field; by the time the callback
        // runs, the window is already hidden.
        Runnable cb = onCancelCallback;
        hide();
        if (cb != null) {
            logger.info("[ACTION] User requested task cancellation");
            ConsoleLogger.warn("Task process cancelled by user");
            cb.run();
        }
    }

    private void startTimer() {
        // Stopping any earlier timeline first keeps a repeated show from leaving two timelines
        // writing to the badge.
        stopTimer();
        timerTimeline = new Timeline(new KeyFrame(Duration.seconds(1.0), e -> {
            // Integer division drops partial seconds: 125400 ms gives 125 s, shown as 02:05. Past
            // 99 minutes the minutes field just widens, so 6000 s shows 100:00.
            long elapsedSec = (System.currentTimeMillis() - startTimestamp) / 1000;
            long mins = elapsedSec / 60;
            long secs = elapsedSec % 60;
            timerLabel.setText(String.format("⏱ %02d:%02ds", mins, secs));
        }));
        timerTimeline.setCycleCount(Animation.INDEFINITE);
        timerTimeline.play();
    }

    private void stopTimer() {
        if (timerTimeline != null) {
            timerTimeline.stop();
            timerTimeline = null;
        }
    }
}
