/*
 * Builds the panel where a user picks which source-schema objects (tables, views, sequences,
 * triggers, routines) take part in a copy, together with the conflict mode, the Oracle varchar
 * semantics and the copy-scope checkboxes. Fetch methods open a pooled source connection on a
 * virtual thread, read metadata through SchemaExtractor or the dialect, and post rows back to the
 * FX thread with Platform.runLater. The rows go into observable lists, which feed a FilteredList,
 * then a SortedList, then a TableView. Picking a row loads its DDL into a side pane, and the DDL
 * is cached by "TYPE:name". Profile selections given to applySettings set each row's tick, both
 * for rows already loaded and for rows that later fetches create, and the getters hand the final
 * choices to callers.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.database.common.cleaner.DdlCleaner;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialectFactory;
import com.valbetia.dbtools.datasyphon.core.engine.ConnectionManager;
import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.core.metadata.SchemaExtractor;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConflictMode;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.model.VarcharSemantics;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;
import com.valbetia.dbtools.datasyphon.ui.util.DialogHelper;
import com.valbetia.dbtools.datasyphon.ui.util.PlSqlSyntaxHighlighter;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interactive panel to manage objects (Tables, Views, etc.)
 * Features:
 * - Internationalization bindings
 * - Native ComboBox for Conflict Resolution & Varchar Semantics Dropdowns
 * - Scope checkbox synchronization with dynamic tab disabling/clearing
 */
public class SchemaSelectionView extends VBox {

    private static final Logger logger = LoggerFactory.getLogger(SchemaSelectionView.class);
    /**
     * Raw DDL text keyed "OBJECTTYPE:name", for example "TABLE:ORDERS" or "VIEW:V_SALES". Virtual
     * threads write it while the FX thread reads it, hence the concurrent map. fetchAll empties it
     * completely, fetchTables drops only the "TABLE:" keys, and varchar semantics are applied only
     * when the text is displayed.
     */
    private final Map<String, String> ddlCache = new ConcurrentHashMap<>();

    /**
     * One table row: its metadata plus the checkbox state. The state starts ticked and the fetch
     * code overwrites it from the profile before the row is added.
     */
    public static class TableRowItem {
        private final BooleanProperty selected = new SimpleBooleanProperty(true);
        private final TableMetadata metadata;

        public TableRowItem(TableMetadata metadata) {
            this.metadata = metadata;
        }
        public BooleanProperty selectedProperty() { return selected; }
        public boolean isSelected() { return selected.get(); }
        public void setSelected(boolean val) { this.selected.set(val); }
        public TableMetadata getMetadata() { return metadata; }
    }

    /**
     * One row for a view, sequence, trigger or routine. The type string drives both the badge
     * colour and the type filter combo in its tab.
     */
    public static class SimpleObjectItem {
        private final BooleanProperty selected = new SimpleBooleanProperty(true);
        private final String name;
        private final String type;
        public SimpleObjectItem(String name, String type) { this.name = name; this.type = type; }
        public BooleanProperty selectedProperty() { return selected; }
        public boolean isSelected() { return selected.get(); }
        public void setSelected(boolean val) { this.selected.set(val); }
        public String getName() { return name; }
        public String getType() { return type; }
    }

    /**
     * ALL, SELECTED and UNSELECTED filter rows by their tick. The tables tab keeps its mode in
     * tableFilterMode, and each simple tab keeps its own mode in a one-element array captured by
     * its closures.
     */
    public enum SelectionFilterMode { ALL, SELECTED, UNSELECTED }
    private SelectionFilterMode tableFilterMode = SelectionFilterMode.ALL;

    private boolean updatingSelectionBatch = false;

    /**
     * The extractor makes the list report an update whenever a row's tick changes. The
     * FilteredList then re-tests its predicate, so under the Selected or Unselected filter a row
     * disappears as soon as it is toggled, and listeners on the list see tick changes too.
     */
    private final ObservableList<TableRowItem> tableItems = FXCollections.observableArrayList(
            item -> new javafx.beans.Observable[]{ item.selectedProperty() }
    );
    /**
     * The predicate starts by accepting every row and is replaced by updateTableFilter whenever
     * the search text, the exclude text or the filter mode changes.
     */
    private final FilteredList<TableRowItem> filteredTables = new FilteredList<>(tableItems, p -> true);

    /**
     * The four lists for views, sequences, triggers and routines use the same tick-watching
     * extractor and a pass-all FilteredList. The predicates are replaced by the applyFilter
     * closure built in createSimpleObjectTabContent.
     */
    private final ObservableList<SimpleObjectItem> viewItems = FXCollections.observableArrayList(
            item -> new javafx.beans.Observable[]{ item.selectedProperty() }
    );
    private final FilteredList<SimpleObjectItem> filteredViews = new FilteredList<>(viewItems, p -> true);

    private final ObservableList<SimpleObjectItem> sequenceItems = FXCollections.observableArrayList(
            item -> new javafx.beans.Observable[]{ item.selectedProperty() }
    );
    private final FilteredList<SimpleObjectItem> filteredSequences = new FilteredList<>(sequenceItems, p -> true);

    private final ObservableList<SimpleObjectItem> triggerItems = FXCollections.observableArrayList(
            item -> new javafx.beans.Observable[]{ item.selectedProperty() }
    );
    private final FilteredList<SimpleObjectItem> filteredTriggers = new FilteredList<>(triggerItems, p -> true);

    private final ObservableList<SimpleObjectItem> routineItems = FXCollections.observableArrayList(
            item -> new javafx.beans.Observable[]{ item.selectedProperty() }
    );
    private final FilteredList<SimpleObjectItem> filteredRoutines = new FilteredList<>(routineItems, p -> true);

    /**
     * These flags are set once a fetch of that category has delivered its rows and cleared by
     * fetchAll. The getSelected* methods return null only when the flag is false and the list is
     * empty, which tells callers "never fetched" apart from "fetched, nothing ticked".
     */
    private boolean tablesFetched = false;
    private boolean viewsFetched = false;
    private boolean sequencesFetched = false;
    private boolean triggersFetched = false;
    private boolean routinesFetched = false;

    /**
     * Names restored by applySettings, one set per category, are compared case-insensitively by
     * the is*SelectedInProfile helpers. hasProfileSelections becomes true when any of the lists
     * passed in was non-empty.
     */
    private final Set<String> profileSelectedTables = new HashSet<>();
    private final Set<String> profileSelectedViews = new HashSet<>();
    private final Set<String> profileSelectedSequences = new HashSet<>();
    private final Set<String> profileSelectedTriggers = new HashSet<>();
    private final Set<String> profileSelectedRoutines = new HashSet<>();
    private boolean hasProfileSelections = false;

    /**
     * Both combos hold enum values and render translated text through custom cells built in
     * createOptionsBox.
     */
    private final ComboBox<ConflictMode> conflictModeCombo = new ComboBox<>();
    private final ComboBox<VarcharSemantics> varcharSemanticsCombo = new ComboBox<>();

    /**
     * The scope checkboxes are all ticked by createOptionsBox before any listener exists. Their
     * listeners, added in setupScopeCheckboxSync, enable or disable the matching tabs and untick
     * that category's rows.
     */
    private final CheckBox copyStructureCheck = new CheckBox();
    private final CheckBox copyDataCheck = new CheckBox();
    private final CheckBox copyViewsCheck = new CheckBox();
    private final CheckBox copySequencesCheck = new CheckBox();
    private final CheckBox copyTriggersCheck = new CheckBox();
    private final CheckBox copyRoutinesCheck = new CheckBox();

    /**
     * The right-hand DDL pane of the tables tab. It is a field because
     * refreshCurrentTableDdlPreview and refreshTableMetadataAndDdl write into it from outside the
     * method that builds the tab.
     */
    private final StackPane tableDetailContainer = new StackPane();

    /**
     * Host-supplied progress dialog. updateMessage and updateProgress are called directly on the
     * fetch thread, show runs on the caller's thread and hide is posted with Platform.runLater, so
     * an implementation has to move its own UI updates onto the FX thread. The cancelHandler
     * passed to show is always cancelActiveFetch here.
     */
    public interface ProgressController {
        void show(String title, String header, String message, Runnable cancelHandler);
        void updateMessage(String message);
        /**
         * The default drops the counts and shows only the preformatted message, which already
         * contains "[current/total]".
         */
        default void updateProgress(int current, int total, String message) {
            updateMessage(message);
        }
        void hide();
    }

    /**
     * The dialog is optional: every use checks for null, so without it fetches run with no
     * progress display.
     */
    private ProgressController progressController;
    /**
     * The thread of the most recently started fetch. cancelActiveFetch interrupts it, and the
     * posted table-row tasks compare their own thread with it to drop rows from a fetch that a
     * later one replaced.
     */
    private Thread activeFetchThread;

    public void setProgressController(ProgressController progressController) {
        this.progressController = progressController;
    }

    /**
     * A single flag shared by every fetch kind. Each fetch resets it to false on start and
     * cancelActiveFetch raises it. fetchAll checks it between stages and the table-extraction
     * callbacks check it per event, while fetchSingleCategory never reads it.
     */
    private final AtomicBoolean cancelFetchFlag = new AtomicBoolean(false);

    /** Signals the currently running fetch (if any) to stop. */
    public void cancelActiveFetch() {
        // The flag is raised before the interrupt so that stage checks and listener callbacks see
        // the cancellation even if the running call does not react to the interrupt.
        cancelFetchFlag.set(true);
        if (activeFetchThread != null && activeFetchThread.isAlive()) {
            activeFetchThread.interrupt();
        }
        ConsoleLogger.warn("Schema extraction cancelled by user");
    }

    private final Button fetchAllBtn = new Button();
    /**
     * Placeholder text until the first updateGlobalCounters call replaces it with the "Total
     * Objects: n (Selected: m)" form.
     */
    private final Label globalSummaryBadge = new Label("Total Objects: 0");

    /**
     * May stay null, in which case the help button does nothing.
     */
    private Runnable onHelpRequested;

    /**
     * The pill toggle buttons in the header row select TabPane tabs by index, and a listener on
     * the TabPane keeps the pills in step. Both directions rely on the tab order 0 tables, 1
     * views, 2 sequences, 3 triggers, 4 routines.
     */
    private final ToggleGroup tabToggleGroup = new ToggleGroup();
    private final javafx.scene.control.ToggleButton tablesTabBtn = new javafx.scene.control.ToggleButton();
    private final javafx.scene.control.ToggleButton viewsTabBtn = new javafx.scene.control.ToggleButton();
    private final javafx.scene.control.ToggleButton sequencesTabBtn = new javafx.scene.control.ToggleButton();
    private final javafx.scene.control.ToggleButton triggersTabBtn = new javafx.scene.control.ToggleButton();
    private final javafx.scene.control.ToggleButton routinesTabBtn = new javafx.scene.control.ToggleButton();

    private final TableView<TableRowItem> tableView = new TableView<>();
    private final TableView<SimpleObjectItem> viewsTable = new TableView<>();
    private final TableView<SimpleObjectItem> sequencesTable = new TableView<>();
    private final TableView<SimpleObjectItem> triggersTable = new TableView<>();
    private final TableView<SimpleObjectItem> routinesTable = new TableView<>();

    private final TabPane tabPane = new TabPane();
    /**
     * The tabs are assigned in createTabPane. The scope listeners call setDisable on them, so they
     * must exist before setupScopeCheckboxSync registers those listeners.
     */
    private Tab tablesTab;

    private Tab viewsTab;
    private Tab sequencesTab;
    private Tab triggersTab;
    private Tab routinesTab;

    /**
     * Typing here reapplies the table predicate at once, matching a case-insensitive substring of
     * the table name.
     */
    private final TextField searchTableField = new TextField();
    /**
     * Comma-separated wildcard patterns. updateTableFilter uses them to hide listed rows, and the
     * fetch methods pass the trimmed text into table extraction so matching tables are not
     * discovered at all.
     */
    private final TextField excludeField = new TextField("");

    /**
     * Both table labels are rewritten by updateTableCounters, and fetchTables also sets them to a
     * reading state at its start.
     */
    private final Label selectedTableCountLabel = new Label("Selected: 0 / 0");
    private final Label tableCountLabel = new Label("0 tables found");

    /**
     * Each simple tab gets its own search field and count label, which are handed to
     * createSimpleObjectTabContent and to the counter updates for that tab.
     */
    private final TextField searchViewField = new TextField();
    private final Label viewsCountLabel = new Label("Selected: 0 / 0");

    private final TextField searchSeqField = new TextField();
    private final Label seqsCountLabel = new Label("Selected: 0 / 0");

    private final TextField searchTrigField = new TextField();
    private final Label trigsCountLabel = new Label("Selected: 0 / 0");

    private final TextField searchRoutField = new TextField();
    private final Label routsCountLabel = new Label("Selected: 0 / 0");

    /**
     * Supplies the selected database type and the source connection config. Several helpers check
     * it for null, but the fetch methods dereference it directly.
     */
    private ConnectionView connectionView;

    /**
     * The order of the build steps matters: the tabs must exist before the scope listeners that
     * disable them, and the options box ticks its checkboxes before those listeners are added, so
     * the initial ticks trigger no listener.
     */
    public SchemaSelectionView(ConnectionView connectionView) {
        this.connectionView = connectionView;
        setSpacing(10);
        setPadding(new Insets(12));

        // 1. Top Options Box
        VBox optionsBox = createOptionsBox();

        // 2. Tab Pane setup
        createTabPane();

        // Only the TabPane grows vertically, so the options card and header row keep their
        // preferred heights.
        VBox.setVgrow(tabPane, Priority.ALWAYS);

        // 3. Unified Tab Header Row
        HBox unifiedTabHeaderRow = createUnifiedTabHeaderRow();

        // This is registered after createOptionsBox and createTabPane because its listeners touch
        // viewsTab and the other tabs. At that point the boxes are already ticked, so nothing runs
        // until the user or a setter changes one.
        setupScopeCheckboxSync();

        // The options card goes at the top, then the fetch and tab-pill row, then the tab content.
        getChildren().addAll(optionsBox, unifiedTabHeaderRow, tabPane);
    }

    /**
     * Builds the options card with three columns: the conflict mode, the varchar semantics
     * (visible only for Oracle) and the scope checkboxes with their preset buttons.
     */
    private VBox createOptionsBox() {
        VBox optionsBox = new VBox(8);
        optionsBox.getStyleClass().add("card");
        optionsBox.setPadding(new Insets(10, 14, 10, 14));

        HBox optionsColumns = new HBox(16);
        optionsColumns.setAlignment(Pos.CENTER_LEFT);

        // --- BOX 1: Target Conflict Mode ---
        VBox conflictCol = new VBox(6);
        conflictCol.setMinWidth(260);
        conflictCol.setPrefWidth(280);

        HBox conflictHeader = new HBox(6);
        conflictHeader.setAlignment(Pos.CENTER_LEFT);
        org.kordamp.ikonli.javafx.FontIcon conflictIcon = new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.SETTINGS);
        conflictIcon.getStyleClass().add("text-muted");
        Label conflictLbl = new Label();
        I18n.bind(conflictLbl, "schema.conflict.label");
        conflictLbl.getStyleClass().addAll("text-bold", "text-muted");
        conflictHeader.getChildren().addAll(conflictIcon, conflictLbl);

        conflictModeCombo.setMaxWidth(Double.MAX_VALUE);
        conflictModeCombo.getItems().addAll(ConflictMode.values());
        // The default is DROP_AND_RECREATE. The Data Only preset switches exactly this value to
        // TRUNCATE_ONLY.
        conflictModeCombo.setValue(ConflictMode.DROP_AND_RECREATE);
        // The popup list and the closed combo's button cell are drawn by separate cells. Each sets
        // the translated text from the item's i18n key, and an empty or null item shows no text.
        conflictModeCombo.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(ConflictMode item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : I18n.get(item.getI18nKey()));
            }
        });
        // Without this button cell, the collapsed combo would show the enum's toString instead of
        // the translated label.
        conflictModeCombo.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(ConflictMode item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : I18n.get(item.getI18nKey()));
            }
        });
        conflictModeCombo.setOnAction(e -> logger.info("[ACTION] Target Conflict Mode set to: {}", conflictModeCombo.getValue()));

        // After a language change the items are set again so that the cells redraw with the new
        // text. The selected value is saved first and put back, because resetting the items can
        // lose it.
        I18n.localeProperty().addListener((obs, oldL, newL) -> {
            ConflictMode sel = conflictModeCombo.getValue();
            conflictModeCombo.getItems().setAll(ConflictMode.values());
            conflictModeCombo.setValue(sel);
        });

        conflictCol.getChildren().addAll(conflictHeader, conflictModeCombo);

        // --- BOX 2: Oracle Varchar Semantics (Dynamic visibility matching) ---
        VBox varcharCol = new VBox(6);
        varcharCol.setMinWidth(170);
        varcharCol.setPrefWidth(190);

        HBox varcharHeader = new HBox(6);
        varcharHeader.setAlignment(Pos.CENTER_LEFT);
        org.kordamp.ikonli.javafx.FontIcon varcharIcon = new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.TYPE);
        varcharIcon.getStyleClass().add("text-muted");
        Label varcharLbl = new Label();
        I18n.bind(varcharLbl, "schema.varchar.semantics.label");
        varcharLbl.getStyleClass().addAll("text-bold", "text-muted");
        varcharHeader.getChildren().addAll(varcharIcon, varcharLbl);

        varcharSemanticsCombo.setMaxWidth(Double.MAX_VALUE);
        varcharSemanticsCombo.getItems().addAll(VarcharSemantics.values());
        // CHAR is the default, and setVarcharSemantics or the user can change it.
        varcharSemanticsCombo.setValue(VarcharSemantics.CHAR);
        varcharSemanticsCombo.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(VarcharSemantics item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : I18n.get("schema.varchar.semantics." + item.name().toLowerCase()));
            }
        });
        varcharSemanticsCombo.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(VarcharSemantics item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null : I18n.get("schema.varchar.semantics." + item.name().toLowerCase()));
            }
        });
        // Changing the semantics re-renders the current table's DDL preview, because
        // formatDdlForDisplay applies the semantics to cached text on Oracle. No database round
        // trip is needed when the DDL is already cached.
        varcharSemanticsCombo.setOnAction(e -> {
            logger.info("[ACTION] Oracle Varchar Semantics set to: {}", varcharSemanticsCombo.getValue());
            refreshCurrentTableDdlPreview();
        });

        I18n.localeProperty().addListener((obs, oldL, newL) -> {
            VarcharSemantics sel = varcharSemanticsCombo.getValue();
            varcharSemanticsCombo.getItems().setAll(VarcharSemantics.values());
            varcharSemanticsCombo.setValue(sel);
        });

        varcharCol.getChildren().addAll(varcharHeader, varcharSemanticsCombo);

        javafx.scene.control.Separator varcharSep = new javafx.scene.control.Separator(javafx.geometry.Orientation.VERTICAL);

        // Bind visibility of Varchar column & separator to database type being ORACLE
        Runnable updateVarcharVisibility = () -> {
            // With no connectionView this evaluates to false, so the column stays hidden.
            boolean isOracle = connectionView != null && connectionView.getSelectedDatabaseType() == DatabaseType.ORACLE;
            varcharCol.setVisible(isOracle);
            // Managed is cleared along with visible, so the hidden column and its separator take
            // no space in the row.
            varcharCol.setManaged(isOracle);
            varcharSep.setVisible(isOracle);
            varcharSep.setManaged(isOracle);
        };

        // The listener re-evaluates visibility on every database type change, and the direct call
        // sets the state for the type already selected when the panel is built.
        if (connectionView != null) {
            connectionView.selectedDatabaseTypeProperty().addListener((obs, oldV, newV) -> updateVarcharVisibility.run());
        }
        updateVarcharVisibility.run();

        // --- BOX 3: Extraction Scope (IconHeader + Data-Driven Label with preset buttons) ---
        javafx.scene.control.Separator colSeparator = new javafx.scene.control.Separator(javafx.geometry.Orientation.VERTICAL);

        // The scope column absorbs any spare width in the row.
        VBox scopeCol = new VBox(6);
        HBox.setHgrow(scopeCol, Priority.ALWAYS);

        HBox scopeHeader = new HBox(8);
        scopeHeader.setAlignment(Pos.CENTER_LEFT);
        org.kordamp.ikonli.javafx.FontIcon scopeIcon = new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.LAYERS);
        scopeIcon.getStyleClass().add("text-muted");
        Label scopeLbl = new Label();
        I18n.bind(scopeLbl, "schema.scope");
        scopeLbl.getStyleClass().addAll("text-bold", "text-muted");
        Region scopeSpacer = new Region();
        HBox.setHgrow(scopeSpacer, Priority.ALWAYS);

        // Preset buttons for scope
        Button scopeAllBtn = new Button("All");
        scopeAllBtn.getStyleClass().addAll("small", "button-outlined");
        // Setting all six boxes fires only the listeners whose value actually changes, and
        // re-ticking a category re-enables its tab but does not tick its rows again.
        scopeAllBtn.setOnAction(e -> setScopePreset(true, true, true, true, true, true));

        Button scopeDataBtn = new Button("Data Only");
        scopeDataBtn.getStyleClass().addAll("small", "button-outlined");
        // Data Only unticks structure, views, sequences, triggers and routines. Those listeners
        // disable the tabs and untick every object in those categories.
        scopeDataBtn.setOnAction(e -> {
            setScopePreset(false, true, false, false, false, false);
            // Only DROP_AND_RECREATE is swapped for TRUNCATE_ONLY. Any other conflict mode the
            // user picked is kept.
            if (conflictModeCombo.getValue() == ConflictMode.DROP_AND_RECREATE) {
                conflictModeCombo.setValue(ConflictMode.TRUNCATE_ONLY);
            }
        });

        Button scopeDdlBtn = new Button("DDL Only");
        scopeDdlBtn.getStyleClass().addAll("small", "button-outlined");
        // DDL Only ticks everything except data.
        scopeDdlBtn.setOnAction(e -> setScopePreset(true, false, true, true, true, true));

        HBox presetBox = new HBox(4, scopeAllBtn, scopeDataBtn, scopeDdlBtn);
        presetBox.setAlignment(Pos.CENTER_RIGHT);

        scopeHeader.getChildren().addAll(scopeIcon, scopeLbl, scopeSpacer, presetBox);

        FlowPane scopeChecks = new FlowPane(16, 6);
        scopeChecks.setAlignment(Pos.CENTER_LEFT);
        I18n.bind(copyStructureCheck, "schema.check.structure");
        I18n.bind(copyDataCheck, "schema.check.data");
        I18n.bind(copyViewsCheck, "schema.check.views");
        I18n.bind(copySequencesCheck, "schema.check.sequences");
        I18n.bind(copyTriggersCheck, "schema.check.triggers");
        I18n.bind(copyRoutinesCheck, "schema.check.routines");

        // These run before setupScopeCheckboxSync adds listeners, so they change no tab state or
        // rows.
        copyStructureCheck.setSelected(true);
        copyDataCheck.setSelected(true);
        copyViewsCheck.setSelected(true);
        copySequencesCheck.setSelected(true);
        copyTriggersCheck.setSelected(true);
        copyRoutinesCheck.setSelected(true);

        scopeChecks.getChildren().addAll(copyStructureCheck, copyDataCheck, copyViewsCheck, copySequencesCheck, copyTriggersCheck, copyRoutinesCheck);
        scopeCol.getChildren().addAll(scopeHeader, scopeChecks);

        // The varchar separator and column sit between the conflict and scope columns, and
        // updateVarcharVisibility removes both from layout for non-Oracle types.
        optionsColumns.getChildren().addAll(conflictCol, varcharSep, varcharCol, colSeparator, scopeCol);
        optionsBox.getChildren().addAll(optionsColumns);

        return optionsBox;
    }

    /**
     * Builds the header row: the Fetch All button, the five tab pills, a spacer, the global
     * summary badge and the help button.
     */
    private HBox createUnifiedTabHeaderRow() {
        HBox bar = new HBox(12);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(2, 0, 4, 0));

        I18n.bind(fetchAllBtn, "schema.fetch_all.btn");
        fetchAllBtn.setGraphic(new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.DOWNLOAD_CLOUD));
        // setAll replaces the default style classes, so "button" is listed again to keep the base
        // button styling next to the orange class.
        fetchAllBtn.getStyleClass().setAll("button", "btn-fetch-orange");
        fetchAllBtn.setOnAction(e -> fetchAll());

        javafx.scene.control.Separator fetchSep = new javafx.scene.control.Separator(javafx.geometry.Orientation.VERTICAL);
        fetchSep.setStyle("-fx-padding: 0 4px;");

        HBox tabBox = new HBox();
        tabBox.setAlignment(Pos.CENTER_LEFT);

        // The last argument is the TabPane index each pill selects, and it must match the order in
        // which createTabPane adds the tabs.
        setupTabButton(tablesTabBtn, "schema.tab.tables", org.kordamp.ikonli.feather.Feather.GRID, "left-pill", 0);
        setupTabButton(viewsTabBtn, "schema.tab.views", org.kordamp.ikonli.feather.Feather.EYE, "center-pill", 1);
        setupTabButton(sequencesTabBtn, "schema.tab.sequences", org.kordamp.ikonli.feather.Feather.HASH, "center-pill", 2);
        setupTabButton(triggersTabBtn, "schema.tab.triggers", org.kordamp.ikonli.feather.Feather.ZAP, "center-pill", 3);
        setupTabButton(routinesTabBtn, "schema.tab.routines", org.kordamp.ikonli.feather.Feather.CPU, "right-pill", 4);

        tablesTabBtn.setSelected(true);

        tabBox.getChildren().addAll(
                tablesTabBtn, viewsTabBtn, sequencesTabBtn, triggersTabBtn, routinesTabBtn
        );

        // Clicking the active pill again would leave the group with no selection. In that case the
        // old pill is reselected at once, so one pill is always active.
        tabToggleGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal == null && oldVal != null) {
                oldVal.setSelected(true);
            }
        });

        // Keeps the pills in step when the tab selection changes by any other route, using the
        // same index mapping as the setupTabButton calls.
        tabPane.getSelectionModel().selectedIndexProperty().addListener((obs, oldIdx, newIdx) -> {
            int idx = newIdx.intValue();
            if (idx == 0) tablesTabBtn.setSelected(true);
            else if (idx == 1) viewsTabBtn.setSelected(true);
            else if (idx == 2) sequencesTabBtn.setSelected(true);
            else if (idx == 3) triggersTabBtn.setSelected(true);
            else if (idx == 4) routinesTabBtn.setSelected(true);
        });

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button helpBtn = new Button("", new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.HELP_CIRCLE));
        helpBtn.getStyleClass().addAll("button-outlined", "small");
        helpBtn.setStyle("-fx-padding: 4px 8px;");
        helpBtn.setTooltip(new Tooltip("View Guide & Help (คู่มือการใช้งาน)"));
        helpBtn.setOnAction(e -> {
            if (onHelpRequested != null) onHelpRequested.run();
        });

        // The spacer pushes the badge and the help button to the right edge.
        bar.getChildren().addAll(fetchAllBtn, fetchSep, tabBox, spacer, globalSummaryBadge, helpBtn);
        return bar;
    }

    /**
     * Joins the pill to the shared group, binds its text, sets a 14px icon and its pill-shape
     * style class, and makes a click select tab tabIndex.
     */
    private void setupTabButton(javafx.scene.control.ToggleButton btn, String i18nKey, org.kordamp.ikonli.feather.Feather icon, String pillStyle, int tabIndex) {
        btn.setToggleGroup(tabToggleGroup);
        I18n.bind(btn, i18nKey);
        org.kordamp.ikonli.javafx.FontIcon fontIcon = new org.kordamp.ikonli.javafx.FontIcon(icon);
        fontIcon.setIconSize(14);
        btn.setGraphic(fontIcon);
        btn.getStyleClass().addAll(pillStyle);
        btn.setOnAction(e -> tabPane.getSelectionModel().select(tabIndex));
    }

    /**
     * Builds the five non-closable tabs. Each content builder also wires that tab's table, filters
     * and DDL pane, and the order of addAll fixes the indices the pills rely on.
     */
    private void createTabPane() {
        tabPane.getStyleClass().addAll("compact-tabs", "no-header-tabs");

        tablesTab = new Tab();
        I18n.bind(tablesTab, "schema.tab.tables");
        tablesTab.setClosable(false);
        tablesTab.setGraphic(new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.GRID));
        tablesTab.setContent(createTablesTabContent());

        viewsTab = new Tab();
        I18n.bind(viewsTab, "schema.tab.views");
        viewsTab.setClosable(false);
        viewsTab.setGraphic(new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.EYE));
        viewsTab.setContent(createViewsTabContent());

        sequencesTab = new Tab();
        I18n.bind(sequencesTab, "schema.tab.sequences");
        sequencesTab.setClosable(false);
        sequencesTab.setGraphic(new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.HASH));
        sequencesTab.setContent(createSequencesTabContent());

        triggersTab = new Tab();
        I18n.bind(triggersTab, "schema.tab.triggers");
        triggersTab.setClosable(false);
        triggersTab.setGraphic(new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.ZAP));
        triggersTab.setContent(createTriggersTabContent());

        routinesTab = new Tab();
        I18n.bind(routinesTab, "schema.tab.routines");
        routinesTab.setClosable(false);
        routinesTab.setGraphic(new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.CPU));
        routinesTab.setContent(createRoutinesTabContent());

        // The order here is tables, views, sequences, triggers, routines, matching indices 0 to 4.
        tabPane.getTabs().addAll(tablesTab, viewsTab, sequencesTab, triggersTab, routinesTab);
    }

    private void setupScopeCheckboxSync() {
        // Structure only changes the global badge recount. The data checkbox listener below only
        // logs, because neither box controls a tab.
        copyStructureCheck.selectedProperty().addListener((obs, oldV, newV) -> {
            logger.info("[ACTION] Toggle Copy Structure: {}", newV);
            updateGlobalCounters();
        });
        copyDataCheck.selectedProperty().addListener((obs, oldV, newV) -> {
            logger.info("[ACTION] Toggle Copy Data: {}", newV);
        });
        copyViewsCheck.selectedProperty().addListener((obs, oldV, newV) -> {
            logger.info("[ACTION] Toggle Copy Views: {}", newV);
            // An unticked category disables both its tab and its pill, so neither can be reached
            // until the box is ticked again.
            viewsTab.setDisable(!newV);
            viewsTabBtn.setDisable(!newV);
            if (!newV) {
                // Unticking the category unticks every object in it, visible or filtered out.
                // Ticking the box again does not restore those ticks.
                setSelectAllSimple(viewItems, false, viewsCountLabel);
            }
            updateGlobalCounters();
        });
        copySequencesCheck.selectedProperty().addListener((obs, oldV, newV) -> {
            logger.info("[ACTION] Toggle Copy Sequences: {}", newV);
            sequencesTab.setDisable(!newV);
            sequencesTabBtn.setDisable(!newV);
            if (!newV) {
                setSelectAllSimple(sequenceItems, false, seqsCountLabel);
            }
            updateGlobalCounters();
        });
        copyTriggersCheck.selectedProperty().addListener((obs, oldV, newV) -> {
            logger.info("[ACTION] Toggle Copy Triggers: {}", newV);
            triggersTab.setDisable(!newV);
            triggersTabBtn.setDisable(!newV);
            if (!newV) {
                setSelectAllSimple(triggerItems, false, trigsCountLabel);
            }
            updateGlobalCounters();
        });
        copyRoutinesCheck.selectedProperty().addListener((obs, oldV, newV) -> {
            logger.info("[ACTION] Toggle Copy Routines: {}", newV);
            routinesTab.setDisable(!newV);
            routinesTabBtn.setDisable(!newV);
            if (!newV) {
                setSelectAllSimple(routineItems, false, routsCountLabel);
            }
            updateGlobalCounters();
        });
    }

    /**
     * Builds the tables tab: an action row, a filter row and the table on the left, and the DDL
     * pane on the right, in a split starting at 55/45.
     */
    private Node createTablesTabContent() {
        VBox box = new VBox(8);
        box.setPadding(new Insets(8, 0, 0, 0));

        HBox actionRow = new HBox(8);
        actionRow.setAlignment(Pos.CENTER_LEFT);

        Button fetchBtn = new Button();
        I18n.bind(fetchBtn, "schema.fetch.btn");
        fetchBtn.setGraphic(new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.REFRESH_CW));
        fetchBtn.getStyleClass().addAll("button-outlined");
        // Reloads only tables. The other categories keep their rows.
        fetchBtn.setOnAction(e -> fetchTables());

        Button selectAllBtn = new Button();
        I18n.bind(selectAllBtn, "schema.select_all.btn");
        selectAllBtn.setGraphic(new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.CHECK_SQUARE));
        selectAllBtn.getStyleClass().add("button-outlined");
        selectAllBtn.setOnAction(e -> setSelectAllTables(true));

        Button unselectAllBtn = new Button();
        I18n.bind(unselectAllBtn, "schema.unselect_all.btn");
        unselectAllBtn.setGraphic(new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.SQUARE));
        unselectAllBtn.getStyleClass().add("button-outlined");
        unselectAllBtn.setOnAction(e -> setSelectAllTables(false));

        Button invertBtn = new Button();
        I18n.bind(invertBtn, "schema.invert.btn");
        invertBtn.setGraphic(new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.REFRESH_CCW));
        invertBtn.getStyleClass().add("button-outlined");
        invertBtn.setOnAction(e -> invertTableSelection());

        Region actionSpacer = new Region();
        HBox.setHgrow(actionSpacer, Priority.ALWAYS);

        selectedTableCountLabel.getStyleClass().addAll("technical-badge", "text-muted");
        selectedTableCountLabel.setStyle("-fx-background-color: -color-bg-subtle; -fx-border-color: -color-border-subtle; -fx-border-width: 1px;");
        tableCountLabel.getStyleClass().addAll("technical-badge", "text-muted");
        tableCountLabel.setStyle("-fx-background-color: -color-bg-subtle; -fx-border-color: -color-border-subtle; -fx-border-width: 1px;");

        actionRow.getChildren().addAll(fetchBtn, selectAllBtn, unselectAllBtn, invertBtn, actionSpacer, selectedTableCountLabel, tableCountLabel);

        HBox filterRow = new HBox(12);
        filterRow.setAlignment(Pos.CENTER_LEFT);

        HBox searchBox = new HBox(6);
        searchBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(searchBox, Priority.ALWAYS);
        org.kordamp.ikonli.javafx.FontIcon searchIcon = new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.SEARCH);
        searchIcon.getStyleClass().add("text-muted");
        I18n.bindPrompt(searchTableField, "schema.search.prompt");
        searchTableField.getStyleClass().add("technical-mono");
        HBox.setHgrow(searchTableField, Priority.ALWAYS);
        // Any edit, including clearing, reapplies the predicate immediately.
        searchTableField.textProperty().addListener((obs, oldV, newV) -> updateTableFilter());
        Button clearSearchBtn = new Button("", new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.X));
        clearSearchBtn.getStyleClass().addAll("small", "button-icon");
        clearSearchBtn.visibleProperty().bind(searchTableField.textProperty().isNotEmpty());
        clearSearchBtn.managedProperty().bind(searchTableField.textProperty().isNotEmpty());
        clearSearchBtn.setOnAction(e -> searchTableField.clear());
        searchBox.getChildren().addAll(searchIcon, searchTableField, clearSearchBtn);

        HBox excludeBox = new HBox(6);
        excludeBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(excludeBox, Priority.ALWAYS);
        org.kordamp.ikonli.javafx.FontIcon excludeIcon = new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.SLASH);
        excludeIcon.getStyleClass().add("text-muted");
        Label excludeLbl = new Label();
        I18n.bind(excludeLbl, "schema.exclude.label");
        excludeLbl.getStyleClass().addAll("text-muted", "text-bold");

        excludeField.getStyleClass().add("technical-mono");
        HBox.setHgrow(excludeField, Priority.ALWAYS);
        I18n.bindPrompt(excludeField, "schema.exclude.prompt");
        // The exclude patterns are parsed again on every change by updateTableFilter.
        excludeField.textProperty().addListener((obs, oldV, newV) -> updateTableFilter());

        Tooltip excludeTooltip = new Tooltip("Exclude wildcard patterns separated by comma (e.g. TMP_*, LOG_*, AUDIT_*).\nFiltered out during fetch and from table list.");
        excludeTooltip.setShowDelay(Duration.millis(150));
        excludeField.setTooltip(excludeTooltip);

        Button clearExcludeBtn = new Button("", new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.X));
        clearExcludeBtn.getStyleClass().addAll("small", "button-icon");
        clearExcludeBtn.visibleProperty().bind(excludeField.textProperty().isNotEmpty());
        clearExcludeBtn.managedProperty().bind(excludeField.textProperty().isNotEmpty());
        clearExcludeBtn.setOnAction(e -> excludeField.clear());
        excludeBox.getChildren().addAll(excludeIcon, excludeLbl, excludeField, clearExcludeBtn);

        ToggleGroup tableFilterToggleGroup = new ToggleGroup();

        javafx.scene.control.ToggleButton allFilterBtn = new javafx.scene.control.ToggleButton();
        I18n.bind(allFilterBtn, "schema.filter.all");
        allFilterBtn.getStyleClass().addAll("left-pill", "small");
        allFilterBtn.setToggleGroup(tableFilterToggleGroup);
        allFilterBtn.setSelected(true);

        javafx.scene.control.ToggleButton selectedFilterBtn = new javafx.scene.control.ToggleButton();
        I18n.bind(selectedFilterBtn, "schema.filter.selected");
        selectedFilterBtn.getStyleClass().addAll("center-pill", "small");
        selectedFilterBtn.setToggleGroup(tableFilterToggleGroup);

        javafx.scene.control.ToggleButton unselectedFilterBtn = new javafx.scene.control.ToggleButton();
        I18n.bind(unselectedFilterBtn, "schema.filter.unselected");
        unselectedFilterBtn.getStyleClass().addAll("right-pill", "small");
        unselectedFilterBtn.setToggleGroup(tableFilterToggleGroup);

        // Same reselect guard as the tab pills. The chosen mode is stored in tableFilterMode,
        // which updateTableFilter reads when it builds its predicate.
        tableFilterToggleGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal == null && oldVal != null) {
                oldVal.setSelected(true);
                return;
            }
            if (newVal == selectedFilterBtn) {
                tableFilterMode = SelectionFilterMode.SELECTED;
            } else if (newVal == unselectedFilterBtn) {
                tableFilterMode = SelectionFilterMode.UNSELECTED;
            } else {
                tableFilterMode = SelectionFilterMode.ALL;
            }
            // The predicate has to be rebuilt because the mode is read inside it.
            updateTableFilter();
        });

        HBox filterSegmentBox = new HBox(allFilterBtn, selectedFilterBtn, unselectedFilterBtn);
        filterSegmentBox.setAlignment(Pos.CENTER_LEFT);

        filterRow.getChildren().addAll(searchBox, excludeBox, filterSegmentBox);

        setupTableView();
        VBox.setVgrow(tableView, Priority.ALWAYS);

        box.getChildren().addAll(actionRow, filterRow, tableView);

        tableDetailContainer.setStyle("-fx-background-color: -color-bg-subtle; -fx-border-color: -color-border-subtle; -fx-border-width: 1px;");
        // Until a row is selected, the pane shows a placeholder message.
        tableDetailContainer.getChildren().setAll(createPlaceholderDetail("Select a Table to inspect PL/SQL DDL Source"));

        SplitPane split = new SplitPane(box, tableDetailContainer);
        split.setDividerPositions(0.55);
        VBox.setVgrow(split, Priority.ALWAYS);

        // Passing the metadata lets the DDL loader fall back to generated DDL and gives the
        // preview a refresh action that re-reads columns from the database.
        tableView.getSelectionModel().selectedItemProperty().addListener((obs, oldSel, newSel) -> {
            if (newSel != null && newSel.getMetadata() != null) {
                loadAndDisplayDdl(newSel.getMetadata().getTableName(), "TABLE", tableDetailContainer, newSel.getMetadata());
            }
        });

        return split;
    }

    /**
     * The SortedList wraps the filtered list and takes the table's comparator, so clicking a
     * header sorts only what is shown while tableItems keeps fetch order.
     */
    private void setupTableView() {
        SortedList<TableRowItem> sortedTables = new SortedList<>(filteredTables);
        sortedTables.comparatorProperty().bind(tableView.comparatorProperty());
        tableView.setItems(sortedTables);

        // CheckBoxTableCell lets the user change the value only when the table is editable.
        tableView.setEditable(true);
        tableView.getStyleClass().add("compact-table");
        Label placeholder = new Label();
        I18n.bind(placeholder, "schema.table.empty");
        tableView.setPlaceholder(placeholder);

        TableColumn<TableRowItem, Void> indexCol = createIndexColumn();
        TableColumn<TableRowItem, Boolean> selectCol = new TableColumn<>();
        I18n.bind(selectCol, "schema.col.select");
        // The cell is bound to the row's own property, so clicking the box writes straight into
        // the item, and the extractor and row listeners react.
        selectCol.setCellValueFactory(f -> f.getValue().selectedProperty());
        selectCol.setCellFactory(CheckBoxTableCell.forTableColumn(selectCol));
        selectCol.setPrefWidth(55);

        TableColumn<TableRowItem, String> nameCol = new TableColumn<>();
        I18n.bind(nameCol, "schema.col.table_name");
        // These cell values are fresh properties built from the metadata, so they do not follow
        // later metadata changes. That is why tableView.refresh() is called after onTableUpdated
        // and after a table refresh.
        nameCol.setCellValueFactory(f -> new SimpleStringProperty(f.getValue().getMetadata().getTableName()));
        nameCol.setCellFactory(col -> new TableCell<TableRowItem, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    setStyle("-fx-font-family: monospace; -fx-font-weight: bold;");
                }
            }
        });
        nameCol.setPrefWidth(260);

        TableColumn<TableRowItem, Number> rowsCol = new TableColumn<>();
        I18n.bind(rowsCol, "schema.col.rows");
        rowsCol.setCellValueFactory(f -> new SimpleLongProperty(f.getValue().getMetadata().getEstimatedRowCount()));
        rowsCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    // Grouped by the default locale; for example, 1234567 becomes "1,234,567" in
                    // an English locale.
                    setText(String.format("%,d", item.longValue()));
                    setStyle("-fx-font-family: monospace; -fx-alignment: CENTER_RIGHT; -fx-padding: 2px 10px 2px 6px;");
                }
            }
        });
        rowsCol.setPrefWidth(120);

        TableColumn<TableRowItem, Number> colsCol = new TableColumn<>();
        I18n.bind(colsCol, "schema.col.columns");
        // Shows how many columns the metadata lists, not a database count.
        colsCol.setCellValueFactory(f -> new SimpleIntegerProperty(f.getValue().getMetadata().getColumns().size()));
        colsCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(String.valueOf(item.intValue()));
                    setStyle("-fx-font-family: monospace; -fx-alignment: CENTER_RIGHT; -fx-padding: 2px 10px 2px 6px;");
                }
            }
        });
        colsCol.setPrefWidth(90);

        TableColumn<TableRowItem, String> pksCol = new TableColumn<>();
        I18n.bind(pksCol, "schema.col.pk");
        // Key columns are joined with ", ", so [ID, TENANT_ID] displays as "ID, TENANT_ID".
        pksCol.setCellValueFactory(f -> new SimpleStringProperty(String.join(", ", f.getValue().getMetadata().getPrimaryKeys())));
        pksCol.setCellFactory(col -> new TableCell<TableRowItem, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    setStyle("-fx-font-family: monospace; -fx-text-fill: -color-accent-fg;");
                }
            }
        });
        pksCol.setPrefWidth(200);

        TableColumn<TableRowItem, String> fksCol = new TableColumn<>();
        I18n.bind(fksCol, "schema.col.fk");
        // Only the values of the foreign-key map are shown, joined with ", ", and the keys are not
        // displayed.
        fksCol.setCellValueFactory(f -> new SimpleStringProperty(String.join(", ", f.getValue().getMetadata().getForeignKeyReferences().values())));
        fksCol.setCellFactory(col -> new TableCell<TableRowItem, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    setStyle("-fx-font-family: monospace; -fx-text-fill: -color-fg-muted;");
                }
            }
        });
        fksCol.setPrefWidth(220);

        // The index column comes first and the select column second.
        tableView.getColumns().addAll(indexCol, selectCol, nameCol, rowsCol, colsCol, pksCol, fksCol);
    }

    /**
     * Generic so that both the table view and the simple object views can share it. The number is
     * the cell's position in the displayed sorted and filtered list plus one, not a value of the
     * item, so the column cannot be sorted.
     */
    private <T> TableColumn<T, Void> createIndexColumn() {
        TableColumn<T, Void> indexCol = new TableColumn<>("#");
        indexCol.setPrefWidth(52);
        indexCol.setMaxWidth(65);
        indexCol.setSortable(false);
        indexCol.setStyle("-fx-alignment: CENTER_RIGHT;");
        indexCol.setCellFactory(col -> new TableCell<>() {
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                    setStyle("");
                } else {
                    // getIndex() starts at 0, so the first visible row shows 1.
                    setText(String.valueOf(getIndex() + 1));
                    setStyle("-fx-font-family: monospace; -fx-alignment: CENTER_RIGHT; -fx-padding: 2px 10px 2px 6px; -fx-text-fill: -color-fg-muted;");
                }
            }
        });
        return indexCol;
    }

    /**
     * Builds one tab for a non-table category. The type combo and the filter mode live in local
     * closures, so every tab keeps its own state. Counters read the whole original list, while the
     * bulk buttons act on the filtered list.
     */
    private Node createSimpleObjectTabContent(
            String fetchBtnKey, String emptyKey, String objectType,
            FilteredList<SimpleObjectItem> filteredList,
            ObservableList<SimpleObjectItem> originalList,
            TableView<SimpleObjectItem> table,
            TextField searchField, Label countLabel,
            Runnable onFetch) {

        VBox box = new VBox(8);
        box.setPadding(new Insets(8, 0, 0, 0));

        HBox actionRow = new HBox(8);
        actionRow.setAlignment(Pos.CENTER_LEFT);

        Button fetchBtn = new Button();
        I18n.bind(fetchBtn, fetchBtnKey);
        fetchBtn.setGraphic(new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.REFRESH_CW));
        fetchBtn.getStyleClass().add("button-outlined");
        // onFetch is the tab's fetch method, for example fetchViews, which reloads only that
        // category.
        fetchBtn.setOnAction(e -> onFetch.run());

        Button selectAllBtn = new Button();
        I18n.bind(selectAllBtn, "schema.select_all.btn");
        selectAllBtn.setGraphic(new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.CHECK_SQUARE));
        selectAllBtn.getStyleClass().add("button-outlined");

        Button unselectAllBtn = new Button();
        I18n.bind(unselectAllBtn, "schema.unselect_all.btn");
        unselectAllBtn.setGraphic(new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.SQUARE));
        unselectAllBtn.getStyleClass().add("button-outlined");

        Button invertBtn = new Button();
        I18n.bind(invertBtn, "schema.invert.btn");
        invertBtn.setGraphic(new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.REFRESH_CCW));
        invertBtn.getStyleClass().add("button-outlined");

        // The three bulk actions touch only rows that pass the tab's current filter.
        selectAllBtn.setOnAction(e -> setSelectFilteredSimple(filteredList, originalList, true, countLabel));
        unselectAllBtn.setOnAction(e -> setSelectFilteredSimple(filteredList, originalList, false, countLabel));
        invertBtn.setOnAction(e -> invertSelectionSimple(filteredList, originalList, countLabel));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        countLabel.getStyleClass().addAll("technical-badge", "text-muted");
        countLabel.setStyle("-fx-background-color: -color-bg-subtle; -fx-border-color: -color-border-subtle; -fx-border-width: 1px;");

        actionRow.getChildren().addAll(fetchBtn, selectAllBtn, unselectAllBtn, invertBtn, spacer, countLabel);

        HBox filterRow = new HBox(12);
        filterRow.setAlignment(Pos.CENTER_LEFT);

        HBox searchBox = new HBox(6);
        searchBox.setAlignment(Pos.CENTER_LEFT);

        org.kordamp.ikonli.javafx.FontIcon searchIcon = new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.SEARCH);
        searchIcon.getStyleClass().add("text-muted");
        // The prompt is read once at build time instead of being bound, so it does not follow
        // later language changes.
        searchField.setPromptText(I18n.get("schema.filter.objects.prompt"));
        searchField.getStyleClass().add("technical-mono");
        HBox.setHgrow(searchField, Priority.ALWAYS);

        ComboBox<String> typeFilterCombo = new ComboBox<>();
        typeFilterCombo.getStyleClass().addAll("small");
        typeFilterCombo.setPrefWidth(150);

        // The "all types" entry is this translated string, captured once. applyFilter recognises
        // it by equality, so it must stay the first item whenever the combo is rebuilt.
        final String allTypesLabel = I18n.get("schema.filter.type.all");
        typeFilterCombo.getItems().add(allTypesLabel);
        typeFilterCombo.setValue(allTypesLabel);

        // Rebuilds the combo from the distinct non-blank types, sorted by a TreeSet; for example,
        // types VIEW, MATERIALIZED VIEW and VIEW give [all, MATERIALIZED VIEW, VIEW]. The previous
        // choice is kept if it still exists and otherwise falls back to all.
        Runnable refreshTypeCombo = () -> {
            String curr = typeFilterCombo.getValue();
            Set<String> distinct = originalList.stream()
                    .map(SimpleObjectItem::getType)
                    .filter(t -> t != null && !t.isBlank())
                    .collect(Collectors.toCollection(java.util.TreeSet::new));
            typeFilterCombo.getItems().clear();
            typeFilterCombo.getItems().add(allTypesLabel);
            typeFilterCombo.getItems().addAll(distinct);
            if (curr != null && typeFilterCombo.getItems().contains(curr)) {
                typeFilterCombo.setValue(curr);
            } else {
                typeFilterCombo.setValue(allTypesLabel);
            }
        };

        // This runs on every list change, including the update events the extractor raises for
        // each tick. Any value change during the rebuild also reruns applyFilter through the
        // combo's listener.
        originalList.addListener((javafx.collections.ListChangeListener<SimpleObjectItem>) c -> refreshTypeCombo.run());

        // A one-element array lets the lambdas below change a captured local.
        SelectionFilterMode[] filterMode = {SelectionFilterMode.ALL};

        // Builds a new predicate from the current inputs. A row must contain the search text in
        // its name or type, must equal the chosen type ignoring case, and must match the tick
        // mode. The counter is then updated.
        Runnable applyFilter = () -> {
            // The query is trimmed and upper-cased once, so matching ignores case. For example,
            // "emp" matches EMP_SUMMARY_V by name.
            String q = searchField.getText() != null ? searchField.getText().trim().toUpperCase() : "";
            String selectedType = typeFilterCombo.getValue();
            boolean filterByType = selectedType != null && !selectedType.equals(allTypesLabel);

            filteredList.setPredicate(item -> {
                // An empty query skips the text test, so every row passes this step.
                if (!q.isEmpty()) {
                    boolean matchName = item.getName() != null && item.getName().toUpperCase().contains(q);
                    boolean matchType = item.getType() != null && item.getType().toUpperCase().contains(q);
                    if (!(matchName || matchType)) return false;
                }
                // The type test is an exact match ignoring case, unlike the substring match used
                // for the search text.
                if (filterByType) {
                    if (item.getType() == null || !item.getType().equalsIgnoreCase(selectedType)) {
                        return false;
                    }
                }
                // Because the list extractor reports tick changes, a row toggled under one of
                // these modes leaves or enters the view at once.
                if (filterMode[0] == SelectionFilterMode.SELECTED && !item.isSelected()) return false;
                if (filterMode[0] == SelectionFilterMode.UNSELECTED && item.isSelected()) return false;
                return true;
            });
            // The label counts selected rows over the whole list and shows a visible count only
            // when the filter hides rows.
            updateSimpleCounter(originalList, filteredList, countLabel);
        };

        // Search text and type changes rebuild the predicate, while tick changes re-test the
        // existing one through the list extractor.
        searchField.textProperty().addListener((obs, oldV, newV) -> applyFilter.run());
        typeFilterCombo.valueProperty().addListener((obs, oldV, newV) -> applyFilter.run());

        Button clearBtn = new Button("", new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.X));
        clearBtn.getStyleClass().addAll("small", "button-icon");
        clearBtn.visibleProperty().bind(searchField.textProperty().isNotEmpty());
        clearBtn.managedProperty().bind(searchField.textProperty().isNotEmpty());
        clearBtn.setOnAction(e -> searchField.clear());

        searchBox.getChildren().addAll(searchIcon, searchField, clearBtn);
        HBox.setHgrow(searchBox, Priority.ALWAYS);

        ToggleGroup simpleFilterGroup = new ToggleGroup();

        javafx.scene.control.ToggleButton allBtn = new javafx.scene.control.ToggleButton();
        I18n.bind(allBtn, "schema.filter.all");
        allBtn.getStyleClass().addAll("left-pill", "small");
        allBtn.setToggleGroup(simpleFilterGroup);
        allBtn.setSelected(true);

        javafx.scene.control.ToggleButton selBtn = new javafx.scene.control.ToggleButton();
        I18n.bind(selBtn, "schema.filter.selected");
        selBtn.getStyleClass().addAll("center-pill", "small");
        selBtn.setToggleGroup(simpleFilterGroup);

        javafx.scene.control.ToggleButton unselBtn = new javafx.scene.control.ToggleButton();
        I18n.bind(unselBtn, "schema.filter.unselected");
        unselBtn.getStyleClass().addAll("right-pill", "small");
        unselBtn.setToggleGroup(simpleFilterGroup);

        simpleFilterGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal == null && oldVal != null) {
                oldVal.setSelected(true);
                return;
            }
            if (newVal == selBtn) {
                filterMode[0] = SelectionFilterMode.SELECTED;
            } else if (newVal == unselBtn) {
                filterMode[0] = SelectionFilterMode.UNSELECTED;
            } else {
                filterMode[0] = SelectionFilterMode.ALL;
            }
            applyFilter.run();
        });

        HBox filterSegmentBox = new HBox(allBtn, selBtn, unselBtn);
        filterSegmentBox.setAlignment(Pos.CENTER_LEFT);

        filterRow.getChildren().addAll(searchBox, typeFilterCombo, filterSegmentBox);

        // Sorting applies to the filtered rows, and the underlying list keeps fetch order.
        SortedList<SimpleObjectItem> sortedList = new SortedList<>(filteredList);
        sortedList.comparatorProperty().bind(table.comparatorProperty());
        table.setItems(sortedList);

        // Needed so the CheckBoxTableCell in this table accepts clicks.
        table.setEditable(true);
        table.getStyleClass().add("compact-table");
        Label placeholder = new Label();
        I18n.bind(placeholder, emptyKey);
        table.setPlaceholder(placeholder);

        TableColumn<SimpleObjectItem, Void> indexCol = createIndexColumn();

        TableColumn<SimpleObjectItem, Boolean> selectCol = new TableColumn<>();
        I18n.bind(selectCol, "schema.col.select");
        selectCol.setCellValueFactory(f -> f.getValue().selectedProperty());
        selectCol.setCellFactory(CheckBoxTableCell.forTableColumn(selectCol));
        selectCol.setPrefWidth(55);
        // Unlike the tables tab, this select column cannot be sorted.
        selectCol.setSortable(false);

        TableColumn<SimpleObjectItem, String> nameCol = new TableColumn<>();
        I18n.bind(nameCol, "schema.col.object_name");
        nameCol.setCellValueFactory(f -> new SimpleStringProperty(f.getValue().getName()));
        nameCol.setCellFactory(col -> new TableCell<SimpleObjectItem, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setText(item);
                    setStyle("-fx-font-family: monospace; -fx-font-weight: bold;");
                }
            }
        });
        nameCol.setPrefWidth(260);
        nameCol.setSortable(true);

        // Object type is rendered as a colored badge chosen by type name
        TableColumn<SimpleObjectItem, String> typeCol = new TableColumn<>();
        I18n.bind(typeCol, "schema.col.object_type");
        typeCol.setCellValueFactory(f -> new SimpleStringProperty(f.getValue().getType()));
        typeCol.setCellFactory(col -> new TableCell<SimpleObjectItem, String>() {
            private final Label badge = new Label();

            {
                // This is the base style. updateItem replaces the whole style with the base plus
                // the colour part on every render, so styles never pile up on reused cells.
                badge.setStyle("-fx-font-family: monospace; -fx-font-size: 11px; -fx-padding: 2px 7px; -fx-border-radius: 4px; -fx-background-radius: 4px; -fx-font-weight: bold;");
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    badge.setText(item);

                    String bgStyle;
                    // Matching ignores case. MATERIALIZED VIEW, MVIEW and INDEXED VIEW share the
                    // same accent look, and any other type falls through to the neutral outline.
                    if ("MATERIALIZED VIEW".equalsIgnoreCase(item) || "MVIEW".equalsIgnoreCase(item)) {
                        bgStyle = "-fx-background-color: -color-accent-subtle; -fx-text-fill: -color-accent-fg; -fx-border-color: -color-accent-emphasis; -fx-border-width: 1px;";
                    } else if ("JAVA SOURCE".equalsIgnoreCase(item)) {
                        bgStyle = "-fx-background-color: -color-warning-subtle; -fx-text-fill: -color-warning-fg; -fx-border-color: -color-warning-emphasis; -fx-border-width: 1px;";
                    } else if ("PACKAGE".equalsIgnoreCase(item)) {
                        bgStyle = "-fx-background-color: -color-success-subtle; -fx-text-fill: -color-success-fg; -fx-border-color: -color-success-emphasis; -fx-border-width: 1px;";
                    } else if ("TYPE".equalsIgnoreCase(item)) {
                        bgStyle = "-fx-background-color: -color-neutral-subtle; -fx-text-fill: -color-fg-default; -fx-border-color: -color-border-default; -fx-border-width: 1px;";
                    } else if ("PROCEDURE".equalsIgnoreCase(item)) {
                        bgStyle = "-fx-background-color: -color-accent-subtle; -fx-text-fill: -color-accent-fg; -fx-border-color: -color-accent-muted; -fx-border-width: 1px;";
                    } else if ("INDEXED VIEW".equalsIgnoreCase(item)) {
                        bgStyle = "-fx-background-color: -color-accent-subtle; -fx-text-fill: -color-accent-fg; -fx-border-color: -color-accent-emphasis; -fx-border-width: 1px;";
                    } else {
                        // Generic fallback: neutral outline
                        bgStyle = "-fx-background-color: -color-bg-subtle; -fx-text-fill: -color-fg-muted; -fx-border-color: -color-border-subtle; -fx-border-width: 1px;";
                    }

                    // The base style is repeated in front of the colour part because setStyle
                    // replaces everything set before.
                    badge.setStyle("-fx-font-family: monospace; -fx-font-size: 11px; -fx-padding: 2px 7px; -fx-border-radius: 4px; -fx-background-radius: 4px; -fx-font-weight: bold; " + bgStyle);
                    // The text is cleared so that only the badge graphic shows the type.
                    setText(null);
                    setGraphic(badge);
                }
            }
        });
        typeCol.setPrefWidth(160);
        typeCol.setSortable(true);

        table.getColumns().addAll(indexCol, selectCol, nameCol, typeCol);
        VBox.setVgrow(table, Priority.ALWAYS);

        box.getChildren().addAll(actionRow, filterRow, table);

        // Each simple tab has its own DDL pane. Its userData records the object asked for last,
        // which loadAndDisplayDdl checks before writing.
        StackPane detailContainer = new StackPane();
        detailContainer.setStyle("-fx-background-color: -color-bg-subtle; -fx-border-color: -color-border-subtle; -fx-border-width: 1px;");
        // objectType only shapes this placeholder message. The DDL itself is requested using the
        // row's own type.
        detailContainer.getChildren().setAll(createPlaceholderDetail("Select a " + objectType + " to inspect PL/SQL DDL Source"));

        SplitPane split = new SplitPane(box, detailContainer);
        split.setDividerPositions(0.48);
        VBox.setVgrow(split, Priority.ALWAYS);

        // No metadata is passed for these objects, so their refresh action drops the cache entry
        // and extracts again.
        table.getSelectionModel().selectedItemProperty().addListener((obs, oldSel, newSel) -> {
            if (newSel != null) {
                loadAndDisplayDdl(newSel.getName(), newSel.getType(), detailContainer);
            }
        });

        return split;
    }

    /**
     * Each simple tab passes its own lists, table, search field, label and fetch method, so the
     * four tabs share no filter or selection state.
     */
    private Node createViewsTabContent() {
        return createSimpleObjectTabContent("schema.fetch.views.btn", "schema.views.empty", "VIEW", filteredViews, viewItems, viewsTable, searchViewField, viewsCountLabel, this::fetchViews);
    }

    private Node createSequencesTabContent() {
        return createSimpleObjectTabContent("schema.fetch.sequences.btn", "schema.sequences.empty", "SEQUENCE", filteredSequences, sequenceItems, sequencesTable, searchSeqField, seqsCountLabel, this::fetchSequences);
    }

    private Node createTriggersTabContent() {
        return createSimpleObjectTabContent("schema.fetch.triggers.btn", "schema.triggers.empty", "TRIGGER", filteredTriggers, triggerItems, triggersTable, searchTrigField, trigsCountLabel, this::fetchTriggers);
    }

    private Node createRoutinesTabContent() {
        return createSimpleObjectTabContent("schema.fetch.routines.btn", "schema.routines.empty", "ROUTINE", filteredRoutines, routineItems, routinesTable, searchRoutField, routsCountLabel, this::fetchRoutines);
    }

    /**
     * Centred icon and message used for empty, unavailable or waiting states of a DDL pane.
     */
    private Node createPlaceholderDetail(String msg) {
        VBox box = new VBox(10);
        box.setAlignment(Pos.CENTER);
        org.kordamp.ikonli.javafx.FontIcon fi = new org.kordamp.ikonli.javafx.FontIcon(org.kordamp.ikonli.feather.Feather.CODE);
        fi.setIconSize(32);
        fi.getStyleClass().add("text-muted");
        Label l = new Label(msg);
        l.getStyleClass().addAll("text-muted", "technical-mono");
        box.getChildren().addAll(fi, l);
        return box;
    }

    /**
     * False whenever no connectionView was given.
     */
    private boolean isOracle() {
        return connectionView != null && connectionView.getSelectedDatabaseType() == DatabaseType.ORACLE;
    }

    /**
     * Re-renders the selected table's DDL with the current varchar semantics. If the DDL is cached
     * this needs no database round trip, and otherwise it falls back to a full load.
     */
    private void refreshCurrentTableDdlPreview() {
        TableRowItem sel = tableView.getSelectionModel().getSelectedItem();
        if (sel == null || sel.getMetadata() == null) return;
        String tableName = sel.getMetadata().getTableName();
        String cacheKey = "TABLE:" + tableName;
        // A cached entry holds raw DDL, so only formatDdlForDisplay has to run again.
        if (ddlCache.containsKey(cacheKey)) {
            String rawDdl = ddlCache.get(cacheKey);
            String displayDdl = formatDdlForDisplay(rawDdl, "TABLE");
            tableDetailContainer.getChildren().setAll(
                    PlSqlSyntaxHighlighter.createSourceView(tableName, "TABLE", displayDdl, () -> refreshTableMetadataAndDdl(sel.getMetadata()))
            );
        } else {
            // The full load shows a spinner and starts a background extraction.
            loadAndDisplayDdl(tableName, "TABLE", tableDetailContainer, sel.getMetadata());
        }
    }

    /**
     * Re-reads the table's columns into the same metadata object, drops its cached DDL and
     * rebuilds it in the background. The row and counters are then redrawn and the new DDL shown.
     */
    private void refreshTableMetadataAndDdl(TableMetadata tableMeta) {
        // The spinner appears before the config check, so a missing config replaces it with a
        // placeholder and no thread is started.
        if (tableMeta == null) return;
        String tableName = tableMeta.getTableName();
        String cacheKey = "TABLE:" + tableName;

        ProgressIndicator pi = new ProgressIndicator();
        pi.setMaxSize(30, 30);
        Label loadingLbl = new Label("Refreshing columns & DDL from database...");
        loadingLbl.getStyleClass().add("text-muted");
        VBox loadingBox = new VBox(8, pi, loadingLbl);
        loadingBox.setAlignment(Pos.CENTER);
        tableDetailContainer.getChildren().setAll(loadingBox);

        // Without a source config nothing can be read, so a placeholder is shown instead.
        ConnectionConfig srcConfig = connectionView != null ? connectionView.getSourceConfig() : null;
        if (srcConfig == null) {
            tableDetailContainer.getChildren().setAll(createPlaceholderDetail("Source connection configuration unavailable."));
            return;
        }

        // A virtual thread keeps the FX thread free while metadata and DDL are read. The thread
        // name carries the table name.
        Thread.ofVirtual().name("RefreshTableDdl-" + tableName).start(() -> {
            // try-with-resources closes the connection when the block ends, on success or failure.
            try (Connection conn = ConnectionManager.getConnection(srcConfig, "RefreshTablePool", true)) {
                // Metadata is changed in place, so the row, the column count and the key columns
                // all reflect the new state once tableView is refreshed.
                SchemaExtractor.refreshTableColumnsAndMetadata(conn, srcConfig, tableMeta);
                // The cached text is removed before extraction, so a selection made while this
                // runs starts a fresh extraction instead of showing the old text.
                ddlCache.remove(cacheKey);

                // Native DDL is tried first, and a failure only logs so that the generated-DDL
                // fallback below can still run.
                DatabaseDialect dialect = DatabaseDialectFactory.getDialect(srcConfig.getDatabaseType());
                String ddl = null;
                try {
                    ddl = dialect.extractObjectDdl(conn, srcConfig.getSchemaName(), tableName, "TABLE");
                } catch (Exception ex) {
                    logger.debug("Native DDL extraction failed for table {}: {}", tableName, ex.getMessage());
                }

                // A dialect without native table DDL returns a "--" placeholder, which also falls
                // back to the generated DDL.
                if (ddl == null || ddl.isBlank() || ddl.startsWith("--")) {
                    try {
                        ddl = dialect.generateCreateTableDdl(tableMeta, srcConfig.getSchemaName());
                    } catch (Exception ex) {
                        logger.debug("Fallback DDL generation failed for table {}: {}", tableName, ex.getMessage());
                    }
                }

                // A blank result becomes an explanatory comment. Real DDL is cleaned and, when the
                // table has indexes, followed by "-- Table Indexes (n)" and one statement per
                // index ending with ";"; for example, two indexes give a header "(2)" and two
                // lines.
                if (ddl == null || ddl.isBlank()) {
                    ddl = "-- No DDL definition returned by database dialect for TABLE " + tableName;
                } else if (!ddl.startsWith("--")) {
                    ddl = DdlCleaner.cleanDdl(ddl);
                    // Index statements come from the freshly refreshed metadata.
                    if (tableMeta.getIndexes() != null && !tableMeta.getIndexes().isEmpty()) {
                        List<String> idxDdls = dialect.generateCreateIndexDdl(tableMeta, srcConfig.getSchemaName());
                        if (!idxDdls.isEmpty()) {
                            StringBuilder sb = new StringBuilder(ddl);
                            sb.append("\n\n-- Table Indexes (").append(idxDdls.size()).append(")\n");
                            for (String idx : idxDdls) {
                                sb.append(idx).append(";\n");
                            }
                            ddl = sb.toString();
                        }
                    }
                }
                // The raw DDL is cached, and varchar semantics are applied only for display, so
                // later semantic changes need no new read.
                ddlCache.put(cacheKey, ddl);
                String displayDdl = formatDdlForDisplay(ddl, "TABLE");

                // Pane, row and counters are updated on the FX thread, because the background
                // thread must not touch the scene.
                Platform.runLater(() -> {
                    tableView.refresh();
                    updateTableCounters();
                    tableDetailContainer.getChildren().setAll(
                            PlSqlSyntaxHighlighter.createSourceView(tableName, "TABLE", displayDdl, () -> refreshTableMetadataAndDdl(tableMeta))
                    );
                });
            } catch (Exception ex) {
                logger.error("Failed to refresh table {}: {}", tableName, ex.getMessage(), ex);
                // The error is shown as a "--" comment in the source view, and its refresh action
                // retries the same refresh.
                String errDdl = "-- Error refreshing table metadata: " + ex.getMessage();
                Platform.runLater(() -> tableDetailContainer.getChildren().setAll(
                        PlSqlSyntaxHighlighter.createSourceView(tableName, "TABLE", errDdl, () -> refreshTableMetadataAndDdl(tableMeta))
                ));
            }
        });
    }

    /**
     * Applies the chosen varchar semantics only to real TABLE DDL on Oracle. Comment-only text,
     * other object types and other databases pass through unchanged; for example, a PostgreSQL
     * table's DDL is returned as given.
     */
    private String formatDdlForDisplay(String rawDdl, String objectType) {
        if ("TABLE".equals(objectType) && rawDdl != null && !rawDdl.startsWith("--")) {
            if (isOracle()) {
                return DdlCleaner.applyVarcharSemantics(rawDdl, getVarcharSemantics());
            }
        }
        return rawDdl;
    }

    /**
     * Overload for objects without table metadata: views, sequences, triggers and routines.
     */
    private void loadAndDisplayDdl(String objectName, String objectType, StackPane container) {
        loadAndDisplayDdl(objectName, objectType, container, null);
    }

    /**
     * Shows an object's DDL in the given pane. A cached entry renders at once, and otherwise a
     * spinner is shown while a virtual thread extracts, cleans and caches the text, posting it
     * back only if the pane still wants this object.
     */
    private void loadAndDisplayDdl(String objectName, String objectType, StackPane container, TableMetadata tableMeta) {
        // For example, "VIEW:V_SALES". The same key format is used by the cache and by the pane's
        // userData.
        String cacheKey = objectType + ":" + objectName;
        // The container remembers the object asked for last, so a slower earlier extraction does
        // not overwrite its preview.
        container.setUserData(cacheKey);

        Runnable refreshAction;
        // With table metadata, refresh re-reads columns as well as DDL.
        if ("TABLE".equals(objectType) && tableMeta != null) {
            refreshAction = () -> refreshTableMetadataAndDdl(tableMeta);
        } else {
            // Without table metadata, refresh only drops this cache entry and calls the loader
            // again, which then extracts from the database.
            refreshAction = () -> {
                ddlCache.remove(cacheKey);
                loadAndDisplayDdl(objectName, objectType, container, tableMeta);
            };
        }

        // A cache hit renders on the calling thread and starts no extraction.
        if (ddlCache.containsKey(cacheKey)) {
            String cached = ddlCache.get(cacheKey);
            String displayDdl = formatDdlForDisplay(cached, objectType);
            container.getChildren().setAll(
                    PlSqlSyntaxHighlighter.createSourceView(objectName, objectType, displayDdl, refreshAction)
            );
            return;
        }

        ProgressIndicator pi = new ProgressIndicator();
        pi.setMaxSize(30, 30);
        Label loadingLbl = new Label("Extracting " + objectType + " DDL from Source...");
        loadingLbl.getStyleClass().add("text-muted");
        VBox loadingBox = new VBox(8, pi, loadingLbl);
        loadingBox.setAlignment(Pos.CENTER);
        container.getChildren().setAll(loadingBox);

        // The spinner is already visible, so a missing config replaces it with a placeholder and
        // the method returns without starting a thread.
        ConnectionConfig srcConfig = connectionView != null ? connectionView.getSourceConfig() : null;
        if (srcConfig == null) {
            container.getChildren().setAll(createPlaceholderDetail("Source connection configuration unavailable."));
            return;
        }

        // The thread name carries the object name, and ExtractPool is the pool name handed to
        // ConnectionManager.
        Thread.ofVirtual().name("ExtractDdl-" + objectName).start(() -> {
            try (Connection conn = ConnectionManager.getConnection(srcConfig, "ExtractPool", true)) {
                DatabaseDialect dialect = DatabaseDialectFactory.getDialect(srcConfig.getDatabaseType());

                String ddl = null;
                try {
                    ddl = dialect.extractObjectDdl(conn, srcConfig.getSchemaName(), objectName, objectType);
                } catch (Exception ex) {
                    logger.debug("Native DDL extraction failed for {} {}: {}", objectType, objectName, ex.getMessage());
                }

                // For TABLE object types, fallback to TableMetadata builder if native DDL is empty/failed
                if ((ddl == null || ddl.isBlank() || ddl.startsWith("--")) && "TABLE".equals(objectType) && tableMeta != null) {
                    try {
                        ddl = dialect.generateCreateTableDdl(tableMeta, srcConfig.getSchemaName());
                    } catch (Exception ex) {
                        logger.debug("Fallback DDL generation failed for table {}: {}", objectName, ex.getMessage());
                    }
                }

                // After the table fallback, blank text becomes an explanatory comment and real DDL
                // is cleaned. Text that starts with "--" skips cleaning.
                if (ddl == null || ddl.isBlank()) {
                    ddl = "-- No DDL definition returned by database dialect for " + objectType + " " + objectName;
                } else if (!ddl.startsWith("--")) {
                    // Index statements are added only for tables that have metadata with at least
                    // one index, using the same header format as the table refresh.
                    ddl = DdlCleaner.cleanDdl(ddl);
                    if ("TABLE".equals(objectType) && tableMeta != null && tableMeta.getIndexes() != null && !tableMeta.getIndexes().isEmpty()) {
                        List<String> idxDdls = dialect.generateCreateIndexDdl(tableMeta, srcConfig.getSchemaName());
                        if (!idxDdls.isEmpty()) {
                            StringBuilder sb = new StringBuilder(ddl);
                            sb.append("\n\n-- Table Indexes (").append(idxDdls.size()).append(")\n");
                            for (String idx : idxDdls) {
                                sb.append(idx).append(";\n");
                            }
                            ddl = sb.toString();
                        }
                    }
                }
                // The explanatory "-- No DDL" text is cached too, so selecting the object again
                // shows it at once until refresh drops the entry.
                ddlCache.put(cacheKey, ddl);
                final String displayDdl = formatDdlForDisplay(ddl, objectType);

                Platform.runLater(() -> {
                    if (cacheKey.equals(container.getUserData())) container.getChildren().setAll(
                            PlSqlSyntaxHighlighter.createSourceView(
                                    objectName,
                                    objectType,
                                    displayDdl,
                                    refreshAction
                            )
                    );
                });
            } catch (Exception ex) {
                // Reached when the connection or the dialect lookup fails. Tables with metadata
                // still get DDL generated from what was fetched earlier, and any failure while
                // doing so is swallowed so the error text is shown instead.
                logger.warn("Failed to extract DDL for {} {}: {}", objectType, objectName, ex.getMessage());

                // If extraction failed on connection level but we have TableMetadata, use it to build DDL
                if ("TABLE".equals(objectType) && tableMeta != null) {
                    // A fresh dialect lookup is made here because the one from the try block is
                    // out of scope.
                    try {
                        DatabaseDialect dialect = DatabaseDialectFactory.getDialect(srcConfig.getDatabaseType());
                        String fallbackDdl = dialect.generateCreateTableDdl(tableMeta, srcConfig.getSchemaName());
                        if (fallbackDdl != null && !fallbackDdl.isBlank()) {
                            fallbackDdl = DdlCleaner.cleanDdl(fallbackDdl);
                            if (tableMeta.getIndexes() != null && !tableMeta.getIndexes().isEmpty()) {
                                List<String> idxDdls = dialect.generateCreateIndexDdl(tableMeta, srcConfig.getSchemaName());
                                if (!idxDdls.isEmpty()) {
                                    StringBuilder sb = new StringBuilder(fallbackDdl);
                                    sb.append("\n\n-- Table Indexes (").append(idxDdls.size()).append(")\n");
                                    for (String idx : idxDdls) {
                                        sb.append(idx).append(";\n");
                                    }
                                    fallbackDdl = sb.toString();
                                }
                            }
                            ddlCache.put(cacheKey, fallbackDdl);
                            final String displayDdl = formatDdlForDisplay(fallbackDdl, objectType);
                            Platform.runLater(() -> {
                                if (cacheKey.equals(container.getUserData())) container.getChildren().setAll(
                                        PlSqlSyntaxHighlighter.createSourceView(objectName, objectType, displayDdl, refreshAction));
                            });
                            // The return skips the error text below once the fallback has been
                            // shown.
                            return;
                        }
                    } catch (Exception e) {}
                }

                // The error text is not cached, so selecting the object again retries the
                // extraction.
                String errDdl = "-- Error extracting DDL: " + ex.getMessage();
                // The userData check drops this message if the user has already moved to another
                // object.
                Platform.runLater(() -> {
                    if (cacheKey.equals(container.getUserData())) container.getChildren().setAll(
                            PlSqlSyntaxHighlighter.createSourceView(objectName, objectType, errDdl, refreshAction));
                });
            }
        });
    }

    // --- Scope Preset Method ---
    private void setScopePreset(boolean struct, boolean data, boolean views, boolean seqs, boolean trigs, boolean routines) {
        // Each setSelected fires that box's listener only when the value changes, so the tab
        // disabling and the unticking of rows happen as a side effect of these calls.
        copyStructureCheck.setSelected(struct);
        copyDataCheck.setSelected(data);
        copyViewsCheck.setSelected(views);
        copySequencesCheck.setSelected(seqs);
        copyTriggersCheck.setSelected(trigs);
        copyRoutinesCheck.setSelected(routines);

        logger.info("[ACTION] Applied Scope preset: Struct={}, Data={}, Views={}, Seqs={}, Trigs={}, Routines={}",
                struct, data, views, seqs, trigs, routines);
    }

    /**
     * Only rows passing the current filter change, and hidden rows keep their state. Each change
     * also fires the row's own listener, so counters are recomputed once per row as well as once
     * at the end. The loops walk a copy, because a row can leave the filtered list as it changes.
     */
    private void setSelectAllTables(boolean val) {
        // Visible is the filtered count and total is the full list count, so the log shows how
        // many rows the action skipped.
        logger.info("[ACTION] {} visible tables (Visible: {}, Total: {})", val ? "Selected" : "Unselected", filteredTables.size(), tableItems.size());
        // The flag is raised only for the duration of the loop and is lowered in finally, even if
        // a row listener throws.
        updatingSelectionBatch = true;
        try {
            for (TableRowItem item : new ArrayList<>(filteredTables)) {
                item.setSelected(val);
            }
        } finally {
            updatingSelectionBatch = false;
            // The counters are recomputed once more after the loop, which also covers an empty
            // filtered list where no row listener fired.
            updateTableCounters();
            updateGlobalCounters();
        }
    }

    /**
     * Flips each visible row's tick on its own; for example, visible rows ticked, ticked and
     * unticked become unticked, unticked and ticked. Hidden rows keep their state.
     */
    private void invertTableSelection() {
        logger.info("[ACTION] Inverting visible tables (Visible: {})", filteredTables.size());
        updatingSelectionBatch = true;
        try {
            for (TableRowItem item : new ArrayList<>(filteredTables)) {
                // The loop walks a copy, because under a tick filter a flipped row leaves the
                // filtered list during the loop.
                item.setSelected(!item.isSelected());
            }
        } finally {
            updatingSelectionBatch = false;
            updateTableCounters();
            updateGlobalCounters();
        }
    }

    /**
     * Sets the tick on every row that passes the tab's filter, then recounts that tab and the
     * global badge.
     */
    private void setSelectFilteredSimple(FilteredList<SimpleObjectItem> filtered, ObservableList<SimpleObjectItem> original, boolean val, Label countLabel) {
        // The loop walks a copy, because under the Selected or Unselected filter a changed row
        // drops out of the filtered list while the loop runs.
        for (SimpleObjectItem item : new ArrayList<>(filtered)) item.setSelected(val);
        updateSimpleCounter(original, filtered, countLabel);
        updateGlobalCounters();
    }


    /**
     * Sets the tick on every row in the category, ignoring the filter. The scope listeners call
     * this with false when a category is unticked.
     */
    private void setSelectAllSimple(ObservableList<SimpleObjectItem> list, boolean val, Label countLabel) {
        for (SimpleObjectItem item : list) item.setSelected(val);
        // The label is computed arithmetically instead of counted; for example, unticking 12 views
        // gives "Selected: 0 / 12". Unlike updateSimpleCounter, it never adds a visible count.
        countLabel.setText(String.format("Selected: %d / %d", val ? list.size() : 0, list.size()));
        updateGlobalCounters();
    }

    /**
     * Flips the tick of each row that passes the filter, walking a copy for the same reason as the
     * select helper, then recounts.
     */
    private void invertSelectionSimple(FilteredList<SimpleObjectItem> filtered, ObservableList<SimpleObjectItem> original, Label countLabel) {
        for (SimpleObjectItem item : new ArrayList<>(filtered)) item.setSelected(!item.isSelected());
        updateSimpleCounter(original, filtered, countLabel);
        updateGlobalCounters();
    }


    /**
     * Writes a tab's "Selected" label from the whole list, adding the visible count only while the
     * filter hides rows.
     */
    private void updateSimpleCounter(
            ObservableList<SimpleObjectItem> original, FilteredList<SimpleObjectItem> filtered, Label countLabel) {
        int total = original.size();
        // The selection is counted over the whole list, not just the visible rows.
        long selected = original.stream().filter(SimpleObjectItem::isSelected).count();
        int visible = filtered.size();

        // For example, with 10 objects, 4 ticked and 6 visible, the label reads "Selected: 4 / 10
        // (6 visible)". With all 10 visible it reads "Selected: 4 / 10".
        if (visible < total) {
            countLabel.setText(String.format("Selected: %d / %d (%d visible)", selected, total, visible));
        } else {
            countLabel.setText(String.format("Selected: %d / %d", selected, total));
        }
    }


    /**
     * Recomputes the two table labels: ticked over total from the full list, and either a filtered
     * count or the translated "found" text.
     */
    private void updateTableCounters() {
        int total = tableItems.size();
        int visible = filteredTables.size();
        // Ticked rows hidden by the filter are still counted.
        long selected = tableItems.stream().filter(TableRowItem::isSelected).count();
        selectedTableCountLabel.setText(String.format("Selected: %d / %d", selected, total));

        // For example, 50 tables with 20 visible gives "20 of 50 tables (Filtered)". With nothing
        // hidden, the translated "found" text with the total is shown.
        if (visible < total) {
            tableCountLabel.setText(String.format("%d of %d tables (Filtered)", visible, total));
        } else {
            tableCountLabel.setText(I18n.get("schema.found_tables", total));
        }
    }

    /**
     * Rebuilds the table predicate from the exclude patterns, the search text and the tick mode,
     * then recounts. Rows hidden here stay in tableItems with their tick, and getSelectedTables
     * reads tableItems.
     */
    private void updateTableFilter() {
        String search = searchTableField.getText();
        String excludeStr = excludeField.getText();
        // The patterns are parsed once per call and captured, so the predicate does not parse them
        // again for every row.
        List<String> patterns = SchemaExtractor.parsePatterns(excludeStr);
        // The database type goes to isExcluded along with each name, and it is null when there is
        // no connectionView.
        DatabaseType type = connectionView != null ? connectionView.getSelectedDatabaseType() : null;

        filteredTables.setPredicate(item -> {
            String name = item.getMetadata().getTableName();
            // Exclusion is tested first, so an excluded table stays hidden whatever the search
            // text or mode.
            if (SchemaExtractor.isExcluded(name, patterns, type)) {
                return false;
            }
            // The search text is trimmed and upper-cased and matched as a substring of the
            // upper-cased name. Blank text skips this test.
            if (search != null && !search.trim().isEmpty()) {
                if (!name.toUpperCase().contains(search.trim().toUpperCase())) {
                    return false;
                }
            }
            if (tableFilterMode == SelectionFilterMode.SELECTED && !item.isSelected()) return false;
            if (tableFilterMode == SelectionFilterMode.UNSELECTED && item.isSelected()) return false;
            return true;
        });
        // The counters follow the new predicate, for example switching to the "(Filtered)"
        // wording.
        updateTableCounters();
    }

    /**
     * Sums rows and ticks across all five lists into the header badge. Scope checkboxes are not
     * consulted, but unticking a scope box has already unticked its rows.
     */
    private void updateGlobalCounters() {
        // For example, 40 tables, 5 views and 0 of everything else give a total of 45, whatever
        // the filters show.
        int total = tableItems.size() + viewItems.size() + sequenceItems.size() + triggerItems.size() + routineItems.size();
        long selected = tableItems.stream().filter(TableRowItem::isSelected).count()
                + viewItems.stream().filter(SimpleObjectItem::isSelected).count()
                + sequenceItems.stream().filter(SimpleObjectItem::isSelected).count()
                + triggerItems.stream().filter(SimpleObjectItem::isSelected).count()
                + routineItems.stream().filter(SimpleObjectItem::isSelected).count();
        globalSummaryBadge.setText(String.format("Total Objects: %d (Selected: %d)", total, selected));
    }

    // --- Fetch Methods ---

    public void fetchAll() {
        // The flag is reset so that a cancel from an earlier run does not stop this one.
        cancelFetchFlag.set(false);
        final ConnectionConfig srcConfig = connectionView.getSourceConfig();
        logger.info("[ACTION] Fetching ALL schema objects from Source: {}...", srcConfig.getSchemaName());
        ConsoleLogger.action(String.format("Fetching ALL schema objects from: %s...", srcConfig.getSchemaName()));

        // Every list and the whole DDL cache are cleared before the thread starts, so old rows
        // vanish at once and stale DDL cannot be shown for a new schema.
        tableItems.clear();
        viewItems.clear();
        sequenceItems.clear();
        triggerItems.clear();
        routineItems.clear();
        ddlCache.clear();

        // With the flags down and the lists empty, the getSelected* methods return null until each
        // category is fetched again.
        tablesFetched = false;
        viewsFetched = false;
        sequencesFetched = false;
        triggersFetched = false;
        routinesFetched = false;

        updateTableCounters();
        updateGlobalCounters();

        // The dialog's cancel button calls cancelActiveFetch, which raises the flag and interrupts
        // this thread.
        if (progressController != null) {
            progressController.show(I18n.get("schema.fetch.title"), I18n.get("schema.fetch.all.progress", srcConfig.getSchemaName()), null, this::cancelActiveFetch);
        }

        // Posted row tasks compare their thread with this field. When fetchAll runs on the FX
        // thread, as the button handler does, no posted task can run before this assignment
        // finishes.
        activeFetchThread = Thread.ofVirtual().name("FetchAll-VirtualThread").start(() -> {
            try (Connection conn = ConnectionManager.getConnection(srcConfig, "FetchPool", true)) {
                DatabaseDialect dialect = DatabaseDialectFactory.getDialect(srcConfig.getDatabaseType());
                String schema = srcConfig.getSchemaName();

                // Each stage is guarded by the flag. A cancel skips the stages that have not
                // started, while a stage already inside its database call runs until that call
                // returns.
                if (!cancelFetchFlag.get()) {
                    if (progressController != null) progressController.updateMessage("Reading tables...");
                    // The trimmed exclude text is passed into extraction, so tables matching it
                    // are never discovered.
                    String excludePatterns = excludeField.getText().trim();
                    // Rows come from the discovery callbacks, so the table fills in while
                    // extraction runs. The list this call returns is not used by fetchAll.
                    SchemaExtractor.extractTables(conn, srcConfig, excludePatterns, new SchemaExtractor.SchemaExtractionListener() {
                        @Override
                        public void onProgress(String stage, int current, int total, String tableName) {
                            // After a cancel or interrupt the callbacks return at once. Whether
                            // extraction itself stops early depends on SchemaExtractor.
                            if (cancelFetchFlag.get() || Thread.currentThread().isInterrupted()) return;
                            if (progressController != null) {
                                progressController.updateProgress(current, total, String.format("%s: [%d/%d] %s", stage, current, total, tableName));
                            }
                        }

                        @Override
                        public void onTableDiscovered(TableMetadata table) {
                            if (cancelFetchFlag.get() || Thread.currentThread().isInterrupted()) return;
                            // Rows are created and added on the FX thread, one posted task per
                            // discovered table, so the table fills in while extraction is still
                            // running. The profile decides each row's initial tick. A row from a
                            // fetch that a later fetch has replaced is dropped.
                            Thread fetcher = Thread.currentThread();
                            Platform.runLater(() -> {
                                if (fetcher != activeFetchThread) return;
                                TableRowItem item = new TableRowItem(table);
                                item.setSelected(isTableSelectedInProfile(table.getTableName()));
                                item.selectedProperty().addListener((obs, oldV, newV) -> {
                                    updateTableCounters();
                                    updateGlobalCounters();
                                });
                                tableItems.add(item);
                                updateTableCounters();
                            });
                        }

                        @Override
                        public void onTableUpdated(TableMetadata table) {
                            // Metadata objects are shared with the rows, so an update only needs
                            // the cells redrawn.
                            Platform.runLater(tableView::refresh);
                        }
                    });
                    // This is set on the fetch thread once extractTables returns.
                    tablesFetched = true;
                }

                if (!cancelFetchFlag.get()) {
                    if (progressController != null) progressController.updateMessage("Reading views...");
                    // The list is read on the fetch thread and the rows are built on the FX thread
                    // in one posted task.
                    List<DatabaseDialect.SchemaObject> views = dialect.listDetailedViews(conn, schema);
                    Platform.runLater(() -> {
                        // Clearing again inside the task replaces whatever the list holds at the
                        // moment the task runs.
                        viewItems.clear();
                        for (DatabaseDialect.SchemaObject v : views) {
                            SimpleObjectItem item = new SimpleObjectItem(v.name(), v.type());
                            // The profile decides the initial tick, and an empty views set leaves
                            // every view ticked.
                            item.setSelected(isObjectSelectedInProfile(v.name(), profileSelectedViews));
                            // Each row gets its own listener, so every later tick change recounts
                            // this tab and the global badge.
                            item.selectedProperty().addListener((obs, oldV, newV) -> {
                                updateSimpleCounter(viewItems, filteredViews, viewsCountLabel);
                                updateGlobalCounters();
                            });
                            viewItems.add(item);
                        }
                        viewsFetched = true;
                        updateSimpleCounter(viewItems, filteredViews, viewsCountLabel);
                    });
                }

                if (!cancelFetchFlag.get()) {
                    if (progressController != null) progressController.updateMessage("Reading sequences...");
                    List<DatabaseDialect.SchemaObject> seqs = dialect.listDetailedSequences(conn, schema);
                    Platform.runLater(() -> {
                        sequenceItems.clear();
                        for (DatabaseDialect.SchemaObject s : seqs) {
                            SimpleObjectItem item = new SimpleObjectItem(s.name(), s.type());
                            item.setSelected(isObjectSelectedInProfile(s.name(), profileSelectedSequences));
                            item.selectedProperty().addListener((obs, oldV, newV) -> {
                                updateSimpleCounter(sequenceItems, filteredSequences, seqsCountLabel);
                                updateGlobalCounters();
                            });
                            sequenceItems.add(item);
                        }
                        sequencesFetched = true;
                        updateSimpleCounter(sequenceItems, filteredSequences, seqsCountLabel);
                    });
                }

                if (!cancelFetchFlag.get()) {
                    if (progressController != null) progressController.updateMessage("Reading triggers...");
                    List<DatabaseDialect.SchemaObject> trigs = dialect.listDetailedTriggers(conn, schema);
                    Platform.runLater(() -> {
                        triggerItems.clear();
                        for (DatabaseDialect.SchemaObject t : trigs) {
                            SimpleObjectItem item = new SimpleObjectItem(t.name(), t.type());
                            item.setSelected(isObjectSelectedInProfile(t.name(), profileSelectedTriggers));
                            item.selectedProperty().addListener((obs, oldV, newV) -> {
                                updateSimpleCounter(triggerItems, filteredTriggers, trigsCountLabel);
                                updateGlobalCounters();
                            });
                            triggerItems.add(item);
                        }
                        triggersFetched = true;
                        updateSimpleCounter(triggerItems, filteredTriggers, trigsCountLabel);
                    });
                }

                if (!cancelFetchFlag.get()) {
                    if (progressController != null) progressController.updateMessage("Reading routines...");
                    List<DatabaseDialect.SchemaObject> procs = dialect.listDetailedRoutines(conn, schema);
                    Platform.runLater(() -> {
                        routineItems.clear();
                        for (DatabaseDialect.SchemaObject p : procs) {
                            SimpleObjectItem item = new SimpleObjectItem(p.name(), p.type());
                            item.setSelected(isObjectSelectedInProfile(p.name(), profileSelectedRoutines));
                            item.selectedProperty().addListener((obs, oldV, newV) -> {
                                updateSimpleCounter(routineItems, filteredRoutines, routsCountLabel);
                                updateGlobalCounters();
                            });
                            routineItems.add(item);
                        }
                        routinesFetched = true;
                        updateSimpleCounter(routineItems, filteredRoutines, routsCountLabel);
                    });
                }

                // runLater tasks run in posting order, so this final task runs after every row
                // task posted earlier. It is posted even after a cancel, so the dialog always
                // closes and whatever was loaded gets a first selection.
                Platform.runLater(() -> {
                    // The dialog is hidden from the FX thread, matching how the error path hides
                    // it.
                    if (progressController != null) progressController.hide();
                    tableView.refresh();
                    viewsTable.refresh();
                    sequencesTable.refresh();
                    triggersTable.refresh();
                    routinesTable.refresh();

                    // Selecting the first row fires the selection listener, which loads that
                    // object's DDL into its pane.
                    if (!tableItems.isEmpty() && tableView.getSelectionModel().getSelectedItem() == null) {
                        tableView.getSelectionModel().select(0);
                    }
                    if (!viewItems.isEmpty() && viewsTable.getSelectionModel().getSelectedItem() == null) {
                        viewsTable.getSelectionModel().select(0);
                    }
                    if (!sequenceItems.isEmpty() && sequencesTable.getSelectionModel().getSelectedItem() == null) {
                        sequencesTable.getSelectionModel().select(0);
                    }
                    if (!triggerItems.isEmpty() && triggersTable.getSelectionModel().getSelectedItem() == null) {
                        triggersTable.getSelectionModel().select(0);
                    }
                    if (!routineItems.isEmpty() && routinesTable.getSelectionModel().getSelectedItem() == null) {
                        routinesTable.getSelectionModel().select(0);
                    }
                    updateTableCounters();
                    updateGlobalCounters();
                    ConsoleLogger.success(String.format("Discovered all objects in schema [%s]", schema));
                });
            } catch (Exception ex) {
                // On failure the dialog is hidden and an alert shows the message, while rows
                // already added by earlier stages stay in the lists.
                if (progressController != null) Platform.runLater(progressController::hide);
                logger.error("[ACTION] Failed to fetch all objects: {}", ex.getMessage(), ex);
                // The alert is built and shown on the FX thread because this catch runs on the
                // fetch thread.
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.ERROR, "Failed to fetch schema objects: " + ex.getMessage());
                    DialogHelper.styleAlert(alert);
                    alert.show();
                });
            }
        });
    }

    /**
     * Reloads only the tables. Other categories and their cached DDL are kept, and rows stream in
     * through the discovery callback as in fetchAll.
     */
    public void fetchTables() {
        // The flag is reset so that a cancel from an earlier run does not stop this one.
        cancelFetchFlag.set(false);
        final ConnectionConfig srcConfig = connectionView.getSourceConfig();
        tableItems.clear();
        // Only the "TABLE:" cache entries are dropped, because table DDL may change with the new
        // metadata while other objects were not fetched again.
        ddlCache.entrySet().removeIf(e -> e.getKey().startsWith("TABLE:"));

        // The labels switch to a reading state at once, because the rows were just cleared.
        tableCountLabel.setText(I18n.get("schema.reading"));
        selectedTableCountLabel.setText("Selected: 0 / 0");
        logger.info("[ACTION] Fetching tables from Source schema: {}...", srcConfig.getSchemaName());

        if (progressController != null) {
            progressController.show(I18n.get("schema.fetch.title"), I18n.get("schema.fetch.progress", srcConfig.getSchemaName()), null, this::cancelActiveFetch);
        }

        // Posted row tasks compare their thread with this field, so rows from an earlier,
        // still-running fetch are discarded.
        activeFetchThread = Thread.ofVirtual().name("Schema-Fetch-VirtualThread").start(() -> {
            try (Connection conn = ConnectionManager.getConnection(srcConfig, "FetchPool", true)) {
                String excludePatterns = excludeField.getText().trim();

                // The returned list is used only for the count in the success message. The rows
                // themselves come from onTableDiscovered.
                List<TableMetadata> tables = SchemaExtractor.extractTables(conn, srcConfig, excludePatterns, new SchemaExtractor.SchemaExtractionListener() {
                    @Override
                    public void onProgress(String stage, int current, int total, String tableName) {
                        if (cancelFetchFlag.get() || Thread.currentThread().isInterrupted()) return;
                        if (progressController != null) {
                            progressController.updateProgress(current, total, String.format("%s: [%d/%d] %s", stage, current, total, tableName));
                        }
                    }

                    @Override
                    public void onTableDiscovered(TableMetadata table) {
                        if (cancelFetchFlag.get() || Thread.currentThread().isInterrupted()) return;
                        // Re-arming the flag does not stop an earlier fetch still running, so its
                        // rows are dropped here.
                        Thread fetcher = Thread.currentThread();
                        Platform.runLater(() -> {
                            if (fetcher != activeFetchThread) return;
                            TableRowItem item = new TableRowItem(table);
                            item.setSelected(isTableSelectedInProfile(table.getTableName()));
                            item.selectedProperty().addListener((obs, oldV, newV) -> {
                                updateTableCounters();
                                updateGlobalCounters();
                            });
                            tableItems.add(item);
                            updateTableCounters();
                        });
                    }

                    @Override
                    public void onTableUpdated(TableMetadata table) {
                        Platform.runLater(tableView::refresh);
                    }
                });

                // This is set on the fetch thread once extraction returns without throwing.
                tablesFetched = true;

                // Posted after every discovery task, so it runs once all rows exist, which the
                // profile check and the first-row selection both need.
                Platform.runLater(() -> {
                    if (progressController != null) progressController.hide();
                    tableView.refresh();
                    // Warns about profile tables that this fetch did not find. Here it is called
                    // only after fetchTables, not after fetchAll.
                    checkMissingProfileTables();

                    // An empty result leaves the pane untouched.
                    if (!tableItems.isEmpty()) {
                        if (tableView.getSelectionModel().getSelectedItem() == null) {
                            tableView.getSelectionModel().select(0);
                        } else {
                            // When a row is already selected, no selection change fires, so its
                            // DDL is loaded here directly.
                            TableRowItem sel = tableView.getSelectionModel().getSelectedItem();
                            if (sel != null && sel.getMetadata() != null) {
                                loadAndDisplayDdl(sel.getMetadata().getTableName(), "TABLE", tableDetailContainer, sel.getMetadata());
                            }
                        }
                    }
                    updateTableCounters();
                    updateGlobalCounters();
                    ConsoleLogger.success(String.format("Discovered %d tables from Source schema [%s]", tables.size(), srcConfig.getSchemaName()));
                });
            } catch (Exception ex) {
                // Failure hides the dialog, puts an error into the table count label and shows an
                // alert.
                if (progressController != null) Platform.runLater(progressController::hide);
                logger.error("[ACTION] Failed to fetch tables: {}", ex.getMessage(), ex);
                Platform.runLater(() -> {
                    // The error prefix and the message replace the reading text in the count
                    // label.
                    tableCountLabel.setText(I18n.get("common.error.prefix") + ex.getMessage());
                    Alert alert = new Alert(Alert.AlertType.ERROR, I18n.get("schema.fetch.error", ex.getMessage()));
                    DialogHelper.styleAlert(alert);
                    alert.show();
                });
            }
        });
    }

    /**
     * The four single-category fetchers differ only in the dialect list method, target list,
     * label, table, fetched-flag setter and the type key that picks the profile set.
     */
    public void fetchViews() {
        fetchSingleCategory("Views", (dialect, conn, schema) -> dialect.listDetailedViews(conn, schema), viewItems, filteredViews, viewsCountLabel, viewsTable, () -> viewsFetched = true, "VIEW");
    }

    public void fetchSequences() {
        fetchSingleCategory("Sequences", (dialect, conn, schema) -> dialect.listDetailedSequences(conn, schema), sequenceItems, filteredSequences, seqsCountLabel, sequencesTable, () -> sequencesFetched = true, "SEQUENCE");
    }

    public void fetchTriggers() {
        fetchSingleCategory("Triggers", (dialect, conn, schema) -> dialect.listDetailedTriggers(conn, schema), triggerItems, filteredTriggers, trigsCountLabel, triggersTable, () -> triggersFetched = true, "TRIGGER");
    }

    public void fetchRoutines() {
        fetchSingleCategory("Routines", (dialect, conn, schema) -> dialect.listDetailedRoutines(conn, schema), routineItems, filteredRoutines, routsCountLabel, routinesTable, () -> routinesFetched = true, "ROUTINE");
    }

    /**
     * Lets fetchSingleCategory call a different dialect list method for each category. It is
     * declared to throw Exception, so a failed read reaches the fetch's catch block.
     */
    @FunctionalInterface
    private interface CategoryExtractor {
        List<DatabaseDialect.SchemaObject> extract(DatabaseDialect dialect, Connection conn, String schema) throws Exception;
    }

    /**
     * Fetches one non-table category in a single dialect call. Unlike the table fetches, the old
     * rows stay visible until the results arrive, and the cancel flag is reset but never checked,
     * so a cancel acts only through the thread interrupt.
     */
    private void fetchSingleCategory(String categoryName, CategoryExtractor extractor, ObservableList<SimpleObjectItem> list, FilteredList<SimpleObjectItem> filtered, Label countLabel, TableView<SimpleObjectItem> table, Runnable onMarkFetched, String itemType) {
        // The flag is reset for consistency with the other fetches, although this path never reads
        // it.
        cancelFetchFlag.set(false);
        final ConnectionConfig srcConfig = connectionView.getSourceConfig();
        logger.info("[ACTION] Fetching {} from Source schema: {}...", categoryName, srcConfig.getSchemaName());

        if (progressController != null) {
            // The title and header are built from the category name rather than translated keys.
            progressController.show("Fetch " + categoryName, "Reading " + categoryName + " from " + srcConfig.getSchemaName() + "...", null, this::cancelActiveFetch);
        }

        // Posted results from this thread are not compared with activeFetchThread, unlike the
        // table rows.
        activeFetchThread = Thread.ofVirtual().name("Fetch" + categoryName + "-VirtualThread").start(() -> {
            try (Connection conn = ConnectionManager.getConnection(srcConfig, "FetchPool", true)) {
                DatabaseDialect dialect = DatabaseDialectFactory.getDialect(srcConfig.getDatabaseType());
                // The whole category is read in one call before anything is posted to the FX
                // thread.
                List<DatabaseDialect.SchemaObject> items = extractor.extract(dialect, conn, srcConfig.getSchemaName());

                Platform.runLater(() -> {
                    // The old rows are replaced in one FX task, so the list never mixes old and
                    // new results.
                    list.clear();
                    // The type key picks the matching profile set. An unknown key gets an empty
                    // set, which isObjectSelectedInProfile treats as "tick everything".
                    Set<String> profileSet = switch (itemType) {
                        case "VIEW" -> profileSelectedViews;
                        case "SEQUENCE" -> profileSelectedSequences;
                        case "TRIGGER" -> profileSelectedTriggers;
                        case "ROUTINE" -> profileSelectedRoutines;
                        default -> Collections.emptySet();
                    };
                    for (DatabaseDialect.SchemaObject obj : items) {
                        SimpleObjectItem item = new SimpleObjectItem(obj.name(), obj.type());
                        item.setSelected(isObjectSelectedInProfile(obj.name(), profileSet));
                        item.selectedProperty().addListener((obs, oldV, newV) -> {
                            updateSimpleCounter(list, filtered, countLabel);
                            updateGlobalCounters();
                        });
                        list.add(item);
                    }
                    // The fetched flag is set on the FX thread, after the rows are in the list.
                    onMarkFetched.run();
                    table.refresh();
                    // Selecting the first row loads its DDL into the pane through the selection
                    // listener.
                    if (!list.isEmpty() && table.getSelectionModel().getSelectedItem() == null) {
                        table.getSelectionModel().select(0);
                    }
                    updateSimpleCounter(list, filtered, countLabel);
                    updateGlobalCounters();
                    if (progressController != null) {
                        progressController.hide();
                    }
                    ConsoleLogger.success(String.format("Discovered %d %s from schema [%s]", items.size(), categoryName, srcConfig.getSchemaName()));
                });
            } catch (Exception ex) {
                // On failure the dialog is hidden and an alert names the category, and the old
                // rows stay in the list.
                if (progressController != null) {
                    Platform.runLater(progressController::hide);
                }
                logger.error("[ACTION] Failed to fetch {}: {}", categoryName, ex.getMessage(), ex);
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.ERROR, "Failed to fetch " + categoryName + ": " + ex.getMessage());
                    DialogHelper.styleAlert(alert);
                    alert.show();
                });
            }
        });
    }

    // --- Getters & State APIs ---

    public ObservableList<TableRowItem> getTableItems() { return tableItems; }
    /**
     * This becomes true once a table extraction has returned.
     */
    public boolean isTablesFetched() { return tablesFetched; }
    /**
     * Ticked tables in fetch order, read from the full list, so rows hidden by search, exclude or
     * mode filters are still returned when ticked.
     */
    public List<TableMetadata> getSelectedTables() {
        List<TableMetadata> list = new ArrayList<>();
        for (TableRowItem item : tableItems) {
            if (item.isSelected()) list.add(item.getMetadata());
        }
        return list;
    }
    /**
     * Every loaded table, ticked or not, in fetch order.
     */
    public List<TableMetadata> getAllLoadedTables() {
        List<TableMetadata> list = new ArrayList<>();
        for (TableRowItem item : tableItems) {
            list.add(item.getMetadata());
        }
        return list;
    }

    /**
     * Returns null when views were never fetched and the list is empty, and otherwise the ticked
     * names, possibly empty. The list built by toList() cannot be modified.
     */
    public List<String> getSelectedViews() {
        // The null return lets a caller tell "views never loaded" apart from "loaded, none
        // chosen".
        if (!viewsFetched && viewItems.isEmpty()) return null;
        return viewItems.stream().filter(SimpleObjectItem::isSelected).map(SimpleObjectItem::getName).toList();
    }

    /**
     * Sequences, triggers and routines follow the same null-versus-list rule as getSelectedViews.
     */
    public List<String> getSelectedSequences() {
        if (!sequencesFetched && sequenceItems.isEmpty()) return null;
        return sequenceItems.stream().filter(SimpleObjectItem::isSelected).map(SimpleObjectItem::getName).toList();
    }

    public List<String> getSelectedTriggers() {
        if (!triggersFetched && triggerItems.isEmpty()) return null;
        return triggerItems.stream().filter(SimpleObjectItem::isSelected).map(SimpleObjectItem::getName).toList();
    }

    public List<String> getSelectedRoutines() {
        if (!routinesFetched && routineItems.isEmpty()) return null;
        return routineItems.stream().filter(SimpleObjectItem::isSelected).map(SimpleObjectItem::getName).toList();
    }

    /**
     * Returns whatever the combo holds, which the DROP_AND_RECREATE default keeps from being
     * empty.
     */
    public ConflictMode getConflictMode() { return conflictModeCombo.getValue(); }
    public VarcharSemantics getVarcharSemantics() { return varcharSemanticsCombo.getValue(); }

    /**
     * A null value leaves the combo as it is.
     */
    public void setVarcharSemantics(VarcharSemantics val) {
        // Changing the value fires the combo's action handler, which logs and re-renders the
        // current table's DDL preview.
        if (val != null) varcharSemanticsCombo.setValue(val);
    }
    public boolean isCopyStructure() { return copyStructureCheck.isSelected(); }
    /**
     * Each scope setter fires that checkbox's listener when the value changes, with the same tab
     * and row effects as a click.
     */
    public void setCopyStructure(boolean val) { copyStructureCheck.setSelected(val); }
    public boolean isCopyData() { return copyDataCheck.isSelected(); }
    public void setCopyData(boolean val) { copyDataCheck.setSelected(val); }
    public boolean isCopyViews() { return copyViewsCheck.isSelected(); }
    public void setCopyViews(boolean val) { copyViewsCheck.setSelected(val); }
    public boolean isCopySequences() { return copySequencesCheck.isSelected(); }
    public void setCopySequences(boolean val) { copySequencesCheck.setSelected(val); }
    public boolean isCopyTriggers() { return copyTriggersCheck.isSelected(); }
    public void setCopyTriggers(boolean val) { copyTriggersCheck.setSelected(val); }
    public boolean isCopyRoutines() { return copyRoutinesCheck.isSelected(); }
    public void setCopyRoutines(boolean val) { copyRoutinesCheck.setSelected(val); }
    /**
     * The patterns are returned trimmed, matching what the fetch methods pass to extraction.
     */
    public String getExcludeTablePatterns() { return excludeField.getText().trim(); }
    /**
     * Null is ignored. Setting the text reapplies the table filter through the field's listener.
     */
    public void setExcludeTablePatterns(String patterns) {
        if (patterns != null) excludeField.setText(patterns);
    }

    /**
     * Builds the full selected list just to test whether it is empty.
     */
    public boolean hasSelectedTables() { return !getSelectedTables().isEmpty(); }

    // --- Batch State Setting APIs ---

    public void applySettings(ConflictMode mode, boolean struct, boolean data, boolean views, boolean seqs, boolean trigs, List<String> tableNames) {
        // This older overload forces routines on and passes no exclude patterns, which leaves the
        // exclude field unchanged.
        applySettings(mode, struct, data, views, seqs, trigs, true, tableNames, null);
    }

    public void applySettings(ConflictMode mode, boolean struct, boolean data, boolean views, boolean seqs, boolean trigs, List<String> tableNames, String excludePatterns) {
        // Same as the overload above but with exclude patterns, and routines are still forced on.
        applySettings(mode, struct, data, views, seqs, trigs, true, tableNames, excludePatterns);
    }

    /**
     * The empty per-type lists clear the view, sequence, trigger and routine profile sets, so
     * those objects all come back ticked, while non-empty table names still restrict the tables.
     */
    public void applySettings(ConflictMode mode, boolean struct, boolean data, boolean views, boolean seqs, boolean trigs, boolean routines, List<String> tableNames, String excludePatterns) {
        // Convenience overload with no per-object selections — applies all discovered objects
        applySettings(mode, struct, data, views, seqs, trigs, routines, tableNames,
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                excludePatterns);
    }

    /**
     * Full overload — restores both scope checkboxes AND per-object selections from a profile.
     *
     * @param selViews  list of view names explicitly selected in the profile
     * @param selSeqs   list of sequence names explicitly selected in the profile
     * @param selTrigs  list of trigger names explicitly selected in the profile
     * @param selRouts  list of routine names explicitly selected in the profile
     */
    public void applySettings(ConflictMode mode, boolean struct, boolean data, boolean views, boolean seqs,
                              boolean trigs, boolean routines, List<String> tableNames,
                              List<String> selViews, List<String> selSeqs, List<String> selTrigs, List<String> selRouts,
                              String excludePatterns) {
        // The order is: conflict mode, then the scope boxes (whose listeners may untick
        // categories), then the profile sets, then the ticks on rows already loaded.
        if (mode != null) {
            conflictModeCombo.setValue(mode);
        }
        // These setters fire the scope listeners, disabling tabs and unticking rows for each
        // category that is switched off.
        copyStructureCheck.setSelected(struct);
        copyDataCheck.setSelected(data);
        copyViewsCheck.setSelected(views);
        copySequencesCheck.setSelected(seqs);
        copyTriggersCheck.setSelected(trigs);
        copyRoutinesCheck.setSelected(routines);

        // A blank or null pattern string leaves the existing exclude text in place.
        if (excludePatterns != null && !excludePatterns.trim().isEmpty()) {
            excludeField.setText(excludePatterns);
        }

        // The sets are cleared first so that a previous profile's names do not carry over.
        profileSelectedTables.clear();
        profileSelectedViews.clear();
        profileSelectedSequences.clear();
        profileSelectedTriggers.clear();
        profileSelectedRoutines.clear();
        // This becomes true again below if any restored list is non-empty.
        hasProfileSelections = false;

        // Each non-empty list fills its set and marks that profile selections exist. Null and
        // empty lists leave their set empty.
        if (tableNames != null && !tableNames.isEmpty()) {
            profileSelectedTables.addAll(tableNames);
            hasProfileSelections = true;
        }
        if (selViews != null && !selViews.isEmpty()) {
            profileSelectedViews.addAll(selViews);
            hasProfileSelections = true;
        }
        if (selSeqs != null && !selSeqs.isEmpty()) {
            profileSelectedSequences.addAll(selSeqs);
            hasProfileSelections = true;
        }
        if (selTrigs != null && !selTrigs.isEmpty()) {
            profileSelectedTriggers.addAll(selTrigs);
            hasProfileSelections = true;
        }
        if (selRouts != null && !selRouts.isEmpty()) {
            profileSelectedRoutines.addAll(selRouts);
            hasProfileSelections = true;
        }

        // Rows already loaded are re-ticked now, and rows fetched later get their tick from the
        // same sets. Each change fires that row's listener, so counters are recomputed for every
        // row changed.
        if (!tableItems.isEmpty()) {
            for (TableRowItem item : tableItems) {
                item.setSelected(isTableSelectedInProfile(item.getMetadata().getTableName()));
            }
        }
        if (!viewItems.isEmpty()) {
            for (SimpleObjectItem item : viewItems) {
                item.setSelected(isObjectSelectedInProfile(item.getName(), profileSelectedViews));
            }
        }
        if (!sequenceItems.isEmpty()) {
            for (SimpleObjectItem item : sequenceItems) {
                item.setSelected(isObjectSelectedInProfile(item.getName(), profileSelectedSequences));
            }
        }
        if (!triggerItems.isEmpty()) {
            for (SimpleObjectItem item : triggerItems) {
                item.setSelected(isObjectSelectedInProfile(item.getName(), profileSelectedTriggers));
            }
        }
        if (!routineItems.isEmpty()) {
            for (SimpleObjectItem item : routineItems) {
                item.setSelected(isObjectSelectedInProfile(item.getName(), profileSelectedRoutines));
            }
        }

        // A final recount keeps the labels right even when no row changed.
        updateTableCounters();
        updateGlobalCounters();
    }

    /** Returns true if tableName was explicitly selected in the loaded profile (or no selection was restored). */
    private boolean isTableSelectedInProfile(String tableName) {
        // An empty table set means "tick all" even when other categories restored names.
        if (!hasProfileSelections || profileSelectedTables.isEmpty()) return true;
        // An exact match is tried first, and the loop below falls back to a case-insensitive
        // match; for example, a profile entry "orders" ticks the table ORDERS.
        if (profileSelectedTables.contains(tableName)) return true;
        // A linear scan, run only when the exact lookup misses.
        for (String pt : profileSelectedTables) {
            if (pt.equalsIgnoreCase(tableName)) return true;
        }
        return false;
    }

    /**
     * Returns true if the object was explicitly selected in the per-type profile set.
     * When no per-object profile restoration was done for this type, returns true (all selected by default).
     */
    private boolean isObjectSelectedInProfile(String name, Set<String> profileSet) {
        // An empty set for this category, or no profile at all, ticks every object.
        if (!hasProfileSelections || profileSet.isEmpty()) return true;
        // An exact match is tried first, and a case-insensitive scan follows; for example,
        // "v_sales" matches V_SALES.
        if (profileSet.contains(name)) return true;
        for (String ps : profileSet) {
            if (ps.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /**
     * Logs and shows a console warning for each profile table name that the loaded tables do not
     * contain.
     */
    private void checkMissingProfileTables() {
        if (!hasProfileSelections || profileSelectedTables.isEmpty()) {
            return;
        }
        // Names are upper-cased on both sides, so the comparison ignores case just like the tick
        // matching.
        Set<String> discovered = tableItems.stream()
                .map(item -> item.getMetadata().getTableName().toUpperCase())
                .collect(Collectors.toSet());
        // Each missing name produces one log warning and one console warning.
        for (String profileTable : profileSelectedTables) {
            if (!discovered.contains(profileTable.toUpperCase())) {
                logger.warn("[PROFILE] Table '{}' from profile was not found in fetched schema", profileTable);
                ConsoleLogger.warn(String.format("Table '%s' specified in loaded profile was not found in current schema", profileTable));
            }
        }
    }

    /**
     * The help button checks this handler for null before running it, so leaving it unset is
     * allowed.
     */
    public void setOnHelpRequested(Runnable handler) {
        this.onHelpRequested = handler;
    }
}
