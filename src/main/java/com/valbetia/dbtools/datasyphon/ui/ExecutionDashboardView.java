/*
 * Shows and drives one database copy run. The constructor lays out a configuration summary, two
 * progress bars, the start/pause/resume/cancel controls and a log console. Starting a run reads
 * the choices held by the connection, schema and rule views into a CopyTaskConfig, hands that
 * config to an engine from CopyEngineFactory, and runs the engine on a daemon thread. The engine
 * reports back through onProgressReceived, which moves each update onto the JavaFX thread with
 * Platform.runLater before it touches any control. The fields currentEngine and startTime tie the
 * start of a run to the control buttons and to the final summary, which goes either to a
 * registered callback or into an alert.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.database.common.engine.CopyEngine;
import com.valbetia.dbtools.datasyphon.core.database.common.engine.CopyEngineFactory;
import com.valbetia.dbtools.datasyphon.core.engine.CopyProgressEvent;
import com.valbetia.dbtools.datasyphon.core.engine.CopyTaskConfig;
import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;
import com.valbetia.dbtools.datasyphon.ui.util.DialogHelper;

import java.time.Duration;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends VBox so the four sections stack from top to bottom. The caller supplies the three views,
 * and their state is read again at each start and each summary refresh.
 */
public class ExecutionDashboardView extends VBox {

    private static final Logger logger = LoggerFactory.getLogger(ExecutionDashboardView.class);

    /**
     * Supplies the source and target connection configs. The target's database type decides
     * whether the Oracle varchar badge appears.
     */
    private final ConnectionView connectionView;
    /**
     * Holds the conflict mode, varchar semantics, scope flags and selected object lists that both
     * the summary badges and the task config are built from.
     */
    private final SchemaSelectionView schemaView;
    /**
     * Used only at start, to build the rule profile for the task.
     */
    private final RuleBuilderView ruleView;

    // UI Elements
    private final ProgressBar overallProgressBar = new ProgressBar(0.0);
    /**
     * resetDashboard restores this initial text. Progress events replace it with a plain
     * percentage or with a percentage plus table counts.
     */
    private final Label overallProgressLabel = new Label("0% (0 / 0)");
    private final ProgressBar tableProgressBar = new ProgressBar(0.0);
    private final Label tableProgressLabel = new Label("0");
    /**
     * Carries a translated status while idle. A run unbinds it so that progress events can set
     * plain text.
     */
    private final Label currentTableLabel = new Label();
    /**
     * Title above the second bar. Progress events swap its translated default for a phase title:
     * table data, DDL or an object kind.
     */
    private final Label tableTitle = new Label();
    
    /**
     * Wrapping row with 6px gaps, emptied and refilled by refreshConfigurationSummary.
     */
    private final javafx.scene.layout.FlowPane strategyScopePane = new javafx.scene.layout.FlowPane(6, 6);
    /**
     * Shows the engine's overall copied row count, formatted with grouping separators.
     */
    private final Label totalRowsCounterLabel = new Label("0");
    private final TextArea logArea = new TextArea();
    private final Button startBtn = new Button();
    private final Button pauseBtn = new Button();
    private final Button resumeBtn = new Button();
    private final Button cancelBtn = new Button();

    /**
     * Timestamp prefix for each line in the on-screen log console.
     */
    private static final java.time.format.DateTimeFormatter TIME_FMT =
            java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Engine of the latest run. It is set at start and never cleared, so the pause, resume and
     * cancel handlers and the final summary all work on the same instance.
     */
    private CopyEngine currentEngine;
    /**
     * Thread that runs currentEngine. It is a daemon thread, so an unfinished copy does not keep
     * the JVM alive on exit.
     */
    private Thread workerThread;
    private Runnable onHelpRequested;

    /**
     * Set just before the engine is created. The summary duration runs from here to the COMPLETED
     * or FAILED event.
     */
    private java.time.Instant startTime;
    /**
     * When set, this callback receives the summary in place of the built-in result alert.
     */
    private java.util.function.Consumer<ExecutionSummaryData> onExecutionFinished;
    /**
     * Read twice: once at start for the task config, and once at finish for the summary's
     * originProfile.
     */
    private java.util.function.Supplier<FullProfileConfig> currentProfileSupplier;
    private java.util.function.Supplier<java.io.File> currentProfileFileSupplier;

    public ExecutionDashboardView(ConnectionView connectionView, SchemaSelectionView schemaView, RuleBuilderView ruleView) {
        this.connectionView = connectionView;
        this.schemaView = schemaView;
        this.ruleView = ruleView;

        this.setSpacing(10);
        this.setPadding(new Insets(12));

        // Shows the translated not-started status until a run begins.
        I18n.bind(currentTableLabel, "dash.status.not_started");

        // ----- Statistics Cards Row -----
        HBox statsRow = new HBox(10);
        
        // Strategy & Scope Card
        VBox cardStrategy = createStrategyScopeCard();

        // Core Action Status Card
        VBox cardActiveItem = createStatCard("dash.stat.active_item", currentTableLabel);

        // Total Rows Card
        VBox cardRows = createStatCard("dash.stat.total_rows", totalRowsCounterLabel);
        totalRowsCounterLabel.getStyleClass().addAll("title-3", "success");
        totalRowsCounterLabel.setStyle("-fx-font-family: 'JetBrains Mono', 'SF Mono', 'Menlo', 'Consolas', 'Prompt', 'IBM Plex Sans Thai', monospace; -fx-font-weight: bold;");
        currentTableLabel.getStyleClass().add("text-bold");
        currentTableLabel.setStyle("-fx-font-family: 'JetBrains Mono', 'SF Mono', 'Menlo', 'Consolas', 'Prompt', 'IBM Plex Sans Thai', monospace; -fx-font-size: 13px;");

        // The strategy and active-item cards share the spare width. The row counter card does not
        // grow and keeps at least 140px.
        HBox.setHgrow(cardStrategy, Priority.ALWAYS);
        HBox.setHgrow(cardActiveItem, Priority.ALWAYS);
        HBox.setHgrow(cardRows, Priority.NEVER);
        cardRows.setMinWidth(140);

        statsRow.getChildren().addAll(cardStrategy, cardActiveItem, cardRows);
        // Fills the badges once so the strategy card shows the current choices before any outside
        // refresh. strategyScopePane is already inside cardStrategy at this point.
        refreshConfigurationSummary();

        // ----- Progress Bars Card -----
        VBox progressCard = new VBox(6);
        progressCard.getStyleClass().add("card");
        progressCard.setPadding(new Insets(8, 12, 8, 12));

        HBox overallHeader = new HBox(8);
        overallHeader.setAlignment(Pos.CENTER_LEFT);
        Label overallTitle = new Label();
        I18n.bind(overallTitle, "dash.overall.progress");
        overallTitle.getStyleClass().add("text-bold");
        overallProgressLabel.setStyle("-fx-font-family: 'JetBrains Mono', 'SF Mono', 'Menlo', 'Consolas', 'Prompt', 'IBM Plex Sans Thai', monospace; -fx-font-size: 12.5px;");
        overallHeader.getChildren().addAll(overallTitle, overallProgressLabel);
        // An unlimited max width lets the bar stretch across the card instead of staying at its
        // preferred width.
        overallProgressBar.setMaxWidth(Double.MAX_VALUE);

        HBox tableHeader = new HBox(8);
        tableHeader.setAlignment(Pos.CENTER_LEFT);
        I18n.bind(tableTitle, "dash.table.progress");
        tableTitle.getStyleClass().add("text-muted");
        tableProgressLabel.setStyle("-fx-font-family: 'JetBrains Mono', 'SF Mono', 'Menlo', 'Consolas', 'Prompt', 'IBM Plex Sans Thai', monospace; -fx-font-size: 12.5px;");
        tableHeader.getChildren().addAll(tableTitle, tableProgressLabel);
        tableProgressBar.setMaxWidth(Double.MAX_VALUE);

        progressCard.getChildren().addAll(overallHeader, overallProgressBar, tableHeader, tableProgressBar);

        // ----- Control Buttons Bar -----
        HBox ctrlBar = new HBox(8);
        ctrlBar.setAlignment(Pos.CENTER_LEFT);

        I18n.bind(startBtn, "dash.btn.start");
        startBtn.getStyleClass().addAll("success");
        // startCopyProcess validates the scope before it disables anything, so a rejected start
        // leaves the buttons unchanged.
        startBtn.setOnAction(e -> startCopyProcess());

        I18n.bind(pauseBtn, "dash.btn.pause");
        pauseBtn.getStyleClass().addAll("button-outlined", "warning");
        // Pause, resume and cancel start disabled, and startCopyProcess enables them. Before any
        // run their handlers also check for a null engine and do nothing.
        pauseBtn.setDisable(true);
        // Only sets the engine's pause flag and swaps which of pause and resume is enabled. How
        // quickly copying actually stops depends on the engine.
        pauseBtn.setOnAction(e -> {
            if (currentEngine != null) {
                logger.info("[ACTION] Replication process paused by user");
                currentEngine.setPaused(true);
                pauseBtn.setDisable(true);
                resumeBtn.setDisable(false);
                logMessage("Replication process paused.");
            }
        });

        I18n.bind(resumeBtn, "dash.btn.resume");
        resumeBtn.getStyleClass().addAll("button-outlined", "success");
        resumeBtn.setDisable(true);
        resumeBtn.setOnAction(e -> {
            if (currentEngine != null) {
                logger.info("[ACTION] Replication process resumed by user");
                currentEngine.setPaused(false);
                pauseBtn.setDisable(false);
                resumeBtn.setDisable(true);
                logMessage("Replication process resumed.");
            }
        });

        I18n.bind(cancelBtn, "dash.btn.cancel");
        cancelBtn.getStyleClass().addAll("button-outlined", "danger");
        cancelBtn.setDisable(true);
        // Asks for confirmation in a blocking dialog. Only the yes button cancels; choosing no or
        // closing the dialog keeps the run going. The buttons are not reset here, because that
        // happens when the engine reports COMPLETED or FAILED.
        cancelBtn.setOnAction(e -> {
            if (currentEngine != null) {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle(I18n.get("dialog.cancel.title"));
                alert.setHeaderText(null);
                alert.setContentText(I18n.get("dialog.cancel.exec.confirm"));
                javafx.scene.control.ButtonType yesBtn = new javafx.scene.control.ButtonType(I18n.get("dialog.confirm.yes"), javafx.scene.control.ButtonBar.ButtonData.OK_DONE);
                javafx.scene.control.ButtonType noBtn = new javafx.scene.control.ButtonType(I18n.get("dialog.confirm.no"), javafx.scene.control.ButtonBar.ButtonData.CANCEL_CLOSE);
                alert.getButtonTypes().setAll(yesBtn, noBtn);
                DialogHelper.styleAlert(alert);
                java.util.Optional<javafx.scene.control.ButtonType> res = alert.showAndWait();
                if (res.isPresent() && res.get() == yesBtn) {
                    logger.info("[ACTION] Replication process cancelled by user");
                    currentEngine.cancel();
                    logMessage("Cancelling replication process...");
                }
            }
        });

        Button clearLogBtn = new Button();
        I18n.bind(clearLogBtn, "dash.btn.clear_log");
        clearLogBtn.getStyleClass().add("button-outlined");
        // Clears only the on-screen console. Lines already sent to SLF4J and ConsoleLogger remain,
        // and a summary built later captures only the text left in the area.
        clearLogBtn.setOnAction(e -> {
            logger.info("[ACTION] Execution log cleared by user");
            logArea.clear();
        });

        Region ctrlSpacer = new Region();
        HBox.setHgrow(ctrlSpacer, Priority.ALWAYS);

        // Contextual Help Button
        Button helpBtn = new Button("", new FontIcon(Feather.HELP_CIRCLE));
        helpBtn.getStyleClass().addAll("button-outlined");
        helpBtn.setStyle("-fx-padding: 5px 9px;");
        helpBtn.setTooltip(new javafx.scene.control.Tooltip("View Guide & Help (คู่มือการใช้งาน)"));
        // The help action is optional. Without a registered runnable the button does nothing.
        helpBtn.setOnAction(e -> {
            if (onHelpRequested != null) {
                onHelpRequested.run();
            }
        });

        // The growing spacer pushes the help button to the far right of the bar.
        ctrlBar.getChildren().addAll(startBtn, pauseBtn, resumeBtn, cancelBtn, new Separator(javafx.geometry.Orientation.VERTICAL), clearLogBtn, ctrlSpacer, helpBtn);

        // ----- Execution Log Console Card -----
        VBox logCard = new VBox(6);
        logCard.getStyleClass().add("card");
        logCard.setPadding(new Insets(8, 12, 8, 12));
        // The log card takes the remaining vertical space, and the log area inside it grows to
        // fill the card.
        VBox.setVgrow(logCard, Priority.ALWAYS);

        Label logTitle = new Label();
        I18n.bind(logTitle, "dash.log.title");
        logTitle.getStyleClass().addAll("text-bold");
        logTitle.setStyle("-fx-font-size: 12px;");

        // Read-only, so only logMessage and the clear button change its content.
        logArea.setEditable(false);
        logArea.getStyleClass().add("log-console");
        VBox.setVgrow(logArea, Priority.ALWAYS);

        logCard.getChildren().addAll(logTitle, logArea);

        // Fixed top-to-bottom order: summary cards, progress bars, controls, log.
        this.getChildren().addAll(statsRow, progressCard, ctrlBar, logCard);
    }

    /**
     * Puts a muted translated title above a value label. The caller keeps the value label as a
     * field and updates it directly.
     */
    private VBox createStatCard(String titleKey, Label valueLabel) {
        VBox card = new VBox(4);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(8, 12, 8, 12));
        Label t = new Label();
        I18n.bind(t, titleKey);
        t.getStyleClass().add("text-muted");
        t.setStyle("-fx-font-size: 11px;");
        card.getChildren().addAll(t, valueLabel);
        return card;
    }

    /**
     * Uses the shared strategyScopePane rather than a new pane, so refreshConfigurationSummary can
     * refill the badges without rebuilding the card.
     */
    private VBox createStrategyScopeCard() {
        VBox card = new VBox(4);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(8, 12, 8, 12));
        Label t = new Label();
        I18n.bind(t, "dash.stat.strategy_scope");
        t.getStyleClass().add("text-muted");
        t.setStyle("-fx-font-size: 11px;");
        strategyScopePane.setAlignment(Pos.CENTER_LEFT);
        card.getChildren().addAll(t, strategyScopePane);
        return card;
    }

    /**
     * Rebuilds the badge row from the current state of the schema and connection views. The
     * conflict mode comes first, then the Oracle varchar semantics, then one chip per enabled
     * scope. startCopyProcess and resetDashboard also call this method.
     */
    public void refreshConfigurationSummary() {
        // Clearing first means repeated calls replace the badges rather than stacking duplicates.
        strategyScopePane.getChildren().clear();

        if (schemaView == null) return;

        // 1. Conflict mode badge
        com.valbetia.dbtools.datasyphon.core.model.ConflictMode mode = schemaView.getConflictMode();
        if (mode != null) {
            Label modeBadge = new Label(mode.getDescription());
            modeBadge.getStyleClass().add("technical-badge");
            // Drop-and-recreate is colored as danger, truncate-only as warning and skip-existing
            // as accent. Any other mode keeps only the badge style class.
            switch (mode) {
                case DROP_AND_RECREATE -> modeBadge.setStyle("-fx-background-color: -color-danger-subtle; -fx-text-fill: -color-danger-fg; -fx-border-color: -color-danger-emphasis; -fx-border-width: 1px; -fx-border-radius: 4px; -fx-padding: 2px 8px; -fx-font-weight: bold; -fx-font-size: 11px;");
                case TRUNCATE_ONLY -> modeBadge.setStyle("-fx-background-color: -color-warning-subtle; -fx-text-fill: -color-warning-fg; -fx-border-color: -color-warning-emphasis; -fx-border-width: 1px; -fx-border-radius: 4px; -fx-padding: 2px 8px; -fx-font-weight: bold; -fx-font-size: 11px;");
                case SKIP_EXISTING -> modeBadge.setStyle("-fx-background-color: -color-accent-subtle; -fx-text-fill: -color-accent-fg; -fx-border-color: -color-accent-emphasis; -fx-border-width: 1px; -fx-border-radius: 4px; -fx-padding: 2px 8px; -fx-font-weight: bold; -fx-font-size: 11px;");
                default -> {}
            }
            strategyScopePane.getChildren().add(modeBadge);
        }

        // 2. Oracle Varchar Semantics badge
        if (connectionView != null && connectionView.getTargetConfig() != null && 
            connectionView.getTargetConfig().getDatabaseType() == DatabaseType.ORACLE && 
            schemaView.getVarcharSemantics() != null) {
            // This badge appears only when the target type is ORACLE and a semantics value is
            // chosen. A null connection view or target config skips it.
            Label vcBadge = new Label(schemaView.getVarcharSemantics().getLabel());
            vcBadge.getStyleClass().add("technical-badge");
            vcBadge.setStyle("-fx-background-color: -color-neutral-subtle; -fx-text-fill: -color-fg-default; -fx-border-color: -color-border-default; -fx-border-width: 1px; -fx-border-radius: 4px; -fx-padding: 2px 8px; -fx-font-size: 11px;");
            strategyScopePane.getChildren().add(vcBadge);
        }

        // 3. Scope chips
        if (schemaView.isCopyStructure()) {
            strategyScopePane.getChildren().add(createScopeTag(I18n.get("dash.scope.structure")));
        }
        if (schemaView.isCopyData()) {
            // A null selection list counts as 0. With data copy on and five tables selected, the
            // chip shows the translated data label followed by " (5)".
            int tblCount = (schemaView.getSelectedTables() != null) ? schemaView.getSelectedTables().size() : 0;
            strategyScopePane.getChildren().add(createScopeTag(I18n.get("dash.scope.data") + " (" + tblCount + ")"));
        }
        if (schemaView.isCopyViews()) {
            int count = (schemaView.getSelectedViews() != null) ? schemaView.getSelectedViews().size() : 0;
            strategyScopePane.getChildren().add(createScopeTag(I18n.get("dash.scope.views") + " (" + count + ")"));
        }
        if (schemaView.isCopySequences()) {
            int count = (schemaView.getSelectedSequences() != null) ? schemaView.getSelectedSequences().size() : 0;
            strategyScopePane.getChildren().add(createScopeTag(I18n.get("dash.scope.sequences") + " (" + count + ")"));
        }
        if (schemaView.isCopyTriggers()) {
            int count = (schemaView.getSelectedTriggers() != null) ? schemaView.getSelectedTriggers().size() : 0;
            strategyScopePane.getChildren().add(createScopeTag(I18n.get("dash.scope.triggers") + " (" + count + ")"));
        }
        if (schemaView.isCopyRoutines()) {
            int count = (schemaView.getSelectedRoutines() != null) ? schemaView.getSelectedRoutines().size() : 0;
            strategyScopePane.getChildren().add(createScopeTag(I18n.get("dash.scope.routines") + " (" + count + ")"));
        }

    }

    /**
     * Muted, smaller badge used for scope chips, in contrast to the colored conflict-mode badge.
     */
    private Label createScopeTag(String text) {
        Label tag = new Label(text);
        tag.getStyleClass().add("technical-badge");
        tag.setStyle("-fx-background-color: -color-bg-subtle; -fx-text-fill: -color-fg-muted; -fx-border-color: -color-border-subtle; -fx-border-width: 1px; -fx-border-radius: 4px; -fx-padding: 2px 6px; -fx-font-size: 10.5px;");
        return tag;
    }

    /**
     * Validates the scope, copies every choice into a new CopyTaskConfig, switches the controls to
     * the running state and starts the engine thread. A failed check shows a non-blocking warning
     * and returns before any state changes.
     */
    private void startCopyProcess() {
        // Refreshes the badges so the summary matches the config that is about to be built.
        refreshConfigurationSummary();

        // A null selection becomes an empty list, so the isEmpty check and the logged size are
        // both safe to call.
        List<TableMetadata> selectedTables = schemaView.getSelectedTables() != null ? schemaView.getSelectedTables() : List.of();
        boolean isTableNeeded = schemaView.isCopyStructure() || schemaView.isCopyData();
        boolean anyScopeSelected = isTableNeeded || schemaView.isCopyViews() || schemaView.isCopySequences() || schemaView.isCopyTriggers() || schemaView.isCopyRoutines();

        // Structure or data copy needs at least one table. This check runs before the no-scope
        // check, so with structure selected and no tables the user sees the table warning.
        if (isTableNeeded && selectedTables.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING, I18n.get("dash.alert.select_tables"));
            DialogHelper.styleAlert(alert);
            alert.show();
            return;
        }
        if (!anyScopeSelected) {
            Alert alert = new Alert(Alert.AlertType.WARNING, I18n.get("wizard.val.no_scope_selected"));
            DialogHelper.styleAlert(alert);
            alert.show();
            return;
        }

        // Setup copy task configuration
        CopyTaskConfig taskConfig = new CopyTaskConfig();
        taskConfig.setSourceConfig(connectionView.getSourceConfig());
        taskConfig.setTargetConfig(connectionView.getTargetConfig());
        taskConfig.setConflictMode(schemaView.getConflictMode());
        taskConfig.setVarcharSemantics(schemaView.getVarcharSemantics());
        taskConfig.setSelectedTables(selectedTables);
        // The rule profile is captured from the rule view at this moment. Later edits in that view
        // do not reach a running task.
        taskConfig.setRuleProfile(ruleView.buildProfileFromUI());
        taskConfig.setCopySchemaStructures(schemaView.isCopyStructure());
        taskConfig.setCopyData(schemaView.isCopyData());
        taskConfig.setCopyViews(schemaView.isCopyViews());
        taskConfig.setCopySequences(schemaView.isCopySequences());
        taskConfig.setCopyTriggers(schemaView.isCopyTriggers());
        taskConfig.setCopyProcedures(schemaView.isCopyRoutines());
        taskConfig.setSelectedViews(schemaView.getSelectedViews());
        taskConfig.setSelectedSequences(schemaView.getSelectedSequences());
        taskConfig.setSelectedTriggers(schemaView.getSelectedTriggers());
        taskConfig.setSelectedRoutines(schemaView.getSelectedRoutines());

        // Reset UI management state
        currentTableLabel.textProperty().unbind();
        startBtn.setDisable(true);
        pauseBtn.setDisable(false);
        resumeBtn.setDisable(true);
        cancelBtn.setDisable(false);

        totalRowsCounterLabel.setText("0");
        overallProgressBar.setProgress(0.0);
        tableProgressBar.setProgress(0.0);

        // Written before the engine starts, so these header lines come before any engine message
        // in the console.
        logMessage("=================== Starting Database Replication ===================");
        logMessage("Selected tables: " + selectedTables.size() + " tables");
        logMessage("Target conflict mode: " + taskConfig.getConflictMode().getDescription());
        if (taskConfig.getVarcharSemantics() != null) {
            logMessage("Oracle Varchar Semantics: " + taskConfig.getVarcharSemantics().getLabel());
        }

        // Both suppliers are optional. Without them the task config simply has no origin profile
        // or profile file.
        if (currentProfileSupplier != null) {
            taskConfig.setOriginProfile(currentProfileSupplier.get());
        }
        if (currentProfileFileSupplier != null) {
            taskConfig.setOriginProfileFile(currentProfileFileSupplier.get());
        }

        logger.info("[ACTION] Starting replication pipeline for {} tables (ConflictMode: {}, VarcharSemantics: {})",
                    selectedTables.size(), taskConfig.getConflictMode(), taskConfig.getVarcharSemantics());

        // Initialize engine worker thread
        startTime = java.time.Instant.now();
        // Progress goes to onProgressReceived, and errors during the copy are passed to
        // DialogHelper.showErrorResolutionDialog. The engine is stored first so the control
        // handlers can reach it.
        currentEngine = CopyEngineFactory.createEngine(taskConfig, this::onProgressReceived, DialogHelper::showErrorResolutionDialog);
        // The engine is the thread's Runnable. The thread name makes the worker easy to spot in
        // thread dumps and logs.
        workerThread = new Thread(currentEngine, "DB-Copier-Worker");
        workerThread.setDaemon(true);
        workerThread.start();
    }

    /**
     * Called by the engine once per event, from whatever thread it uses. All work is deferred to
     * the JavaFX thread, so updates run in the order of their runLater calls. Each step reacts
     * only to the fields it needs: message, status text, overall bar, phase bar, row counter, then
     * completion.
     */
    private void onProgressReceived(CopyProgressEvent e) {
        Platform.runLater(() -> {
            // Append log line
            if (e.getMessage() != null) {
                logMessage(e.getMessage());
            }

            // Update status text
            if (e.getCurrentAction() != null) {
                // The current action wins over the table name. Without an action, table ORDERS at
                // index 3 of 12 shows "ORDERS (3/12)".
                currentTableLabel.setText(e.getCurrentAction());
            } else if (e.getCurrentTable() != null) {
                currentTableLabel.setText(e.getCurrentTable() + " (" + e.getCurrentTableIndex() + "/" + e.getTotalTables() + ")");
            }

            // Update Progress Bars
            if (e.getOverallProgress() >= 0.0) {
                // A negative overall progress means the engine gave none. Values are capped, so
                // 1.02 shows a full bar and "100.0%".
                double overallP = Math.min(1.0, e.getOverallProgress());
                overallProgressBar.setProgress(overallP);
                overallProgressLabel.setText(String.format("%.1f%%", overallP * 100.0));
            } else if (e.getTotalTables() > 0) {
                // Falls back to the fraction of tables done: index 3 of 12 gives 0.25 and "25.0%
                // (3 / 12 tables)".
                double overallP = (double) e.getCurrentTableIndex() / e.getTotalTables();
                overallProgressBar.setProgress(overallP);
                overallProgressLabel.setText(String.format("%.1f%% (%d / %d tables)", overallP * 100.0, e.getCurrentTableIndex(), e.getTotalTables()));
            }

            // Dynamically update the table/phase progress bar title and label
            if (e.getType() == CopyProgressEvent.EventType.TABLE_STARTED || 
                e.getType() == CopyProgressEvent.EventType.TABLE_PROGRESS || 
                e.getType() == CopyProgressEvent.EventType.TABLE_COMPLETED) {
                
                // Drops the default translated title binding so that the phase title can be set as
                // plain text.
                tableTitle.textProperty().unbind();
                tableTitle.setText(I18n.get("dash.progress.table_data"));
                if (e.getCurrentTableTotalRows() > 0) {
                    // For 1,500 of 6,000 rows this gives 0.25, shown as "1,500 / 6,000 rows
                    // (25.0%)" with locale grouping. The bar value is capped at 1.0.
                    double tableP = (double) e.getCurrentTableCopiedRows() / e.getCurrentTableTotalRows();
                    tableProgressBar.setProgress(Math.min(1.0, tableP));
                    tableProgressLabel.setText(String.format("%,d / %,d rows (%.1f%%)", 
                            e.getCurrentTableCopiedRows(), e.getCurrentTableTotalRows(), tableP * 100.0));
                } else if (e.getCurrentTableCopiedRows() > 0) {
                    // -1.0 puts the ProgressBar in its indeterminate state. It is used when rows
                    // are flowing but the table's total is unknown.
                    tableProgressBar.setProgress(-1.0);
                    tableProgressLabel.setText(String.format("%,d rows", e.getCurrentTableCopiedRows()));
                } else {
                    tableProgressBar.setProgress(0.0);
                    tableProgressLabel.setText("0 rows");
                }
            } else if (e.getType() == CopyProgressEvent.EventType.SCHEMA_STEP) {
                tableTitle.textProperty().unbind();
                tableTitle.setText(I18n.get("dash.progress.table_ddl"));
                if (e.getTotalTables() > 0) {
                    // Schema steps reuse the table index and total fields as a DDL step count.
                    // Index 5 of 20 gives a quarter-filled bar.
                    double p = (double) e.getCurrentTableIndex() / e.getTotalTables();
                    tableProgressBar.setProgress(Math.min(1.0, p));
                    tableProgressLabel.setText(String.format("%d / %d tables (%.1f%%)", e.getCurrentTableIndex(), e.getTotalTables(), p * 100.0));
                } else {
                    tableProgressBar.setProgress(-1.0);
                    tableProgressLabel.setText(e.getCurrentTableIndex() + " tables");
                }
            } else if (e.getType() == CopyProgressEvent.EventType.OBJECTS_STEP) {
                tableTitle.textProperty().unbind();
                // Picks the title by lowercase keyword, and the first match wins in the order
                // view, sequence, trigger, then routine/procedure/function. For example, "Creating
                // trigger on view" picks the views title. A null or unmatched action gets the
                // generic objects title.
                String action = e.getCurrentAction() != null ? e.getCurrentAction().toLowerCase() : "";
                if (action.contains("view")) {
                    tableTitle.setText(I18n.get("dash.progress.views"));
                } else if (action.contains("sequence")) {
                    tableTitle.setText(I18n.get("dash.progress.sequences"));
                } else if (action.contains("trigger")) {
                    tableTitle.setText(I18n.get("dash.progress.triggers"));
                } else if (action.contains("routine") || action.contains("procedure") || action.contains("function")) {
                    tableTitle.setText(I18n.get("dash.progress.routines"));
                } else {
                    tableTitle.setText(I18n.get("dash.progress.objects"));
                }
                // Index and total here count objects in the current step. A zero total switches to
                // an indeterminate bar with only the index shown.
                if (e.getTotalTables() > 0) {
                    double p = (double) e.getCurrentTableIndex() / e.getTotalTables();
                    tableProgressBar.setProgress(Math.min(1.0, p));
                    tableProgressLabel.setText(String.format("%d / %d (%.1f%%)", e.getCurrentTableIndex(), e.getTotalTables(), p * 100.0));
                } else {
                    tableProgressBar.setProgress(-1.0);
                    tableProgressLabel.setText(String.valueOf(e.getCurrentTableIndex()));
                }
            }

            // Update Row Summary; log events carry no counters.
            if (e.getType() != CopyProgressEvent.EventType.LOG_MESSAGE) {
                // Every event other than a log message updates the counter, including terminal
                // events, so the last count stays visible after the run.
                totalRowsCounterLabel.setText(String.format("%,d", e.getOverallCopiedRows()));
            }

            // Handle completion or failure
            if (e.getType() == CopyProgressEvent.EventType.COMPLETED || e.getType() == CopyProgressEvent.EventType.FAILED) {
                // Both terminal events return the controls to idle. No other event re-enables the
                // start button.
                startBtn.setDisable(false);
                pauseBtn.setDisable(true);
                resumeBtn.setDisable(true);
                cancelBtn.setDisable(true);

                if (onExecutionFinished != null) {
                    ExecutionSummaryData summary = new ExecutionSummaryData();
                    // Success needs a COMPLETED event and no failed objects on that event. A
                    // completed run that lists failures is reported as unsuccessful.
                    summary.success = (e.getType() == CopyProgressEvent.EventType.COMPLETED) && (e.getFailedObjects() == null || e.getFailedObjects().isEmpty());
                    summary.totalRows = e.getOverallCopiedRows();
                    summary.processedTables = e.getCurrentTableIndex();
                    summary.totalTables = e.getTotalTables();
                    // If startTime is unset, the duration falls back to zero.
                    summary.duration = (startTime != null) ? Duration.between(startTime, java.time.Instant.now()) : Duration.ZERO;
                    summary.message = e.getMessage();
                    // Includes this event's own message, which was appended at the top of this
                    // same runnable.
                    summary.fullLog = logArea.getText();
                    // Prefers the engine's failed-object list when it is non-empty, then the
                    // event's list, then an empty list. The summary therefore never holds null
                    // here.
                    summary.failedObjects = (currentEngine != null && !currentEngine.getFailedObjects().isEmpty()) ? currentEngine.getFailedObjects() : ((e.getFailedObjects() != null) ? e.getFailedObjects() : List.of());
                    summary.rerunProfileFile = (currentEngine != null) ? currentEngine.getAutoSavedRerunProfileFile() : null;
                    summary.errorReportFile = (currentEngine != null) ? currentEngine.getAutoSavedErrorReportFile() : null;
                    // Read again now, so the summary carries the profile as the supplier returns
                    // it at the end of the run.
                    summary.originProfile = (currentProfileSupplier != null) ? currentProfileSupplier.get() : null;

                    onExecutionFinished.accept(summary);
                } else {
                    // Without a callback, a built-in alert shows the result: information styled as
                    // success on COMPLETED, and an error alert otherwise.
                    Alert.AlertType alertType = e.getType() == CopyProgressEvent.EventType.COMPLETED ? Alert.AlertType.INFORMATION : Alert.AlertType.ERROR;
                    Alert summaryAlert = new Alert(alertType, e.getMessage());
                    summaryAlert.setTitle(I18n.get("dash.summary.title"));
                    summaryAlert.setHeaderText(e.getType() == CopyProgressEvent.EventType.COMPLETED ? I18n.get("dash.summary.success") : I18n.get("dash.summary.error"));
                    if (e.getType() == CopyProgressEvent.EventType.COMPLETED) {
                        DialogHelper.styleSuccessAlert(summaryAlert);
                    } else {
                        DialogHelper.styleAlert(summaryAlert);
                    }
                    summaryAlert.show();
                }
            }
        });
    }

    /**
     * Plain mutable carrier, filled once per finished run in onProgressReceived and handed to
     * onExecutionFinished.
     */
    public static class ExecutionSummaryData {
        public boolean success;
        public long totalRows;
        public int processedTables;
        public int totalTables;
        public Duration duration;
        public String message;
        public String fullLog;
        public List<com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry> failedObjects;
        public java.io.File rerunProfileFile;
        public java.io.File errorReportFile;
        public FullProfileConfig originProfile;
    }

    /**
     * Either supplier may be null. Each one is then skipped both at start and in the summary.
     */
    public void setProfileSuppliers(java.util.function.Supplier<FullProfileConfig> profileSupplier, java.util.function.Supplier<java.io.File> fileSupplier) {
        this.currentProfileSupplier = profileSupplier;
        this.currentProfileFileSupplier = fileSupplier;
    }

    /**
     * Passing null restores the built-in result alert.
     */
    public void setOnExecutionFinished(java.util.function.Consumer<ExecutionSummaryData> callback) {
        this.onExecutionFinished = callback;
    }

    /**
     * Takes the same path as the start button, including the validation warnings.
     */
    public void triggerStartCopy() {
        startCopyProcess();
    }

    /**
     * Restores the idle layout and texts and empties the console. Only UI state is reset;
     * currentEngine and workerThread are left as they are.
     */
    public void resetDashboard() {
        logger.info("[ACTION] Dashboard reset to initial state");
        startBtn.setDisable(false);
        pauseBtn.setDisable(true);
        resumeBtn.setDisable(true);
        cancelBtn.setDisable(true);

        totalRowsCounterLabel.setText("0");
        overallProgressBar.setProgress(0.0);
        overallProgressLabel.setText("0% (0 / 0)");
        tableProgressBar.setProgress(0.0);
        tableProgressLabel.setText("0");
        // Drops any plain-text title set by progress events, then puts back the default translated
        // title.
        tableTitle.textProperty().unbind();
        I18n.bind(tableTitle, "dash.table.progress");
        logArea.clear();

        setStatus(currentTableLabel, "dash.status.not_started");

        refreshConfigurationSummary();
    }

    /**
     * Replaces any existing binding or plain text with a translated binding for the key and
     * arguments, so the label follows later I18n changes.
     */
    private void setStatus(Label label, String key, Object... args) {
        label.textProperty().unbind();
        label.textProperty().bind(I18n.createStringBinding(key, args));
    }

    /**
     * Sends each message to three places: SLF4J, the on-screen console with an HH:mm:ss prefix,
     * and ConsoleLogger. It appends to the TextArea, so callers must be on the JavaFX thread, as
     * the button handlers and the runLater block are.
     */
    private void logMessage(String msg) {
        logger.info("[EXECUTION] {}", msg);
        String line = "[" + java.time.LocalTime.now().format(TIME_FMT) + "] " + msg + "\n";
        logArea.appendText(line);
        ConsoleLogger.info("[Copy] " + msg);
    }

    /**
     * Stored for the help button. The runnable is called on the JavaFX thread each time the button
     * is pressed.
     */
    public void setOnHelpRequested(Runnable r) { this.onHelpRequested = r; }
}
