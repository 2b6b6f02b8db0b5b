/*
 * Builds and shows a small fixed-size utility window announcing an update, with a centered header,
 * a current-to-latest version badge row, an optional card with the release title and description,
 * and three action buttons. When an owner window is given, the dialog is application-modal and
 * centered. Otherwise it opens as an independent window. The Download button opens the recommended
 * URL and closes the window. Release Notes opens the notes URL and leaves the window open. Later
 * and the Escape key only close it. The call returns as soon as the window is shown, not when the
 * user answers.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.update.UpdateInfo;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import java.net.URL;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Floating notice modal shown when a new version is available.
 */
public class UpdateNotificationDialog {

    public static void show(Window owner, UpdateInfo updateInfo, String currentVersion) {
        Stage stage = new Stage();
        stage.initStyle(StageStyle.UTILITY);
        stage.setResizable(false);
        // Owner and modality must be set before the stage is first shown. With a null owner both
        // are skipped, so the window does not block the rest of the application.
        if (owner != null) {
            stage.initOwner(owner);
            stage.initModality(Modality.APPLICATION_MODAL);
        }

        VBox root = new VBox(18.0);
        root.setPadding(new Insets(26, 30, 22, 30));
        root.setAlignment(Pos.CENTER);
        root.setPrefWidth(500);
        root.getStyleClass().add("update-dialog-root");

        // Centered FontIcon Header
        FontIcon headerIcon = new FontIcon(Feather.ARROW_UP_CIRCLE);
        headerIcon.setIconSize(40);
        headerIcon.getStyleClass().add("accent");

        Label titleLabel = new Label();
        I18n.bind(titleLabel, "update.available.title");
        titleLabel.getStyleClass().addAll("title-2");
        titleLabel.setStyle("-fx-font-weight: bold;");

        Label subtitleLabel = new Label();
        I18n.bind(subtitleLabel, "update.available.subtitle");
        subtitleLabel.getStyleClass().addAll("text-muted");
        subtitleLabel.setStyle("-fx-font-size: 13px;");

        VBox headerBox = new VBox(8.0, headerIcon, titleLabel, subtitleLabel);
        headerBox.setAlignment(Pos.CENTER);

        // Badges container (horizontal transition)
        HBox versionBox = new HBox(12.0);
        versionBox.setAlignment(Pos.CENTER);
        versionBox.setPadding(new Insets(6, 12, 6, 12));

        // Strips one leading "v" or "V" before prefixing "v", so both "1.4.0" and "v1.4.0" display
        // as "v1.4.0". A null currentVersion throws NullPointerException here.
        Label currentBadge = new Label("v" + currentVersion.replaceAll("^[vV]", ""));
        currentBadge.getStyleClass().add("update-badge-current");

        FontIcon arrowIcon = new FontIcon(Feather.ARROW_RIGHT);
        arrowIcon.setIconSize(16);
        arrowIcon.getStyleClass().add("text-muted");

        Label newBadge = new Label("v" + updateInfo.getLatestVersion().replaceAll("^[vV]", ""));
        newBadge.getStyleClass().addAll("success", "update-badge-new");

        versionBox.getChildren().addAll(currentBadge, arrowIcon, newBadge);

        // Release details
        VBox summaryCard = new VBox(8.0);
        summaryCard.getStyleClass().addAll("card", "update-summary-card");

        // The title label is added only for non-null, non-blank text. If both title and
        // description are absent, the card stays in the layout with no children.
        if (updateInfo.getTitle() != null && !updateInfo.getTitle().isBlank()) {
            Label releaseTitle = new Label(updateInfo.getTitle());
            releaseTitle.getStyleClass().addAll("text-bold");
            releaseTitle.setStyle("-fx-font-size: 13.5px;");
            summaryCard.getChildren().add(releaseTitle);
        }

        if (updateInfo.getDescription() != null && !updateInfo.getDescription().isBlank()) {
            Label releaseDesc = new Label(updateInfo.getDescription());
            releaseDesc.setWrapText(true);
            releaseDesc.getStyleClass().add("text-muted");
            releaseDesc.setStyle("-fx-font-size: 12.5px; -fx-line-spacing: 2px;");
            summaryCard.getChildren().add(releaseDesc);
        }

        // Actions Section
        Button downloadBtn = new Button();
        I18n.bind(downloadBtn, "update.btn.download");
        downloadBtn.setGraphic(new FontIcon(Feather.DOWNLOAD));
        downloadBtn.getStyleClass().addAll("accent", "button-outlined");
        downloadBtn.setStyle("-fx-font-weight: bold; -fx-padding: 9px 18px; -fx-font-size: 13px;");
        // Opens the page first and then closes the stage. The lambda captures the local stage,
        // which is why the Stage is created before any controls.
        downloadBtn.setOnAction(e -> {
            SupportDialog.openWebpage(updateInfo.getRecommendedDownloadUrl());
            stage.close();
        });

        Button notesBtn = new Button();
        I18n.bind(notesBtn, "update.btn.notes");
        notesBtn.setGraphic(new FontIcon(Feather.EXTERNAL_LINK));
        notesBtn.getStyleClass().add("button-outlined");
        notesBtn.setStyle("-fx-padding: 9px 14px; -fx-font-size: 13px;");
        // Unlike Download, this leaves the dialog open, so the user can read the notes and still
        // choose Download afterwards.
        notesBtn.setOnAction(e -> SupportDialog.openWebpage(updateInfo.getReleaseNotesUrl()));

        Button laterBtn = new Button();
        I18n.bind(laterBtn, "update.btn.later");
        laterBtn.getStyleClass().add("button-outlined");
        laterBtn.setStyle("-fx-padding: 9px 14px; -fx-font-size: 13px;");
        laterBtn.setOnAction(e -> stage.close());

        HBox actionsRow = new HBox(10.0, downloadBtn, notesBtn, laterBtn);
        actionsRow.setAlignment(Pos.CENTER);

        root.getChildren().addAll(headerBox, versionBox, summaryCard, new Separator(), actionsRow);

        Scene scene = new Scene(root);
        // The stylesheet is optional. If the resource is missing, the scene keeps default styling
        // instead of failing.
        URL cssUrl = UpdateNotificationDialog.class.getResource("/styles/app.css");
        if (cssUrl != null) {
            scene.getStylesheets().add(cssUrl.toExternalForm());
        }
        
        // Escape is handled on the whole scene, so it closes the window whichever control has
        // focus, the same as Later.
        scene.setOnKeyPressed(ke -> {
            if (ke.getCode() == KeyCode.ESCAPE) {
                stage.close();
            }
        });

        // The window title is looked up once, when the dialog is built.
        stage.setTitle(I18n.get("update.dialog.title"));
        stage.setScene(scene);
        if (owner != null) {
            stage.centerOnScreen();
        }
        // show() rather than showAndWait(), so the caller continues immediately and all outcomes
        // happen in the button handlers.
        stage.show();
    }
}
