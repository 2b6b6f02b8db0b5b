/*
 * Builds two windows. The first is a borderless startup splash whose progress bar and status text
 * step through a fixed timed sequence; it then closes itself and runs the caller's continuation.
 * The second is an About window with the version, technical details, and buttons for checking
 * updates, opening support and closing. Both load the same logo with a fallback image and the app
 * stylesheet from the classpath, and skip either one if the resource is missing. The splash
 * progress follows elapsed time only, not any real loading work.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.update.UpdateService;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;
import com.valbetia.dbtools.datasyphon.ui.util.MacThemeHelper;

import java.io.InputStream;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

public class SplashScreen {

    /**
     * splashStage must not have been shown yet, because JavaFX allows initStyle only before a
     * stage is first shown.
     */
    public static void showSplash(Stage splashStage, Runnable onFinished) {
        splashStage.initStyle(StageStyle.TRANSPARENT);

        VBox root = new VBox(24);
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(40, 50, 40, 50));
        // With the TRANSPARENT stage style and the transparent scene fill set below, only this
        // rounded, bordered box is drawn, with no rectangular window around its corners.
        root.setStyle("-fx-background-color: -color-bg-default; -fx-border-color: -color-accent-emphasis; " +
                "-fx-border-width: 2px; -fx-border-radius: 12px; -fx-background-radius: 12px;");

        VBox brandBox = new VBox(12);
        brandBox.setAlignment(Pos.CENTER);

        // Logo Image
        InputStream iconStream = SplashScreen.class.getResourceAsStream("/app-icon-industrial.png");
        if (iconStream == null) {
            iconStream = SplashScreen.class.getResourceAsStream("/app-icon.png");
        }
        if (iconStream != null) {
            // The image is requested at 160 by 160, keeping its aspect ratio and smoothing it. The
            // same Image serves as both the window icon and the visible logo.
            Image iconImg = new Image(iconStream, 160, 160, true, true);
            ImageView iconView = new ImageView(iconImg);
            splashStage.getIcons().add(iconImg);
            brandBox.getChildren().add(iconView);
        }
        
        // Apply macOS Dock Icon
        MacThemeHelper.applyDockIcon();

        // Titles
        Label logoLabel = new Label();
        I18n.bind(logoLabel, "splash.title");
        logoLabel.getStyleClass().addAll("title-1", "accent");
        logoLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 32px; -fx-letter-spacing: 1.2px;");

        Label tagLabel = new Label();
        I18n.bind(tagLabel, "splash.tagline");
        tagLabel.getStyleClass().addAll("title-4", "text-muted");

        brandBox.getChildren().addAll(logoLabel, tagLabel);

        // Progress Indicator / Status
        ProgressBar progressBar = new ProgressBar(0.0);
        progressBar.setPrefWidth(440);
        Label statusLabel = new Label();
        I18n.bind(statusLabel, "splash.loading");
        statusLabel.getStyleClass().add("text-muted");

        VBox progressBox = new VBox(12, progressBar, statusLabel);
        progressBox.setAlignment(Pos.CENTER);

        root.getChildren().addAll(brandBox, progressBox);

        Scene scene = new Scene(root, 600, 480);
        // Without a transparent fill, the scene's default background would show at the rounded
        // corners outside the border.
        scene.setFill(Color.TRANSPARENT);

        // Load CSS
        java.net.URL cssUrl = SplashScreen.class.getResource("/styles/app.css");
        if (cssUrl != null) {
            scene.getStylesheets().add(cssUrl.toExternalForm());
        }

        splashStage.setScene(scene);
        splashStage.show();

        // Timeline for loading animation
        javafx.animation.Timeline timeline = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.millis(300), e -> {
                    progressBar.setProgress(0.35);
                    I18n.bind(statusLabel, "splash.fonts");
                }),
                new javafx.animation.KeyFrame(javafx.util.Duration.millis(650), e -> {
                    progressBar.setProgress(0.75);
                    I18n.bind(statusLabel, "splash.drivers");
                }),
                new javafx.animation.KeyFrame(javafx.util.Duration.millis(1000), e -> {
                    progressBar.setProgress(1.0);
                    I18n.bind(statusLabel, "splash.ready");
                }),
                new javafx.animation.KeyFrame(javafx.util.Duration.millis(1250), e -> {
                    // The splash closes before onFinished runs, so whatever the callback opens
                    // appears after the splash is gone. A null callback simply ends the sequence.
                    splashStage.close();
                    if (onFinished != null) {
                        onFinished.run();
                    }
                })
        );
        // play() returns at once, so showSplash returns before any key frame fires.
        timeline.play();
    }

    /**
     * With a null owner the About window is neither owned nor modal and is not centred explicitly.
     * With an owner it blocks the whole application and is centred on screen.
     */
    public static void showAbout(Window owner) {
        Stage aboutStage = new Stage();
        aboutStage.initStyle(StageStyle.UTILITY);
        aboutStage.setResizable(false);
        if (owner != null) {
            aboutStage.initOwner(owner);
            aboutStage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
        }

        VBox root = new VBox(18);
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(32, 40, 32, 40));
        root.setStyle("-fx-background-color: -color-bg-default; -fx-border-color: -color-accent-emphasis; " +
                "-fx-border-width: 1px; -fx-border-radius: 8px; -fx-background-radius: 8px;");

        // Logo Image
        InputStream iconStream = SplashScreen.class.getResourceAsStream("/app-icon-industrial.png");
        if (iconStream == null) {
            iconStream = SplashScreen.class.getResourceAsStream("/app-icon.png");
        }
        if (iconStream != null) {
            Image iconImg = new Image(iconStream, 150, 150, true, true);
            ImageView iconView = new ImageView(iconImg);
            aboutStage.getIcons().add(iconImg);
            root.getChildren().add(iconView);
        }

        // Titles
        Label titleLabel = new Label("DataSyphon");
        titleLabel.getStyleClass().addAll("title-1", "accent");
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 28px; -fx-letter-spacing: 1.2px;");

        Label tagLabel = new Label();
        I18n.bind(tagLabel, "splash.tagline");
        tagLabel.getStyleClass().addAll("title-4", "text-muted");

        // Version Badge
        Label versionBadge = new Label("v" + UpdateService.CURRENT_VERSION);
        versionBadge.getStyleClass().add("technical-badge");
        versionBadge.setStyle("-fx-background-color: -color-accent-subtle; -fx-text-fill: -color-accent-fg; " +
                "-fx-border-color: -color-accent-emphasis; -fx-border-width: 1px; -fx-border-radius: 4px; " +
                "-fx-padding: 3px 12px; -fx-font-size: 13px; -fx-font-weight: bold;");

        // Techno Details
        Label techLabel = new Label();
        I18n.bind(techLabel, "about.tech");
        techLabel.getStyleClass().add("text-muted");
        techLabel.setStyle("-fx-font-size: 13px;");

        VBox infoBox = new VBox(10, titleLabel, tagLabel, versionBadge, techLabel);
        infoBox.setAlignment(Pos.CENTER);

        // Action buttons
        Button checkUpdateBtn = new Button();
        I18n.bind(checkUpdateBtn, "about.update.btn");
        checkUpdateBtn.setGraphic(new FontIcon(Feather.REFRESH_CW));
        checkUpdateBtn.getStyleClass().add("button-outlined");
        // The About window is passed as the parent, so the update check and the support dialog
        // open over it rather than over the main window.
        checkUpdateBtn.setOnAction(e -> UpdateService.checkNow(aboutStage, false));

        Button supportBtn = new Button();
        I18n.bind(supportBtn, "about.support.btn");
        supportBtn.setGraphic(new FontIcon(Feather.COFFEE));
        supportBtn.getStyleClass().addAll("button-outlined", "accent");
        supportBtn.setOnAction(e -> SupportDialog.show(aboutStage));

        Button closeBtn = new Button();
        I18n.bind(closeBtn, "about.close");
        closeBtn.getStyleClass().addAll("button-outlined");
        closeBtn.setPrefWidth(90);
        closeBtn.setOnAction(e -> aboutStage.close());

        HBox btnBox = new HBox(10, checkUpdateBtn, supportBtn, closeBtn);
        btnBox.setAlignment(Pos.CENTER);

        Separator sep = new Separator();
        sep.setMaxWidth(420);

        root.getChildren().addAll(infoBox, sep, btnBox);

        Scene scene = new Scene(root, 560, 480);
        
        // Load CSS
        java.net.URL cssUrl = SplashScreen.class.getResource("/styles/app.css");
        if (cssUrl != null) {
            scene.getStylesheets().add(cssUrl.toExternalForm());
        }

        // Pressing Escape anywhere in the scene closes the window, the same as the close button.
        scene.setOnKeyPressed(ke -> {
            if (ke.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
                aboutStage.close();
            }
        });

        // Uses I18n.get, so the title is read once when the window is built.
        aboutStage.setTitle(I18n.get("about.title"));
        aboutStage.setScene(scene);
        if (owner != null) {
            aboutStage.centerOnScreen();
        }
        aboutStage.show();
    }
}
