/*
 * Hosts a six-step database copy wizard and switches which step view fills the centre, with a
 * console, a navigation footer and an optional help side panel around it. Navigation always goes
 * through goToStep, which sets currentStep; a listener on that property then rebuilds the centre,
 * the footer badge and the button states. Some routes skip steps: with data copying off, Next on
 * step 2 jumps to the summary and Back from the summary returns to step 2. The container also
 * gathers every view's settings into a FullProfileConfig for saving, loading and execution. It
 * keeps an XML snapshot of the last saved state so unsaved edits can be detected before leaving.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.engine.ProfileXmlManager;
import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;
import com.valbetia.dbtools.datasyphon.ui.util.DialogHelper;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ตัวคุมการทำงานและสลับหน้าจอขั้นตอนของวิซาร์ดฐานข้อมูล.
 */
public class WizardContainer extends BorderPane {
    /**
     * Receives navigation, help and save/load messages, while ConsoleLogger sends user-facing
     * lines to the in-app console.
     */
    private static final Logger logger = LoggerFactory.getLogger(WizardContainer.class);

    // Views ของแต่ละขั้นตอน
    private final ConnectionView connectionView;
    /**
     * Each later view gets references to the earlier views so it can read their live settings
     * rather than copies.
     */
    private final SchemaSelectionView schemaView;
    /**
     * Reads connection and schema choices to build filter rules and previews.
     */
    private final RuleBuilderView ruleView;
    /**
     * Shown at index 3 and refreshed by goToStep before it becomes visible, so it always
     * summarises the current settings.
     */
    private final WorkingSummaryView summaryView;
    /**
     * Shown at index 4; its finish callback moves the wizard to the ending step.
     */
    private final ExecutionDashboardView executionView;
    /**
     * Shown at index 5, the last step, where both footer buttons are hidden.
     */
    private final EndingView endingView;

    /**
     * Only goToStep writes this property, and its change listener calls updateStepDisplay; setting
     * the value it already holds fires no change event and so redraws nothing.
     */
    private final IntegerProperty currentStep = new SimpleIntegerProperty(0); // 0-indexed ขั้นตอนปัจจุบัน
    /**
     * The list index equals the step number, so the same number selects the view, the STEP_KEYS
     * entry and the help page.
     */
    private final List<Node> stepViews = new ArrayList<>();

    /**
     * Parallel to stepViews, one I18n key per step; both arrays must keep the same length and
     * order, or updateStepBadge and goToStep would show the wrong title or go out of range.
     */
    private static final String[] STEP_KEYS = {
            "wizard.step1",
            "wizard.step2",
            "wizard.step3",
            "wizard.step4",
            "wizard.step5",
            "wizard.step6"
    };

    // UI Components ในการควบคุม Navigation Footer
    private final Label stepBadge = new Label(); // Label แสดงขั้นตอนของวิซาร์ด
    /**
     * Disabled on step 0 and during progress dialogs, and hidden on the last step.
     */
    private final Button backBtn = new Button();
    /**
     * Its text binding changes between "next" and "proceed" with the step, and it is hidden on
     * steps 4 and 5, where moving on happens through view callbacks.
     */
    private final Button nextBtn = new Button();
    /**
     * Shows validation and connection-test errors; its text is sometimes bound to an I18n key, so
     * every direct setText is preceded by an unbind.
     */
    private final Label validationLabel = new Label();
    
    /**
     * Holds exactly one step view at a time for steps 1 to 5; it forms the top item of splitPane.
     */
    private final javafx.scene.layout.StackPane contentPane = new javafx.scene.layout.StackPane();
    /**
     * A single console instance moves between step1Container on step 0 and splitPane on later
     * steps, and is removed from one container before it is added to the other.
     */
    private final GlobalConsoleView globalConsoleView = new GlobalConsoleView();
    /**
     * One dialog shared by the connection auto-test and by SchemaSelectionView through the
     * ProgressController adapter.
     */
    private final TaskProgressDialog progressDialog = new TaskProgressDialog();

    // Layout discipline containers
    private final VBox step1Container = new VBox(0);
    /**
     * Used as the centre for every step except the first; the console is its second item only
     * while isConsoleVisible is true.
     */
    private final SplitPane splitPane = new SplitPane();
    /**
     * Hidden and unmanaged on step 0 so it takes no footer space there.
     */
    private final Button consoleToggleBtn = new Button();
    /**
     * Kept across step changes, so a console collapsed on one step stays collapsed when the user
     * moves to another split-mode step.
     */
    private boolean isConsoleVisible = true;

    // Persistent User Guide Help Side Panel
    private final HelpSidePanel helpSidePanel = new HelpSidePanel();
    /**
     * Decides whether updateStepDisplay should carry the help panel along to the new step.
     */
    private boolean isHelpOpen = false;

    // Save tracking & Snapshot
    private final javafx.beans.property.ObjectProperty<java.io.File> currentProfileFileProperty = new javafx.beans.property.SimpleObjectProperty<>(null);
    /**
     * XML of the last saved, loaded or reset profile; an empty value makes hasUnsavedChanges
     * compare against default settings instead.
     */
    private String lastSavedXml = "";

    /**
     * Setup order matters: views are built before the callbacks that use them, the first snapshot
     * is taken after all views exist, and the listener is attached before the first display call.
     */
    public WizardContainer() {
        // Instantiate Views
        this.connectionView = new ConnectionView();
        // Construction order follows the data dependencies: schema needs connection, rules need
        // both, and summary and execution need all three.
        this.schemaView = new SchemaSelectionView(connectionView);
        this.ruleView = new RuleBuilderView(connectionView, schemaView);
        this.summaryView = new WorkingSummaryView(connectionView, schemaView, ruleView);
        this.executionView = new ExecutionDashboardView(connectionView, schemaView, ruleView);
        this.endingView = new EndingView();

        // Adding the views in step order is what makes each list index match its step number.
        stepViews.add(connectionView);
        stepViews.add(schemaView);
        stepViews.add(ruleView);
        stepViews.add(summaryView);
        stepViews.add(executionView);
        stepViews.add(endingView);

        // Perform Cross-step actions
        summaryView.setOnProceedAction(() -> goToStep(4));
        
        // Wire up dynamic contextual help triggers
        helpSidePanel.setOnCloseAction(() -> setHelpPanelVisible(false));
        
        // Each view's help button passes its own fixed index, so a view asks for its own page even
        // when the panel shows another step.
        connectionView.setOnHelpRequested(() -> openHelpForStep(0));
        schemaView.setOnHelpRequested(() -> openHelpForStep(1));
        ruleView.setOnHelpRequested(() -> openHelpForStep(2));
        summaryView.setOnHelpRequested(() -> openHelpForStep(3));
        executionView.setOnHelpRequested(() -> openHelpForStep(4));
        endingView.setOnHelpRequested(() -> openHelpForStep(5));

        // Ensure proper vertical growth for Layout discipline
        VBox.setVgrow(connectionView, Priority.NEVER);
        // On step 0 the connection view keeps its natural height and the console in the VBox takes
        // all remaining space.
        VBox.setVgrow(globalConsoleView, Priority.ALWAYS);

        // Configure SplitPane for persistent log console
        splitPane.setOrientation(Orientation.VERTICAL);
        // Only the content pane is added here; applyConsoleVisibility adds or removes the console
        // as the second item.
        splitPane.getItems().add(contentPane);
        
        // Setup collapse mechanism for console
        globalConsoleView.setOnCollapseRequested(this::toggleConsoleVisibility);
        
        // The button is wired here but only placed into the footer by createNavFooter.
        consoleToggleBtn.getStyleClass().addAll("button-outlined", "small");
        consoleToggleBtn.setOnAction(e -> toggleConsoleVisibility());

        // A provisional centre; updateStepDisplay(0) at the end of the constructor sets the real
        // step-0 layout.
        setCenter(step1Container);

        // ตั้งค่า ProgressController สำหรับ SchemaSelectionView ให้ติดต่อไปยัง TaskProgressDialog ใน WizardContainer
        schemaView.setProgressController(new SchemaSelectionView.ProgressController() {
            // Adapter that sends SchemaSelectionView's progress calls to the container's shared
            // dialog, so the footer buttons are disabled and re-enabled along with it.
            @Override
            public void show(String title, String message, String confirmPrompt, Runnable onCancel) {
                // Going through showProgress, not the dialog directly, is what disables the nav
                // buttons while a schema task runs.
                WizardContainer.this.showProgress(title, message, confirmPrompt, onCancel);
            }

            @Override
            public void updateMessage(String message) {
                // Delegates to the same dialog used for the connection auto-test.
                WizardContainer.this.updateProgressMessage(message);
            }

            @Override
            public void updateProgress(int current, int total, String message) {
                // ส่งสถานะความคืบหน้ากลับไปยัง TaskProgressDialog อีกชั้นหนึ่ง
                progressDialog.updateProgress(current, total, message);
            }

            @Override
            public void hide() {
                // hideProgress also re-enables the navigation buttons that show disabled.
                WizardContainer.this.hideProgress();
            }
        });

        // Setup Bottom Nav Navigation Footer
        HBox navFooter = createNavFooter();
        // The footer is built once, and updateStepDisplay later only changes the visibility,
        // disable state and text binding of its buttons.
        setBottom(navFooter);

        // Setup Execution profile-suppliers callback
        executionView.setProfileSuppliers(this::buildCurrentProfile, this::getCurrentProfileFile);

        // Setup Execution finish action callback to automatically jump to final summary (Page 6)
        executionView.setOnExecutionFinished(summary -> {
            // The summary data is set before the step switch so the ending view is filled when it
            // appears.
            endingView.setSummaryData(summary);
            // Index 5 is the last step, where updateStepDisplay hides both footer buttons.
            goToStep(5);
        });

        // Wire up ending step action targets
        endingView.setOnRestartAction(() -> {
            // Restart re-running the process using same config settings
            executionView.resetDashboard();
            // Restart keeps all settings and goes back to the summary at index 3, which goToStep
            // refreshes before showing.
            goToStep(3);
        });

        // Starts a new run from the connection step; only the dashboard is reset here, and the
        // loaded settings remain in the views.
        endingView.setOnNewTaskAction(() -> {
            // Clears the previous run's dashboard before going back.
            executionView.resetDashboard();
            // If the wizard already sits at step 0, the property does not change and no redraw
            // follows.
            goToStep(0);
        });

        // Returns a boolean that is ignored here; a missing or deleted file falls through to the
        // Save As dialog.
        endingView.setOnSaveProfileAction(this::saveProfileDirect);
        // Reloads a profile from disk, makes it the current file, and goes straight to the summary
        // at index 3, skipping the earlier steps.
        endingView.setOnRerunProfileAction(rerunFile -> {
            // Any load or apply failure is caught, and the wizard stays where it was.
            try {
                // Loading happens before any view changes, so a file that fails to load leaves the
                // current settings untouched.
                FullProfileConfig rerunProfile = ProfileXmlManager.loadProfile(rerunFile);
                // This calls goToStep(0) internally; the goToStep(3) below then moves on to the
                // summary.
                applyProfile(rerunProfile, rerunFile);
                // Cleared after applying, so the dashboard starts empty for the reloaded profile.
                executionView.resetDashboard();
                // Index 3, the summary, refreshed by goToStep before it is shown.
                goToStep(3);
                // User-facing console line naming only the file, not its full path.
                ConsoleLogger.success("Loaded Rerun Profile: " + rerunFile.getName());
            } catch (Exception ex) {
                // The full stack trace goes to the log, while the dialog shows only the message.
                logger.error("Failed to load rerun profile", ex);
                // Needs the container to be in a shown window, since getScene() is used without a
                // null check.
                DialogHelper.showError(getScene().getWindow(), "Error Loading Rerun Profile", ex.getMessage());
            }
        });

        // Take initial clean snapshot
        snapshotCurrentState();

        // Update the step display when step counter changes
        currentStep.addListener((obs, oldVal, newVal) -> updateStepDisplay(newVal.intValue()));

        // Refresh the badge of active wizard step whenever global Locale is switched
        I18n.localeProperty().addListener((obs, oldVal, newVal) -> {
            // Only the badge is rebuilt; bound controls update through I18n.bind on their own.
            updateStepBadge(currentStep.get());
        });

        // Needed because currentStep already starts at 0, so the listener would never fire for the
        // first layout.
        updateStepDisplay(0);
    }

    /**
     * Builds the footer with three parts: left-side controls, a centre status label that takes all
     * free width, and the Next button on the right.
     */
    private HBox createNavFooter() {
        HBox footer = new HBox(10);
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.setPadding(new Insets(8, 16, 8, 16));
        // Draws only a top border, which separates the footer from the content above.
        footer.setStyle("-fx-border-color: -color-border-subtle transparent transparent transparent; -fx-border-width: 1px;");

        // Back Button with Binding
        I18n.bind(backBtn, "wizard.btn.back");
        // Size 18 matches the Next icon, so both footer buttons look the same.
        FontIcon backIcon = new FontIcon(Feather.ARROW_LEFT);
        backIcon.setIconSize(18);
        backBtn.setGraphic(backIcon);
        // The back button shows no special style because goBack handles all of its flow logic.
        backBtn.getStyleClass().addAll("button-outlined");
        backBtn.setOnAction(e -> goBack());

        // Technical step badge
        stepBadge.getStyleClass().add("technical-badge");
        // Inline style that draws the step badge with the theme's accent colours.
        stepBadge.setStyle(
                "-fx-background-color: -color-accent-subtle; " +
                "-fx-text-fill: -color-accent-fg; " +
                "-fx-border-color: -color-accent-emphasis; " +
                "-fx-border-width: 1px;"
        );
        
        // Help Sidebar Toggle Button (with tooltip)
        Button helpToggleBtn = new Button("", new FontIcon(Feather.HELP_CIRCLE));
        // Outline style and small size match the console toggle beside it.
        helpToggleBtn.getStyleClass().addAll("button-outlined", "small");
        // A fixed bilingual tooltip that is not bound to I18n, so it does not change with the
        // locale.
        helpToggleBtn.setTooltip(new javafx.scene.control.Tooltip("Toggle User Guide (เปิด/ปิด คู่มือการใช้งาน)"));
        // Shows or hides the panel for the current step, unlike the per-view help buttons.
        helpToggleBtn.setOnAction(e -> toggleHelpPanel());

        // The console toggle sits in this box even on step 0, where it is made invisible and
        // unmanaged.
        HBox leftNavBox = new HBox(10, backBtn, stepBadge, consoleToggleBtn, helpToggleBtn);
        // Keeps the left controls grouped at the start of the footer.
        leftNavBox.setAlignment(Pos.CENTER_LEFT);

        // Description/Status label in center
        validationLabel.getStyleClass().addAll("text-muted");
        // The wrapper box gets the horizontal growth, so the label stays centred between the left
        // group and the Next button.
        HBox centerBox = new HBox(validationLabel);
        // Centres the status text in the space between the two button groups.
        centerBox.setAlignment(Pos.CENTER);
        // Without ALWAYS, the Next button would not be pushed to the right edge.
        HBox.setHgrow(centerBox, Priority.ALWAYS);

        // Next/Action Button
        I18n.bind(nextBtn, "wizard.btn.next");
        // Its icon goes on the right via ContentDisplay.RIGHT, pointing forward.
        FontIcon nextIcon = new FontIcon(Feather.ARROW_RIGHT);
        nextIcon.setIconSize(18);
        nextBtn.setGraphic(nextIcon);
        // The icon is placed after the text, so the arrow points the way the wizard moves.
        nextBtn.setContentDisplay(javafx.scene.control.ContentDisplay.RIGHT); // ไอคอนอยู่ด้านขวาของข้อความ
        // The success style marks this as the main forward action.
        nextBtn.getStyleClass().addAll("button-outlined", "success");
        // goNext decides validation, skipping and the async connection test.
        nextBtn.setOnAction(e -> goNext());

        // The order of children sets the left-to-right layout.
        footer.getChildren().addAll(leftNavBox, centerBox, nextBtn);
        // The caller places this box at the bottom of the BorderPane.
        return footer;
    }

    /**
     * Out-of-range steps leave the old text. For step 2 with six views the text is "STEP 03/06 //
     * " followed by the localized wizard.step3 title.
     */
    private void updateStepBadge(int step) {
        // Bounded by STEP_KEYS, while the total shown is taken from stepViews.
        if (step >= 0 && step < STEP_KEYS.length) {
            // %02d pads to two digits; the total comes from the view list, so it stays correct
            // only while both arrays have the same length.
            stepBadge.setText(String.format("STEP %02d/%02d // %s", step + 1, stepViews.size(), I18n.get(STEP_KEYS[step])));
        }
    }

    /**
     * Redraws layout, help panel and footer for a step; called through the currentStep listener
     * and once from the constructor.
     */
    private void updateStepDisplay(int step) {
        // Update step text description badge on footer
        updateStepBadge(step);

        // Step 1 (Engine Selection) requires full viewport layout, separated from step 2
        if (step == 0) {
            // The console must leave the split pane first, because step 0 puts it into the VBox
            // instead.
            splitPane.getItems().remove(globalConsoleView);
            // The contains checks prevent adding the same node twice when step 0 is shown again.
            if (!step1Container.getChildren().contains(connectionView)) {
                // The connection view stays in the VBox for the whole life of the container.
                step1Container.getChildren().add(connectionView);
            }
            // Placed below the connection view, so the console fills the rest of the page.
            if (!step1Container.getChildren().contains(globalConsoleView)) {
                step1Container.getChildren().add(globalConsoleView);
            }
            // On step 0 the console cannot collapse, since it shares the full page with the
            // connection form.
            globalConsoleView.setCollapseButtonVisible(false);
            // Hidden and not managed, so it leaves no gap in the footer.
            consoleToggleBtn.setVisible(false);
            consoleToggleBtn.setManaged(false);
            // Swapping the centre node replaces whichever layout was shown before.
            setCenter(step1Container);
        } else {
            // Detach from the step-0 VBox before applyConsoleVisibility may add the console to the
            // split pane.
            step1Container.getChildren().remove(globalConsoleView);
            // setAll replaces the previous step's view, so only one view is ever in the content
            // pane.
            contentPane.getChildren().setAll(stepViews.get(step));
            // Collapse controls are shown again outside step 0.
            globalConsoleView.setCollapseButtonVisible(true);
            consoleToggleBtn.setVisible(true);
            consoleToggleBtn.setManaged(true);
            // Re-applies the remembered show/hide choice now that the split layout is active.
            applyConsoleVisibility();
            // The split pane holds content on top and, optionally, the console below.
            setCenter(splitPane);
        }

        // Update Help side panel with contextual step guidance
        if (isHelpOpen) {
            // Keeps an open panel in step with navigation; a closed panel stays closed.
            helpSidePanel.showStep(step);
            // Avoids setting the same right node again when it is already there.
            if (getRight() != helpSidePanel) {
                setRight(helpSidePanel);
            }
        }

        // Update button visibility/states
        backBtn.setDisable(step == 0);

        // If switching steps, clear errors
        validationLabel.textProperty().unbind();
        // Clears any validation error left over from the previous step.
        validationLabel.setText("");
        // Removes the colour classes along with the text.
        validationLabel.getStyleClass().removeAll("danger", "success");

        // The ending step has no footer navigation; leaving it happens through EndingView's
        // restart, new task and rerun actions.
        if (step == 5) {
            // Summary Page (Page 6)
            nextBtn.setVisible(false);
            // Back is hidden too, since every exit goes through the ending view's own actions.
            backBtn.setVisible(false);
        } else if (step == 4) {
            // Execution Dashboard (Page 5)
            executionView.refreshConfigurationSummary();
            // Execution starts from the dashboard itself, which later moves to step 5 through its
            // finish callback.
            nextBtn.setVisible(false);
            // Back stays available so the user can go back to the summary.
            backBtn.setVisible(true);
        } else if (step == 3) {
            // Summary View on Page 4
            nextBtn.setVisible(true);
            // Back stays visible; goBack may skip the rules step from here.
            backBtn.setVisible(true);
            // Rebinding replaces the previous label key on the Next button.
            I18n.bind(nextBtn, "wizard.btn.proceed");
        } else {
            // Restores Next on the ordinary steps.
            nextBtn.setVisible(true);
            // Back is visible but disabled on step 0 by the line above.
            backBtn.setVisible(true);
            // Needed to restore "next" after leaving step 3, where the button read "proceed".
            I18n.bind(nextBtn, "wizard.btn.next");
        }
    }

    /**
     * Called from both the footer button and the console's own collapse control.
     */
    private void toggleConsoleVisibility() {
        // The flag flips even on step 0, where applyConsoleVisibility then does nothing, so the
        // new choice takes effect on the next split-mode step.
        isConsoleVisible = !isConsoleVisible;
        // Applies the flag only when the split layout is active.
        applyConsoleVisibility();
    }

    /**
     * Adds or removes the console as the split pane's second item and rebinds the toggle text to
     * match.
     */
    private void applyConsoleVisibility() {
        // Step 0 holds the console in the VBox, so moving it into the split pane here would take
        // it off the page.
        if (currentStep.get() == 0) return; // step แรกไม่ใช้ split mode

        // Shown: make sure the console is in the split pane and set the toggle text to "hide".
        if (isConsoleVisible) {
            // Skips the add when the console is already there, for example when returning to a
            // split-mode step.
            if (!splitPane.getItems().contains(globalConsoleView)) {
                // Becomes the lower item, under the step content.
                splitPane.getItems().add(globalConsoleView);
            }
            // The toggle label describes what clicking it will do next.
            I18n.bind(consoleToggleBtn, "console.toggle.hide");
            // Deferred to a later pulse so the divider is set after the new item is laid out; 0.7
            // gives the step content the top 70 percent.
            javafx.application.Platform.runLater(() -> splitPane.setDividerPositions(0.7));
        } else {
            // Collapsing removes the console node rather than moving the divider.
            splitPane.getItems().remove(globalConsoleView);
            // The text now offers to show the console again.
            I18n.bind(consoleToggleBtn, "console.toggle.show");
        }
    }

    /**
     * Shows the progress dialog with a cancellation callback.
     */
    public void showProgress(String title, String message, String confirmPrompt, Runnable onCancel) {
        // Navigation is locked while the dialog is up, so the step cannot change under a running
        // task.
        setNavButtonsDisabled(true);
        // Null owner when the container is not yet in a scene, so the dialog can still open.
        javafx.stage.Window owner = getScene() != null ? getScene().getWindow() : null;
        // The cancel wrapper unlocks navigation before running the caller's cancel action.
        progressDialog.show(owner, title, message, confirmPrompt, () -> {
            // Cancelling does not go through hideProgress, so the buttons are re-enabled here.
            setNavButtonsDisabled(false);
            // A null onCancel is allowed; then cancelling only unlocks navigation.
            if (onCancel != null) {
                onCancel.run();
            }
        });
    }

    /**
     * Updates the detailed messaging inside the progress dialog.
     */
    public void updateProgressMessage(String message) {
        // Replaces the message text only; progress bar values are untouched.
        progressDialog.updateMessage(message);
    }

    /**
     * Updates the progress dialog's progress bar and message.
     */
    public void updateProgress(int current, int total, String message) {
        // current and total are passed to the dialog unchanged.
        progressDialog.updateProgress(current, total, message);
    }

    /**
     * Hides the progress dialog and restores navigator button availability.
     */
    public void hideProgress() {
        // Closes the dialog first, then unlocks the footer.
        progressDialog.hide();
        // Restores the buttons, keeping Back disabled on step 0.
        setNavButtonsDisabled(false);
    }

    /**
     * Back stays disabled on step 0 even after unlocking, so ending a task never enables it there.
     */
    private void setNavButtonsDisabled(boolean disabled) {
        // The step-0 rule mirrors updateStepDisplay.
        backBtn.setDisable(disabled || currentStep.get() == 0);
        // Next has no step-based rule and follows the flag directly.
        nextBtn.setDisable(disabled);
    }

    /**
     * Returns false and shows a red message when a step's input is incomplete; only index 1 has
     * checks, and steps 2 to 5 always pass.
     */
    private boolean validateStep(int step) {
        // Page 1 is validated by the connection test in goNext.
        if (step == 0) {
            // Step 0 is gated by goNext's connection test, not here.
            return true;
        }
        
        // Two checks in order: at least one copy scope, then at least one table if structure or
        // data is chosen.
        if (step == 1) {
            // Structure and data both work on tables; views, sequences, triggers and routines do
            // not need a table selection.
            boolean isTableNeeded = schemaView.isCopyStructure() || schemaView.isCopyData();
            // Example: only views selected gives isTableNeeded false and anyScopeSelected true, so
            // the table check below is skipped.
            boolean anyScopeSelected = isTableNeeded || schemaView.isCopyViews() || schemaView.isCopySequences()
                    || schemaView.isCopyTriggers() || schemaView.isCopyRoutines();

            // Fails when every copy option is off.
            if (!anyScopeSelected) {
                // Must be unbound first so the I18n binding can take over the text.
                validationLabel.textProperty().unbind();
                I18n.bind(validationLabel, "wizard.val.no_scope_selected");
                validationLabel.getStyleClass().removeAll("success");
                // The danger class colours the message red; success is removed so the classes
                // don't clash.
                validationLabel.getStyleClass().add("danger");
                // Logged with the 1-based step number shown to users.
                logger.warn("[WIZARD] Step 2 validation failed: No copy scope selected");
                // goNext stops here and the wizard stays on step 2.
                return false;
            }

            // ถ้าเลือก Structure / Data ให้ตรวจสอบว่ามีการเลือกตารางในรายการ Tree หรือไม่
            if (isTableNeeded && !schemaView.hasSelectedTables()) {
                // Unbind before binding to the new key.
                validationLabel.textProperty().unbind();
                I18n.bind(validationLabel, "wizard.val.table_required");
                validationLabel.getStyleClass().removeAll("success");
                validationLabel.getStyleClass().add("danger");
                // The log uses the 1-based step number.
                logger.warn("[WIZARD] Step 2 validation failed: At least 1 table must be selected");
                // Navigation stays on the schema step.
                return false;
            }
        }

        // ล้างข้อความค้างของ validation label
        validationLabel.textProperty().unbind();
        // Clears the old error text once the step passes.
        validationLabel.setText("");
        // step + 1 converts to the numbering shown in the badge.
        logger.debug("[WIZARD] Step {} validation passed", step + 1);
        // Steps 0 and 2 to 5 reach here with no checks.
        return true;
    }

    /**
     * Moves forward by one step, except that step 0 waits for a connection test and step 1 may
     * skip the rules step.
     */
    private void goNext() {
        // The step is read once, so later checks in this method use the step shown when Next was
        // pressed.
        int step = currentStep.get();

        // Step 0 always returns from this branch; any move forward happens in the async callback
        // or through proceedToSchemaStep.
        if (step == 0) {
            // ========== ขั้นที่ 0: ตรวจสอบการเชื่อมต่อก่อนผ่านไปหน้า 2 ==========
            if (connectionView.isConnectionTestedAndValid()) {
                // ทดสอบผ่านไปแล้ว → ไปหน้า 2 ทันที
                proceedToSchemaStep();
            } else {
                // ยังไม่ได้ทดสอบ หรือทดสอบแล้วล้มเหลว → ทดสอบอัตโนมัติ
                logger.info("[ACTION] Auto-testing connections on Next click...");
                // Navigation is locked until the test callback or a cancel unlocks it; a null
                // confirm prompt is passed through to the dialog.
                showProgress(I18n.get("conn.autotest.title"), 
                         I18n.get("conn.test.source.progress"), 
                         null,
                         () -> {
                             // Stops the running test and marks the result as cancelled; the
                             // wizard stays on step 0.
                             connectionView.cancelActiveTest();
                             // Unbind before setting plain text.
                             validationLabel.textProperty().unbind();
                             // Plain text, not a binding, so this message does not follow a locale
                             // change.
                             validationLabel.setText(I18n.get("conn.test.cancelled"));
                             validationLabel.getStyleClass().removeAll("success");
                             // Red styling for the cancelled state.
                             validationLabel.getStyleClass().add("danger");
                         });
                // The first callback streams progress messages into the dialog; the second
                // receives the overall pass/fail result.
                connectionView.testBothConnections(this::updateProgressMessage, success -> {
                    // Closed before either outcome, which also re-enables navigation.
                    hideProgress();
                    // true means the test passed, so the wizard moves to schema selection.
                    if (success) {
                        // ทดสอบผ่าน → ไปหน้า 2
                        validationLabel.textProperty().unbind();
                        // Clears any earlier failure message.
                        validationLabel.setText("");
                        // Same path as the already-tested case above.
                        proceedToSchemaStep();
                    } else {
                        // ทดสอบไม่ผ่าน → แสดง error
                        validationLabel.textProperty().unbind();
                        // A binding, so this message does update if the locale changes.
                        I18n.bind(validationLabel, "wizard.val.conn_failed");
                        validationLabel.getStyleClass().removeAll("success");
                        // Shown in red; the wizard stays on step 0.
                        validationLabel.getStyleClass().add("danger");
                    }
                });
            }
            // Without this return the wizard would move on before the test finished.
            return; // ให้ async test จัดการ navigation
        }

        // ========== ขั้นที่ 1 ขึ้น: การตรวจสอบ validateStep ==========
        if (!validateStep(step)) {
            // Leaves the wizard on the current step; validateStep has already shown the reason.
            return;
        }

        // ถ้าไม่ได้เลือก Copy Data → skip RuleBuilder (step 2) ข้ามไป step 3 ได้เลย
        if (step == 1) {
            // Filter rules only apply to copied rows, so structure-only runs go straight from step
            // 1 to the summary.
            if (!schemaView.isCopyData()) {
                // Structure Only mode: ข้ามการ config กฎกรอง ไป summary ทันที
                goToStep(3); // ไป step 3 (Summary) โดยตรง
                // Stops the normal one-step advance below.
                return;
            }
            // Refreshed before the rule builder is shown, so its preview follows the new schema
            // selection.
            ruleView.refreshPreview();
        }

        // The summary is refreshed when leaving the rules step, and goToStep refreshes it again
        // for index 3.
        if (step == 2) {
            summaryView.refreshSummary();
        }

        // Guard for the last step; Next is hidden there in any case.
        if (step < stepViews.size() - 1) {
            // Normal case: advance by exactly one step.
            goToStep(step + 1);
        }
    }

    /**
     * Single place that handles the move from connection to schema selection after a passed test.
     */
    private void proceedToSchemaStep() {
        // ไปหน้า 2 (Schema Selection)
        goToStep(1);
    }

    /**
     * Moves back one step, except that the summary returns to step 1 when data copying is off,
     * mirroring goNext's skip.
     */
    private void goBack() {
        // Read once for both checks below.
        int step = currentStep.get();
        
        // ถ้า Structure Only mode (copyData = false) ให้ข้าม Filter Rules page เมื่อย้อนกลับ
        if (step == 3 && !schemaView.isCopyData()) {
            // Index 1 is the schema selection step.
            goToStep(1); // กลับไปหน้า 2 (ข้าม Filter Rules)
            // Stops the one-step move below.
            return;
        }
        
        // Nothing happens on step 0.
        if (step > 0) {
            // Normal case: back exactly one step.
            goToStep(step - 1);
        }
    }

    /**
     * Public entry for all navigation; out-of-range indexes are ignored without a message, and no
     * validation is done here.
     */
    public void goToStep(int step) {
        // Bounds check that silently ignores bad indexes, for example -1 or 6.
        if (step >= 0 && step < stepViews.size()) {
            // ถ้าไปหน้าสรุป ให้ refresh สรุปรายการก่อน
            if (step == 3) {
                // Refreshed before currentStep changes, so the summary is current when the
                // listener makes it visible.
                summaryView.refreshSummary();
            }
            // The log message uses 1-based numbering and the localized step title.
            logger.info("[ACTION] Wizard navigated to Step {} ({})", step + 1, I18n.get(STEP_KEYS[step]));
            // The same message also goes to the in-app console.
            ConsoleLogger.action(String.format("Navigated to Step %d: %s", step + 1, I18n.get(STEP_KEYS[step])));
            // Setting the property triggers the listener that redraws the display; it does nothing
            // if the value is unchanged.
            currentStep.set(step);
        }
    }

    /**
     * Toggles the persistent help side panel.
     */
    public void toggleHelpPanel() {
        // Opening shows the page for the current step.
        setHelpPanelVisible(!isHelpOpen);
    }

    /**
     * Opens the persistent help side panel for a specific wizard step.
     */
    public void openHelpForStep(int step) {
        // A second request for the page already shown closes the panel, so help buttons act as
        // toggles.
        if (isHelpOpen && helpSidePanel.getCurrentStepIndex() == step) {
            // Toggles open panel off if requested again for the same step
            setHelpPanelVisible(false);
        } else {
            // Opening first shows the current step's page; the next line then switches to the
            // requested step, which can differ when called with another index.
            setHelpPanelVisible(true);
            // Shows the requested step's page.
            helpSidePanel.showStep(step);
        }
    }

    /**
     * Sets the visibility and interactive state of the help sidebar panel.
     */
    public void setHelpPanelVisible(boolean visible) {
        // Stored first, so updateStepDisplay can tell whether the panel should follow later step
        // changes.
        this.isHelpOpen = visible;
        // Opening always shows the page for the current step.
        if (visible) {
            // Shows the current step's page before the panel is attached.
            helpSidePanel.showStep(currentStep.get());
            // Attached as the BorderPane's right region; closing removes it.
            setRight(helpSidePanel);
            // The log uses the 1-based step number.
            logger.info("[HELP] Opened User Guide for Step {}", currentStep.get() + 1);
        } else {
            // Detaches the panel; its page state stays as it was.
            setRight(null);
            // Logged to the application log only.
            logger.info("[HELP] Closed User Guide");
        }
    }

    /**
     * รวบรวม configuration จากทุกหน้าสำหรับบันทึกหรือประมวลผลจริง.
     */
    public FullProfileConfig buildCurrentProfile() {
        // Builds a fresh profile on each call from the views' current state; callers include
        // snapshots, change checks, saving and execution.
        FullProfileConfig p = new FullProfileConfig();
        // Name format "source -> target". For example, databases HR and HR_COPY give "HR ->
        // HR_COPY".
        p.setProfileName(connectionView.getSourceConfig().getDatabaseName() + " -> " + connectionView.getTargetConfig().getDatabaseName());
        // Engine type comes from the connection view.
        p.setDatabaseType(connectionView.getSelectedDatabaseType());
        // Source and target configs are taken from the connection view as returned.
        p.setSourceConfig(connectionView.getSourceConfig());
        p.setTargetConfig(connectionView.getTargetConfig());

        // Conflict and varchar handling come from the schema view.
        p.setConflictMode(schemaView.getConflictMode());
        p.setVarcharSemantics(schemaView.getVarcharSemantics());
        // Copy scope flags, which goNext and goBack also use for step skipping.
        p.setCopyStructure(schemaView.isCopyStructure());
        p.setCopyData(schemaView.isCopyData());
        p.setCopyViews(schemaView.isCopyViews());
        p.setCopySequences(schemaView.isCopySequences());
        p.setCopyTriggers(schemaView.isCopyTriggers());
        p.setCopyRoutines(schemaView.isCopyRoutines());
        
        // บันทึก exclude table patterns ลง Profile
        p.setExcludeTablePatterns(schemaView.getExcludeTablePatterns());

        // Only table names are stored; the metadata objects are not written to the profile.
        List<String> tbls = new ArrayList<>();
        // An empty selection gives an empty list.
        for (com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata t : schemaView.getSelectedTables()) {
            // One name per selected table, in the order the view returns them.
            tbls.add(t.getTableName());
        }
        // The list replaces any table names on the new profile.
        p.setSelectedTableNames(tbls);

        // รวบรวม Object ที่เลือกอื่นๆ ด้วย (Views, Sequences, Triggers, Routines)
        p.setSelectedViews(schemaView.getSelectedViews());
        // Sequences are taken as returned.
        p.setSelectedSequences(schemaView.getSelectedSequences());
        // Triggers are taken as returned.
        p.setSelectedTriggers(schemaView.getSelectedTriggers());
        // Routines are taken as returned.
        p.setSelectedRoutines(schemaView.getSelectedRoutines());

        // เพิ่ม Filter rules
        p.setRuleProfile(ruleView.buildProfileFromUI());
        // The log records only the table count.
        logger.debug("[ACTION] Built current replication profile with {} tables", tbls.size());
        // Always returns a new object.
        return p;
    }

    // ====================================================
    // ==== การติดตามไฟล์โปรไฟล์และ snapshot ====
    // ====================================================

    public java.io.File getCurrentProfileFile() {
        // Null means no file is linked, and a direct save then opens Save As.
        return currentProfileFileProperty.get();
    }

    public void setCurrentProfileFile(java.io.File file) {
        // Listeners on the property run here; the snapshot is taken before this call elsewhere, so
        // listeners compare against fresh state.
        this.currentProfileFileProperty.set(file);
    }

    public javafx.beans.property.ObjectProperty<java.io.File> currentProfileFileProperty() {
        // Exposes the property so outside code can listen for file changes.
        return currentProfileFileProperty;
    }

    /**
     * Records the current settings as the clean baseline for hasUnsavedChanges.
     */
    public void snapshotCurrentState() {
        // Serialization can fail on incomplete settings.
        try {
            // Serializes a freshly built profile, so the baseline matches exactly what a save
            // would write.
            this.lastSavedXml = ProfileXmlManager.toXmlString(buildCurrentProfile());
        } catch (Exception e) {
            // Empty makes hasUnsavedChanges fall back to the default-settings comparison.
            this.lastSavedXml = "";
        }
    }

    /**
     * Checks whether the current bound profile differs from the last saved/snapshot XML state.
     */
    public boolean hasUnsavedChanges() {
        // Compares freshly serialized XML text, so any field difference counts as a change.
        try {
            // Built each time, with the same serialization as the snapshot.
            String currentXml = ProfileXmlManager.toXmlString(buildCurrentProfile());
            // No usable snapshot, so compare against the defaults of a new profile instead.
            if (lastSavedXml == null || lastSavedXml.isEmpty()) {
                // Inspect whether this is just the unmodified blank boot-state of a new profile
                FullProfileConfig blank = new FullProfileConfig();
                // Default values of a new profile as the baseline
                blank.setProfileName(" -> ");
                // These defaults match what resetToNewProfile applies to the views: Oracle,
                // drop-and-recreate, and all copy flags on except triggers.
                blank.setDatabaseType(com.valbetia.dbtools.datasyphon.core.model.DatabaseType.ORACLE);
                blank.setConflictMode(com.valbetia.dbtools.datasyphon.core.model.ConflictMode.DROP_AND_RECREATE);
                blank.setCopyStructure(true);
                blank.setCopyData(true);
                blank.setCopyViews(true);
                blank.setCopySequences(true);
                // Triggers are the only scope left off, as in resetToNewProfile.
                blank.setCopyTriggers(false);
                blank.setCopyRoutines(true);
                // No tables and no exclude patterns, as in a new profile.
                blank.setSelectedTableNames(java.util.Collections.emptyList());
                blank.setExcludeTablePatterns("");
                // An empty FilterRuleProfile stands for no rules.
                blank.setRuleProfile(new com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile());

                // Serialized with the same manager as the current state, so the strings can be
                // compared directly.
                String blankXml = ProfileXmlManager.toXmlString(blank);
                // Any difference from the defaults counts as a change.
                return !currentXml.equals(blankXml);
            }
            // Normal case: compare with the last snapshot.
            return !currentXml.equals(lastSavedXml);
        } catch (Exception e) {
            // A serialization error reports no changes, so callers go ahead without prompting.
            return false;
        }
    }

    /**
     * Displays a safety checkpoint save dialog if the active profile has unsaved modifications.
     */
    public boolean promptSaveIfModified(Runnable onProceed) {
        // No changes: run the follow-up at once and report that it may go ahead.
        if (!hasUnsavedChanges()) {
            // A null onProceed is allowed.
            if (onProceed != null) onProceed.run();
            return true;
        }

        // Three-way prompt: save, don't save, or cancel.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        // Without a window the alert has no owner.
        if (getScene() != null && getScene().getWindow() != null) {
            alert.initOwner(getScene().getWindow());
        }
        // Title text comes from I18n.
        alert.setTitle(I18n.get("dialog.unsaved.title"));
        alert.setHeaderText(I18n.get("dialog.unsaved.header"));
        alert.setContentText(I18n.get("dialog.unsaved.content"));

        // The ButtonData values let the ButtonBar order and style the buttons for the platform.
        ButtonType saveBtn = new ButtonType(I18n.get("dialog.unsaved.save"), ButtonBar.ButtonData.YES);
        ButtonType dontSaveBtn = new ButtonType(I18n.get("dialog.unsaved.dont_save"), ButtonBar.ButtonData.NO);
        ButtonType cancelBtn = new ButtonType(I18n.get("dialog.unsaved.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);

        // Replaces the confirmation alert's default OK and Cancel buttons.
        alert.getButtonTypes().setAll(saveBtn, dontSaveBtn, cancelBtn);
        // Applies the shared dialog styling.
        DialogHelper.styleAlert(alert);

        // Blocks until the user picks a button or closes the dialog.
        java.util.Optional<ButtonType> result = alert.showAndWait();
        // An empty result, such as closing the window, is treated like cancel.
        if (result.isPresent()) {
            // Compared by identity with the local ButtonType objects.
            if (result.get() == saveBtn) {
                // May open Save As; cancelling that dialog returns false.
                boolean saved = saveProfileDirect();
                // Proceeds only after a successful save.
                if (saved && onProceed != null) {
                    onProceed.run();
                }
                // The result tells the caller whether it may go ahead.
                return saved;
            } else if (result.get() == dontSaveBtn) {
                // Discards the changes and proceeds.
                if (onProceed != null) {
                    onProceed.run();
                }
                // Proceeding without saving still counts as allowed.
                return true;
            }
        }
        // Cancel or window close: the caller must not proceed.
        return false;
    }

    /**
     * Rapid save: saves directly to the last known path if it exists, else triggers Save As dialog.
     */
    public boolean saveProfileDirect() {
        // Null, or a file deleted since it was linked, falls back to Save As.
        java.io.File currentFile = getCurrentProfileFile();
        // Both checks are needed before overwriting in place.
        if (currentFile != null && currentFile.exists()) {
            // Built before the write, so the saved profile and the recent-list entry use the same
            // settings.
            FullProfileConfig cfg = buildCurrentProfile();
            try {
                // Overwrites the linked file in place.
                ProfileXmlManager.saveProfile(cfg, currentFile);
                // "MULTI" is recorded when the profile has no database type.
                com.valbetia.dbtools.datasyphon.core.engine.RecentProfileManager.addRecentProfile(
                        cfg.getProfileName(),
                        currentFile.getAbsolutePath(),
                        cfg.getDatabaseType() != null ? cfg.getDatabaseType().name() : "MULTI"
                );
                // Re-baselined only after the write succeeded; a failed save keeps the old
                // snapshot, so changes stay marked.
                snapshotCurrentState();
                // Logs the full path.
                logger.info("[ACTION] Saved Profile Configuration to existing file: {}", currentFile.getAbsolutePath());
                // The in-app console shows only the file name.
                ConsoleLogger.success("Profile saved successfully to: " + currentFile.getName());
                // Success: the file link stays the same.
                return true;
            } catch (Exception ex) {
                // The stack trace goes to the log.
                logger.error("[ACTION] Failed to save profile to file: {}", currentFile.getAbsolutePath(), ex);
                // Also shown in the in-app console.
                ConsoleLogger.error("Failed to save profile: " + ex.getMessage());
                // This alert has no owner window, unlike the unsaved-changes prompt.
                Alert alert = new Alert(Alert.AlertType.ERROR, "Error: " + ex.getMessage());
                DialogHelper.styleAlert(alert);
                // Non-blocking show, so the method returns false at once.
                alert.show();
                // Failure leaves the file link and the snapshot unchanged.
                return false;
            }
        }
        // Returns whatever the Save As dialog reports.
        return openSaveProfileDialog();
    }

    /**
     * Forces executing the Save As dialog.
     */
    public boolean saveProfileAs() {
        // Always asks for a location, even when a file is already linked.
        return openSaveProfileDialog();
    }

    /**
     * Applies a profile and remembers the file it was loaded from.
     */
    public void applyProfile(FullProfileConfig profile, java.io.File file) {
        // The file is set after the profile's snapshot, so the header badge compares against it.
        applyProfile(profile);
        // Calling this after applyProfile(profile) means file-property listeners see the snapshot
        // of the loaded profile.
        setCurrentProfileFile(file);
    }

    // ====================================================
    // ==== การจัดการการโหลด/บันทึกโปรไฟล์การทำงาน (Profile XML) ====
    // ====================================================

    public void applyProfile(FullProfileConfig profile) {
        // A null profile is ignored with no log entry.
        if (profile == null) return;
        // Logs the profile name and engine.
        logger.info("[ACTION] Applying Profile: '{}' (Engine: {})", profile.getProfileName(), profile.getDatabaseType());
        // User-facing console line.
        ConsoleLogger.success(String.format("Loaded Profile: '%s' (%s)", profile.getProfileName(), profile.getDatabaseType()));

        // ย้อนกลับค่าที่ ConnectionView
        connectionView.applyConfig(profile.getSourceConfig(), profile.getTargetConfig(), profile.getDatabaseType());

        // ย้อนกลับค่าที่ SchemaSelectionView
        schemaView.applySettings(
                profile.getConflictMode(),
                profile.isCopyStructure(),
                profile.isCopyData(),
                profile.isCopyViews(),
                profile.isCopySequences(),
                profile.isCopyTriggers(),
                profile.isCopyRoutines(),
                profile.getSelectedTableNames(),
                profile.getSelectedViews(),
                profile.getSelectedSequences(),
                profile.getSelectedTriggers(),
                profile.getSelectedRoutines(),
                profile.getExcludeTablePatterns()
        );
        // A null value leaves the view's current varchar setting as it is.
        if (profile.getVarcharSemantics() != null) {
            // Only set when the profile carries a value.
            schemaView.setVarcharSemantics(profile.getVarcharSemantics());
        }

        // ย้อนกลับค่าที่ RuleBuilderView
        ruleView.applyProfile(profile.getRuleProfile());

        // Update clean snapshot and go to step 1
        snapshotCurrentState();
        // Does nothing visible if the wizard is already on step 0.
        goToStep(0); // กลับสู่ Page 1
    }

    /**
     * Puts the views back to new-profile defaults; these are the same values hasUnsavedChanges
     * uses as its blank baseline.
     */
    public void resetToNewProfile() {
        // Logs the reset.
        logger.info("[ACTION] Resetting wizard to a new profile");
        // User-facing console line.
        ConsoleLogger.action("Wizard reset to new profile configuration.");
        // Fresh, empty connection configs with Oracle as the engine.
        connectionView.applyConfig(new com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig(), new com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig(), com.valbetia.dbtools.datasyphon.core.model.DatabaseType.ORACLE);
        // Shorter overload: conflict mode, six scope flags, a table list and an exclude pattern,
        // with no per-object selections.
        schemaView.applySettings(
                com.valbetia.dbtools.datasyphon.core.model.ConflictMode.DROP_AND_RECREATE,
                true, true, true, true, false, true,
                java.util.Collections.emptyList(),
                ""
        );
        // An empty rule profile.
        ruleView.applyProfile(new com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile());
        // Snapshot of the reset state.
        snapshotCurrentState();
        // Clearing the file makes the next direct save open Save As; after the snapshot, so the
        // header badge compares against the reset state.
        setCurrentProfileFile(null);
        // A no-op display change if already on step 0.
        goToStep(0);
    }

    /**
     * เปิด Dialog ให้บันทึกสถานะปัจจุบันเป็นไฟล์โปรไฟล์.
     */
    public boolean openSaveProfileDialog() {
        // Built before the dialog opens, so later UI edits are not included in this save.
        FullProfileConfig cfg = buildCurrentProfile();
        // The first extension filter, .syphon, is listed first.
        FileChooser chooser = new FileChooser();
        chooser.setTitle(I18n.get("profile.save.title"));
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("DataSyphon Profile (*.syphon)", "*.syphon"),
                new FileChooser.ExtensionFilter("XML Files (*.xml)", "*.xml"),
                new FileChooser.ExtensionFilter("All Files (*.*)", "*.*")
        );
        
        // Start in the linked file's folder when it still exists.
        java.io.File currentFile = getCurrentProfileFile();
        // All three checks are needed before using it as the initial directory.
        if (currentFile != null && currentFile.getParentFile() != null && currentFile.getParentFile().exists()) {
            // Opens the chooser in that folder.
            chooser.setInitialDirectory(currentFile.getParentFile());
        }
        
        // Suggested name without extension.
        String defaultName;
        // Strips one trailing .syphon or .xml in any case; for example, "Prod.SYPHON" becomes
        // "Prod".
        if (currentFile != null) {
            // Case-insensitive regex anchored at the end of the name.
            defaultName = currentFile.getName().replaceAll("(?i)\\.(syphon|xml)$", "");
        } else if (cfg != null && cfg.getProfileName() != null && !cfg.getProfileName().isBlank()) {
            // Falls back to the profile name, for example "HR -> HR_COPY".
            defaultName = cfg.getProfileName().replaceAll("(?i)\\.(syphon|xml)$", "");
        } else {
            // Used only when there is neither a file nor a usable profile name.
            defaultName = "datasyphon_profile";
        }
        
        // Sets the suggested name in the chooser.
        chooser.setInitialFileName(defaultName);

        // Null owner if the container is not in a scene.
        javafx.stage.Window owner = getScene() != null ? getScene().getWindow() : null;
        // Null means the user cancelled.
        java.io.File file = chooser.showSaveDialog(owner);
        if (file != null) {
            // Validate and ensure file ends with .syphon extension
            String path = file.getAbsolutePath();
            // Collapses doubled extensions; for example, "a.syphon.syphon.syphon" becomes
            // "a.syphon".
            while (path.endsWith(".syphon.syphon")) {
                // Removes one ".syphon" per pass.
                path = path.substring(0, path.length() - ".syphon".length());
            }
            // Adds .syphon unless the name already ends with .syphon or .xml; for example, "a"
            // becomes "a.syphon" and "a.xml" is kept.
            if (!path.endsWith(".syphon") && !path.endsWith(".xml")) {
                // Appends the default extension.
                path += ".syphon";
            }
            // The saved file and the linked file both use the normalized path.
            file = new java.io.File(path);

            try {
                // Writes the profile that was built before the dialog opened.
                ProfileXmlManager.saveProfile(cfg, file);
                // Recent entry, with "MULTI" when the profile has no database type.
                com.valbetia.dbtools.datasyphon.core.engine.RecentProfileManager.addRecentProfile(
                        cfg.getProfileName(),
                        file.getAbsolutePath(),
                        cfg.getDatabaseType() != null ? cfg.getDatabaseType().name() : "MULTI"
                );
                // Snapshot the clean state, then register the active profile file, whose listener
                // redraws the header badge against that snapshot.
                snapshotCurrentState();
                // From now on, direct saves overwrite this file.
                setCurrentProfileFile(file);

                // Logs the full path.
                logger.info("[ACTION] Saved Profile Configuration to file: {}", file.getAbsolutePath());
                ConsoleLogger.success("Saved Profile to: " + file.getName());
                // Success.
                return true;
            } catch (Exception ex) {
                // The stack trace goes to the log.
                logger.error("[ACTION] Failed to save profile to file: {}", file.getAbsolutePath(), ex);
                // A non-modal error alert.
                Alert alert = new Alert(Alert.AlertType.ERROR, "Error: " + ex.getMessage());
                DialogHelper.styleAlert(alert);
                alert.show();
                // The file link and the snapshot are unchanged.
                return false;
            }
        }
        // Cancelled dialog.
        return false;
    }

    /**
     * เปิดหน้าต่าง Profile Manager.
     */
    public void openManageProfilesDialog() {
        // Needs the container to be in a window, since getScene() has no null check; the dialog
        // can read the live profile and load one back through applyProfile with its file.
        ProfileManagerDialog.show(
                getScene().getWindow(),
                this::buildCurrentProfile,
                (cfg, f) -> applyProfile(cfg, f)
        );
    }

    // ====================================================
    // ==== Getters for Child Controller Components ====
    // ====================================================

    public ConnectionView getConnectionView() { return connectionView; }
    /**
     * The getters return the live views, not copies.
     */
    public SchemaSelectionView getSchemaView() { return schemaView; }
    public RuleBuilderView getRuleView() { return ruleView; }
    public WorkingSummaryView getSummaryView() { return summaryView; }
    public ExecutionDashboardView getExecutionView() { return executionView; }
    public EndingView getEndingView() { return endingView; }
    public HelpSidePanel getHelpSidePanel() { return helpSidePanel; }
    /**
     * Returns the 0-based step index.
     */
    public int getCurrentStep() { return currentStep.get(); }
}
