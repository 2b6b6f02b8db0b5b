/*
 * Shows an editor for an ordered list of filter conditions together with a live preview of the
 * per-table SQL they produce. Conditions live in conditionsList as ConditionItem rows. Each add,
 * edit, delete, move, clear or checkbox toggle updates the badges and calls refreshPreview.
 * refreshPreview turns the current controls into a FilterRuleProfile through buildProfileFromUI,
 * evaluates each chosen table with a RuleEngine and the dialect of the selected database type, and
 * refills previewList. The preview table shows previewList through a FilteredList driven by the
 * search field. Copy and export read the unfiltered previewList. applyProfile loads a saved
 * profile back into the controls.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialectFactory;
import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile;
import com.valbetia.dbtools.datasyphon.core.rule.RuleCondition;

import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleBuilderView extends VBox {

    /**
     * SLF4J logger for action tracing; user-facing status messages go through ConsoleLogger
     * instead.
     */
    private static final Logger logger = LoggerFactory.getLogger(RuleBuilderView.class);

    /**
     * Row representation for JavaFX TableView properties.
     */
    public static class ConditionItem {
        /**
         * These defaults never reach the table, because the only constructor overwrites all five
         * properties from a RuleCondition.
         */
        private final BooleanProperty enabled = new SimpleBooleanProperty(true);
        private final StringProperty columnName = new SimpleStringProperty("RECV_NO");
        private final ObjectProperty<RuleCondition.Operator> operator = new SimpleObjectProperty<>(RuleCondition.Operator.LIKE);
        private final StringProperty value = new SimpleStringProperty("%/2026%");
        private final IntegerProperty priority = new SimpleIntegerProperty(1);

        /**
         * Copies every field of the model into the observable properties that the table columns
         * bind to.
         */
        public ConditionItem(RuleCondition cond) {
            this.enabled.set(cond.isEnabled());
            this.columnName.set(cond.getColumnName());
            this.operator.set(cond.getOperator());
            this.value.set(cond.getValue());
            this.priority.set(cond.getPriority());
        }

        /**
         * Sets values on the existing property objects rather than replacing them, so cells bound
         * to this row keep observing it. A change to enabled fires the listener attached when the
         * row was added.
         */
        public void updateFrom(RuleCondition cond) {
            this.enabled.set(cond.isEnabled());
            this.columnName.set(cond.getColumnName());
            this.operator.set(cond.getOperator());
            this.value.set(cond.getValue());
            this.priority.set(cond.getPriority());
        }

        /**
         * Builds a fresh RuleCondition on each call. enabled is set after construction because the
         * four-argument constructor does not take it.
         */
        public RuleCondition toModel() {
            RuleCondition c = new RuleCondition(columnName.get(), operator.get(), value.get(), priority.get());
            c.setEnabled(enabled.get());
            return c;
        }

        public BooleanProperty enabledProperty() { return enabled; }
        public StringProperty columnNameProperty() { return columnName; }
        public ObjectProperty<RuleCondition.Operator> operatorProperty() { return operator; }
        public StringProperty valueProperty() { return value; }
        public IntegerProperty priorityProperty() { return priority; }
    }

    /**
     * Row representation for Live SQL Preview table.
     */
    public static class PreviewRow {
        private final StringProperty tableName = new SimpleStringProperty();
        private final StringProperty matchedReason = new SimpleStringProperty();
        private final StringProperty generatedQuery = new SimpleStringProperty();

        public PreviewRow(String tableName, String reason, String query) {
            this.tableName.set(tableName);
            this.matchedReason.set(reason);
            this.generatedQuery.set(query);
        }

        public StringProperty tableNameProperty() { return tableName; }
        public StringProperty matchedReasonProperty() { return matchedReason; }
        public StringProperty generatedQueryProperty() { return generatedQuery; }
    }

    /**
     * Backing list of condition rows. Its order is the evaluation order written into the profile,
     * and resequencePriorities derives priorities from it.
     */
    private final ObservableList<ConditionItem> conditionsList = FXCollections.observableArrayList();
    private final javafx.scene.control.TableView<ConditionItem> conditionTable = new javafx.scene.control.TableView<>();

    // Settings controls
    private final javafx.scene.control.ToggleGroup operatorGroup = new javafx.scene.control.ToggleGroup();
    private final javafx.scene.control.RadioButton andRadio = new javafx.scene.control.RadioButton();
    private final javafx.scene.control.RadioButton orRadio = new javafx.scene.control.RadioButton();
    private final javafx.scene.control.CheckBox fallbackCopyAllCheck = new javafx.scene.control.CheckBox();

    /**
     * Source list for the preview, rebuilt in full by refreshPreview. The filtered view below
     * wraps it, so search filtering survives each rebuild.
     */
    private final ObservableList<PreviewRow> previewList = FXCollections.observableArrayList();
    /**
     * The predicate starts as accept-all; applyPreviewFilter replaces it whenever the search text
     * changes.
     */
    private final javafx.collections.transformation.FilteredList<PreviewRow> filteredPreviewList = new javafx.collections.transformation.FilteredList<>(previewList, p -> true);
    private final javafx.scene.control.TableView<PreviewRow> previewTable = new javafx.scene.control.TableView<>();

    /**
     * The badge texts are built with I18n.get rather than bound, so the locale listener in the
     * constructor must rebuild them.
     */
    private final Label totalRulesBadge = new Label();
    private final Label activeRulesBadge = new Label();
    private final Label matchedBadge = new Label();
    private final javafx.scene.control.TextField previewSearchField = new javafx.scene.control.TextField();

    // Action buttons (kept for enable/disable updates)
    private Button editBtn;
    /**
     * These stay null until createRuleEditorCard assigns them, which is why updateActionButtons
     * checks each one for null.
     */
    private Button delBtn;
    private Button moveUpBtn;
    private Button moveDownBtn;

    private final ConnectionView connectionView;
    private final SchemaSelectionView schemaView;

    /**
     * Optional callback for the help button; while it is null, clicking help does nothing.
     */
    private Runnable onHelpRequested;

    /**
     * The order of steps matters here. Items are loaded first, the cards then create the buttons
     * and tables, and only after that can the button and badge state be computed. The view needs
     * both collaborators for refreshPreview, which reads the database type, the source schema and
     * the table selection.
     */
    public RuleBuilderView(ConnectionView connectionView, SchemaSelectionView schemaView) {
        this.connectionView = connectionView;
        this.schemaView = schemaView;

        setSpacing(0);
        setPadding(new Insets(10));
        setFillWidth(true);
        VBox.setVgrow(this, Priority.ALWAYS);

        // Pre-load the default starter template
        FilterRuleProfile defaultProfile = FilterRuleProfile.createDefaultTemplate();
        // Each starter condition gets an enabled listener, so ticking its checkbox in the table
        // recounts the badges and rebuilds the preview. The list is filled directly here, without
        // calling refreshPreview.
        for (RuleCondition c : defaultProfile.getConditions()) {
            ConditionItem item = new ConditionItem(c);
            item.enabledProperty().addListener((obs, oldV, newV) -> {
                updateRuleCounters();
                refreshPreview();
            });
            conditionsList.add(item);
        }

        // Setup resizable vertical split pane
        SplitPane splitPane = new SplitPane();
        splitPane.setOrientation(javafx.geometry.Orientation.VERTICAL);
        VBox.setVgrow(splitPane, Priority.ALWAYS);

        // TOP: Rule Editor Card
        VBox ruleCard = createRuleEditorCard(splitPane);

        // BOTTOM: Live SQL Preview Card
        VBox previewCard = createPreviewCard();

        splitPane.getItems().addAll(ruleCard, previewCard);
        // Deferred with runLater so the divider position is applied after the constructor returns.
        // The top card then starts at 42% of the pane height.
        javafx.application.Platform.runLater(() -> splitPane.setDividerPositions(0.42));

        getChildren().add(splitPane);

        // Initialize button and badge state
        updateActionButtons();
        updateRuleCounters();
        // The preview is still empty at this point, so the badge starts at zero matched out of
        // zero tables.
        updateMatchedBadge(0, 0);

        // Bind locale listeners
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.localeProperty().addListener((obs, old, newLoc) -> {
            // Counters and the search prompt take their text from I18n.get rather than a binding,
            // so they must be rebuilt when the locale changes.
            updateRuleCounters();
            previewSearchField.setPromptText(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("rule.preview.search.placeholder"));
        });
    }

    private VBox createRuleEditorCard(SplitPane splitPane) {
        VBox card = new VBox(8);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(10, 12, 10, 12));
        // The minimum height follows the split pane: a pane 600px tall keeps this card at least
        // 210px, which stops the divider from squeezing the condition table away.
        card.minHeightProperty().bind(splitPane.heightProperty().multiply(0.35)); // 35% split

        // ─── Row 1: Strategy Settings & Stats Badges ───
        HBox strategyRow = new HBox(12);
        strategyRow.setAlignment(Pos.CENTER_LEFT);

        // Combine mode
        HBox opBox = new HBox(8);
        opBox.setAlignment(Pos.CENTER_LEFT);
        FontIcon opIcon = new FontIcon(Feather.GIT_MERGE);
        opIcon.getStyleClass().add("text-muted");
        Label combineLbl = new Label();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(combineLbl, "rule.combine.label");
        combineLbl.getStyleClass().addAll("text-bold", "text-muted");

        andRadio.setToggleGroup(operatorGroup);
        orRadio.setToggleGroup(operatorGroup);
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(andRadio, "rule.op.and");
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(orRadio, "rule.op.or");
        andRadio.setSelected(true);

        // This listener only logs. The AND/OR choice is read by buildProfileFromUI, so the preview
        // shows a new mode only on its next refresh.
        operatorGroup.selectedToggleProperty().addListener((obs, oldV, newV) -> {
            // The choice is read from andRadio because the two radios share one toggle group, so
            // exactly one is selected after setup.
            logger.info("[ACTION] Filter Rule combine operator set to: {}", andRadio.isSelected() ? "AND" : "OR");
        });

        opBox.getChildren().addAll(opIcon, combineLbl, andRadio, orRadio);

        javafx.scene.control.Separator stratSep = new javafx.scene.control.Separator(javafx.geometry.Orientation.VERTICAL);

        // Fallback engine
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(fallbackCopyAllCheck, "rule.fallback.check");
        fallbackCopyAllCheck.setSelected(true);
        fallbackCopyAllCheck.getStyleClass().add("text-bold");
        // Like the combine mode, this toggle only logs; the checked state is picked up on the next
        // profile build.
        fallbackCopyAllCheck.setOnAction(e -> logger.info("[ACTION] Toggle Fallback Copy All: {}", fallbackCopyAllCheck.isSelected()));

        Region stratSpacer = new Region();
        HBox.setHgrow(stratSpacer, Priority.ALWAYS);

        // Stats badges
        totalRulesBadge.getStyleClass().addAll("text-small", "text-muted");
        activeRulesBadge.getStyleClass().addAll("text-small", "text-bold");
        activeRulesBadge.setStyle("-fx-text-fill: -color-accent-fg;");

        HBox badgeBox = new HBox(12, totalRulesBadge, activeRulesBadge);
        badgeBox.setAlignment(Pos.CENTER_RIGHT);

        // Integrated Guide Help style Icon/Button
        Button helpBtn = new Button("", new FontIcon(Feather.HELP_CIRCLE));
        helpBtn.getStyleClass().addAll("button-outlined", "small");
        helpBtn.setStyle("-fx-padding: 3px 7px;");
        helpBtn.setTooltip(new javafx.scene.control.Tooltip("View Guide & Help (\u0e04\u0e39\u0e48\u0e21\u0e37\u0e2d\u0e01\u0e32\u0e23\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19)"));
        helpBtn.setOnAction(e -> {
            if (onHelpRequested != null) {
                onHelpRequested.run();
            }
        });

        strategyRow.getChildren().addAll(opBox, stratSep, fallbackCopyAllCheck, stratSpacer, badgeBox, helpBtn);

        // ─── Row 2: Action Buttons & Reorder Controls ───
        HBox actionRow = new HBox(8);
        actionRow.setAlignment(Pos.CENTER_LEFT);

        Button addBtn = new Button();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(addBtn, "rule.add.btn");
        addBtn.setGraphic(new FontIcon(Feather.PLUS));
        addBtn.getStyleClass().addAll("small", "button-outlined", "success");
        addBtn.setOnAction(e -> addCondition());

        editBtn = new Button();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(editBtn, "rule.edit.btn");
        editBtn.setGraphic(new FontIcon(Feather.EDIT_2));
        editBtn.getStyleClass().addAll("small", "button-outlined", "accent");
        editBtn.setOnAction(e -> editSelectedCondition());

        delBtn = new Button();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(delBtn, "rule.del.btn");
        delBtn.setGraphic(new FontIcon(Feather.TRASH_2));
        delBtn.getStyleClass().addAll("small", "button-outlined", "danger");
        delBtn.setOnAction(e -> deleteCondition());

        Button clearBtn = new Button();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(clearBtn, "rule.clear.btn");
        clearBtn.setGraphic(new FontIcon(Feather.X_CIRCLE));
        clearBtn.getStyleClass().addAll("small", "button-outlined");
        clearBtn.setOnAction(e -> clearConditions());

        javafx.scene.control.Separator actSep1 = new javafx.scene.control.Separator(javafx.geometry.Orientation.VERTICAL);

        moveUpBtn = new Button("", new FontIcon(Feather.CHEVRON_UP));
        moveUpBtn.getStyleClass().addAll("small", "button-icon");
        javafx.scene.control.Tooltip moveUpTip = new javafx.scene.control.Tooltip();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(moveUpTip, "rule.move_up.tooltip");
        moveUpTip.setShowDelay(javafx.util.Duration.millis(150));
        moveUpBtn.setTooltip(moveUpTip);
        // Direction -1 moves the selected row one place toward the top; moveCondition ignores a
        // move past either end.
        moveUpBtn.setOnAction(e -> moveCondition(-1));

        moveDownBtn = new Button("", new FontIcon(Feather.CHEVRON_DOWN));
        moveDownBtn.getStyleClass().addAll("small", "button-icon");
        javafx.scene.control.Tooltip moveDownTip = new javafx.scene.control.Tooltip();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(moveDownTip, "rule.move_down.tooltip");
        moveDownTip.setShowDelay(javafx.util.Duration.millis(150));
        moveDownBtn.setTooltip(moveDownTip);
        moveDownBtn.setOnAction(e -> moveCondition(1));

        Region actSpacer = new Region();
        HBox.setHgrow(actSpacer, Priority.ALWAYS);

        Button previewBtn = new Button();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(previewBtn, "rule.preview.btn");
        previewBtn.setGraphic(new FontIcon(Feather.PLAY));
        previewBtn.getStyleClass().addAll("small", "accent");
        // Lets the user rebuild the preview on demand, for example after changing the combine mode
        // or fallback option, which do not refresh it themselves.
        previewBtn.setOnAction(e -> refreshPreview());

        actionRow.getChildren().addAll(addBtn, editBtn, delBtn, clearBtn, actSep1, moveUpBtn, moveDownBtn, actSpacer, previewBtn);

        // ─── Row 3: Custom Compact Condition Table ───
        setupConditionTable();
        VBox.setVgrow(conditionTable, Priority.ALWAYS);

        card.getChildren().addAll(strategyRow, actionRow, conditionTable);
        return card;
    }

    private void setupConditionTable() {
        conditionTable.setItems(conditionsList);
        // The table is editable only so the enabled checkbox column can write through. Every other
        // column is read-only and is changed through the edit dialog.
        conditionTable.setEditable(true);
        conditionTable.getStyleClass().add("compact-table");

        Label condPlaceholder = new Label();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(condPlaceholder, "rule.table.empty");
        conditionTable.setPlaceholder(condPlaceholder);

        // 1. Checkbox Enable
        javafx.scene.control.TableColumn<ConditionItem, Boolean> enCol = new javafx.scene.control.TableColumn<>();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(enCol, "rule.col.enabled");
        enCol.setCellValueFactory(f -> f.getValue().enabledProperty());
        // CheckBoxTableCell writes straight into enabledProperty, which fires the row's listener,
        // updating the counters and the preview.
        enCol.setCellFactory(javafx.scene.control.cell.CheckBoxTableCell.forTableColumn(enCol));
        enCol.setEditable(true);
        enCol.setPrefWidth(65);

        // 2. Column Name
        javafx.scene.control.TableColumn<ConditionItem, String> colNameCol = new javafx.scene.control.TableColumn<>();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(colNameCol, "rule.col.column_name");
        colNameCol.setCellValueFactory(f -> f.getValue().columnNameProperty());
        colNameCol.setEditable(false);
        colNameCol.setPrefWidth(200);

        // 3. Operator
        javafx.scene.control.TableColumn<ConditionItem, RuleCondition.Operator> opCol = new javafx.scene.control.TableColumn<>();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(opCol, "rule.col.operator");
        opCol.setCellValueFactory(f -> f.getValue().operatorProperty());
        opCol.setCellFactory(col -> new javafx.scene.control.TableCell<>() {
            @Override
            protected void updateItem(RuleCondition.Operator item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    // Shows the enum's toString, so the column text follows however the Operator
                    // type renders itself.
                    setText(item.toString());
                }
            }
        });
        opCol.setEditable(false);
        opCol.setPrefWidth(180);

        // 4. Value string
        javafx.scene.control.TableColumn<ConditionItem, String> valCol = new javafx.scene.control.TableColumn<>();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(valCol, "rule.col.value");
        valCol.setCellValueFactory(f -> f.getValue().valueProperty());
        valCol.setEditable(false);
        valCol.setPrefWidth(220);

        // 5. Priority
        javafx.scene.control.TableColumn<ConditionItem, Integer> prioCol = new javafx.scene.control.TableColumn<>();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(prioCol, "rule.col.priority");
        // asObject turns the IntegerProperty into an ObservableValue of Integer, which a
        // TableColumn typed to Integer needs.
        prioCol.setCellValueFactory(f -> f.getValue().priorityProperty().asObject());
        prioCol.setCellFactory(col -> new javafx.scene.control.TableCell<>() {
            @Override
            protected void updateItem(Integer item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(String.valueOf(item));
                    setStyle("-fx-alignment: CENTER_RIGHT; -fx-padding: 2px 10px 2px 6px; -fx-font-family: monospace;");
                }
            }
        });
        prioCol.setEditable(false);
        prioCol.setPrefWidth(100);

        // 6. Sequence Index Column
        javafx.scene.control.TableColumn<ConditionItem, Void> indexCol = new javafx.scene.control.TableColumn<>("#");
        indexCol.setPrefWidth(52);
        indexCol.setMaxWidth(65);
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
                    // getIndex is zero-based, so the first row shows 1. After add, delete or move,
                    // resequencePriorities makes this equal to the Priority column.
                    setText(String.valueOf(getIndex() + 1));
                    setStyle("-fx-font-family: monospace; -fx-alignment: CENTER_RIGHT; -fx-padding: 2px 10px 2px 6px; -fx-text-fill: -color-fg-muted;");
                }
            }
        });

        conditionTable.getColumns().addAll(indexCol, enCol, colNameCol, opCol, valCol, prioCol);

        // Double-click row to edit
        conditionTable.setRowFactory(tv -> {
            javafx.scene.control.TableRow<ConditionItem> row = new javafx.scene.control.TableRow<>();
            row.setOnMouseClicked(event -> {
                // The isEmpty check skips the filler rows that a TableView draws below the last
                // item.
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    ConditionItem item = row.getItem();
                    if (item != null) {
                        editCondition(item);
                    }
                }
            });
            return row;
        });

        // Keeps the edit, delete and move buttons in step with the selection; moveCondition also
        // calls updateActionButtons directly after its own reselect.
        conditionTable.getSelectionModel().selectedIndexProperty().addListener((obs, oldV, newV) -> updateActionButtons());
    }

    private VBox createPreviewCard() {
        VBox card = new VBox(8);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(10, 12, 10, 12));
        // A fixed floor so the preview header and a few rows stay visible when the divider is
        // dragged down.
        card.setMinHeight(140);
        VBox.setVgrow(card, Priority.ALWAYS);

        // 1. Header Row
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);

        FontIcon previewIcon = new FontIcon(Feather.DATABASE);
        previewIcon.getStyleClass().add("text-muted");
        Label previewTitle = new Label();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(previewTitle, "rule.preview.title");
        previewTitle.getStyleClass().addAll("text-bold");
        previewTitle.setStyle("-fx-font-size: 13px;");

        // Search Field
        previewSearchField.setPromptText(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("rule.preview.search.placeholder"));
        previewSearchField.setPrefWidth(220);

        Button clearSearchBtn = new Button("", new FontIcon(Feather.X));
        clearSearchBtn.getStyleClass().addAll("small", "button-icon");
        // Binding managed as well as visible means the clear button also gives up its layout space
        // while the search field is empty.
        clearSearchBtn.visibleProperty().bind(previewSearchField.textProperty().isNotEmpty());
        clearSearchBtn.managedProperty().bind(previewSearchField.textProperty().isNotEmpty());
        clearSearchBtn.setOnAction(e -> previewSearchField.clear());

        FontIcon searchIcon = new FontIcon(Feather.SEARCH);
        searchIcon.getStyleClass().add("text-muted");
        HBox searchBox = new HBox(4, searchIcon, previewSearchField, clearSearchBtn);
        searchBox.setAlignment(Pos.CENTER_LEFT);

        // Bind filter logic
        previewSearchField.textProperty().addListener((obs, oldV, newV) -> applyPreviewFilter(newV));

        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);

        matchedBadge.getStyleClass().addAll("text-small", "text-muted");

        Button copySqlBtn = new Button();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(copySqlBtn, "rule.preview.btn.copy");
        copySqlBtn.setGraphic(new FontIcon(Feather.COPY));
        copySqlBtn.getStyleClass().addAll("small", "button-outlined");
        // Copies the selected row's query, or every query when nothing is selected.
        copySqlBtn.setOnAction(e -> copySelectedOrAllSql());

        Button exportSqlBtn = new Button();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(exportSqlBtn, "rule.preview.btn.export");
        exportSqlBtn.setGraphic(new FontIcon(Feather.DOWNLOAD));
        exportSqlBtn.getStyleClass().addAll("small", "button-outlined");
        exportSqlBtn.setOnAction(e -> exportSqlToFile());

        header.getChildren().addAll(previewIcon, previewTitle, searchBox, headerSpacer, matchedBadge, copySqlBtn, exportSqlBtn);

        // 2. Interactive Preview Table
        setupPreviewTable();
        VBox.setVgrow(previewTable, Priority.ALWAYS);

        card.getChildren().addAll(header, previewTable);
        return card;
    }

    private void setupPreviewTable() {
        // The table shows the filtered view, so both row numbers and selection refer to rows
        // visible after the search.
        previewTable.setItems(filteredPreviewList);
        previewTable.getStyleClass().add("compact-table");

        Label previewPlaceholder = new Label();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(previewPlaceholder, "rule.preview.empty");
        previewTable.setPlaceholder(previewPlaceholder);

        // Table Name
        javafx.scene.control.TableColumn<PreviewRow, String> nameCol = new javafx.scene.control.TableColumn<>();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(nameCol, "rule.preview.col.table");
        nameCol.setCellValueFactory(f -> f.getValue().tableNameProperty());
        nameCol.setCellFactory(col -> new javafx.scene.control.TableCell<>() {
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
        nameCol.setPrefWidth(220);

        // Matched Rules
        javafx.scene.control.TableColumn<PreviewRow, String> reasonCol = new javafx.scene.control.TableColumn<>();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(reasonCol, "rule.preview.col.reason");
        reasonCol.setCellValueFactory(f -> f.getValue().matchedReasonProperty());
        reasonCol.setPrefWidth(220);

        // Generated WHERE clause / Query snippet
        javafx.scene.control.TableColumn<PreviewRow, String> qCol = new javafx.scene.control.TableColumn<>();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(qCol, "rule.preview.col.query");
        qCol.setCellValueFactory(f -> f.getValue().generatedQueryProperty());
        qCol.setCellFactory(col -> new javafx.scene.control.TableCell<>() {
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
        qCol.setPrefWidth(550);

        // Sequence Index Column (Right aligned, start at 1)
        javafx.scene.control.TableColumn<PreviewRow, Void> indexCol = new javafx.scene.control.TableColumn<>("#");
        indexCol.setPrefWidth(52);
        indexCol.setMaxWidth(65);
        indexCol.setSortable(false);
        indexCol.setStyle("-fx-alignment: CENTER_RIGHT;");
        // Numbers visible rows 1..n in display order; the numbers shift as the search hides rows.
        indexCol.setCellFactory(col -> new javafx.scene.control.TableCell<>() {
            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(String.valueOf(getIndex() + 1));
                    setStyle("-fx-font-family: monospace; -fx-alignment: CENTER_RIGHT; -fx-padding: 2px 10px 2px 6px; -fx-text-fill: -color-fg-muted;");
                }
            }
        });

        previewTable.getColumns().addAll(indexCol, nameCol, reasonCol, qCol);

        ContextMenu contextMenu = new ContextMenu();
        MenuItem copyItem = new MenuItem();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(copyItem, "rule.preview.btn.copy");
        copyItem.setGraphic(new FontIcon(Feather.COPY));
        // Copies only the selected query, and does nothing when no row is selected.
        copyItem.setOnAction(e -> copySelectedQuery());
        
        MenuItem copyAllItem = new MenuItem();
        com.valbetia.dbtools.datasyphon.ui.i18n.I18n.bind(copyAllItem, "rule.preview.btn.copy_all");
        copyAllItem.setGraphic(new FontIcon(Feather.COPY));
        copyAllItem.setOnAction(e -> copyAllQueries());
        
        contextMenu.getItems().addAll(copyItem, copyAllItem);
        previewTable.setContextMenu(contextMenu);
    }

    // ─── Rule CRUD Operations ──────────────────────────────────────────────

    private void addCondition() {
        // A proposed priority one past the current count. For example, with 3 rows the dialog is
        // offered 4, and resequencePriorities renumbers the list afterwards anyway.
        int nextPriority = conditionsList.size() + 1;
        // A null condition asks the dialog for a new entry. An empty Optional, such as a cancel,
        // leaves the list unchanged. getScene() needs the view to be attached to a scene.
        Optional<RuleCondition> opt = ConditionEditDialog.show(getScene().getWindow(), null, nextPriority);
        opt.ifPresent(cond -> {
            ConditionItem item = new ConditionItem(cond);
            // Same enabled listener as in the constructor and applyProfile, so rows added later
            // react to their checkbox in the same way.
            item.enabledProperty().addListener((obs, oldV, newV) -> {
                updateRuleCounters();
                refreshPreview();
            });
            conditionsList.add(item);
            
            // Selecting the new row fires the selection listener, so the edit, delete and move
            // buttons reflect it.
            conditionTable.getSelectionModel().select(item);
            resequencePriorities();
            logger.info("[ACTION] Added new filter condition: {} (Total: {})", cond.getColumnName(), conditionsList.size());
            updateActionButtons();
            updateRuleCounters();
            refreshPreview();
        });
    }

    private void editSelectedCondition() {
        ConditionItem sel = conditionTable.getSelectionModel().getSelectedItem();
        if (sel != null) {
            editCondition(sel);
        }
    }

    private void editCondition(ConditionItem item) {
        // The dialog receives a snapshot copy, so cancelling leaves the row untouched.
        RuleCondition currentModel = item.toModel();
        Optional<RuleCondition> opt = ConditionEditDialog.show(getScene().getWindow(), currentModel, item.priorityProperty().get());
        opt.ifPresent(updated -> {
            // Priority is taken from the dialog result and is not resequenced here. If enabled
            // changed, the row listener has already refreshed the preview once before the refresh
            // below.
            item.updateFrom(updated);
            logger.info("[ACTION] Updated filter condition: {}", updated.getColumnName());
            // Forces visible cells to redraw with the new values.
            conditionTable.refresh();
            updateRuleCounters();
            refreshPreview();
        });
    }

    private void deleteCondition() {
        ConditionItem sel = conditionTable.getSelectionModel().getSelectedItem();
        if (sel != null) {
            // Removal by identity; the remaining rows are then renumbered so priorities stay 1..n
            // with no gap.
            conditionsList.remove(sel);
            resequencePriorities();
            logger.info("[ACTION] Deleted filter condition: {} (Remaining: {})", sel.columnNameProperty().get(), conditionsList.size());
            updateActionButtons();
            updateRuleCounters();
            refreshPreview();
        }
    }

    private void clearConditions() {
        // An empty list returns at once without showing the confirmation dialog.
        if (conditionsList.isEmpty()) {
            return;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("rule.clear.confirm.title"));
        alert.setHeaderText(null);
        alert.setContentText(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("rule.clear.confirm.content"));
        com.valbetia.dbtools.datasyphon.ui.util.DialogHelper.styleAlert(alert);
        alert.showAndWait().ifPresent(res -> {
            // Only OK clears; closing the dialog or pressing Cancel leaves the conditions as they
            // were.
            if (res == ButtonType.OK) {
                conditionsList.clear();
                logger.info("[ACTION] Cleared all filter conditions");
                updateActionButtons();
                updateRuleCounters();
                refreshPreview();
            }
        });
    }

    /**
     * Direction is -1 for up and +1 for down. With no selection (index -1), or a target outside
     * 0..size-1, the method returns without changing anything. For example, moving down from the
     * last of 3 rows gives target 3, which is rejected.
     */
    private void moveCondition(int direction) {
        int selIdx = conditionTable.getSelectionModel().getSelectedIndex();
        if (selIdx < 0) return;
        int targetIdx = selIdx + direction;
        if (targetIdx < 0 || targetIdx >= conditionsList.size()) return;

        // Remove then insert at the target index. Because the list is one shorter in between,
        // targetIdx refers to the final position directly.
        ConditionItem item = conditionsList.remove(selIdx);
        conditionsList.add(targetIdx, item);

        // The selection is set again explicitly, because the remove and insert disturb the
        // selection model.
        conditionTable.getSelectionModel().select(targetIdx);
        resequencePriorities();
        logger.info("[ACTION] Moved condition [{}] to index {}", item.columnNameProperty().get(), targetIdx);
        updateActionButtons();
        // The counters are not updated because moving changes neither the total nor the number of
        // active rows. The preview is refreshed because the order of conditions in the profile
        // changed.
        refreshPreview();
    }

    /**
     * Assigns priority equal to list position plus one. Rows A, B, C become 1, 2 and 3, and after
     * B is deleted, C becomes 2.
     */
    private void resequencePriorities() {
        for (int i = 0; i < conditionsList.size(); i++) {
            conditionsList.get(i).priorityProperty().set(i + 1);
        }
    }

    private void updateActionButtons() {
        // -1 means no selection, which disables every selection-dependent button.
        int selIdx = conditionTable.getSelectionModel().getSelectedIndex();
        int total = conditionsList.size();

        if (editBtn != null) {
            editBtn.setDisable(selIdx < 0);
        }
        if (delBtn != null) {
            delBtn.setDisable(selIdx < 0);
        }
        if (moveUpBtn != null) {
            // Up is disabled at index 0 as well as when nothing is selected.
            moveUpBtn.setDisable(selIdx <= 0);
        }
        if (moveDownBtn != null) {
            // Down is disabled on the last row. With 3 rows and index 2 selected, 2 >= 2 disables
            // it.
            moveDownBtn.setDisable(selIdx < 0 || selIdx >= total - 1);
        }
    }

    private void updateRuleCounters() {
        long total = conditionsList.size();
        // Active counts only rows whose checkbox is ticked; total includes disabled rows.
        long active = conditionsList.stream().filter(c -> c.enabledProperty().get()).count();
        totalRulesBadge.setText(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("rule.stat.total", total));
        activeRulesBadge.setText(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("rule.stat.active", active));
    }

    private void updateMatchedBadge(int matched, int total) {
        // Shows how many tables produced a data query out of how many were evaluated, as counted
        // by refreshPreview.
        matchedBadge.setText(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("rule.preview.stat.matched", matched, total));
    }

    // ─── SQL Preview Actions ───────────────────────────────────────────────

    private void applyPreviewFilter(String query) {
        // A null or blank search restores the accept-all predicate, so every preview row shows
        // again.
        if (query == null || query.isBlank()) {
            filteredPreviewList.setPredicate(p -> true);
        } else {
            // Trimmed and lower-cased once; each row field is lower-cased in the predicate, so
            // matching ignores case. For example, "orders" matches the table name "ORDERS".
            String lower = query.trim().toLowerCase();
            // A row stays visible if any of its three fields contains the text; null fields are
            // skipped instead of matched.
            filteredPreviewList.setPredicate(row ->
                (row.tableNameProperty().get() != null && row.tableNameProperty().get().toLowerCase().contains(lower)) ||
                (row.matchedReasonProperty().get() != null && row.matchedReasonProperty().get().toLowerCase().contains(lower)) ||
                (row.generatedQueryProperty().get() != null && row.generatedQueryProperty().get().toLowerCase().contains(lower))
            );
        }
    }

    private void copySelectedOrAllSql() {
        PreviewRow sel = previewTable.getSelectionModel().getSelectedItem();
        if (sel != null) {
            copyToClipboard(sel.generatedQueryProperty().get());
        } else {
            copyAllQueries();
        }
    }

    private void copySelectedQuery() {
        PreviewRow sel = previewTable.getSelectionModel().getSelectedItem();
        if (sel != null) {
            copyToClipboard(sel.generatedQueryProperty().get());
        }
    }

    /**
     * Reads previewList, not the filtered view, so rows hidden by the search are copied too. Two
     * rows give "-- Table: A (r1)\nq1;\n" and "-- Table: B (r2)\nq2;\n" joined by "\n", which
     * leaves a blank line between entries.
     */
    private void copyAllQueries() {
        if (previewList.isEmpty()) return;
        String allSql = previewList.stream()
            .map(r -> String.format("-- Table: %s (%s)\n%s;\n", r.tableNameProperty().get(), r.matchedReasonProperty().get(), r.generatedQueryProperty().get()))
            .collect(java.util.stream.Collectors.joining("\n"));
        copyToClipboard(allSql);
    }

    private void copyToClipboard(String text) {
        // Null or blank text is ignored, so the clipboard keeps its previous contents. A skipped
        // table's "-- Skip data copy" marker is not blank and is copied.
        if (text == null || text.isBlank()) return;
        javafx.scene.input.Clipboard clipboard = javafx.scene.input.Clipboard.getSystemClipboard();
        javafx.scene.input.ClipboardContent content = new javafx.scene.input.ClipboardContent();
        content.putString(text);
        clipboard.setContent(content);
        ConsoleLogger.info("Copied SQL query to clipboard");
    }

    private void exportSqlToFile() {
        // With nothing previewed, the method returns before the file chooser opens.
        if (previewList.isEmpty()) return;
        javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
        chooser.setTitle(com.valbetia.dbtools.datasyphon.ui.i18n.I18n.get("rule.preview.export.title"));
        chooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("SQL Script (*.sql)", "*.sql"));
        chooser.setInitialFileName("datasyphon_filter_queries.sql");

        // Returns null when the user cancels the save dialog, in which case nothing is written.
        java.io.File file = chooser.showSaveDialog(getScene().getWindow());
        if (file != null) {
            try {
                // Builds the same layout as copyAllQueries, from the full unfiltered previewList.
                String allSql = previewList.stream()
                        .map(r -> String.format("-- Table: %s (%s)\n%s;\n", r.tableNameProperty().get(), r.matchedReasonProperty().get(), r.generatedQueryProperty().get()))
                        .collect(java.util.stream.Collectors.joining("\n"));
                // Files.writeString writes UTF-8 and, with no options given, creates the file or
                // truncates an existing one.
                java.nio.file.Files.writeString(file.toPath(), allSql);
                logger.info("[ACTION] Exported preview SQL to file: {}", file.getAbsolutePath());
                ConsoleLogger.success("Exported preview SQL to: " + file.getName());
            } catch (java.io.IOException ex) {
                // A write failure is logged and also shown to the user in an error alert.
                logger.error("[ACTION] Failed to export preview SQL: {}", ex.getMessage(), ex);
                Alert alert = new Alert(Alert.AlertType.ERROR, "Failed to export SQL: " + ex.getMessage());
                com.valbetia.dbtools.datasyphon.ui.util.DialogHelper.styleAlert(alert);
                alert.show();
            }
        }
    }

    /**
     * Public so other views can trigger a rebuild. The list is cleared first, so the preview
     * always reflects only the current profile and table set, never a mix of old and new rows.
     */
    public void refreshPreview() {
        previewList.clear();
        FilterRuleProfile profile = buildProfileFromUI();
        // The dialect follows the database type selected in the connection view and is used both
        // by the engine and to render each query.
        DatabaseDialect dialect = DatabaseDialectFactory.getDialect(connectionView.getSelectedDatabaseType());
        com.valbetia.dbtools.datasyphon.core.rule.RuleEngine engine = new com.valbetia.dbtools.datasyphon.core.rule.RuleEngine(profile, dialect);

        java.util.List<TableMetadata> tables = schemaView.getSelectedTables();
        // With no tables selected, the preview falls back to every loaded table. If neither list
        // has tables, the preview stays empty and the badge reads 0 of 0.
        if (tables.isEmpty()) {
            tables = schemaView.getAllLoadedTables();
        }

        logger.info("[ACTION] Refreshing Live SQL Preview for {} tables (Combine: {}, FallbackCopyAll: {})", 
                tables.size(), profile.getCombineOperator(), profile.isFallbackCopyAll());

        // The source schema name is passed to getSelectQuery for each table when the query text is
        // rendered.
        String schema = connectionView.getSourceConfig().getSchemaName();
        int matchedCount = 0;
        for (TableMetadata table : tables) {
            com.valbetia.dbtools.datasyphon.core.rule.RuleEngine.EvaluationResult res = engine.evaluateTable(table);
            // Tables the engine marks skipData get the fixed comment "-- Skip data copy" instead
            // of a SELECT.
            String query = res.isSkipData() ? "-- Skip data copy" : res.getSelectQuery(dialect, schema, table.getTableName());
            // matchedCount counts only tables that keep a data query. With 10 tables of which 3
            // are skipped, the badge reports 7 of 10.
            if (!res.isSkipData()) {
                matchedCount++;
            }
            previewList.add(new PreviewRow(table.getTableName(), res.getMatchedReason(), query));
        }
        updateMatchedBadge(matchedCount, tables.size());
        ConsoleLogger.info(String.format("Filter rules evaluated: generated SQL WHERE clauses for %d tables (%d matched)", tables.size(), matchedCount));
    }

    // ─── Profile -> UI / UI -> Profile ──────────────────────────────────────

    public FilterRuleProfile buildProfileFromUI() {
        // A fresh profile on each call, so later edits in the UI never change a profile that was
        // returned earlier.
        FilterRuleProfile p = new FilterRuleProfile();
        p.setProfileName("User Defined Profile");
        // Exactly one radio is selected, so a false andRadio means OR.
        p.setCombineOperator(andRadio.isSelected() ? FilterRuleProfile.LogicalOperator.AND : FilterRuleProfile.LogicalOperator.OR);
        p.setFallbackCopyAll(fallbackCopyAllCheck.isSelected());
        // Conditions are added in table order, the same order that resequencePriorities numbers.
        for (ConditionItem item : conditionsList) {
            p.getConditions().add(item.toModel());
        }
        return p;
    }

    /**
     * A null profile is ignored and leaves the current editor state as it is. Otherwise the
     * conditions are replaced, not merged, and the preview is rebuilt.
     */
    public void applyProfile(FilterRuleProfile profile) {
        if (profile == null) return;
        conditionsList.clear();
        for (RuleCondition c : profile.getConditions()) {
            ConditionItem item = new ConditionItem(c);
            // Reloaded rows need the same enabled listener as new rows; without it, their
            // checkboxes would not update the counters or the preview.
            item.enabledProperty().addListener((obs, oldV, newV) -> {
                updateRuleCounters();
                refreshPreview();
            });
            conditionsList.add(item);
        }
        // Only OR selects the OR radio; any other value, null included, falls back to AND.
        if (profile.getCombineOperator() == FilterRuleProfile.LogicalOperator.OR) {
            orRadio.setSelected(true);
        } else {
            andRadio.setSelected(true);
        }
        fallbackCopyAllCheck.setSelected(profile.isFallbackCopyAll());
        updateActionButtons();
        updateRuleCounters();
        refreshPreview();
    }

    /**
     * Stores the callback run by the help button; passing null turns the button into a no-op
     * again.
     */
    public void setOnHelpRequested(Runnable r) {
        this.onHelpRequested = r;
    }

}
