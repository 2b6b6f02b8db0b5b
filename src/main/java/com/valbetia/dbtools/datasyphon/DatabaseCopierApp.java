/*
 * Starts the JavaFX program, shows the splash and then builds the main window around a MainView
 * that holds a reference back to this application. The dark-mode flag is the one shared state:
 * applyTheme turns it into a process-wide user-agent stylesheet, and MacThemeHelper gets the same
 * flag for the window frame. Theme changes go through toggleTheme, which MainView can reach
 * through the reference it is given.
 */
package com.valbetia.dbtools.datasyphon;

import com.valbetia.dbtools.datasyphon.ui.MainView;
import com.valbetia.dbtools.datasyphon.ui.SplashScreen;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;
import com.valbetia.dbtools.datasyphon.ui.util.MacThemeHelper;

import atlantafx.base.theme.PrimerDark;
import atlantafx.base.theme.PrimerLight;
import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * The program's start: the splash, then the main window with the wizard. The AtlantaFX Primer
 * theme is the user-agent stylesheet, so a theme switch reaches every window.
 */
public class DatabaseCopierApp extends Application {

    /**
     * Starts false, so the light Primer theme is the first one installed.
     */
    private boolean darkMode = false;
    private Stage primaryStage;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
        this.primaryStage = primaryStage;
        // Installed before the splash stage exists, so the splash already opens in the current
        // theme.
        applyTheme();
        // The splash sets its stage style, which is only possible before that stage is shown.
        SplashScreen.showSplash(new Stage(), this::showMainWindow);
    }

    private void showMainWindow() {
        MainView mainView = new MainView(this);
        // The app stylesheet is added on top of the Primer user-agent sheet; if the resource is
        // absent the window still opens with the theme alone.
        Scene scene = new Scene(mainView, 1520, 900);
        java.net.URL cssUrl = DatabaseCopierApp.class.getResource("/styles/app.css");
        if (cssUrl != null) {
            scene.getStylesheets().add(cssUrl.toExternalForm());
        }
        primaryStage.setScene(scene);
        primaryStage.setTitle(I18n.get("app.name"));
        // handleAppExit consumes the event when the user cancels, which keeps the window open.
        primaryStage.setOnCloseRequest(mainView::handleAppExit);
        primaryStage.show();
        // Runs after show, on a stage that is already visible, with the same flag applyTheme used.
        MacThemeHelper.applyThemeAppearance(primaryStage, darkMode);
    }

    public boolean isDarkMode() {
        return darkMode;
    }

    /**
     * Flips the flag, then reapplies both the stylesheet and the frame appearance so the two never
     * disagree.
     */
    public void toggleTheme() {
        darkMode = !darkMode;
        applyTheme();
        MacThemeHelper.applyThemeAppearance(primaryStage, darkMode);
    }

    private void applyTheme() {
        Application.setUserAgentStylesheet(darkMode
                ? new PrimerDark().getUserAgentStylesheet()
                : new PrimerLight().getUserAgentStylesheet());
    }
}
