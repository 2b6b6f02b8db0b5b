/*
 * Runs the wizard end to end against a PostgreSQL server, using host, port, user and password
 * settings that can be overridden by system properties or environment variables. Before any test,
 * prepare rebuilds two databases: ui_src holds a parent table and a child table linked by a
 * foreign key, and ui_tgt is empty. The first test walks all six steps and checks the copied rows
 * with plain JDBC queries through open and column. The second test holds locks on forty tables
 * while a dry run is started and cancelled, then checks that the wizard returns to an idle state.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.DatabaseCopierApp;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile;
import com.valbetia.dbtools.datasyphon.core.rule.RuleCondition;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TabPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.valbetia.dbtools.datasyphon.ui.Fx.click;
import static com.valbetia.dbtools.datasyphon.ui.Fx.onFx;
import static com.valbetia.dbtools.datasyphon.ui.Fx.shows;
import static com.valbetia.dbtools.datasyphon.ui.Fx.waitFor;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The wizard's six steps as a user goes through them, copying a PostgreSQL database on loopback
 * (the settings are those of the copy tests).
 */
class WizardJobsTest {

    static String setting(String name, String fallback) {
        // A system property wins over an environment variable of the same name, and a blank value
        // counts as unset. For example, if SYPHON_PG_PORT is set in neither place, the result is
        // "5432".
        String v = System.getProperty(name, System.getenv(name));
        return v != null && !v.isBlank() ? v : fallback;
    }

    /**
     * The password is a parameter rather than always PASSWORD, so a test can hand the wizard a
     * wrong one.
     */
    static ConnectionConfig config(String db, String password) {
        ConnectionConfig c = new ConnectionConfig();
        c.setDatabaseType(DatabaseType.POSTGRESQL);
        c.setHost(setting("SYPHON_DB_HOST", "127.0.0.1"));
        c.setPort(Integer.parseInt(setting("SYPHON_PG_PORT", "5432")));
        c.setDatabaseName(db);
        c.setSchemaName("public");
        c.setUsername(setting("SYPHON_DB_USER", "syphon"));
        c.setPassword(password);
        return c;
    }

    static final String PASSWORD = setting("SYPHON_DB_PASSWORD", "syphon");

    static Connection open(String db) throws Exception {
        ConnectionConfig c = config(db, PASSWORD);
        // The JDBC URL comes from the same config the wizard receives, so the checks reach the
        // server the wizard used.
        return DriverManager.getConnection(c.getEffectiveJdbcUrl(), c.getUsername(), PASSWORD);
    }

    /**
     * Collects the first column of every row as strings, in result order, and closes the statement
     * and result set.
     */
    static List<String> column(Connection c, String sql) throws Exception {
        List<String> out = new ArrayList<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) out.add(rs.getString(1));
        }
        return out;
    }

    @BeforeAll
    static void prepare() throws Exception {
        Fx.startToolkit();
        try (Connection admin = open("postgres"); Statement st = admin.createStatement()) {
            for (String db : List.of("ui_src", "ui_tgt")) {
                // WITH (FORCE) ends other sessions on the database, so the drop still succeeds if
                // connections from an earlier run are left open.
                st.execute("DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
                st.execute("CREATE DATABASE " + db);
            }
        }
        try (Connection src = open("ui_src"); Statement st = src.createStatement()) {
            st.execute("CREATE TABLE parent (id SERIAL PRIMARY KEY, name VARCHAR(40))");
            st.execute("CREATE TABLE child (id SERIAL PRIMARY KEY, parent_id INT REFERENCES parent (id), code VARCHAR(20))");
            st.execute("INSERT INTO parent (name) VALUES ('ann'), ('bea')");
            // The child codes are chosen for the step 3 rule. A-1 and A-2 match 'A-%' and B-1 does
            // not, while both parents stay because parent has no CODE column.
            st.execute("INSERT INTO child (parent_id, code) VALUES (1, 'A-1'), (2, 'B-1'), (2, 'A-2')");
        }
    }

    @Test
    void wizardCopiesAPostgresDatabaseThroughAllSixSteps() throws Exception {
        MainView main = Fx.startProgram(new DatabaseCopierApp());
        WizardContainer wizard = main.getWizardContainer();

        // Step 1: a wrong password keeps the wizard on step 1; the right one moves on.
        onFx(() -> { wizard.getConnectionView().applyConfig(config("ui_src", "wrong"), config("ui_tgt", PASSWORD), DatabaseType.POSTGRESQL); return null; });
        click(main, "Next");
        waitFor(() -> shows(main, "Failed: "));
        assertTrue(onFx(() -> shows(main, "STEP 01/06")));
        onFx(() -> { wizard.getConnectionView().applyConfig(config("ui_src", PASSWORD), config("ui_tgt", PASSWORD), DatabaseType.POSTGRESQL); return null; });
        click(main, "Next");
        waitFor(() -> shows(main, "STEP 02/06"));

        // Step 2: fetch every object; both tables come selected. Unselect All under the Selected
        // filter reaches every row, though each one leaves the filtered list as it changes.
        click(main, "Fetch All Objects");
        waitFor(() -> wizard.getSchemaView().getSelectedTables().size() == 2);
        // The buttons are searched only inside the first tab's content, so labels such as
        // "Selected" and "All" cannot match controls on the other tabs.
        Parent tablesTab = onFx(() -> (Parent) ((TabPane) main.lookup(".no-header-tabs")).getTabs().get(0).getContent());
        click(tablesTab, "Selected");
        click(tablesTab, "Unselect All");
        waitFor(() -> wizard.getSchemaView().getSelectedTables().isEmpty());
        click(tablesTab, "All");
        click(tablesTab, "Select All");
        waitFor(() -> wizard.getSchemaView().getSelectedTables().size() == 2);
        click(main, "Next");
        waitFor(() -> shows(main, "STEP 03/06"));

        // Step 3: one rule, for the column that only child has.
        FilterRuleProfile rules = new FilterRuleProfile();
        rules.addCondition(new RuleCondition("CODE", RuleCondition.Operator.LIKE, "A-%", 1));
        onFx(() -> { wizard.getRuleView().applyProfile(rules); return null; });
        click(main, "Next");
        waitFor(() -> shows(main, "STEP 04/06"));

        // Step 4: the dry run counts what the copy will take: 2 parents and 2 children.
        click(main, "Run Dry-Run Count");
        // Worked count: the 2 parent rows plus the 2 child rows that match the rule give 4 rows
        // over 2 tables.
        waitFor(() -> shows(main, "Dry-Run done: 2 tables, 4 rows"));
        click(main, "Proceed to Execution");
        waitFor(() -> shows(main, "STEP 05/06"));

        // Step 5 runs the copy; step 6 reports it.
        click(main, "Start Copy");
        waitFor(() -> shows(main, "SUCCESS"));
        try (Connection tgt = open("ui_tgt")) {
            // Ordering by id checks that all parents arrived in order and that only the matching
            // children A-1 and A-2 were copied.
            assertEquals(List.of("ann", "bea"), column(tgt, "SELECT name FROM parent ORDER BY id"));
            assertEquals(List.of("A-1", "A-2"), column(tgt, "SELECT code FROM child ORDER BY id"));
        }
    }

    /** More tables than the dry run counts at once, all locked, so most are still queued at Cancel. */
    @Test
    void cancelledDryRunOverManyTablesEnds() throws Exception {
        List<String> tables = new ArrayList<>();
        // The tables are named t1 to t40, and the wizard's 40 selected tables below all come from
        // this list.
        for (int i = 1; i <= 40; i++) tables.add("t" + i);
        try (Connection admin = open("postgres"); Statement st = admin.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS ui_many WITH (FORCE)");
            st.execute("CREATE DATABASE ui_many");
        }
        try (Connection src = open("ui_many"); Statement st = src.createStatement()) {
            for (String t : tables) st.execute("CREATE TABLE " + t + " (id INT)");
        }
        MainView main = Fx.startProgram(new DatabaseCopierApp());
        WizardContainer wizard = main.getWizardContainer();
        onFx(() -> { wizard.getConnectionView().applyConfig(config("ui_many", PASSWORD), config("ui_tgt", PASSWORD), DatabaseType.POSTGRESQL); return null; });
        click(main, "Next");
        waitFor(() -> shows(main, "STEP 02/06"));
        click(main, "Fetch All Objects");
        waitFor(() -> wizard.getSchemaView().getSelectedTables().size() == 40);
        click(main, "Next");
        waitFor(() -> shows(main, "STEP 03/06"));
        click(main, "Next");
        waitFor(() -> shows(main, "STEP 04/06"));

        try (Connection lock = open("ui_many"); Statement st = lock.createStatement()) {
            // Autocommit is off so that the locks last until rollback. ACCESS EXCLUSIVE mode
            // conflicts with every other lock mode, including the one a plain SELECT takes, so the
            // dry run's reads block.
            lock.setAutoCommit(false);
            st.execute("LOCK TABLE " + String.join(", ", tables) + " IN ACCESS EXCLUSIVE MODE");
            click(main, "Run Dry-Run Count");
            // Cancel is clicked while the locks are still held, so the dry run is stopped with
            // reads blocked and most tables still waiting.
            click(main, "Cancel Dry-Run");
            // The rollback releases the locks, so any read that was blocked can finish before the
            // run ends.
            lock.rollback();
        }
        // The run button being enabled again shows that the cancelled dry run finished rather than
        // hanging on the tables still queued.
        waitFor(() -> {
            ButtonBase run = Fx.labeled(main, ButtonBase.class, "Run Dry-Run Count");
            return run != null && !run.isDisabled();
        });
        assertTrue(onFx(() -> shows(main, "Dry-Run cancelled by user.")));
    }
}
