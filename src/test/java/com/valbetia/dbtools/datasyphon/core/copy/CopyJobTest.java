/*
 * Runs the copy wizard's later steps end to end against a live database server whose engine, port,
 * schema rules and fixture DDL a subclass supplies. Before every test both databases are dropped
 * and recreated, and the source gets the fixture plus two parent and three child rows. Each test
 * builds a CopyTaskConfig through task() and runs an engine through run() or the pipeline wrapper.
 * It then compares source and target with rows(), hasChildIndex() and objects(). Every object the
 * engine hands to its error handler is collected in asked.
 */
package com.valbetia.dbtools.datasyphon.core.copy;

import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialectFactory;
import com.valbetia.dbtools.datasyphon.core.database.common.engine.CopyEngine;
import com.valbetia.dbtools.datasyphon.core.database.common.engine.CopyEngineFactory;
import com.valbetia.dbtools.datasyphon.core.engine.ConnectionManager;
import com.valbetia.dbtools.datasyphon.core.engine.CopyPipelineEngine;
import com.valbetia.dbtools.datasyphon.core.engine.CopyProgressEvent;
import com.valbetia.dbtools.datasyphon.core.engine.CopyTaskConfig;
import com.valbetia.dbtools.datasyphon.core.engine.ErrorResolution;
import com.valbetia.dbtools.datasyphon.core.engine.ProfileXmlManager;
import com.valbetia.dbtools.datasyphon.core.metadata.SchemaExtractor;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConflictMode;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;
import com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig;
import com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile;
import com.valbetia.dbtools.datasyphon.core.rule.RuleCondition;
import com.valbetia.dbtools.datasyphon.core.rule.RuleEngine;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Steps 2 to 6 of the wizard against a real server of one engine: a subclass gives the fixture's
 * DDL. Settings come from system properties or environment variables of the same name.
 */
abstract class CopyJobTest {

    /**
     * Shared by every subclass; each subclass reads its engine's port from a setting of its own.
     */
    static final String HOST = setting("SYPHON_DB_HOST", "127.0.0.1");
    static final String USER = setting("SYPHON_DB_USER", "syphon");
    static final String PASSWORD = setting("SYPHON_DB_PASSWORD", "syphon");
    /**
     * Fixed names: every test drops and recreates both databases, so two runs against the same
     * server disturb each other.
     */
    static final String SRC = "syphon_src", TGT = "syphon_tgt";

    /**
     * JUnit gives each test its own directory; task() saves the origin profile here, and the
     * rejected-row test expects the rerun profile and error report in the same place.
     */
    @TempDir Path dir;
    /**
     * Every FailedObjectEntry that run()'s error handler receives, in order; JUnit's default
     * per-method lifecycle makes it start empty in each test.
     */
    final List<FailedObjectEntry> asked = new ArrayList<>();

    /**
     * The environment value is passed as getProperty's default, so a system property wins over the
     * variable; a null or blank result falls back, so an empty SYPHON_DB_USER still yields the
     * fallback user.
     */
    static String setting(String name, String fallback) {
        String v = System.getProperty(name, System.getenv(name));
        return v != null && !v.isBlank() ? v : fallback;
    }

    abstract DatabaseType type();
    abstract int port();
    /** The database the admin connection opens to drop and create the two test databases. */
    abstract String adminDatabase();
    /**
     * Runs before each recreate, so it must succeed when the database does not exist.
     */
    abstract String dropDatabaseSql(String db);
    /**
     * The schema that holds objects inside the given database; config(), hasChildIndex() and
     * objects() all read it.
     */
    abstract String schema(String db);
    /** parent, child (FK, index ix_child_code on code), view v_child, trigger, routine f_double. */
    abstract List<String> fixture();
    abstract String wrongPasswordMessage();

    /**
     * The engine and the test's own JDBC connections share these settings, so both reach the same
     * database.
     */
    ConnectionConfig config(String db) {
        ConnectionConfig c = new ConnectionConfig();
        c.setDatabaseType(type());
        c.setHost(HOST);
        c.setPort(port());
        c.setDatabaseName(db);
        c.setSchemaName(schema(db));
        c.setUsername(USER);
        c.setPassword(PASSWORD);
        return c;
    }

    /**
     * A plain JDBC connection outside ConnectionManager, used for setup and for checking results.
     */
    Connection open(String db) throws SQLException {
        return DriverManager.getConnection(config(db).getEffectiveJdbcUrl(), USER, PASSWORD);
    }

    /**
     * Runs the statements in order on one Statement; the first failure throws and skips the rest.
     */
    static void exec(Connection c, List<String> sql) throws SQLException {
        try (Statement st = c.createStatement()) {
            for (String s : sql) st.execute(s);
        }
    }

    @BeforeEach
    void freshDatabases() throws SQLException {
        // Dropping before creating makes each test start from empty databases, even after an
        // earlier run left objects behind.
        try (Connection admin = open(adminDatabase())) {
            exec(admin, List.of(dropDatabaseSql(SRC), dropDatabaseSql(TGT), "CREATE DATABASE " + SRC, "CREATE DATABASE " + TGT));
        }
        // The fixture must run before the inserts; the child rows' parent_id values 1 and 2 rely
        // on the fresh parent table's generator handing out those ids.
        try (Connection src = open(SRC)) {
            exec(src, fixture());
            exec(src, List.of("INSERT INTO parent (name) VALUES ('ann'), ('beatrice')",
                    "INSERT INTO child (parent_id, code) VALUES (1, 'A-1'), (2, 'B-1'), (2, 'A-2')"));
        }
    }

    /** Step 2 as SchemaSelectionView fetches it with everything selected, then step 5's task. */
    CopyTaskConfig task(ConflictMode mode, FilterRuleProfile rules) throws Exception {
        // Tables are kept as TableMetadata, while the other object kinds are reduced to plain
        // names through names().
        ConnectionConfig src = config(SRC);
        CopyTaskConfig task = new CopyTaskConfig();
        try (Connection c = ConnectionManager.getConnection(src, "FetchPool", true)) {
            DatabaseDialect d = DatabaseDialectFactory.getDialect(src.getDatabaseType());
            String s = src.getSchemaName();
            task.setSelectedTables(SchemaExtractor.extractTables(c, src, ""));
            task.setSelectedViews(names(d.listDetailedViews(c, s)));
            task.setSelectedSequences(names(d.listDetailedSequences(c, s)));
            task.setSelectedTriggers(names(d.listDetailedTriggers(c, s)));
            task.setSelectedRoutines(names(d.listDetailedRoutines(c, s)));
        }
        task.setSourceConfig(src);
        task.setTargetConfig(config(TGT));
        task.setConflictMode(mode);
        task.setRuleProfile(rules);
        // The saved origin profile gives the engine a file beside which it writes rerun profiles
        // and reports; the pipeline test clears it to cover the case without one.
        FullProfileConfig profile = new FullProfileConfig();
        profile.setProfileName("job");
        profile.setSourceConfig(src);
        profile.setTargetConfig(task.getTargetConfig());
        File file = dir.resolve("job.syphon").toFile();
        ProfileXmlManager.saveProfile(profile, file);
        task.setOriginProfile(profile);
        task.setOriginProfileFile(file);
        return task;
    }

    static List<String> names(List<DatabaseDialect.SchemaObject> objects) {
        return objects.stream().map(DatabaseDialect.SchemaObject::name).toList();
    }

    CopyProgressEvent.EventType run(CopyTaskConfig task, ErrorResolution answer) {
        List<CopyProgressEvent> events = new ArrayList<>();
        // The handler records each failed object and always gives the same resolution, so one run
        // never mixes answers.
        CopyEngineFactory.createEngine(task, events::add, e -> { asked.add(e); return answer; }).run();
        // The outcome is the type of the last event; a run that emits no event makes get(-1)
        // throw, which fails the test.
        return events.get(events.size() - 1).getType();
    }

    /**
     * Renders each row as its column values, each followed by '|', in id order, so parent's first
     * row becomes 1|ann|. A SQL NULL shows as the text null. The table needs an id column, and its
     * name is spliced into the SQL as given.
     */
    static List<String> rows(Connection c, String table) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " ORDER BY id")) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.append(rs.getString(i)).append('|');
                rows.add(row.toString());
            }
        }
        return rows;
    }

    boolean hasChildIndex(Connection tgt) throws SQLException {
        boolean index = false;
        // unique=false lists every index on child in the target schema; the OR over all rows makes
        // one case-insensitive name match enough.
        try (ResultSet rs = tgt.getMetaData().getIndexInfo(tgt.getCatalog(), schema(TGT), "child", false, false)) {
            while (rs.next()) index |= "ix_child_code".equalsIgnoreCase(rs.getString("INDEX_NAME"));
        }
        return index;
    }

    /** The view, sequence, trigger and routine names step 2 lists on a database. */
    List<List<String>> objects(String db) throws SQLException {
        // Uses the dialect's plain name listings rather than the detailed ones task() uses, and
        // returns views, sequences, triggers and routines at positions 0 to 3.
        DatabaseDialect d = DatabaseDialectFactory.getDialect(type());
        try (Connection c = open(db)) {
            String s = schema(db);
            return List.of(d.listViews(c, s), d.listSequences(c, s), d.listTriggers(c, s), d.listProceduresAndFunctions(c, s));
        }
    }

    @Test
    void oneRunCopiesTablesRowsIndexAndEveryObject() throws Exception {
        // DROP_AND_RECREATE with no rule profile, so every row, the index and every object should
        // arrive.
        assertEquals(CopyProgressEvent.EventType.COMPLETED, run(task(ConflictMode.DROP_AND_RECREATE, null), ErrorResolution.CANCEL));
        try (Connection src = open(SRC); Connection tgt = open(TGT)) {
            for (String t : List.of("parent", "child")) assertEquals(rows(src, t), rows(tgt, t), t);
            assertTrue(hasChildIndex(tgt));
        }
        List<List<String>> objects = objects(SRC);
        assertTrue(objects.get(0).contains("v_child"), objects.toString());
        // Exactly one entry: on PostgreSQL the trigger fires on INSERT OR UPDATE and must still be
        // listed once.
        assertEquals(1, Collections.frequency(objects.get(2), "trg_child"), objects.toString());
        // A prefix match, since a listed routine may carry more than its bare name.
        assertTrue(objects.get(3).stream().anyMatch(r -> r.startsWith("f_double")), objects.toString());
        // The target's four listings must equal the source's in content and order.
        assertEquals(objects, objects(TGT));
        // No error reached the handler, so the CANCEL answer was never used.
        assertEquals(List.of(), asked);
    }

    @Test
    void likeRuleCopiesWhatTheDryRunCounts() throws Exception {
        FilterRuleProfile rules = new FilterRuleProfile();
        // Only child has a code column: A-1 and A-2 match, so the expected counts are child 2 and
        // parent 2, with parent left unfiltered.
        rules.addCondition(new RuleCondition("code", RuleCondition.Operator.LIKE, "A-%", 1));
        CopyTaskConfig task = task(ConflictMode.DROP_AND_RECREATE, rules);

        // Step 4's dry run, built as WorkingSummaryView builds it.
        DatabaseDialect d = DatabaseDialectFactory.getDialect(type());
        RuleEngine engine = new RuleEngine(rules, d);
        Map<String, Long> counted = new TreeMap<>();
        try (Connection c = ConnectionManager.getConnection(task.getSourceConfig(), "DryRunPool", true); Statement st = c.createStatement()) {
            for (TableMetadata t : task.getSelectedTables()) {
                RuleEngine.EvaluationResult eval = engine.evaluateTable(t);
                String preview = eval.getSelectQuery(d, schema(SRC), t.getTableName());
                String sql = "SELECT COUNT(*) FROM " + d.qualify(schema(SRC), t.getTableName());
                // Keeps the preview's WHERE part by cutting from " WHERE " onward and replaces its
                // select list with COUNT(*); a table with an empty where clause, here parent, is
                // counted in full.
                if (!eval.getWhereClause().isEmpty()) sql += preview.substring(preview.indexOf(" WHERE "));
                try (ResultSet rs = st.executeQuery(sql)) {
                    rs.next();
                    counted.put(t.getTableName(), rs.getLong(1));
                }
            }
        }
        assertEquals(Map.of("child", 2L, "parent", 2L), counted);

        assertEquals(CopyProgressEvent.EventType.COMPLETED, run(task, ErrorResolution.CANCEL));
        try (Connection tgt = open(TGT)) {
            // The copy must match the dry run table by table, and every kept child row must hold
            // an A- code.
            for (String t : counted.keySet()) assertEquals(counted.get(t), (long) rows(tgt, t).size(), t);
            assertTrue(rows(tgt, "child").stream().allMatch(r -> r.contains("|A-")));
        }
    }

    @Test
    void laterRunsWithTruncateOnlyOrDropAndRecreateReplaceTheRows() throws Exception {
        // A first full copy gives both later modes an existing target to work on.
        assertEquals(CopyProgressEvent.EventType.COMPLETED, run(task(ConflictMode.DROP_AND_RECREATE, null), ErrorResolution.CANCEL));
        for (ConflictMode mode : List.of(ConflictMode.TRUNCATE_ONLY, ConflictMode.DROP_AND_RECREATE)) {
            try (Connection tgt = open(TGT)) {
                // Each round changes the target: it removes child B-1 and adds parent 9, which no
                // child references, so the rerun must both restore and remove rows.
                exec(tgt, List.of("DELETE FROM child WHERE code = 'B-1'", "INSERT INTO parent (id, name) VALUES (9, 'extra')"));
            }
            // TRUNCATE_ONLY runs first, then DROP_AND_RECREATE, and each must end with the
            // target's rows equal to the source's.
            assertEquals(CopyProgressEvent.EventType.COMPLETED, run(task(mode, null), ErrorResolution.CANCEL), mode.name());
            try (Connection src = open(SRC); Connection tgt = open(TGT)) {
                for (String t : List.of("parent", "child")) assertEquals(rows(src, t), rows(tgt, t), mode + " " + t);
            }
        }
        assertEquals(List.of(), asked);
    }

    @Test
    void structureOnlyRunCreatesEmptyTablesWithTheirIndex() throws Exception {
        CopyTaskConfig task = task(ConflictMode.DROP_AND_RECREATE, null);
        // Structure only: tables and index, no rows.
        task.setCopyData(false);
        assertEquals(CopyProgressEvent.EventType.COMPLETED, run(task, ErrorResolution.CANCEL));
        try (Connection tgt = open(TGT)) {
            assertEquals(List.of(), rows(tgt, "parent"));
            assertEquals(List.of(), rows(tgt, "child"));
            assertTrue(hasChildIndex(tgt));
        }
    }

    /** SKIP_EXISTING keeps the target's narrower parent table, which rejects the name 'beatrice'. */
    @ParameterizedTest
    @EnumSource(value = ErrorResolution.class, names = {"IGNORE", "CANCEL"})
    void rejectedRowGoesToTheHandlerAndIntoTheRerunProfile(ErrorResolution answer) throws Exception {
        try (Connection tgt = open(TGT)) {
            // The target parent exists before the run with a three-character name column; 'ann'
            // fits and 'beatrice' does not.
            exec(tgt, List.of("CREATE TABLE parent (id INT PRIMARY KEY, name VARCHAR(3))"));
        }
        // Either answer ends the run FAILED.
        assertEquals(CopyProgressEvent.EventType.FAILED, run(task(ConflictMode.SKIP_EXISTING, null), answer));

        // Exactly one handler call, for parent's data rather than its structure.
        assertEquals(1, asked.size());
        assertEquals("parent", asked.get(0).getObjectName());
        assertEquals("TABLE_DATA", asked.get(0).getObjectType());
        try (Connection tgt = open(TGT)) {
            // IGNORE lets the run go on and copy all three child rows; CANCEL stops it before
            // child gets any.
            assertEquals(answer == ErrorResolution.IGNORE ? 3 : 0, rows(tgt, "child").size());
        }
        // Both files take the origin profile's name, job, as their prefix and land in the temp
        // directory beside it.
        File[] rerun = dir.toFile().listFiles((f, n) -> n.startsWith("job_rerun_") && n.endsWith(".syphon"));
        File[] report = dir.toFile().listFiles((f, n) -> n.startsWith("job_error_report_") && n.endsWith(".html"));
        assertEquals(1, rerun.length);
        assertEquals(1, report.length);
        // The rerun profile lists what did not finish: parent alone after IGNORE, parent and child
        // after CANCEL.
        assertEquals(answer == ErrorResolution.IGNORE ? List.of("parent") : List.of("parent", "child"),
                ProfileXmlManager.loadProfile(rerun[0]).getSelectedTableNames());
        assertTrue(Files.readString(report[0].toPath()).contains("parent"));
    }

    @Test
    void pipelineWrapperPausesResumesAndCancelsTheEngine() throws Exception {
        // A thread-safe list, because the worker thread appends events while this thread reads
        // them.
        List<CopyProgressEvent> events = new CopyOnWriteArrayList<>();
        CopyPipelineEngine engine = new CopyPipelineEngine(task(ConflictMode.DROP_AND_RECREATE, null), events::add);
        // Paused before the thread starts, so after 800 ms no event may name a table yet.
        engine.setPaused(true);
        Thread worker = Thread.ofPlatform().start(engine);
        Thread.sleep(800);
        assertTrue(engine.isPaused());
        assertTrue(events.stream().noneMatch(e -> e.getCurrentTable() != null), "no table is touched while paused");
        engine.setPaused(false);
        // join waits at most 30 s; a run still going by then fails the next assertion instead of
        // hanging the test.
        worker.join(30_000);
        assertEquals(CopyProgressEvent.EventType.COMPLETED, events.get(events.size() - 1).getType());

        events.clear();
        engine = new CopyPipelineEngine(task(ConflictMode.DROP_AND_RECREATE, null), events::add);
        engine.setPaused(true);
        worker = Thread.ofPlatform().start(engine);
        Thread.sleep(500);
        // Cancelling while paused must end the run with the cancel message rather than leave the
        // worker waiting.
        engine.cancel();
        worker.join(30_000);
        CopyProgressEvent last = events.get(events.size() - 1);
        assertEquals(CopyProgressEvent.EventType.FAILED, last.getType());
        assertEquals("Process cancelled by user.", last.getMessage());

        // Paused and cancelled in the first table's data, on a task of no profile: the rerun
        // profile goes to ~/Documents/DataSyphon and names the task's engine.
        CopyTaskConfig task = task(ConflictMode.DROP_AND_RECREATE, null);
        task.setOriginProfile(null);
        task.setOriginProfileFile(null);
        // The one-element array lets the listener reach the engine it is passed to; the listener
        // pauses that engine at the first TABLE_STARTED.
        CopyPipelineEngine[] paused = new CopyPipelineEngine[1];
        paused[0] = new CopyPipelineEngine(task, e -> {
            if (e.getType() == CopyProgressEvent.EventType.TABLE_STARTED) paused[0].setPaused(true);
        });
        String home = System.getProperty("user.home");
        // user.home points at the temp directory so the rerun profile, written without an origin
        // profile, lands under it; finally restores the old value even when the run fails.
        System.setProperty("user.home", dir.toString());
        try {
            worker = Thread.ofPlatform().start(paused[0]);
            // Polls up to 600 times at 50 ms, about 30 s, for the listener's pause before
            // cancelling.
            for (int i = 0; i < 600 && !paused[0].isPaused(); i++) Thread.sleep(50);
            paused[0].cancel();
            worker.join(30_000);
        } finally {
            System.setProperty("user.home", home);
        }
        File rerun = paused[0].getAutoSavedRerunProfileFile();
        assertEquals(dir.resolve("Documents/DataSyphon").toFile(), rerun.getParentFile());
        FullProfileConfig loaded = ProfileXmlManager.loadProfile(rerun);
        assertEquals(type(), loaded.getDatabaseType());
        // Both tables stay selected because the cancel came during the first table.
        assertEquals(List.of("parent", "child"), loaded.getSelectedTableNames());
    }

    @Test
    void cancelBetweenTablesReEnablesConstraints() throws Exception {
        List<CopyProgressEvent> events = new ArrayList<>();
        CopyEngine[] engine = new CopyEngine[1];
        // Cancels from inside the listener at the first TABLE_COMPLETED, so the engine sees the
        // cancel between tables.
        engine[0] = CopyEngineFactory.createEngine(task(ConflictMode.DROP_AND_RECREATE, null), e -> {
            events.add(e);
            if (e.getType() == CopyProgressEvent.EventType.TABLE_COMPLETED) engine[0].cancel();
        }, e -> ErrorResolution.CANCEL);
        engine[0].run();

        assertEquals("Process cancelled by user.", events.get(events.size() - 1).getMessage());
        // Some event must announce the re-enabling even though the run was cancelled.
        assertTrue(events.stream().anyMatch(e -> e.getMessage() != null && e.getMessage().startsWith("Re-enabling")));
    }

    @Test
    void fetchKeepsUserTablesNamedLikeOracleSystemTables() throws Exception {
        try (Connection src = open(SRC)) {
            // sys_log is a user table here, and its name must not get it filtered out of the
            // fetch.
            exec(src, List.of("CREATE TABLE sys_log (id INT PRIMARY KEY)"));
            assertEquals(List.of("child", "parent", "sys_log"), SchemaExtractor.extractTables(src, config(SRC), "")
                    .stream().map(TableMetadata::getTableName).sorted().toList());
        }
    }

    @Test
    void wrongPasswordFailsWithTheDriversMessage() throws Exception {
        // A correct password must give a connection that answers isValid within 5 seconds.
        try (Connection ok = ConnectionManager.testConnection(config(SRC))) {
            assertTrue(ok.isValid(5));
        }
        ConnectionConfig bad = config(SRC);
        bad.setPassword("wrong");
        // A wrong password must surface as an SQLException carrying the driver's own text, which
        // each subclass supplies.
        SQLException e = assertThrows(SQLException.class, () -> ConnectionManager.testConnection(bad));
        assertTrue(e.getMessage().contains(wrongPasswordMessage()), e.getMessage());
    }
}
