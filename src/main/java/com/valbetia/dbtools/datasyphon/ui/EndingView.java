/*
 * Shows the end-of-run screen: a success or failure header, a grid of rows, tables, duration and
 * status, an error card, a support block and action buttons. Callers pass results to
 * setSummaryData, which caches the failed objects, rerun profile file and error report file, then
 * hands the visible text to setSummary and decides whether the error card shows. Button handlers
 * read those cached fields later. The report button writes an HTML report to a temp file when none
 * exists and opens it, the folder button reveals the rerun file on a background thread, and the
 * other buttons run callbacks registered through setters.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.engine.ErrorReportGenerator;
import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import java.awt.Desktop;
import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A VBox whose children are built once in the constructor and only relabelled or shown and hidden
 * afterwards, so the same instance can present several runs in turn.
 */
public class EndingView extends VBox {
    private static final Logger logger = LoggerFactory.getLogger(EndingView.class);
    
    private final Label statusIcon;
    private final Label titleLabel;
    private final Label subLabel;

    /**
     * Value cells of the metrics grid, which setSummary overwrites; their constructor texts are
     * placeholders shown until the first summary arrives.
     */
    private final Label rowsVal;
    private final Label tablesVal;
    private final Label durationVal;
    private final Label statusVal;

    // Error/Warning tracking Card components
    private final VBox errorCard;
    private final Label errorTitleLabel;
    private final Label errorPathLabel;
    private final Button viewErrorReportBtn;
    private final Button openRerunFolderBtn;
    private final Button rerunNowBtn;

    private final Button saveProfileBtn;
    private final Button exportLogBtn;
    private final Button reRunBtn;
    private final Button newTaskBtn;

    /**
     * Callbacks are optional: each handler checks for null, so a click before the owner registers
     * one does nothing.
     */
    private Runnable onRestartAction;
    private Runnable onNewTaskAction;
    private Runnable onSaveProfileAction;
    private Consumer<File> onRerunProfileAction;
    /**
     * Text written by the export button; setSummary replaces it with the run's full log, and a
     * null log is exported as a fixed message.
     */
    private String logContent = "";

    /**
     * Never null, because setSummaryData swaps a missing list for an empty one; the error card
     * title, the report count and the generated report all rely on calling size() on it.
     */
    private List<FailedObjectEntry> lastFailedObjects = Collections.emptyList();
    /**
     * Read by the rerun-now and reveal-folder buttons; when non-null it also makes the error card
     * show even with no failed objects.
     */
    private File lastRerunProfileFile;
    /**
     * Starts as the file from the summary and is replaced by the generated temp report, so later
     * clicks reopen that file instead of writing a new one.
     */
    private File lastErrorReportFile;
    /**
     * Kept only for the report generator's profile name and totals; the null checks in
     * openErrorReport let the report be built before any summary has been set.
     */
    private ExecutionDashboardView.ExecutionSummaryData lastSummary;

    public EndingView() {
        setAlignment(Pos.CENTER);
        setSpacing(20);
        setPadding(new Insets(24, 40, 24, 40));

        statusIcon = new Label("✓");
        statusIcon.setStyle("-fx-font-size: 50px; -fx-font-weight: bold; -fx-padding: 6px;");
        statusIcon.getStyleClass().addAll("success");

        titleLabel = new Label();
        titleLabel.getStyleClass().addAll("title-1");

        subLabel = new Label();
        subLabel.getStyleClass().addAll("text-muted", "title-4");

        // Icon, title and subtitle stack in one centred column with 6 px between them.
        VBox headerBox = new VBox(6, statusIcon, titleLabel, subLabel);
        headerBox.setAlignment(Pos.CENTER);

        // Metrics Card
        VBox metricsCard = new VBox(12);
        metricsCard.getStyleClass().add("card");
        metricsCard.setPadding(new Insets(16, 20, 16, 20));
        metricsCard.setMaxWidth(680);

        // Two columns: a muted caption in column 0 and its value in column 1, one metric per row,
        // from rows at row 0 to status at row 3.
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(12);
        grid.setAlignment(Pos.CENTER);

        Label rLbl = new Label(); I18n.bind(rLbl, "ending.stat.rows"); rLbl.getStyleClass().add("text-muted");
        Label tLbl = new Label(); I18n.bind(tLbl, "ending.stat.tables"); tLbl.getStyleClass().add("text-muted");
        Label dLbl = new Label(); I18n.bind(dLbl, "ending.stat.duration"); dLbl.getStyleClass().add("text-muted");
        Label sLbl = new Label(); I18n.bind(sLbl, "ending.stat.status"); sLbl.getStyleClass().add("text-muted");

        rowsVal = new Label("0");
        rowsVal.getStyleClass().addAll("title-2", "success");
        rowsVal.setStyle("-fx-font-family: monospace; -fx-font-weight: bold;");

        tablesVal = new Label("0 / 0");
        tablesVal.getStyleClass().addAll("title-3");
        tablesVal.setStyle("-fx-font-family: monospace;");

        durationVal = new Label("00:00:00");
        durationVal.getStyleClass().addAll("title-3");
        durationVal.setStyle("-fx-font-family: monospace;");

        statusVal = new Label("-");
        statusVal.getStyleClass().addAll("title-4");
        statusVal.setStyle("-fx-font-family: monospace;");

        grid.add(rLbl, 0, 0); grid.add(rowsVal, 1, 0);
        grid.add(tLbl, 0, 1); grid.add(tablesVal, 1, 1);
        grid.add(dLbl, 0, 2); grid.add(durationVal, 1, 2);
        grid.add(sLbl, 0, 3); grid.add(statusVal, 1, 3);

        metricsCard.getChildren().add(grid);

        // 🔗 Setup error card UI
        errorCard = new VBox(12);
        errorTitleLabel = new Label();
        errorPathLabel = new Label();
        viewErrorReportBtn = new Button();
        openRerunFolderBtn = new Button();
        rerunNowBtn = new Button();
        setupErrorCard();

        // Action Buttons
        HBox btnBox = new HBox(12);
        btnBox.setAlignment(Pos.CENTER);

        saveProfileBtn = new Button();
        I18n.bind(saveProfileBtn, "ending.btn.save_profile");
        saveProfileBtn.getStyleClass().addAll("button-outlined", "accent");
        saveProfileBtn.setOnAction(e -> { if (onSaveProfileAction != null) onSaveProfileAction.run(); });

        exportLogBtn = new Button();
        I18n.bind(exportLogBtn, "ending.btn.export_log");
        exportLogBtn.getStyleClass().addAll("button-outlined");
        exportLogBtn.setOnAction(e -> exportLogToFile());

        reRunBtn = new Button();
        I18n.bind(reRunBtn, "ending.btn.restart");
        reRunBtn.getStyleClass().addAll("button-outlined");
        reRunBtn.setOnAction(e -> { if (onRestartAction != null) onRestartAction.run(); });

        newTaskBtn = new Button();
        I18n.bind(newTaskBtn, "ending.btn.new_task");
        newTaskBtn.getStyleClass().addAll("button-outlined", "success");
        newTaskBtn.setOnAction(e -> { if (onNewTaskAction != null) onNewTaskAction.run(); });

        // 🌟 Support & Sponsor Block
        HBox supportBox = new HBox(14);
        supportBox.setAlignment(Pos.CENTER);
        supportBox.setPadding(new Insets(10, 16, 10, 16));
        supportBox.getStyleClass().add("card");
        supportBox.setMaxWidth(680);
        supportBox.setStyle("-fx-background-color: -color-bg-subtle; -fx-border-color: -color-accent-subtle; -fx-border-width: 1px; -fx-border-radius: 6px; -fx-background-radius: 6px;");
        
        Label supportPrompt = new Label();
        I18n.bind(supportPrompt, "ending.support.prompt");
        supportPrompt.getStyleClass().addAll("text-muted");
        supportPrompt.setStyle("-fx-font-size: 13px;");
        
        Button supportBtn = new Button();
        I18n.bind(supportBtn, "ending.support.btn");
        supportBtn.setGraphic(new FontIcon(Feather.COFFEE));
        supportBtn.getStyleClass().addAll("button-outlined", "accent");
        supportBtn.setStyle("-fx-font-weight: bold; -fx-font-size: 12px;");
        
        supportBtn.setOnAction(e -> {
            // When the view is not yet in a scene, the dialog gets a null owner.
            Window owner = getScene() != null ? getScene().getWindow() : null;
            SupportDialog.show(owner);
        });
        
        supportBox.getChildren().addAll(supportPrompt, supportBtn);

        // 📖 Help Guide Button
        Button helpBtn = new Button("", new FontIcon(Feather.HELP_CIRCLE));
        helpBtn.getStyleClass().addAll("button-outlined");
        helpBtn.setStyle("-fx-padding: 8px 12px;");
        helpBtn.setTooltip(new Tooltip("View Guide & Help (คู่มือการใช้งาน)"));
        helpBtn.setOnAction(e -> {
            if (onHelpRequested != null) {
                onHelpRequested.run();
            }
        });

        btnBox.getChildren().addAll(saveProfileBtn, exportLogBtn, reRunBtn, newTaskBtn, helpBtn);

        // The error card is always a child; setupErrorCard makes it invisible and unmanaged, so it
        // takes no layout space until setSummaryData shows it.
        getChildren().addAll(headerBox, metricsCard, errorCard, supportBox, new Separator(), btnBox);
    }

    /**
     * Styles the card with a danger border and tint and starts it hidden. It then wires its three
     * buttons to the cached report and rerun files, so those buttons only work after
     * setSummaryData has run.
     */
    private void setupErrorCard() {
        errorCard.getStyleClass().add("card");
        errorCard.setPadding(new Insets(16));
        errorCard.setMaxWidth(680);
        errorCard.setStyle("-fx-border-color: -color-danger-emphasis; -fx-border-width: 1px; -fx-background-color: rgba(248, 81, 73, 0.08);");
        errorCard.setVisible(false);
        errorCard.setManaged(false);

        FontIcon alertIcon = new FontIcon(Feather.ALERT_TRIANGLE);
        alertIcon.setIconSize(18);
        alertIcon.getStyleClass().add("danger");

        errorTitleLabel.getStyleClass().addAll("title-4", "danger");

        HBox titleBox = new HBox(8, alertIcon, errorTitleLabel);
        titleBox.setAlignment(Pos.CENTER_LEFT);

        errorPathLabel.setStyle("-fx-font-family: monospace; -fx-font-size: 11.5px; -fx-text-fill: -color-fg-muted;");
        errorPathLabel.setWrapText(true);

        HBox actionsRow = new HBox(10);
        actionsRow.setAlignment(Pos.CENTER_LEFT);
        
        FontIcon reportIcon = new FontIcon(Feather.FILE_TEXT);
        reportIcon.setIconSize(15);
        viewErrorReportBtn.setGraphic(reportIcon);
        viewErrorReportBtn.getStyleClass().addAll("button-outlined", "danger");
        viewErrorReportBtn.setOnAction(e -> openErrorReport());

        FontIcon folderIcon = new FontIcon(Feather.FOLDER);
        folderIcon.setIconSize(15);
        openRerunFolderBtn.setGraphic(folderIcon);
        openRerunFolderBtn.getStyleClass().addAll("button-outlined");
        I18n.bind(openRerunFolderBtn, "ending.btn.open_rerun_folder");
        // Desktop.open blocks the FX thread for good on Linux, so the folder opens from its own
        // thread.
        openRerunFolderBtn.setOnAction(e -> new Thread(this::revealRerunFolderInFinder, "RevealRerunFolder").start());

        FontIcon rerunIcon = new FontIcon(Feather.REFRESH_CW);
        rerunIcon.setIconSize(15);
        rerunNowBtn.setGraphic(rerunIcon);
        rerunNowBtn.getStyleClass().addAll("success");
        I18n.bind(rerunNowBtn, "ending.btn.rerun_now");
        // Needs both the registered callback and a rerun profile file; if either is missing the
        // click is ignored. The button is also hidden whenever no rerun file exists.
        rerunNowBtn.setOnAction(e -> {
            if (onRerunProfileAction != null && lastRerunProfileFile != null) {
                onRerunProfileAction.accept(lastRerunProfileFile);
            }
        });

        actionsRow.getChildren().addAll(viewErrorReportBtn, openRerunFolderBtn, rerunNowBtn);
        errorCard.getChildren().addAll(titleBox, errorPathLabel, actionsRow);
    }

    /**
     * The summary must be non-null, because its fields are read directly. The cached files are
     * stored before setSummary runs, so the buttons already see the new run's values.
     */
    public void setSummaryData(ExecutionDashboardView.ExecutionSummaryData summary) {
        this.lastSummary = summary;
        this.lastFailedObjects = summary.failedObjects != null ? summary.failedObjects : Collections.emptyList();
        this.lastRerunProfileFile = summary.rerunProfileFile;
        this.lastErrorReportFile = summary.errorReportFile;

        setSummary(summary.success, summary.totalRows, summary.processedTables, summary.totalTables, summary.duration, summary.message, summary.fullLog);

        // The card shows when there are failed objects or a rerun profile. Example: 3 failed
        // objects and no rerun file shows the card with a count of 3, a fixed English message and
        // only the report button. A rerun file with 0 failures shows the card with the path and
        // all three buttons.
        if (!lastFailedObjects.isEmpty() || lastRerunProfileFile != null) {
            errorCard.setVisible(true);
            errorCard.setManaged(true);
            
            int failedCount = lastFailedObjects.size();
            errorTitleLabel.setText(I18n.get("ending.btn.view_error_report", failedCount));
            // The title and the report button are both filled from the same message key with the
            // failure count, so they state the same number.
            I18n.bind(viewErrorReportBtn, "ending.btn.view_error_report", failedCount);
            
            if (lastRerunProfileFile != null) {
                errorPathLabel.setText(I18n.get("ending.rerun.created_msg", lastRerunProfileFile.getAbsolutePath()));
                openRerunFolderBtn.setVisible(true);
                openRerunFolderBtn.setManaged(true);
                rerunNowBtn.setVisible(true);
                rerunNowBtn.setManaged(true);
            } else {
                errorPathLabel.setText("Errors encountered during execution.");
                openRerunFolderBtn.setVisible(false);
                openRerunFolderBtn.setManaged(false);
                rerunNowBtn.setVisible(false);
                rerunNowBtn.setManaged(false);
            }
        } else {
            // Hiding here also clears a card left visible by an earlier run with failures.
            errorCard.setVisible(false);
            errorCard.setManaged(false);
        }
    }

    /**
     * Can be called directly, without setSummaryData. It then updates only the header, metrics and
     * log text, and leaves the cached files and error card as they were.
     */
    public void setSummary(boolean success, long totalRows, int processedTables, int totalTables, Duration duration, String message, String fullLog) {
        this.logContent = fullLog;
        if (success) {
            statusIcon.setText("✓");
            // Removing the opposite class before adding this one means success and danger are
            // never applied together, even when one view shows a failed run and then a successful
            // one.
            statusIcon.getStyleClass().removeAll("danger");
            statusIcon.getStyleClass().add("success");
            
            I18n.bind(titleLabel, "ending.title");
            subLabel.setText(message != null ? message : "");
            subLabel.getStyleClass().removeAll("danger");
            subLabel.getStyleClass().add("success");
        } else {
            statusIcon.setText("✗");
            statusIcon.getStyleClass().removeAll("success");
            statusIcon.getStyleClass().add("danger");
            
            I18n.bind(titleLabel, "ending.title.failed");
            subLabel.setText(message != null ? message : "");
            subLabel.getStyleClass().removeAll("success");
            subLabel.getStyleClass().add("danger");
        }

        // The grouping separator follows the default locale; 1234567 prints as "1,234,567 rows"
        // under an English locale.
        rowsVal.setText(String.format("%,d rows", totalRows));
        tablesVal.setText(String.format("%d / %d tables", processedTables, totalTables));
        
        // Fractions of a second are dropped and a null duration counts as zero. Example: 3725 s
        // gives 1 h, 125 s remaining, so 2 min and 5 s, shown as 01:02:05. Hours are not wrapped
        // at 24, so 90000 s shows 25:00:00.
        long secs = duration != null ? duration.getSeconds() : 0;
        long hh = secs / 3600;
        long mm = (secs % 3600) / 60;
        long ss = secs % 60;
        durationVal.setText(String.format("%02d:%02d:%02d", hh, mm, ss));
        
        // The status text depends only on the success flag; a run that failed part way and one
        // that failed outright both show the same text.
        statusVal.setText(success ? "SUCCESS" : "FAILED / PARTIAL");
    }

    private void openErrorReport() {
        try {
            File reportFile = lastErrorReportFile;
            // Reuses the known report only if it still exists on disk. Otherwise it writes a new
            // report to a temp file in UTF-8 and caches it for later clicks.
            if (reportFile == null || !reportFile.exists()) {
                reportFile = File.createTempFile("datasyphon_error_report_", ".html");
                // Takes the duration from the label, so the report shows the formatted time that
                // setSummary last displayed.
                String durationStr = durationVal.getText();
                String html = ErrorReportGenerator.generateHtmlReport(
                        lastSummary != null && lastSummary.originProfile != null ? lastSummary.originProfile.getProfileName() : "Replication Task",
                        "Source", "Target",
                        lastSummary != null ? lastSummary.totalRows : 0L,
                        lastSummary != null ? lastSummary.totalTables : 0,
                        lastFailedObjects.size(),
                        durationStr,
                        lastFailedObjects,
                        lastRerunProfileFile
                );
                Files.writeString(reportFile.toPath(), html, StandardCharsets.UTF_8);
                lastErrorReportFile = reportFile;
            }
            // Any failure while writing or opening the report is only logged; the user sees no
            // dialog.
            openFileInBrowserOrApp(reportFile);
        } catch (Exception ex) {
            logger.error("Failed to open error report", ex);
        }
    }

    /**
     * Runs off the FX thread. It prefers the rerun profile and falls back to the error report,
     * returning quietly when neither is known.
     */
    private void revealRerunFolderInFinder() {
        File file = lastRerunProfileFile != null ? lastRerunProfileFile : lastErrorReportFile;
        if (file == null) return;
        
        try {
            // On macOS "open -R" opens Finder with the file selected. Other systems open the
            // parent folder, or the file itself when it has no parent. The process is started and
            // not waited for.
            if (System.getProperty("os.name", "").toLowerCase().contains("mac")) {
                new ProcessBuilder("open", "-R", file.getAbsolutePath()).start();
            } else {
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().open(file.getParentFile() != null ? file.getParentFile() : file);
                }
            }
        } catch (Exception ex) {
            logger.warn("Could not reveal file in finder: {}", ex.getMessage());
        }
    }

    /**
     * On systems other than macOS the file's URI goes to the default browser; if browsing is
     * unsupported the call does nothing, and a missing file is skipped without logging.
     */
    private void openFileInBrowserOrApp(File file) {
        if (file == null || !file.exists()) return;
        try {
            if (System.getProperty("os.name", "").toLowerCase().contains("mac")) {
                new ProcessBuilder("open", file.getAbsolutePath()).start();
            } else {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(file.toURI());
                }
            }
        } catch (Exception ex) {
            logger.warn("Could not open file in browser: {}", ex.getMessage());
        }
    }

    public void setOnRestartAction(Runnable action) { this.onRestartAction = action; }
    public void setOnNewTaskAction(Runnable action) { this.onNewTaskAction = action; }
    public void setOnSaveProfileAction(Runnable action) { this.onSaveProfileAction = action; }
    public void setOnRerunProfileAction(Consumer<File> action) { this.onRerunProfileAction = action; }

    /**
     * Writes logContent to a file the user picks; cancelling the dialog returns null and nothing
     * is written. getScene() must be non-null, which holds when the button is clicked from a shown
     * scene.
     */
    private void exportLogToFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(I18n.get("ending.export_log.title"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Text Files (*.txt)", "*.txt"));
        chooser.setInitialFileName("datasyphon_execution_log.txt");
        File file = chooser.showSaveDialog(getScene().getWindow());
        if (file != null) {
            // The PrintWriter uses the platform default charset and replaces any existing file. A
            // write or open failure is logged and reported in an error alert.
            try (PrintWriter pw = new PrintWriter(file)) {
                pw.println(logContent != null ? logContent : "No log available");
            } catch (Exception e) {
                logger.error("Failed to export log to {}", file.getAbsolutePath(), e);
                com.valbetia.dbtools.datasyphon.ui.util.DialogHelper.createAlert(Alert.AlertType.ERROR, "Failed to export log: " + e.getMessage()).show();
            }
        }
    }

    /**
     * Run by the help button, which checks it for null like the other callbacks.
     */
    private Runnable onHelpRequested;
    public void setOnHelpRequested(Runnable r) { this.onHelpRequested = r; }
}
