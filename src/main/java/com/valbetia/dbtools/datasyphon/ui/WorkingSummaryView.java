/*
 * Shows a read-only pre-flight summary and can count the source rows for each table before a copy
 * starts. refreshSummary pulls connection settings, selected objects and the rule profile from the
 * three views passed to the constructor, then fills the labels, scope tags, counter badges and the
 * observable lists behind the five tabs. runDryRun reads the table list built by refreshSummary
 * and runs a controller thread that starts one virtual thread per table, with at most 16 counting
 * at a time; results go back to the UI through Platform.runLater. Each row's dryRunCount property
 * carries both the count and the row state, and the dry-run column draws itself from it.
 * cancelDryRun sets a shared flag, which the background threads check, and interrupts the
 * controller. The proceed and help buttons only run callbacks supplied through their setters.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialectFactory;
import com.valbetia.dbtools.datasyphon.core.engine.ConnectionManager;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConflictMode;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile;
import com.valbetia.dbtools.datasyphon.core.rule.RuleEngine;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkingSummaryView extends VBox {
    private static final Logger logger = LoggerFactory.getLogger(WorkingSummaryView.class);
    /**
     * Fixed US locale, so grouping does not depend on the machine's locale: 1234567 is shown as
     * "1,234,567".
     */
    private static final NumberFormat NUM_FMT = NumberFormat.getNumberInstance(Locale.US);

    /**
     * The three source views are only read, never changed: connectionView in refreshSummary and
     * runDryRun, and the other two in refreshSummary alone.
     */
    private final ConnectionView connectionView;
    private final SchemaSelectionView schemaView;
    private final RuleBuilderView ruleView;

    // Table Summary Item class
    public static class TableSummaryItem {
        /**
         * The outer class reads these property fields directly in its cell value factories, so
         * each column observes the property itself rather than a copied value.
         */
        private final SimpleStringProperty tableName = new SimpleStringProperty();
        private final SimpleLongProperty estimatedRows = new SimpleLongProperty();
        /**
         * Encoding used across the class: -1 not counted yet (also what cancelDryRun puts back),
         * -3 count in progress, -2 count failed, and 0 or more is the row count. At the start of a
         * dry run, skip-data rows are set to 0.
         */
        private final SimpleLongProperty dryRunCount = new SimpleLongProperty(-1L); // -1 indicates untested
        private final SimpleStringProperty ruleStatus = new SimpleStringProperty();
        private final SimpleStringProperty queryPreview = new SimpleStringProperty();
        /**
         * Both flags are fixed at construction. They drive the colour of the status column and,
         * during a dry run, whether a row is counted at all (skip) or counted with its WHERE
         * clause (filtered).
         */
        private final boolean isFiltered;
        private final boolean isSkipData;

        /**
         * Only dryRunCount is left at its initial -1, so a new row shows "-" in the dry-run column
         * until it is counted.
         */
        public TableSummaryItem(String tableName, long rows, String ruleStatus, String queryPreview, boolean isFiltered, boolean isSkipData) {
            this.tableName.set(tableName);
            this.estimatedRows.set(rows);
            this.ruleStatus.set(ruleStatus);
            this.queryPreview.set(queryPreview);
            this.isFiltered = isFiltered;
            this.isSkipData = isSkipData;
        }

        public String getTableName() { return tableName.get(); }
        public long getEstimatedRows() { return estimatedRows.get(); }
        public long getDryRunCount() { return dryRunCount.get(); }
        /**
         * dryRunCount is the only property with a public accessor, and the only one changed after
         * construction.
         */
        public SimpleLongProperty dryRunCountProperty() { return dryRunCount; }
        public String getRuleStatus() { return ruleStatus.get(); }
        public String getQueryPreview() { return queryPreview.get(); }
        public boolean isFiltered() { return isFiltered; }
        public boolean isSkipData() { return isSkipData; }
    }

    // Object Summary Item class (for Views, Sequences, Triggers, Routines)
    public static class ObjectSummaryItem {
        /**
         * type holds the literal that refreshSummary passes for each tab, such as "VIEW" or
         * "ROUTINE".
         */
        private final SimpleStringProperty name = new SimpleStringProperty();
        private final SimpleStringProperty type = new SimpleStringProperty();

        public ObjectSummaryItem(String name, String type) {
            this.name.set(name);
            this.type.set(type);
        }

        public String getName() { return name.get(); }
        public String getType() { return type.get(); }
    }

    // Header
    private final Label titleLabel = new Label();
    private final Label subtitleLabel = new Label();
    private final Button proceedBtn = new Button();
    /**
     * The cancel button, progress bar and status label start hidden and take no layout space.
     * runDryRun shows them. Its end handler hides the cancel button and bar but leaves the status
     * label up with the result, and only refreshSummary hides the label again.
     */
    private final Button dryRunBtn = new Button();
    private final Button cancelDryRunBtn = new Button();
    private final javafx.scene.control.ProgressBar dryRunProgressBar = new javafx.scene.control.ProgressBar(0.0);
    private final Label dryRunStatusLabel = new Label();

    // Endpoints
    private final Label srcTypeBadge = new Label();
    private final Label srcHostLabel = new Label();
    private final Label srcDbLabel = new Label();
    private final Label srcSchemaLabel = new Label();
    private final Label srcUserLabel = new Label();

    private final Label tgtTypeBadge = new Label();
    private final Label tgtHostLabel = new Label();
    private final Label tgtDbLabel = new Label();
    private final Label tgtSchemaLabel = new Label();
    private final Label tgtUserLabel = new Label();

    // Strategy & Scope
    private final Label conflictModeBadge = new Label();
    /**
     * The two arguments are the horizontal and vertical gaps between tags; the pane is emptied and
     * refilled on every refresh.
     */
    private final FlowPane scopeTagsPane = new FlowPane(6, 6);
    private final Label excludePatternLabel = new Label();
    private final Label ruleCombineBadge = new Label();

    // Metrics Counter Badges
    private final Label totalTablesBadge = new Label("0");
    private final Label totalRowsBadge = new Label("0");
    private final Label filteredTablesBadge = new Label("0");
    /**
     * Shows "-" until a dry run finishes without being cancelled, and "Counting..." while one is
     * running.
     */
    private final Label dryRunTotalBadge = new Label("-");

    // Master-Detail Tabs
    private final TabPane tabPane = new TabPane();

    // Tables Tab
    private final ObservableList<TableSummaryItem> tableSummaryList = FXCollections.observableArrayList();
    /**
     * The table view binds to this wrapper, not to the backing list, so rows added by
     * refreshSummary appear through the current predicate. The search field replaces that
     * predicate.
     */
    private final FilteredList<TableSummaryItem> filteredTables = new FilteredList<>(tableSummaryList, p -> true);
    private final TableView<TableSummaryItem> tableView = new TableView<>();
    private final javafx.scene.control.TextField searchTableField = new javafx.scene.control.TextField();

    // Object Tabs
    private final ObservableList<ObjectSummaryItem> viewSummaryList = FXCollections.observableArrayList();
    /**
     * Each object tab pairs a backing list, refilled by populateObjectList, with a filtered
     * wrapper that its table shows; this predicate accepts every item.
     */
    private final FilteredList<ObjectSummaryItem> filteredViews = new FilteredList<>(viewSummaryList, p -> true);
    private final TableView<ObjectSummaryItem> viewsTable = new TableView<>();

    private final ObservableList<ObjectSummaryItem> seqSummaryList = FXCollections.observableArrayList();
    private final FilteredList<ObjectSummaryItem> filteredSeqs = new FilteredList<>(seqSummaryList, p -> true);
    private final TableView<ObjectSummaryItem> seqsTable = new TableView<>();

    private final ObservableList<ObjectSummaryItem> trigSummaryList = FXCollections.observableArrayList();
    private final FilteredList<ObjectSummaryItem> filteredTrigs = new FilteredList<>(trigSummaryList, p -> true);
    private final TableView<ObjectSummaryItem> trigsTable = new TableView<>();

    private final ObservableList<ObjectSummaryItem> routSummaryList = FXCollections.observableArrayList();
    private final FilteredList<ObjectSummaryItem> filteredRouts = new FilteredList<>(routSummaryList, p -> true);
    private final TableView<ObjectSummaryItem> routsTable = new TableView<>();

    /**
     * Shared between the FX thread, which sets it in cancelDryRun, and the dry-run threads, which
     * read it. runDryRun resets it to false at the start of each run.
     */
    private final java.util.concurrent.atomic.AtomicBoolean dryRunCancelled = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * The controller thread of the latest run, kept so that cancelDryRun can interrupt it.
     */
    private Thread dryRunThread;

    /**
     * May stay null, in which case the proceed button does nothing and logs nothing.
     */
    private Runnable onProceedAction;

    /**
     * The section builders fill the label and table fields declared above, so they must run before
     * those fields are read. Every value stays empty or at its default until refreshSummary is
     * called.
     */
    public WorkingSummaryView(ConnectionView connectionView, SchemaSelectionView schemaView, RuleBuilderView ruleView) {
        this.connectionView = connectionView;
        this.schemaView = schemaView;
        this.ruleView = ruleView;

        setSpacing(10);
        setPadding(new Insets(12));

        // 1. Header Row
        HBox headerBox = createHeaderBox();

        // 2. Endpoints Section
        HBox connectionRow = createConnectionRow();

        // 3. Strategy & Configurations + Metrics Row
        HBox strategyAndMetricsRow = createStrategyAndMetricsRow();

        // 4. Master-Detail Objects Tabs
        createMasterDetailTabs();
        // Lets the tab pane take all height left over after the three fixed rows.
        VBox.setVgrow(tabPane, Priority.ALWAYS);

        getChildren().addAll(headerBox, connectionRow, strategyAndMetricsRow, tabPane);
    }

    public void setOnProceedAction(Runnable action) {
        this.onProceedAction = action;
    }

    /**
     * The title column sits on the left and the action buttons on the right. The spacer between
     * them grows to take all free width.
     */
    private HBox createHeaderBox() {
        HBox header = new HBox(12);
        header.setAlignment(Pos.CENTER_LEFT);

        VBox titleCol = new VBox(2);
        titleLabel.setText("4. Pre-Flight Verification & Review");
        titleLabel.getStyleClass().addAll("title-3", "text-bold");
        subtitleLabel.setText("Review replication parameters, run pre-copy dry-run row counts, and inspect PL/SQL source DDLs.");
        subtitleLabel.getStyleClass().addAll("text-muted");
        titleCol.getChildren().addAll(titleLabel, subtitleLabel);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Dry-Run Button
        I18n.bind(dryRunBtn, "summary.dry_run.btn");
        dryRunBtn.setGraphic(new FontIcon(Feather.PLAY_CIRCLE));
        dryRunBtn.getStyleClass().addAll("button-outlined", "warning");
        dryRunBtn.setStyle("-fx-font-weight: bold;");
        dryRunBtn.setOnAction(e -> runDryRun());

        // Cancel Dry-Run Button
        I18n.bind(cancelDryRunBtn, "summary.dry_run.cancel");
        cancelDryRunBtn.setGraphic(new FontIcon(Feather.X_CIRCLE));
        cancelDryRunBtn.getStyleClass().addAll("button-outlined", "danger", "small");
        // Hiding alone would still reserve the button's width in the action row; turning off
        // managed also removes it from layout, so the row closes the gap.
        cancelDryRunBtn.setVisible(false);
        cancelDryRunBtn.setManaged(false);
        cancelDryRunBtn.setOnAction(e -> cancelDryRun());

        // Dry-Run Progress Bar
        dryRunProgressBar.setPrefWidth(120);
        dryRunProgressBar.setVisible(false);
        dryRunProgressBar.setManaged(false);

        // Dry-Run Status Label
        dryRunStatusLabel.getStyleClass().addAll("text-muted", "small");
        dryRunStatusLabel.setVisible(false);
        dryRunStatusLabel.setManaged(false);

        // Proceed to Execution Button
        I18n.bind(proceedBtn, "summary.btn.proceed");
        proceedBtn.setGraphic(new FontIcon(Feather.CHEVRON_RIGHT));
        proceedBtn.getStyleClass().addAll("accent", "button-outlined");
        proceedBtn.setStyle("-fx-font-weight: bold; -fx-padding: 8px 16px;");
        // The action is looked up on each click, so a callback set after construction still takes
        // effect.
        proceedBtn.setOnAction(e -> {
            if (onProceedAction != null) {
                logger.info("[ACTION] User initiated proceeding to execution from Pre-Flight Summary");
                onProceedAction.run();
            }
        });

        Button helpBtn = new Button("", new FontIcon(Feather.HELP_CIRCLE));
        helpBtn.getStyleClass().addAll("button-outlined");
        helpBtn.setStyle("-fx-padding: 8px 10px;");
        helpBtn.setTooltip(new javafx.scene.control.Tooltip("View Guide & Help (คู่มือการใช้งาน)"));
        helpBtn.setOnAction(e -> {
            if (onHelpRequested != null) {
                onHelpRequested.run();
            }
        });

        // Order from left to right. The dry-run status widgets collapse while hidden because they
        // are unmanaged.
        HBox actionBox = new HBox(8, dryRunProgressBar, dryRunStatusLabel, cancelDryRunBtn, dryRunBtn, proceedBtn, helpBtn);
        actionBox.setAlignment(Pos.CENTER_RIGHT);

        header.getChildren().addAll(titleCol, spacer, actionBox);
        return header;
    }
    /**
     * Read inside the help button's handler only when the button is clicked, so setting it after
     * construction works; if it is null, the click is a no-op.
     */
    private Runnable onHelpRequested;
    public void setOnHelpRequested(Runnable callback) { this.onHelpRequested = callback; }

    /**
     * Both cards have a minimum width of 360 and grow horizontally, so they share any extra width
     * equally around the fixed arrow column.
     */
    private HBox createConnectionRow() {
        HBox row = new HBox(12);
        row.setAlignment(Pos.CENTER_LEFT);

        // Source Card
        VBox srcCard = createEndpointCard("SOURCE ENDPOINT", Feather.DATABASE, srcTypeBadge, srcHostLabel, srcDbLabel, srcSchemaLabel, srcUserLabel, "-color-accent-subtle");
        srcCard.setMinWidth(360);
        HBox.setHgrow(srcCard, Priority.ALWAYS);

        // Arrow Icon Box
        VBox arrowBox = new VBox(6);
        arrowBox.setAlignment(Pos.CENTER);
        FontIcon arrowIcon = new FontIcon(Feather.ARROW_RIGHT);
        arrowIcon.setIconSize(24);
        arrowIcon.getStyleClass().addAll("text-muted");
        Label transferModeLbl = new Label("Homogeneous Direct");
        transferModeLbl.getStyleClass().addAll("text-muted", "small", "technical-mono");
        arrowBox.getChildren().addAll(arrowIcon, transferModeLbl);

        // Target Card
        VBox tgtCard = createEndpointCard("TARGET ENDPOINT", Feather.SERVER, tgtTypeBadge, tgtHostLabel, tgtDbLabel, tgtSchemaLabel, tgtUserLabel, "-color-success-subtle");
        tgtCard.setMinWidth(360);
        HBox.setHgrow(tgtCard, Priority.ALWAYS);

        row.getChildren().addAll(srcCard, arrowBox, tgtCard);
        return row;
    }

    /**
     * Places the caller's own label fields into the card, so refreshSummary can later update a
     * card just by setting the text of those fields. subtleColor is put into the inline style; for
     * example "-color-accent-subtle" gives "-fx-background-color: -color-accent-subtle;".
     */
    private VBox createEndpointCard(String headerText, Feather icon, Label typeBadge, Label hostLbl, Label dbLbl, Label schemaLbl, Label userLbl, String subtleColor) {
        VBox card = new VBox(6);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(10, 14, 10, 14));
        card.setStyle(String.format("-fx-border-color: -color-border-subtle; -fx-background-color: %s;", subtleColor));

        HBox top = new HBox(8);
        top.setAlignment(Pos.CENTER_LEFT);
        FontIcon fi = new FontIcon(icon);
        fi.getStyleClass().add("text-muted");
        Label title = new Label(headerText);
        title.getStyleClass().addAll("text-bold", "text-muted", "small");

        Region sp = new Region();
        HBox.setHgrow(sp, Priority.ALWAYS);

        // Style classes are appended. Each badge goes through this method once, from
        // createConnectionRow, so each class is added once.
        typeBadge.getStyleClass().addAll("technical-badge", "accent");
        top.getChildren().addAll(fi, title, sp, typeBadge);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(4);

        addMetaRow(grid, 0, "Host / Endpoint:", hostLbl);
        addMetaRow(grid, 1, "Database / SID:", dbLbl);
        addMetaRow(grid, 2, "Schema / Owner:", schemaLbl);
        addMetaRow(grid, 3, "Auth User:", userLbl);

        card.getChildren().addAll(top, grid);
        return card;
    }

    /**
     * Column 0 holds a muted caption with a minimum width of 100, so values in column 1 line up
     * across the four rows of a card.
     */
    private void addMetaRow(GridPane grid, int row, String label, Label valueLbl) {
        Label l = new Label(label);
        l.getStyleClass().addAll("text-muted", "small");
        l.setMinWidth(100);
        valueLbl.getStyleClass().addAll("technical-mono", "text-bold");
        valueLbl.setStyle("-fx-font-size: 12px;");
        grid.add(l, 0, row);
        grid.add(valueLbl, 1, row);
    }

    /**
     * The strategy card grows to fill the width, while the metrics card keeps a minimum width of
     * 380 so all four counters stay readable.
     */
    private HBox createStrategyAndMetricsRow() {
        HBox row = new HBox(12);
        row.setAlignment(Pos.CENTER_LEFT);

        // Strategy Container
        VBox strategyCard = new VBox(6);
        strategyCard.getStyleClass().add("card");
        strategyCard.setPadding(new Insets(8, 12, 8, 12));
        HBox.setHgrow(strategyCard, Priority.ALWAYS);

        HBox stratHeader = new HBox(6);
        stratHeader.setAlignment(Pos.CENTER_LEFT);
        FontIcon settingsIcon = new FontIcon(Feather.SETTINGS);
        settingsIcon.getStyleClass().add("text-muted");
        Label stratTitle = new Label("Conflict Handling & Scope Strategy");
        stratTitle.getStyleClass().addAll("text-bold", "text-muted", "small");
        stratHeader.getChildren().addAll(settingsIcon, stratTitle);

        // Conflict Handling Row
        HBox conflictRow = new HBox(8);
        conflictRow.setAlignment(Pos.CENTER_LEFT);
        Label conflictTitle = new Label("Target Table Conflict:");
        conflictTitle.getStyleClass().addAll("text-muted", "small");
        conflictModeBadge.getStyleClass().addAll("technical-badge", "warning");
        conflictRow.getChildren().addAll(conflictTitle, conflictModeBadge);

        // Scope Tags Row
        HBox scopeRow = new HBox(8);
        scopeRow.setAlignment(Pos.CENTER_LEFT);
        Label scopeTitle = new Label("Active Scope:");
        scopeTitle.getStyleClass().addAll("text-muted", "small");
        scopeRow.getChildren().addAll(scopeTitle, scopeTagsPane);

        strategyCard.getChildren().addAll(stratHeader, conflictRow, scopeRow);

        // Metrics Counters Container
        VBox metricsCard = new VBox(6);
        metricsCard.getStyleClass().add("card");
        metricsCard.setPadding(new Insets(8, 12, 8, 12));
        metricsCard.setMinWidth(380);

        HBox mHeader = new HBox(6);
        mHeader.setAlignment(Pos.CENTER_LEFT);
        FontIcon mIcon = new FontIcon(Feather.ACTIVITY);
        mIcon.getStyleClass().add("text-muted");
        Label mTitle = new Label("Replication Volume Preview");
        mTitle.getStyleClass().addAll("text-bold", "text-muted", "small");
        mHeader.getChildren().addAll(mIcon, mTitle);

        // Counters
        HBox countersBox = new HBox(14);
        countersBox.setAlignment(Pos.CENTER_LEFT);

        VBox selCount = createCounterMetric("Selected Tables", totalTablesBadge, "accent");
        VBox totCount = createCounterMetric("Est. Total Rows", totalRowsBadge, "success");
        VBox drrCount = createCounterMetric("Dry-Run Verified", dryRunTotalBadge, "warning");
        VBox fltCount = createCounterMetric("Filtered Tables", filteredTablesBadge, "text-muted");

        countersBox.getChildren().addAll(selCount, totCount, drrCount, fltCount);
        metricsCard.getChildren().addAll(mHeader, countersBox);

        row.getChildren().addAll(strategyCard, metricsCard);
        return row;
    }

    /**
     * The value label is one of the badge fields. The extra styleClass, for example "success" for
     * the row total, sets each counter's colour.
     */
    private VBox createCounterMetric(String label, Label valueLabel, String styleClass) {
        VBox box = new VBox(2);
        box.setAlignment(Pos.CENTER_LEFT);
        Label lbl = new Label(label);
        lbl.getStyleClass().addAll("text-muted", "small");
        valueLabel.getStyleClass().addAll("title-4", "text-bold", "technical-mono", styleClass);
        box.getChildren().addAll(lbl, valueLabel);
        return box;
    }

    /**
     * The four object tabs share one builder and differ only in their table, their filtered list
     * and the noun used in the placeholder text.
     */
    private void createMasterDetailTabs() {
        tabPane.getStyleClass().add("compact-tabs");

        // Tab 1: Tables
        Tab tablesTab = new Tab();
        tablesTab.setText("Tables");
        tablesTab.setClosable(false);
        tablesTab.setGraphic(new FontIcon(Feather.GRID));
        tablesTab.setContent(createTablesTabContent());

        // Tab 2: Views
        Tab viewsTab = new Tab();
        viewsTab.setText("Views");
        viewsTab.setClosable(false);
        viewsTab.setGraphic(new FontIcon(Feather.EYE));
        viewsTab.setContent(createSimpleObjectTabContent(viewsTable, filteredViews, "View"));

        // Tab 3: Sequences
        Tab seqsTab = new Tab();
        seqsTab.setText("Sequences");
        seqsTab.setClosable(false);
        seqsTab.setGraphic(new FontIcon(Feather.HASH));
        seqsTab.setContent(createSimpleObjectTabContent(seqsTable, filteredSeqs, "Sequence"));

        // Tab 4: Triggers
        Tab trigsTab = new Tab();
        trigsTab.setText("Triggers");
        trigsTab.setClosable(false);
        trigsTab.setGraphic(new FontIcon(Feather.ZAP));
        trigsTab.setContent(createSimpleObjectTabContent(trigsTable, filteredTrigs, "Trigger"));

        // Tab 5: Routines
        Tab routsTab = new Tab();
        routsTab.setText("Routines");
        routsTab.setClosable(false);
        routsTab.setGraphic(new FontIcon(Feather.CPU));
        routsTab.setContent(createSimpleObjectTabContent(routsTable, filteredRouts, "Routine"));

        tabPane.getTabs().addAll(tablesTab, viewsTab, seqsTab, trigsTab, routsTab);
    }

    private javafx.scene.Node createTablesTabContent() {
        VBox box = new VBox(6);
        box.setPadding(new Insets(6, 4, 0, 0));

        HBox searchBox = new HBox(6);
        searchBox.setAlignment(Pos.CENTER_LEFT);
        FontIcon sIcon = new FontIcon(Feather.SEARCH);
        sIcon.getStyleClass().add("text-muted");
        searchTableField.setPromptText("Filter tables...");
        searchTableField.getStyleClass().add("technical-mono");
        HBox.setHgrow(searchTableField, Priority.ALWAYS);

        // The text is trimmed and upper-cased, and each table name is upper-cased before a
        // substring test. For example " ord " becomes "ORD" and matches "customer_orders". Null or
        // blank text shows every row. A FilteredList keeps applying its predicate to items added
        // later, so a search survives refreshSummary.
        searchTableField.textProperty().addListener((obs, oldV, newV) -> {
            String q = newV != null ? newV.trim().toUpperCase() : "";
            filteredTables.setPredicate(item -> q.isEmpty() || item.getTableName().toUpperCase().contains(q));
        });
        searchBox.getChildren().addAll(sIcon, searchTableField);

        setupTableView();
        VBox.setVgrow(tableView, Priority.ALWAYS);
        box.getChildren().addAll(searchBox, tableView);
        return box;
    }

    private javafx.scene.Node createSimpleObjectTabContent(TableView<ObjectSummaryItem> table, FilteredList<ObjectSummaryItem> filteredList, String objectType) {
        VBox box = new VBox(6);
        box.setPadding(new Insets(6, 4, 0, 0));
        // The tables are set up before being added to the box, so the columns and placeholder
        // exist when the tab is first shown.
        setupSimpleTableView(table, filteredList, objectType);
        VBox.setVgrow(table, Priority.ALWAYS);
        box.getChildren().add(table);
        return box;
    }

    @SuppressWarnings("unchecked")
    private void setupTableView() {
        tableView.setItems(filteredTables);
        tableView.getStyleClass().addAll("striped", "compact-table");
        Label placeholder = new Label("No tables selected for replication.");
        placeholder.getStyleClass().add("text-muted");
        tableView.setPlaceholder(placeholder);

        // The column has no cell value factory, so its Void item is always null. The number comes
        // from getIndex()+1, which is the position in the displayed, filtered list, so a search
        // renumbers rows from 1.
        TableColumn<TableSummaryItem, Void> indexCol = new TableColumn<>("#");
        indexCol.setPrefWidth(50);
        indexCol.setMaxWidth(60);
        indexCol.setSortable(false);
        indexCol.setStyle("-fx-alignment: CENTER_RIGHT;");
        indexCol.setCellFactory(col -> new javafx.scene.control.TableCell<>() {
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells get their style cleared because cells are reused, and a recycled
                // cell would otherwise keep the number styling.
                if (empty) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(String.valueOf(getIndex() + 1));
                    setStyle("-fx-font-family: monospace; -fx-text-fill: -color-fg-muted; -fx-alignment: CENTER_RIGHT; -fx-padding: 2px 10px 2px 6px;");
                }
            }
        });

        TableColumn<TableSummaryItem, String> nameCol = new TableColumn<>();
        I18n.bind(nameCol, "summary.col.table");
        // The factory returns the property itself, so the cell redraws whenever the value changes.
        nameCol.setCellValueFactory(d -> d.getValue().tableName);
        nameCol.setPrefWidth(220);
        nameCol.setCellFactory(col -> new javafx.scene.control.TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item);
                    setStyle("-fx-font-family: monospace; -fx-font-weight: bold; -fx-font-size: 13px;");
                } else {
                    setText(null);
                }
            }
        });

        TableColumn<TableSummaryItem, Number> rowsCol = new TableColumn<>();
        I18n.bind(rowsCol, "summary.col.rows");
        // A SimpleLongProperty is an ObservableValue of Number, which is why this column's value
        // type is Number.
        rowsCol.setCellValueFactory(d -> d.getValue().estimatedRows);
        rowsCol.setPrefWidth(110);
        rowsCol.setStyle("-fx-alignment: CENTER_RIGHT;");
        rowsCol.setCellFactory(col -> new javafx.scene.control.TableCell<>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(NUM_FMT.format(item.longValue()));
                    setStyle("-fx-font-family: monospace; -fx-font-size: 12.5px; -fx-alignment: CENTER_RIGHT; -fx-padding: 2px 10px 2px 6px;");
                } else {
                    setText(null);
                    setStyle("");
                }
            }
        });

        TableColumn<TableSummaryItem, Number> dryRunCol = new TableColumn<>();
        I18n.bind(dryRunCol, "summary.col.dry_run");
        // Returning the live property is what makes the cell redraw as the dry-run threads set -3,
        // -2 or a count through Platform.runLater.
        dryRunCol.setCellValueFactory(d -> d.getValue().dryRunCount);
        dryRunCol.setPrefWidth(135);
        dryRunCol.setStyle("-fx-alignment: CENTER_RIGHT;");
        dryRunCol.setCellFactory(col -> new javafx.scene.control.TableCell<>() {
            // The spinner and "Running..." box are built once per cell and reused each time that
            // cell shows a row in the -3 state.
            private final javafx.scene.control.ProgressIndicator spinner = new javafx.scene.control.ProgressIndicator();
            private final HBox runningBox = new HBox(6);
            private final Label runningLabel = new Label("Running...");
            {
                // Fixing both sizes at 13 keeps the spinner from growing the compact row height.
                spinner.setMaxSize(13, 13);
                spinner.setMinSize(13, 13);
                runningLabel.setStyle("-fx-font-family: monospace; -fx-font-size: 11.5px; -fx-text-fill: -color-accent-fg; -fx-font-weight: bold;");
                runningBox.setAlignment(Pos.CENTER_RIGHT);
                runningBox.getChildren().addAll(spinner, runningLabel);
            }
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    long val = item.longValue();
                    // -3 and -2 are tested before the general negative branch; without that order
                    // they would also show as "-". For example, -3 shows the spinner, -1 shows
                    // "-", and 12345 shows "12,345".
                    if (val == -3L) {
                        setText(null);
                        setGraphic(runningBox);
                        setStyle("-fx-alignment: CENTER_RIGHT; -fx-padding: 2px 10px 2px 6px;");
                    } else if (val == -2L) {
                        setText("ERROR");
                        setGraphic(null);
                        setStyle("-fx-font-family: monospace; -fx-text-fill: -color-danger-fg; -fx-font-weight: bold; -fx-alignment: CENTER_RIGHT; -fx-padding: 2px 10px 2px 6px;");
                    } else if (val < 0) {
                        setText("-");
                        setGraphic(null);
                        setStyle("-fx-font-family: monospace; -fx-text-fill: -color-fg-muted; -fx-alignment: CENTER_RIGHT; -fx-padding: 2px 10px 2px 6px;");
                    } else {
                        setText(NUM_FMT.format(val));
                        setGraphic(null);
                        setStyle("-fx-font-family: monospace; -fx-font-size: 12.5px; -fx-font-weight: bold; -fx-text-fill: #9ece6a; -fx-alignment: CENTER_RIGHT; -fx-padding: 2px 10px 2px 6px;");
                    }
                } else {
                    // The graphic is cleared as well so that a reused empty cell does not keep
                    // showing a spinner.
                    setText(null);
                    setGraphic(null);
                    setStyle("");
                }
            }
        });

        TableColumn<TableSummaryItem, String> statusCol = new TableColumn<>();
        I18n.bind(statusCol, "summary.col.status");
        statusCol.setCellValueFactory(d -> d.getValue().ruleStatus);
        statusCol.setPrefWidth(130);
        statusCol.setCellFactory(col -> new javafx.scene.control.TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item);
                    // getTableRow() can be null while a cell is not attached to a row, and its
                    // item can be null too. In that case the muted style is used.
                    TableSummaryItem rowItem = getTableRow() != null ? getTableRow().getItem() : null;
                    // The filtered check comes first, but refreshSummary never sets both flags, so
                    // at most one colour rule applies to a row.
                    if (rowItem != null && rowItem.isFiltered()) {
                        setStyle("-fx-font-family: monospace; -fx-text-fill: -color-accent-fg; -fx-font-weight: bold;");
                    } else if (rowItem != null && rowItem.isSkipData()) {
                        setStyle("-fx-font-family: monospace; -fx-text-fill: -color-danger-fg;");
                    } else {
                        setStyle("-fx-font-family: monospace; -fx-text-fill: -color-fg-muted;");
                    }
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }
        });

        TableColumn<TableSummaryItem, String> queryCol = new TableColumn<>("Replication Query / WHERE");
        queryCol.setCellValueFactory(d -> d.getValue().queryPreview);
        queryCol.setPrefWidth(360);
        queryCol.setCellFactory(col -> new javafx.scene.control.TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item);
                    setStyle("-fx-font-family: monospace; -fx-text-fill: -color-fg-muted; -fx-font-size: 11.5px;");
                } else {
                    setText(null);
                }
            }
        });

        // The index column leads and the query preview comes last, being the widest.
        tableView.getColumns().addAll(indexCol, nameCol, rowsCol, dryRunCol, statusCol, queryCol);
    }

    private void setupSimpleTableView(TableView<ObjectSummaryItem> table, FilteredList<ObjectSummaryItem> filteredList, String objectType) {
        table.setItems(filteredList);
        table.getStyleClass().addAll("striped", "compact-table");
        // The placeholder is built from objectType; for example "View" gives "No View selected.".
        Label placeholder = new Label("No " + objectType + " selected.");
        placeholder.getStyleClass().add("text-muted");
        table.setPlaceholder(placeholder);

        TableColumn<ObjectSummaryItem, Void> indexCol = new TableColumn<>("#");
        indexCol.setPrefWidth(50);
        indexCol.setMaxWidth(60);
        indexCol.setSortable(false);
        indexCol.setStyle("-fx-alignment: CENTER_RIGHT;");
        indexCol.setCellFactory(col -> new javafx.scene.control.TableCell<>() {
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                    setStyle("");
                } else {
                    // Numbers rows by their displayed position, as in the tables tab.
                    setText(String.valueOf(getIndex() + 1));
                    setStyle("-fx-font-family: monospace; -fx-text-fill: -color-fg-muted; -fx-alignment: CENTER_RIGHT; -fx-padding: 2px 10px 2px 6px;");
                }
            }
        });

        TableColumn<ObjectSummaryItem, String> nameCol = new TableColumn<>("Object Name");
        nameCol.setCellValueFactory(d -> d.getValue().name);
        nameCol.setPrefWidth(350);
        nameCol.setCellFactory(col -> new javafx.scene.control.TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item);
                    setStyle("-fx-font-family: monospace; -fx-font-weight: bold; -fx-font-size: 13px;");
                } else {
                    setText(null);
                }
            }
        });

        TableColumn<ObjectSummaryItem, String> typeCol = new TableColumn<>("Object Type");
        typeCol.setCellValueFactory(d -> d.getValue().type);
        typeCol.setPrefWidth(160);
        typeCol.setCellFactory(col -> new javafx.scene.control.TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item);
                    setStyle("-fx-font-family: monospace; -fx-text-fill: -color-fg-muted;");
                } else {
                    setText(null);
                }
            }
        });

        table.getColumns().addAll(indexCol, nameCol, typeCol);
    }

    /**
     * Returns at once if the list is empty, so refreshSummary must have filled tableSummaryList
     * first. Everything before the thread starts runs on the calling thread and changes controls
     * directly, so that thread must be the FX thread.
     */
    public void runDryRun() {
        if (tableSummaryList.isEmpty()) return;
        dryRunCancelled.set(false);
        dryRunBtn.setDisable(true);
        cancelDryRunBtn.setVisible(true);
        cancelDryRunBtn.setManaged(true);
        dryRunProgressBar.setVisible(true);
        dryRunProgressBar.setManaged(true);
        dryRunProgressBar.setProgress(0.0);
        dryRunStatusLabel.setVisible(true);
        dryRunStatusLabel.setManaged(true);
        dryRunTotalBadge.setText("Counting...");

        // Skip-data rows are set to 0 here and are never queried, so they show 0 and add nothing
        // to the total. All other rows return to -1 so counts from an earlier run are not shown as
        // current.
        for (TableSummaryItem item : tableSummaryList) {
            if (item.isSkipData()) {
                item.dryRunCount.set(0L);
            } else {
                item.dryRunCount.set(-1L);
            }
        }

        // The source config is read before the background thread starts and is then shared by
        // every per-table task.
        ConnectionConfig srcConfig = connectionView.getSourceConfig();
        logger.info("[ACTION] Starting parallel Dry-Run count for {} tables (Max 16 Virtual Threads)", tableSummaryList.size());
        com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger.action("Starting parallel Dry-Run count for " + tableSummaryList.size() + " tables (Max 16 Virtual Threads)...");

        dryRunThread = Thread.ofVirtual().name("DryRun-Controller").start(() -> {
            try {
                // The dialect here comes from the source config's own database type. It is used
                // only to qualify the schema and table name in the count query.
                DatabaseDialect dialect =
                        DatabaseDialectFactory.getDialect(srcConfig.getDatabaseType());

                // The total includes skip-data rows, and those are marked done at once. For
                // example, with 10 tables of which 3 are skipped, progress reaches 3/10 before any
                // query runs.
                int total = tableSummaryList.size();
                java.util.concurrent.atomic.AtomicInteger completed = new java.util.concurrent.atomic.AtomicInteger(0);
                java.util.concurrent.atomic.AtomicLong totalCounted = new java.util.concurrent.atomic.AtomicLong(0);
                // One thread is started per table at launch, but only 16 at a time get past
                // acquire. That caps the number of open connections and count queries running at
                // the same moment.
                java.util.concurrent.Semaphore semaphore = new java.util.concurrent.Semaphore(16);
                List<Thread> tasks = new ArrayList<>();

                for (TableSummaryItem item : tableSummaryList) {
                    // Checked before each launch. After a cancel, no new tables start, and only
                    // the threads already in tasks are joined.
                    if (dryRunCancelled.get()) break;
                    if (item.isSkipData()) {
                        // done is a local copy so the lambda posted to the FX thread sees this
                        // row's value and not a later increment.
                        int done = completed.incrementAndGet();
                        Platform.runLater(() -> {
                            dryRunProgressBar.setProgress((double) done / total);
                            dryRunStatusLabel.setText(I18n.get("summary.dry_run.running", done, total));
                        });
                        continue;
                    }

                    Thread t = Thread.ofVirtual().name("DryRun-" + item.getTableName()).start(() -> {
                        try {
                            semaphore.acquire();
                            // This is checked after the wait, so tables still queued when cancel
                            // is pressed never open a connection; they hand their permit on.
                            if (dryRunCancelled.get()) {
                                semaphore.release();
                                return;
                            }

                            Platform.runLater(() -> item.dryRunCount.set(-3L)); // -3 means running

                            // The Connection and Statement are closed in reverse order when the
                            // block exits, whether the query succeeded or failed.
                            try (Connection conn = ConnectionManager.getConnection(srcConfig, "DryRunPool", true);
                                 Statement stmt = conn.createStatement()) {
                                // The JDBC timeout is in seconds. A count that runs longer than 10
                                // seconds ends in the catch below and the row shows ERROR.
                                stmt.setQueryTimeout(10);
                                String countSql = "SELECT COUNT(*) FROM " + dialect.qualify(srcConfig.getSchemaName(), item.getTableName());
                                // For a filtered row, everything from the first " WHERE " in the
                                // preview to its end is appended. For example, a preview ending in
                                // " WHERE ID > 5" gives "SELECT COUNT(*) FROM " plus the qualified
                                // name plus " WHERE ID > 5". Rows that are not filtered count the
                                // whole table.
                                if (item.isFiltered() && item.getQueryPreview() != null && item.getQueryPreview().contains(" WHERE ")) {
                                    countSql += item.getQueryPreview().substring(item.getQueryPreview().indexOf(" WHERE "));
                                }
                                try (ResultSet rs = stmt.executeQuery(countSql)) {
                                    if (rs.next()) {
                                        long cnt = rs.getLong(1);
                                        Platform.runLater(() -> item.dryRunCount.set(cnt));
                                        // Only successful counts reach the shared total. Failed
                                        // tables add nothing, so the final figure covers the
                                        // tables that counted successfully.
                                        totalCounted.addAndGet(cnt);
                                    }
                                }
                            } catch (Exception ex) {
                                // Any failure, whether from the connection, a timeout or the SQL
                                // itself, is logged and marks only this row; the other tables keep
                                // counting.
                                logger.warn("Dry run query failed for {}: {}", item.getTableName(), ex.getMessage());
                                Platform.runLater(() -> item.dryRunCount.set(-2L)); // -2 means error
                            } finally {
                                // Runs once for each table that got past the cancel check. The
                                // cancelled path releases its permit and returns before this try,
                                // so no permit is released twice.
                                semaphore.release();
                                int done = completed.incrementAndGet();
                                Platform.runLater(() -> {
                                    dryRunProgressBar.setProgress((double) done / total);
                                    dryRunStatusLabel.setText(I18n.get("summary.dry_run.running", done, total));
                                });
                            }
                        } catch (InterruptedException ignored) {
                        }
                    });
                    tasks.add(t);
                }

                // Waits for every started task before restoring the buttons. An
                // InterruptedException here is swallowed and the same thread is joined again, so
                // queries that are already running finish or time out first.
                for (Thread t : tasks) {
                    while (t.isAlive()) {
                        try { t.join(); } catch (InterruptedException ignored) {}
                    }
                }

                // The flag is read on the FX thread after every task has ended. A cancel pressed
                // before that point throws away the total, even if all counts finished.
                Platform.runLater(() -> {
                    dryRunBtn.setDisable(false);
                    cancelDryRunBtn.setVisible(false);
                    cancelDryRunBtn.setManaged(false);
                    dryRunProgressBar.setVisible(false);
                    dryRunProgressBar.setManaged(false);
                    if (!dryRunCancelled.get()) {
                        dryRunTotalBadge.setText(NUM_FMT.format(totalCounted.get()));
                        dryRunStatusLabel.setText(I18n.get("summary.dry_run.done", total, NUM_FMT.format(totalCounted.get())));
                        com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger.success("Dry-Run completed for " + total + " tables. Total actual rows: " + NUM_FMT.format(totalCounted.get()));
                    } else {
                        dryRunTotalBadge.setText("-");
                        dryRunStatusLabel.setText("Dry-Run cancelled by user.");
                        com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger.warn("Dry-Run cancelled by user.");
                    }
                });

            } catch (Exception ex) {
                logger.error("Dry run execution error: {}", ex.getMessage(), ex);
                Platform.runLater(() -> {
                    dryRunBtn.setDisable(false);
                    cancelDryRunBtn.setVisible(false);
                    cancelDryRunBtn.setManaged(false);
                    dryRunProgressBar.setVisible(false);
                    dryRunProgressBar.setManaged(false);
                    dryRunTotalBadge.setText("-");
                    dryRunStatusLabel.setText("Dry-Run failed: " + ex.getMessage());
                });
            }
        });
    }

    /**
     * Called from the cancel button on the FX thread. Rows in the running state go back to -1 at
     * once. Tables not yet started see the flag before they open a connection, and queries already
     * running go on until they finish or time out.
     */
    public void cancelDryRun() {
        dryRunCancelled.set(true);
        for (TableSummaryItem item : tableSummaryList) {
            if (item.dryRunCount.get() == -3L) {
                item.dryRunCount.set(-1L);
            }
        }
        if (dryRunThread != null && dryRunThread.isAlive()) {
            dryRunThread.interrupt();
        }
    }

    /**
     * Must run on the FX thread because it changes controls directly. It rebuilds every list from
     * scratch, so the previous rows and their dry-run counts are discarded.
     */
    public void refreshSummary() {
        logger.info("[ACTION] Refreshing Pre-Flight Summary data...");

        // Source connection
        ConnectionConfig src = connectionView.getSourceConfig();
        ConnectionConfig tgt = connectionView.getTargetConfig();
        DatabaseType dbType = connectionView.getSelectedDatabaseType();

        // Both endpoint badges show the same selected database type; with no type selected, they
        // read "RDBMS".
        srcTypeBadge.setText(dbType != null ? dbType.name() : "RDBMS");
        srcHostLabel.setText(src.getHost() + ":" + src.getPort());
        srcDbLabel.setText(src.getDatabaseName() != null ? src.getDatabaseName() : "-");
        srcSchemaLabel.setText(src.getSchemaName() != null ? src.getSchemaName() : "-");
        srcUserLabel.setText(src.getUsername() != null ? src.getUsername() : "-");

        tgtTypeBadge.setText(dbType != null ? dbType.name() : "RDBMS");
        tgtHostLabel.setText(tgt.getHost() + ":" + tgt.getPort());
        tgtDbLabel.setText(tgt.getDatabaseName() != null ? tgt.getDatabaseName() : "-");
        tgtSchemaLabel.setText(tgt.getSchemaName() != null ? tgt.getSchemaName() : "-");
        tgtUserLabel.setText(tgt.getUsername() != null ? tgt.getUsername() : "-");

        // Conflict mode
        ConflictMode cm = schemaView.getConflictMode();
        conflictModeBadge.setText(cm != null ? I18n.get(cm.getI18nKey()) : "-");

        // Active Scope Tags
        scopeTagsPane.getChildren().clear();
        addScopeTag(scopeTagsPane, "Structure", schemaView.isCopyStructure());
        addScopeTag(scopeTagsPane, "Data", schemaView.isCopyData());
        addScopeTag(scopeTagsPane, "Views", schemaView.isCopyViews());
        addScopeTag(scopeTagsPane, "Sequences", schemaView.isCopySequences());
        addScopeTag(scopeTagsPane, "Triggers", schemaView.isCopyTriggers());
        addScopeTag(scopeTagsPane, "Routines", schemaView.isCopyRoutines());
        // The varchar-semantics tag only appears when the selected type is ORACLE and a semantics
        // value is set.
        if (dbType == DatabaseType.ORACLE && schemaView.getVarcharSemantics() != null) {
            addScopeTag(scopeTagsPane, "Varchar: " + schemaView.getVarcharSemantics().name(), true);
        }

        // Tables
        List<TableMetadata> selectedTables = schemaView.getSelectedTables();
        // The profile is rebuilt from the rule editor on every refresh, so rule edits show up the
        // next time the summary is refreshed.
        FilterRuleProfile profile = ruleView.buildProfileFromUI();
        // With no selected database type, the ORACLE dialect is used to build the query previews.
        DatabaseDialect dialect = DatabaseDialectFactory.getDialect(dbType != null ? dbType : DatabaseType.ORACLE);

        tableSummaryList.clear();
        long totalEstRows = 0;
        int filteredCount = 0;

        RuleEngine engine = new RuleEngine(profile, dialect);
        for (TableMetadata table : selectedTables) {
            String tableName = table.getTableName();
            long rows = table.getEstimatedRowCount();
            // The estimate is summed for every selected table, including skipped ones. For
            // example, tables of 100, 2000 and 0 rows give a badge of "2,100".
            totalEstRows += rows;

            RuleEngine.EvaluationResult eval = engine.evaluateTable(table);
            // A preview is built for every table, skipped or not. For filtered rows the dry run
            // later copies its WHERE part into the count query.
            String queryPreview = eval.getSelectQuery(dialect, src.getSchemaName(), tableName);
            boolean isFiltered = false;
            boolean isSkipData = false;
            String ruleStatus;

            // Precedence is skip-data, then matched rule conditions, then a bare WHERE clause,
            // then copy-all. Only the two filtered branches increase filteredCount.
            // Without a data copy no table copies rows.
            if (eval.isSkipData() || !schemaView.isCopyData()) {
                ruleStatus = I18n.get("summary.status.skip");
                isSkipData = true;
            } else if (!eval.getMatchedConditions().isEmpty()) {
                ruleStatus = I18n.get("summary.status.filtered", eval.getMatchedConditions().size());
                isFiltered = true;
                filteredCount++;
            } else if (!eval.getWhereClause().isEmpty()) {
                // A WHERE clause with no matched conditions is still shown as one filter.
                ruleStatus = I18n.get("summary.status.filtered", 1);
                isFiltered = true;
                filteredCount++;
            } else {
                ruleStatus = I18n.get("summary.status.copy_all");
                isFiltered = false;
            }

            tableSummaryList.add(new TableSummaryItem(tableName, rows, ruleStatus, queryPreview, isFiltered, isSkipData));
        }

        // Equal to the number of rows just added, since one item is built per selected table.
        totalTablesBadge.setText(String.valueOf(selectedTables.size()));
        totalRowsBadge.setText(NUM_FMT.format(totalEstRows));
        filteredTablesBadge.setText(String.valueOf(filteredCount));
        // The previous dry-run total and status referred to the old list, so they are cleared
        // together with it.
        dryRunTotalBadge.setText("-");
        dryRunStatusLabel.setVisible(false);
        dryRunStatusLabel.setManaged(false);

        // Views, Sequences, Triggers, Routines
        populateObjectList(viewSummaryList, schemaView.getSelectedViews(), "VIEW");
        populateObjectList(seqSummaryList, schemaView.getSelectedSequences(), "SEQUENCE");
        populateObjectList(trigSummaryList, schemaView.getSelectedTriggers(), "TRIGGER");
        populateObjectList(routSummaryList, schemaView.getSelectedRoutines(), "ROUTINE");

        // Select first row of each table
        if (!tableSummaryList.isEmpty()) tableView.getSelectionModel().select(0);
        if (!viewSummaryList.isEmpty()) viewsTable.getSelectionModel().select(0);
        if (!seqSummaryList.isEmpty()) seqsTable.getSelectionModel().select(0);
        if (!trigSummaryList.isEmpty()) trigsTable.getSelectionModel().select(0);
        if (!routSummaryList.isEmpty()) routsTable.getSelectionModel().select(0);
    }

    /**
     * The list is cleared even when selectedNames is null, so a tab never keeps objects from an
     * earlier refresh.
     */
    private void populateObjectList(ObservableList<ObjectSummaryItem> targetList, List<String> selectedNames, String type) {
        targetList.clear();
        if (selectedNames != null) {
            for (String name : selectedNames) {
                targetList.add(new ObjectSummaryItem(name, type));
            }
        }
    }

    private void addScopeTag(FlowPane pane, String name, boolean active) {
        // Scopes that are off add no tag, so the pane lists only the enabled scopes.
        if (!active) return;
        Label tag = new Label(name);
        tag.getStyleClass().addAll("technical-badge", "success");
        pane.getChildren().add(tag);
    }
}
