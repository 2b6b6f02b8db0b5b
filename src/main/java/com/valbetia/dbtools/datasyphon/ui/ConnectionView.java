/*
 * Builds a JavaFX form where the user picks one database engine shared by a source and a target
 * connection, edits each side's host, port, database, schema and credentials, and sees a JDBC URL
 * preview rebuilt on each host, port, database or engine change. Each card's test button checks
 * one connection on a new thread, while testBothConnections checks source then target on one
 * daemon thread that cancelActiveTest can stop. Results show in status labels and in sourceTested
 * and targetTested, which switching engine or applying a config clears. getSourceConfig and
 * getTargetConfig copy the fields into new ConnectionConfig objects.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.engine.ConnectionManager;
import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel for choosing the database engine and editing the source and target
 * connection settings, with live JDBC URL previews and connection tests.
 */
public class ConnectionView extends VBox {
    private static final Logger logger = LoggerFactory.getLogger(ConnectionView.class);

    /**
     * The selected engine is shared by both connections: it drives the default ports, the URL
     * previews and the database type written into every ConnectionConfig built by this view.
     */
    private final ComboBox<DatabaseType> dbTypeCombo = new ComboBox<>();
    /**
     * Stays null until setOnHelpRequested is called; while null the help button does nothing.
     */
    private Runnable onHelpRequested;

    // Source Connection Fields
    private final TextField srcHostField = new TextField("localhost");
    /**
     * Source fields start with preset text and are read live by getSourceConfig, so these defaults
     * are what a config holds if the user edits nothing.
     */
    private final TextField srcPortField = new TextField("1521");
    private final TextField srcDbField = new TextField("ORCL");
    private final TextField srcSchemaField = new TextField("");
    private final TextField srcUserField = new TextField("");
    private final PasswordField srcPassField = new PasswordField();
    /**
     * Its text is always driven by a binding set in setStatus, so it must be changed through
     * setStatus; a direct setText on a bound property throws.
     */
    private final Label srcStatusLabel = new Label();
    /**
     * Filled only by updateLiveJdbcUrls with a "URI: " prefix; it is a preview and does not feed
     * any config.
     */
    private final Label srcJdbcUrlLabel = new Label();

    // Target Connection Fields
    private final TextField tgtHostField = new TextField("localhost");
    /**
     * Target fields mirror the source set but start with a different database name, so the two
     * previews differ out of the box.
     */
    private final TextField tgtPortField = new TextField("1521");
    private final TextField tgtDbField = new TextField("ORCL_COPY");
    private final TextField tgtSchemaField = new TextField("");
    private final TextField tgtUserField = new TextField("");
    private final PasswordField tgtPassField = new PasswordField();
    private final Label tgtStatusLabel = new Label();
    private final Label tgtJdbcUrlLabel = new Label();

    /**
     * Builds the engine row and the two connection cards, then wires the URL listeners and fills
     * the previews once, since listeners fire only on later changes.
     */
    public ConnectionView() {
        setSpacing(10);
        setPadding(new Insets(12));

        // ── 0: Select Database Type ──
        HBox typeBox = new HBox(12);
        typeBox.getStyleClass().add("card");
        typeBox.setAlignment(Pos.CENTER_LEFT);
        typeBox.setPadding(new Insets(8, 14, 8, 14));

        Label typeTitle = new Label();
        I18n.bind(typeTitle, "conn.type.title");
        typeTitle.getStyleClass().add("text-bold");

        Label techProtocolBadge = new Label();
        I18n.bind(techProtocolBadge, "conn.badge.protocol");
        techProtocolBadge.getStyleClass().add("technical-badge");
        // The inline style uses theme colour variables, so the badge follows whatever stylesheet
        // defines those names.
        techProtocolBadge.setStyle("-fx-background-color: -color-accent-subtle; -fx-text-fill: -color-accent-fg;");

        HBox typeTitleBox = new HBox(8, typeTitle, techProtocolBadge);
        typeTitleBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(typeTitleBox, Priority.ALWAYS);

        dbTypeCombo.getItems().addAll(DatabaseType.values());
        // The initial value is set before the listener is registered, so this first selection does
        // not run onDatabaseTypeChanged and the ports keep the text the fields were created with.
        dbTypeCombo.setValue(DatabaseType.ORACLE);
        // The null check guards a cleared selection; otherwise the ports and test states are reset
        // first and the previews rebuilt afterwards, so they use the new engine.
        dbTypeCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null) {
                onDatabaseTypeChanged(newVal);
                updateLiveJdbcUrls();
            }
        });

        Button helpBtn = new Button("", new FontIcon(Feather.HELP_CIRCLE));
        helpBtn.getStyleClass().addAll("button-outlined");
        helpBtn.setStyle("-fx-padding: 5px 9px;");
        helpBtn.setTooltip(new Tooltip("View Guide & Help (คู่มือการใช้งาน)"));
        // The handler reads onHelpRequested at click time, so a callback set after construction
        // still takes effect.
        helpBtn.setOnAction(e -> {
            if (onHelpRequested != null) {
                onHelpRequested.run();
            }
        });

        typeBox.getChildren().addAll(typeTitleBox, dbTypeCombo, helpBtn);

        // ── 1: Connection Cards ──
        HBox cardsBox = new HBox(12);
        
        // Source Card
        VBox srcCard = createConnectionCard("conn.source.card", true, srcHostField, srcPortField, srcDbField, srcSchemaField, srcUserField, srcPassField, srcStatusLabel, srcJdbcUrlLabel);
        
        // Target Card
        VBox tgtCard = createConnectionCard("conn.target.card", false, tgtHostField, tgtPortField, tgtDbField, tgtSchemaField, tgtUserField, tgtPassField, tgtStatusLabel, tgtJdbcUrlLabel);

        // Both cards grow equally, so extra width is split between source and target.
        HBox.setHgrow(srcCard, Priority.ALWAYS);
        HBox.setHgrow(tgtCard, Priority.ALWAYS);
        cardsBox.getChildren().addAll(srcCard, tgtCard);

        getChildren().addAll(typeBox, cardsBox);

        // Listeners for live URL update
        srcHostField.textProperty().addListener((obs, o, n) -> updateLiveJdbcUrls());
        // Only host, port and database feed buildJdbcUrl, so schema, user and password edits do
        // not need to refresh the preview.
        srcPortField.textProperty().addListener((obs, o, n) -> updateLiveJdbcUrls());
        srcDbField.textProperty().addListener((obs, o, n) -> updateLiveJdbcUrls());
        tgtHostField.textProperty().addListener((obs, o, n) -> updateLiveJdbcUrls());
        tgtPortField.textProperty().addListener((obs, o, n) -> updateLiveJdbcUrls());
        tgtDbField.textProperty().addListener((obs, o, n) -> updateLiveJdbcUrls());

        // Fills both previews on start; without it they stay empty until the first edit.
        updateLiveJdbcUrls();
    }

    /**
     * Rebuilds both previews from the current engine and field text; it runs on every relevant
     * keystroke, so it must not block.
     */
    private void updateLiveJdbcUrls() {
        DatabaseType type = dbTypeCombo.getValue();
        if (type == null) return;

        int srcPort = type.getDefaultPort();
        // An unparseable port falls back to the engine's default instead of failing; for example "
        // 1521 " trims and parses to 1521, while "15x" throws and the default port is shown. The
        // host and database text go in untrimmed.
        try { srcPort = Integer.parseInt(srcPortField.getText().trim()); } catch (Exception ignored) {}
        srcJdbcUrlLabel.setText("URI: " + type.buildJdbcUrl(srcHostField.getText(), srcPort, srcDbField.getText()));

        int tgtPort = type.getDefaultPort();
        try { tgtPort = Integer.parseInt(tgtPortField.getText().trim()); } catch (Exception ignored) {}
        tgtJdbcUrlLabel.setText("URI: " + type.buildJdbcUrl(tgtHostField.getText(), tgtPort, tgtDbField.getText()));
    }

    /**
     * Lays out one connection card: a header with an optional read-only badge, a two-column grid
     * of labels and fields, a test button with its status label, and the URL preview. The field
     * objects passed in are the view's own fields, so every read elsewhere sees what the user
     * typed here.
     */
    private VBox createConnectionCard(String titleKey, boolean isSource, TextField host, TextField port,
                                      TextField db, TextField schema, TextField user, PasswordField pass,
                                      Label statusLabel, Label jdbcUrlLabel) {
        VBox card = new VBox(8);
        card.getStyleClass().add("card");
        card.setPadding(new Insets(12, 14, 12, 14));

        HBox headerBox = new HBox(8);
        headerBox.setAlignment(Pos.CENTER_LEFT);

        Label cardTitle = new Label();
        I18n.bind(cardTitle, titleKey);
        cardTitle.getStyleClass().addAll("text-bold");
        cardTitle.setStyle("-fx-font-size: 15px;");

        headerBox.getChildren().add(cardTitle);

        if (isSource) {
            Label roBadge = new Label("✓ READ-ONLY");
            roBadge.getStyleClass().addAll("technical-badge", "success");
            roBadge.setStyle("-fx-font-size: 11px; -fx-padding: 1px 6px;");
            headerBox.getChildren().add(roBadge);
        }

        GridPane grid = new GridPane();
        grid.setHgap(8);
        grid.setVgap(6);

        Label hostLbl = new Label(); I18n.bind(hostLbl, "conn.host");
        Label portLbl = new Label(); I18n.bind(portLbl, "conn.port");
        Label dbLbl = new Label(); I18n.bind(dbLbl, "conn.database");
        Label schemaLbl = new Label(); I18n.bind(schemaLbl, "conn.schema");
        Label userLbl = new Label(); I18n.bind(userLbl, "conn.username");
        Label passLbl = new Label(); I18n.bind(passLbl, "conn.password");

        // Labels fill their cell and align right so their text sits against the input column.
        for (Label lbl : List.of(hostLbl, portLbl, dbLbl, schemaLbl, userLbl, passLbl)) {
            lbl.setMaxWidth(Double.MAX_VALUE);
            lbl.setAlignment(Pos.CENTER_RIGHT);
        }

        host.getStyleClass().add("technical-mono");
        port.getStyleClass().add("technical-mono");
        db.getStyleClass().add("technical-mono");
        schema.getStyleClass().add("technical-mono");
        user.getStyleClass().add("technical-mono");

        grid.add(hostLbl, 0, 0); grid.add(host, 1, 0);
        grid.add(portLbl, 0, 1); grid.add(port, 1, 1);
        grid.add(dbLbl, 0, 2); grid.add(db, 1, 2);
        grid.add(schemaLbl, 0, 3); grid.add(schema, 1, 3);
        grid.add(userLbl, 0, 4); grid.add(user, 1, 4);
        grid.add(passLbl, 0, 5); grid.add(pass, 1, 5);

        // The label column has a fixed minimum while the field column grows, so widening the
        // window only widens the inputs.
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setMinWidth(160);
        col1.setPrefWidth(165);
        col1.setHalignment(HPos.RIGHT);

        ColumnConstraints col2 = new ColumnConstraints(200, 240, Double.MAX_VALUE);
        col2.setHgrow(Priority.ALWAYS);

        grid.getColumnConstraints().addAll(col1, col2);

        HBox btnBox = new HBox(10);
        btnBox.setAlignment(Pos.CENTER_LEFT);

        Button testBtn = new Button();
        I18n.bind(testBtn, "conn.test.btn");
        testBtn.getStyleClass().addAll("button-outlined", "accent");
        // The lambda captures isSource and this card's statusLabel, so each card's button tests
        // and updates only its own side.
        testBtn.setOnAction(e -> testConnection(isSource, statusLabel));

        statusLabel.getStyleClass().addAll("technical-badge", "text-muted");
        statusLabel.setStyle("-fx-background-color: -color-bg-subtle; -fx-border-color: -color-border-subtle; -fx-border-width: 1px;");
        // Gives the status label its first binding; later calls rebind it in place.
        setStatus(statusLabel, "conn.status.not_tested");

        btnBox.getChildren().addAll(testBtn, statusLabel);

        jdbcUrlLabel.getStyleClass().add("jdbc-preview-box");
        jdbcUrlLabel.setMaxWidth(Double.MAX_VALUE);

        card.getChildren().addAll(headerBox, new Separator(), grid, btnBox, jdbcUrlLabel);
        return card;
    }

    /**
     * Rebinds the label text to a localized binding built from the key and format arguments, so
     * the message can follow language changes while shown. The unbind first drops the previous
     * binding before the new one is attached.
     */
    private void setStatus(Label label, String key, Object... args) {
        label.textProperty().unbind();
        label.textProperty().bind(I18n.createStringBinding(key, args));
    }

    /**
     * Triggered when the Database Engine combobox changes value.
     * Resets both ports to the engine's default port and clears the test status.
     */
    private void onDatabaseTypeChanged(DatabaseType type) {
        if (type == null) return;
        logger.info("[ACTION] Database Engine changed to: {}", type);
        ConsoleLogger.info(String.format("Database Engine switched to: %s (Default Port: %d)", type, type.getDefaultPort()));

        // Auto-fill default ports for both connections
        srcPortField.setText(String.valueOf(type.getDefaultPort()));
        tgtPortField.setText(String.valueOf(type.getDefaultPort()));

        // Reset connection status labels
        sourceTested = false;
        targetTested = false;
        setStatus(srcStatusLabel, "conn.status.not_tested");
        setStatus(tgtStatusLabel, "conn.status.not_tested");
        srcStatusLabel.getStyleClass().removeAll("success", "danger");
        tgtStatusLabel.getStyleClass().removeAll("success", "danger");
        // Adds the muted style back so the label looks like its initial untested state.
        srcStatusLabel.getStyleClass().add("text-muted");
        tgtStatusLabel.getStyleClass().add("text-muted");
    }

    // ── State Verification and Tracking ──
    private boolean sourceTested = false;
    private boolean targetTested = false;

    // ── Auto-test worker thread and its cancellation flag ──
    private Thread activeTestThread;
    private final AtomicBoolean cancelTestFlag = new AtomicBoolean(false);

    /**
     * Cancels the running auto-test of both connections, interrupting its thread if alive.
     */
    public void cancelActiveTest() {
        // The flag is set before the interrupt so that when the worker sees the interrupt, for
        // example as an exception from a blocking call, its catch block finds the flag and reports
        // false instead of showing a failure. The warning is logged even when no test is running.
        cancelTestFlag.set(true);
        if (activeTestThread != null && activeTestThread.isAlive()) {
            activeTestThread.interrupt();
        }
        ConsoleLogger.warn("Connection test aborted by user");
    }

    /**
     * Asynchronous auto-test of both SOURCE and TARGET connections.
     * Runs SOURCE check first; if successful, runs TARGET check on the same background thread.
     *
     * @param progressConsumer callback receiving status messages, may be null
     * @param onFinished callback passing final boolean result (true if ALL tests pass)
     */
    public void testBothConnections(Consumer<String> progressConsumer, Consumer<Boolean> onFinished) {
        // Clears any earlier cancel so the new run starts uncancelled.
        cancelTestFlag.set(false);
        // The fields are read here on the FX thread, not by the worker while the user edits them.
        ConnectionConfig srcConfig = getSourceConfig();
        ConnectionConfig tgtConfig = getTargetConfig();

        // One worker runs the steps in order: source check, target check only if the source
        // succeeded, then the combined result. Every path ends by posting onFinished through
        // Platform.runLater, so it runs on the FX thread exactly once and must not be null.
        activeTestThread = new Thread(() -> {
            boolean srcOk = false;
            boolean tgtOk = false;

            // 1. Test SOURCE
            try {
                // A cancel before any work reports false and leaves both status labels unchanged.
                if (cancelTestFlag.get() || Thread.currentThread().isInterrupted()) {
                    Platform.runLater(() -> onFinished.accept(false));
                    return;
                }
                // progressConsumer is called directly on this worker thread, not on the FX thread,
                // so a caller that touches UI must hop threads itself.
                if (progressConsumer != null) {
                    progressConsumer.accept(I18n.get("conn.test.source.progress"));
                }
                
                Platform.runLater(() -> {
                    setStatus(srcStatusLabel, "conn.status.connecting");
                    srcStatusLabel.getStyleClass().removeAll("success", "danger");
                    srcStatusLabel.getStyleClass().add("text-muted");
                });

                long startTime = System.currentTimeMillis();
                // try-with-resources closes the test connection as soon as its metadata is read;
                // only reachability and the product name and version are checked.
                try (Connection conn = ConnectionManager.testConnection(srcConfig)) {
                    // Latency covers only the time to open the connection; for example a start of
                    // 1000 and an end of 1250 log as 250ms.
                    long latency = System.currentTimeMillis() - startTime;
                    DatabaseMetaData meta = conn.getMetaData();
                    srcOk = true;
                    sourceTested = true;
                    ConsoleLogger.success(String.format("SOURCE connection established in %dms: %s (v%s)",
                            latency, meta.getDatabaseProductName(), meta.getDatabaseProductVersion()));
                    Platform.runLater(() -> {
                        setStatus(srcStatusLabel, "conn.status.success");
                        srcStatusLabel.getStyleClass().removeAll("text-muted", "danger");
                        srcStatusLabel.getStyleClass().add("success");
                    });
                }
            } catch (Exception ex) {
                // A failure caused by cancelling is not shown as a connection error: the label
                // keeps "connecting" and only false is reported.
                if (cancelTestFlag.get() || Thread.currentThread().isInterrupted()) {
                    Platform.runLater(() -> onFinished.accept(false));
                    return;
                }
                sourceTested = false;
                ConsoleLogger.error("SOURCE connection failed: " + ex.getMessage());
                Platform.runLater(() -> {
                    // The exception message becomes a format argument of the failed-status text,
                    // so the driver's own reason is shown on the card.
                    setStatus(srcStatusLabel, "conn.status.failed", ex.getMessage());
                    srcStatusLabel.getStyleClass().removeAll("text-muted", "success");
                    srcStatusLabel.getStyleClass().add("danger");
                    onFinished.accept(false);
                });
                // Returning here skips the target check, so a failed source never marks the target
                // as tested.
                return;
            }

            // 2. Test TARGET (Only if Source connection verified and not cancelled)
            try {
                // Re-checked between the two steps so a cancel after a good source stops before
                // the target connection is opened.
                if (cancelTestFlag.get() || Thread.currentThread().isInterrupted()) {
                    Platform.runLater(() -> onFinished.accept(false));
                    return;
                }
                if (progressConsumer != null) {
                    progressConsumer.accept(I18n.get("conn.test.target.progress"));
                }

                Platform.runLater(() -> {
                    setStatus(tgtStatusLabel, "conn.status.connecting");
                    tgtStatusLabel.getStyleClass().removeAll("success", "danger");
                    tgtStatusLabel.getStyleClass().add("text-muted");
                });

                // The target step repeats the source pattern with its own label, flag and log
                // prefix.
                long startTime = System.currentTimeMillis();
                try (Connection conn = ConnectionManager.testConnection(tgtConfig)) {
                    long latency = System.currentTimeMillis() - startTime;
                    DatabaseMetaData meta = conn.getMetaData();
                    tgtOk = true;
                    targetTested = true;
                    ConsoleLogger.success(String.format("TARGET connection established in %dms: %s (v%s)",
                            latency, meta.getDatabaseProductName(), meta.getDatabaseProductVersion()));
                    Platform.runLater(() -> {
                        setStatus(tgtStatusLabel, "conn.status.success");
                        tgtStatusLabel.getStyleClass().removeAll("text-muted", "danger");
                        tgtStatusLabel.getStyleClass().add("success");
                    });
                }
            } catch (Exception ex) {
                if (cancelTestFlag.get() || Thread.currentThread().isInterrupted()) {
                    Platform.runLater(() -> onFinished.accept(false));
                    return;
                }
                targetTested = false;
                ConsoleLogger.error("TARGET connection failed: " + ex.getMessage());
                Platform.runLater(() -> {
                    setStatus(tgtStatusLabel, "conn.status.failed", ex.getMessage());
                    tgtStatusLabel.getStyleClass().removeAll("text-muted", "success");
                    tgtStatusLabel.getStyleClass().add("danger");
                    onFinished.accept(false);
                });
                return;
            }

            // 3. Final check post-run cancellation
            final boolean finalSuccess = srcOk && tgtOk && !cancelTestFlag.get();
            Platform.runLater(() -> onFinished.accept(finalSuccess));
        }, "Conn-AutoTest-Thread");
        
        // Daemon status lets the application exit without waiting for a slow connection attempt.
        activeTestThread.setDaemon(true);
        activeTestThread.start();
    }

    /**
     * Tests one side from its card button: the config is read and the label set to connecting on
     * the FX thread, then the connection is opened on a new thread. The flag and final label
     * update are posted back with Platform.runLater, so a late result overwrites whatever the
     * label showed meanwhile.
     */
    private void testConnection(boolean isSource, Label statusLabel) {
        String role = isSource ? "SOURCE" : "TARGET";
        ConnectionConfig config = isSource ? getSourceConfig() : getTargetConfig();
        // The effective JDBC URL is logged, not the password field.
        logger.info("[ACTION] Testing {} connection: {}", role, config.getEffectiveJdbcUrl());
        ConsoleLogger.action(String.format("Testing %s connection: %s", role, config.getEffectiveJdbcUrl()));

        setStatus(statusLabel, "conn.status.connecting");
        statusLabel.getStyleClass().removeAll("success", "danger");
        statusLabel.getStyleClass().add("text-muted");

        new Thread(() -> {
            long startTime = System.currentTimeMillis();
            try (Connection conn = ConnectionManager.testConnection(config)) {
                long latency = System.currentTimeMillis() - startTime;
                DatabaseMetaData meta = conn.getMetaData();
                logger.info("[ACTION] {} connection successful in {}ms: {} (Version: {})",
                        role, latency, meta.getDatabaseProductName(), meta.getDatabaseProductVersion());
                ConsoleLogger.success(String.format("%s connection established in %dms: %s (v%s)",
                        role, latency, meta.getDatabaseProductName(), meta.getDatabaseProductVersion()));

                Platform.runLater(() -> {
                    setStatus(statusLabel, "conn.status.success");
                    statusLabel.getStyleClass().removeAll("text-muted", "danger");
                    statusLabel.getStyleClass().add("success");
                    if (isSource) sourceTested = true; else targetTested = true;
                });
            } catch (Exception ex) {
                logger.error("[ACTION] {} connection failed: {}", role, ex.getMessage(), ex);
                ConsoleLogger.error(String.format("%s connection failed: %s", role, ex.getMessage()));
                Platform.runLater(() -> {
                    setStatus(statusLabel, "conn.status.failed", ex.getMessage());
                    statusLabel.getStyleClass().removeAll("text-muted", "success");
                    statusLabel.getStyleClass().add("danger");
                    if (isSource) sourceTested = false; else targetTested = false;
                });
            }
        }).start();
    }

    /**
     * True only when the last completed test of each side succeeded and no engine change or
     * applyConfig has reset them since.
     */
    public boolean isConnectionTestedAndValid() {
        return sourceTested && targetTested;
    }

    /**
     * Loads a saved pair of configs into the form; null arguments leave the matching part
     * untouched. The engine is set first because a change of engine resets both ports, and the
     * config ports written after it must win.
     */
    public void applyConfig(ConnectionConfig src, ConnectionConfig tgt, DatabaseType type) {
        if (type != null) {
            dbTypeCombo.setValue(type);
        }
        if (src != null) {
            srcHostField.setText(src.getHost() != null ? src.getHost() : "");
            // A port of zero or less is replaced by the engine's default, or by 1521 when no type
            // was passed; for example port 0 with no type shows 1521.
            srcPortField.setText(String.valueOf(src.getPort() > 0 ? src.getPort() : (type != null ? type.getDefaultPort() : 1521)));
            srcDbField.setText(src.getDatabaseName() != null ? src.getDatabaseName() : "");
            srcSchemaField.setText(src.getSchemaName() != null ? src.getSchemaName() : "");
            srcUserField.setText(src.getUsername() != null ? src.getUsername() : "");
            srcPassField.setText(src.getPassword() != null ? src.getPassword() : "");
        }
        if (tgt != null) {
            tgtHostField.setText(tgt.getHost() != null ? tgt.getHost() : "");
            tgtPortField.setText(String.valueOf(tgt.getPort() > 0 ? tgt.getPort() : (type != null ? type.getDefaultPort() : 1521)));
            tgtDbField.setText(tgt.getDatabaseName() != null ? tgt.getDatabaseName() : "");
            tgtSchemaField.setText(tgt.getSchemaName() != null ? tgt.getSchemaName() : "");
            tgtUserField.setText(tgt.getUsername() != null ? tgt.getUsername() : "");
            tgtPassField.setText(tgt.getPassword() != null ? tgt.getPassword() : "");
        }
        // Loaded values have not been tested yet, so both flags and labels are reset even if the
        // engine did not change.
        sourceTested = false;
        targetTested = false;
        setStatus(srcStatusLabel, "conn.status.not_tested");
        setStatus(tgtStatusLabel, "conn.status.not_tested");
        srcStatusLabel.getStyleClass().removeAll("success", "danger");
        tgtStatusLabel.getStyleClass().removeAll("success", "danger");
    }

    /**
     * Builds a new config from the current source fields on each call, so callers get a snapshot
     * that later edits do not touch. Text fields are trimmed, the password is kept exactly as
     * typed, and a port that does not parse skips setPort, leaving whatever ConnectionConfig holds
     * by default.
     */
    public ConnectionConfig getSourceConfig() {
        ConnectionConfig c = new ConnectionConfig();
        c.setDatabaseType(dbTypeCombo.getValue());
        c.setHost(srcHostField.getText().trim());
        try { c.setPort(Integer.parseInt(srcPortField.getText().trim())); } catch (Exception ignored) {}
        c.setDatabaseName(srcDbField.getText().trim());
        c.setSchemaName(srcSchemaField.getText().trim());
        c.setUsername(srcUserField.getText().trim());
        c.setPassword(srcPassField.getText());
        return c;
    }

    /**
     * Same as getSourceConfig but reads the target fields; both use the one shared engine
     * selection.
     */
    public ConnectionConfig getTargetConfig() {
        ConnectionConfig c = new ConnectionConfig();
        c.setDatabaseType(dbTypeCombo.getValue());
        c.setHost(tgtHostField.getText().trim());
        try { c.setPort(Integer.parseInt(tgtPortField.getText().trim())); } catch (Exception ignored) {}
        c.setDatabaseName(tgtDbField.getText().trim());
        c.setSchemaName(tgtSchemaField.getText().trim());
        c.setUsername(tgtUserField.getText().trim());
        c.setPassword(tgtPassField.getText());
        return c;
    }

    public DatabaseType getSelectedDatabaseType() {
        return dbTypeCombo.getValue();
    }

    /**
     * Exposes the combo's own value property, so observers see every engine change, including
     * those made by applyConfig.
     */
    public ObservableValue<DatabaseType> selectedDatabaseTypeProperty() {
        return dbTypeCombo.valueProperty();
    }

    public void setOnHelpRequested(Runnable r) {
        this.onHelpRequested = r;
    }
}
