/*
 * Dims the area it covers and shows a centered card with a spinner, a status message, an
 * elapsed-time badge and a cancel button while background work runs. The pane starts hidden and
 * unmanaged, so it takes no space until show makes it visible and managed; hide reverses that. The
 * cancel state and timer follow the same cycle as the stand-alone progress window. show stores the
 * callback and prompt and restarts the timer, hide stops the timer and clears both, and cancelling
 * may confirm, then hides before running the callback. Except for updateMessage, the methods
 * change the scene graph directly and so belong on the JavaFX Application Thread.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;
import com.valbetia.dbtools.datasyphon.ui.util.DialogHelper;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modal overlay for long-running background tasks.
 * Features:
 * - Spinning progress animation
 * - Seconds-by-seconds elapsed time tracker
 * - Graceful "Cancel Process" with confirmation prompt support
 */
public class TaskProgressOverlay extends StackPane {

    private static final Logger logger = LoggerFactory.getLogger(TaskProgressOverlay.class);

    private final Label titleLabel = new Label();
    private final ProgressIndicator spinner = new ProgressIndicator();
    private final Label messageLabel = new Label();
    private final Label timerLabel = new Label("⏱ 00:00s");
    private final Button cancelBtn = new Button();

    private Runnable onCancelCallback;
    private String confirmationPrompt;
    private Timeline timerTimeline;
    private long startTimestamp = 0L;

    public TaskProgressOverlay() {
        setVisible(false);
        // Unmanaged while hidden, so the parent's layout ignores it and it takes no space.
        setManaged(false);
        setStyle("-fx-background-color: rgba(0, 0, 0, 0.45);");
        setAlignment(Pos.CENTER);

        // Block mouse clicks from going to the underlying node
        setOnMouseClicked(Event::consume);
        // The backdrop makes the overlay the target of clicks over its area. Consuming press,
        // release and click here also stops them bubbling to its ancestors.
        setOnMousePressed(Event::consume);
        setOnMouseReleased(Event::consume);

        VBox card = new VBox(14);
        card.getStyleClass().add("card");
        card.setAlignment(Pos.CENTER);
        card.setMaxWidth(440);
        card.setMinWidth(360);
        card.setPadding(new Insets(24, 28, 24, 28));

        card.setStyle("-fx-background-color: -color-bg-default; -fx-border-color: -color-border-subtle; -fx-border-width: 1px; -fx-border-radius: 8px; -fx-background-radius: 8px; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.35), 20, 0.2, 0, 8);");

        titleLabel.getStyleClass().addAll("title-3", "text-bold");

        spinner.setMaxSize(48, 48);
        spinner.setProgress(-1.0);

        messageLabel.getStyleClass().addAll("text-muted");
        messageLabel.setWrapText(true);
        messageLabel.setAlignment(Pos.CENTER);
        messageLabel.setStyle("-fx-text-alignment: center; -fx-font-size: 13px;");

        timerLabel.getStyleClass().add("technical-badge");
        timerLabel.setStyle("-fx-background-color: -color-accent-subtle; -fx-text-fill: -color-accent-fg; -fx-border-color: -color-accent-emphasis; -fx-border-width: 1px;");

        I18n.bind(cancelBtn, "common.btn.cancel");
        cancelBtn.getStyleClass().addAll("button-outlined", "danger");
        cancelBtn.setOnAction(e -> handleCancelClick());

        HBox footerBox = new HBox(12, timerLabel, cancelBtn);
        footerBox.setAlignment(Pos.CENTER);

        card.getChildren().addAll(titleLabel, spinner, messageLabel, new Separator(), footerBox);
        getChildren().add(card);
    }

    /**
     * Show the overlay with specific settings.
     *
     * @param title Overlay title text
     * @param message Initial active status message
     * @param confirmPrompt Prompt for confirmation on cancel click (null to skip confirmation)
     * @param onCancel Callback invoked when user confirms cancellation
     */
    public void show(String title, String message, String confirmPrompt, Runnable onCancel) {
        this.onCancelCallback = onCancel;
        this.confirmationPrompt = confirmPrompt;

        titleLabel.setText(title != null ? title : I18n.get("progress.running.title"));
        messageLabel.setText(message != null ? message : "");

        startTimestamp = System.currentTimeMillis();
        timerLabel.setText("⏱ 00:00s");
        startTimer();

        setVisible(true);
        setManaged(true);
        // Moves the overlay to the end of its parent's child list, so it draws above its siblings,
        // such as the main content in a shared stack.
        toFront();
        logger.debug("[OVERLAY] Task progress overlay shown: {}", title);
    }

    /**
     * Update the progress label message from any thread.
     */
    public void updateMessage(String message) {
        // Unlike show and hide, this is posted with runLater, so worker threads may call it; a
        // null message clears the label.
        Platform.runLater(() -> messageLabel.setText(message != null ? message : ""));
    }

    /**
     * Hide and close the overlay.
     */
    public void hide() {
        stopTimer();
        setVisible(false);
        setManaged(false);
        onCancelCallback = null;
        confirmationPrompt = null;
        logger.debug("[OVERLAY] Task progress overlay hidden");
    }

    private void handleCancelClick() {
        // A null or whitespace-only prompt skips confirmation. Otherwise showAndWait blocks in a
        // nested loop until the alert closes, and only the yes button cancels. The alert has no
        // owner set, unlike the one in the stand-alone window.
        if (confirmationPrompt != null && !confirmationPrompt.trim().isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(I18n.get("dialog.cancel.title"));
            alert.setHeaderText(null);
            alert.setContentText(confirmationPrompt);

            ButtonType yesBtn = new ButtonType(I18n.get("dialog.confirm.yes"), ButtonBar.ButtonData.OK_DONE);
            ButtonType noBtn = new ButtonType(I18n.get("dialog.confirm.no"), ButtonBar.ButtonData.CANCEL_CLOSE);
            alert.getButtonTypes().setAll(yesBtn, noBtn);

            DialogHelper.styleAlert(alert);

            java.util.Optional<ButtonType> res = alert.showAndWait();
            if (res.isPresent() && res.get() == yesBtn) {
                executeCancel();
            }
        } else {
            executeCancel();
        }
    }

    private void executeCancel() {
        // Copied before hide, which nulls the field, so the overlay is already hidden when the
        // callback runs.
        Runnable cb = onCancelCallback;
        hide();
        if (cb != null) {
            logger.info("[ACTION] User requested task cancellation");
            ConsoleLogger.warn("Task process cancelled by user");
            cb.run();
        }
    }

    private void startTimer() {
        stopTimer();
        timerTimeline = new Timeline(new KeyFrame(Duration.seconds(1.0), e -> {
            // Elapsed time comes from the stored start rather than a tick count: 61999 ms gives 61
            // s, shown as 01:01.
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
