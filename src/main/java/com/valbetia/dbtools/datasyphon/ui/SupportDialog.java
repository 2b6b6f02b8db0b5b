/*
 * Builds and shows a one-off support window that asks the user to donate, and provides a helper
 * that opens a web address in the system browser. Each call to show creates a new stage with a
 * header, a card holding open-link and copy-link buttons and the link as plain text, and a close
 * button. It then returns without waiting for the window to close. The open button passes the
 * fixed link to openWebpage, which tries the desktop browse action first and falls back to an
 * operating-system command.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Standalone support/donation popup dialog.
 *
 * Contains a header, heart icon, description, and two actions:
 *   1) Open the donation page in the default browser
 *   2) Copy the donation link to the clipboard
 */
public class SupportDialog {

    private static final Logger logger = LoggerFactory.getLogger(SupportDialog.class);
    /**
     * The open button, the copy button and the plain-text hint all read this one constant, so a
     * change here reaches all three.
     */
    public static final String DEFAULT_COFFEE_URL = "https://donate.example/support";

    /**
     * Show the standalone support dialog.
     *
     * @param owner Owner window
     */
    public static void show(Window owner) {
        // A fresh stage per call, so opening the dialog twice gives two independent windows;
        // nothing keeps a reference after show returns.
        Stage stage = new Stage();
        stage.initStyle(StageStyle.UTILITY);
        stage.setResizable(false);
        // Owner and modality must be set before the stage is first shown. With an owner, the
        // window blocks input to the application's other windows; without one it is modeless.
        if (owner != null) {
            stage.initOwner(owner);
            stage.initModality(Modality.APPLICATION_MODAL);
        }

        VBox root = new VBox(18);
        root.setPadding(new Insets(28, 32, 24, 32));
        root.setAlignment(Pos.CENTER);
        root.setPrefWidth(480);
        root.setStyle("-fx-background-color: -color-bg-default; -fx-border-color: -color-accent-emphasis; -fx-border-width: 1px; -fx-border-radius: 10px; -fx-background-radius: 10px;");

        // ── Header ──
        FontIcon coffeeHeaderIcon = new FontIcon(Feather.COFFEE);
        coffeeHeaderIcon.setIconSize(36);
        coffeeHeaderIcon.getStyleClass().add("accent");

        Label titleLabel = new Label();
        I18n.bind(titleLabel, "support.header.title");
        titleLabel.getStyleClass().addAll("title-3");
        titleLabel.setStyle("-fx-font-weight: bold;");

        Label subtitleLabel = new Label();
        I18n.bind(subtitleLabel, "support.header.subtitle");
        subtitleLabel.getStyleClass().addAll("text-muted");
        subtitleLabel.setWrapText(true);
        subtitleLabel.setStyle("-fx-text-alignment: center; -fx-font-size: 13px; -fx-line-spacing: 2px;");

        VBox headerBox = new VBox(10, coffeeHeaderIcon, titleLabel, subtitleLabel);
        headerBox.setAlignment(Pos.CENTER);

        // ── Coffee Card ──
        VBox coffeeCard = new VBox(16);
        coffeeCard.setAlignment(Pos.CENTER);
        coffeeCard.setPadding(new Insets(24, 20, 20, 20));
        coffeeCard.getStyleClass().add("card");
        coffeeCard.setStyle("-fx-background-color: -color-bg-subtle; -fx-border-color: -color-border-subtle; -fx-border-radius: 8px; -fx-background-radius: 8px;");

        FontIcon heartIcon = new FontIcon(Feather.HEART);
        heartIcon.setIconSize(38);
        heartIcon.getStyleClass().addAll("danger");

        Label coffeeTitle = new Label();
        I18n.bind(coffeeTitle, "support.coffee.title");
        coffeeTitle.getStyleClass().addAll("title-4");
        coffeeTitle.setStyle("-fx-font-weight: bold;");

        Label descLabel = new Label();
        I18n.bind(descLabel, "support.coffee.desc");
        descLabel.setWrapText(true);
        descLabel.setAlignment(Pos.CENTER);
        descLabel.getStyleClass().add("text-muted");
        descLabel.setStyle("-fx-text-alignment: center; -fx-font-size: 13px; -fx-max-width: 380px;");

        Button openWebBtn = new Button();
        I18n.bind(openWebBtn, "support.coffee.btn");
        FontIcon extIcon = new FontIcon(Feather.EXTERNAL_LINK);
        openWebBtn.setGraphic(extIcon);
        openWebBtn.getStyleClass().addAll("accent", "button-outlined");
        openWebBtn.setStyle("-fx-font-weight: bold; -fx-padding: 9px 20px; -fx-font-size: 13px;");
        openWebBtn.setOnAction(e -> openWebpage(DEFAULT_COFFEE_URL));

        Button copyBtn = new Button();
        I18n.bind(copyBtn, "support.coffee.copy_btn");
        FontIcon copyIcon = new FontIcon(Feather.COPY);
        copyBtn.setGraphic(copyIcon);
        copyBtn.getStyleClass().add("button-outlined");
        copyBtn.setStyle("-fx-padding: 9px 16px; -fx-font-size: 13px;");
        // Replaces the whole system clipboard content with the link as a plain string.
        copyBtn.setOnAction(e -> {
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(DEFAULT_COFFEE_URL);
            clipboard.setContent(content);
            // Rebinds the button to the copied text until the dialog is closed; a bound text
            // rejects setText. Nothing in this dialog resets it.
            I18n.bind(copyBtn, "support.coffee.copied_btn");
        });

        HBox btnRow = new HBox(12, openWebBtn, copyBtn);
        btnRow.setAlignment(Pos.CENTER);

        Label urlHint = new Label(DEFAULT_COFFEE_URL);
        urlHint.setStyle("-fx-font-family: monospace; -fx-font-size: 12px; -fx-text-fill: -color-fg-muted;");
        coffeeCard.getChildren().addAll(heartIcon, coffeeTitle, descLabel, btnRow, urlHint);

        // ── Footer ──
        Button closeBtn = new Button();
        I18n.bind(closeBtn, "support.dialog.close");
        closeBtn.getStyleClass().addAll("button-outlined");
        closeBtn.setPrefWidth(120);
        closeBtn.setOnAction(e -> stage.close());
        
        Separator sep = new Separator();
        root.getChildren().addAll(headerBox, coffeeCard, sep, closeBtn);

        Scene scene = new Scene(root);
        // The stylesheet is optional: if the resource is absent, the dialog still opens without
        // the application stylesheet applied.
        java.net.URL cssUrl = SupportDialog.class.getResource("/styles/app.css");
        if (cssUrl != null) {
            scene.getStylesheets().add(cssUrl.toExternalForm());
        }
        
        // Handle keyboard shortcuts
        scene.setOnKeyPressed(ke -> {
            // The handler sits on the scene, so Escape closes the window whichever control has
            // focus, as long as no control consumes the key first.
            if (ke.getCode() == KeyCode.ESCAPE) {
                stage.close();
            }
        });

        // The window title is read once here as a plain string and is not bound like the labels
        // above.
        stage.setTitle(I18n.get("support.dialog.title"));
        stage.setScene(scene);
        if (owner != null) {
            stage.centerOnScreen();
        }
        // show, not showAndWait: the caller continues at once, even when the window is application
        // modal.
        stage.show();
    }

    /**
     * Open a webpage in the user's default web browser.
     *
     * @param url The web address
     */
    public static void openWebpage(String url) {
        // Every failure is caught below and only logged, so callers never see an exception. That
        // includes a malformed address from the URI constructor, an I/O error from browse, or a
        // missing command in the fallback.
        try {
            // Both checks are needed, because desktop support can exist without the browse action,
            // and browse throws when the action is unsupported.
            if (java.awt.Desktop.isDesktopSupported() && 
                java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                java.awt.Desktop.getDesktop().browse(new java.net.URI(url));
                logger.info("[SUPPORT] Opened donation URL via Desktop.browse: {}", url);
            } else {
                // Fallback for cross-platform compatibility
                String os = System.getProperty("os.name").toLowerCase();
                // Matching is on lowercase substrings of os.name. "Mac OS X" picks open, "Windows
                // 10" picks the rundll32 handler, and anything else, such as "Linux", falls
                // through to xdg-open.
                if (os.contains("mac")) {
                    // The array form of exec passes the address as a single argument without a
                    // shell, so spaces or shell characters in it are not reinterpreted.
                    Runtime.getRuntime().exec(new String[]{"open", url});
                } else if (os.contains("win")) {
                    Runtime.getRuntime().exec(new String[]{"rundll32", "url.dll,FileProtocolHandler", url});
                } else {
                    Runtime.getRuntime().exec(new String[]{"xdg-open", url});
                }
                // exec only starts the process and does not wait for it, so this records a launch,
                // not that a page actually opened.
                logger.info("[SUPPORT] Opened donation URL via OS command: {}", url);
            }
        } catch (Throwable t) {
            logger.error("[SUPPORT] Failed to open URL: {}", url, t);
        }
    }
}
