/*
 * Runs the shared copy tests with PostgreSQL settings: the admin connection opens the postgres
 * database, objects live in public, and DROP DATABASE uses WITH (FORCE) so open sessions cannot
 * block the per-test reset. Its own test covers quoted names and a target whose parent refuses
 * TRUNCATE.
 */
package com.valbetia.dbtools.datasyphon.core.copy;

import com.valbetia.dbtools.datasyphon.core.engine.CopyProgressEvent;
import com.valbetia.dbtools.datasyphon.core.engine.ErrorResolution;
import com.valbetia.dbtools.datasyphon.core.model.ConflictMode;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PostgresCopyJobTest extends CopyJobTest {

    @Override DatabaseType type() { return DatabaseType.POSTGRESQL; }
    @Override int port() { return Integer.parseInt(setting("SYPHON_PG_PORT", "5432")); }
    @Override String adminDatabase() { return "postgres"; }
    @Override String dropDatabaseSql(String db) { return "DROP DATABASE IF EXISTS " + db + " WITH (FORCE)"; }
    @Override String schema(String db) { return "public"; }
    @Override String wrongPasswordMessage() { return "password authentication failed"; }

    @Override
    List<String> fixture() {
        // seq_code keeps the sequence listing from being empty, and the trigger function
        // upper_code is listed among the routines next to f_double.
        return List.of(
                "CREATE TABLE parent (id SERIAL PRIMARY KEY, name VARCHAR(40) NOT NULL)",
                "CREATE TABLE child (id SERIAL PRIMARY KEY, parent_id INT NOT NULL REFERENCES parent (id), code VARCHAR(20))",
                "CREATE INDEX ix_child_code ON child (code)",
                "CREATE SEQUENCE seq_code START 100",
                "CREATE VIEW v_child AS SELECT c.id, c.code, p.name FROM child c JOIN parent p ON p.id = c.parent_id",
                "CREATE FUNCTION f_double(x integer) RETURNS integer LANGUAGE sql IMMUTABLE AS 'SELECT x * 2'",
                "CREATE FUNCTION upper_code() RETURNS trigger LANGUAGE plpgsql AS 'BEGIN NEW.code := upper(NEW.code); RETURN NEW; END'",
                "CREATE TRIGGER trg_child BEFORE INSERT OR UPDATE ON child FOR EACH ROW EXECUTE FUNCTION upper_code()");
    }

    /** A mixed-case table with a reserved-word column, then a rerun onto a parent that refuses TRUNCATE. */
    @Test
    void quotedNamesCopyAndARefusedTruncateFallsBackToDelete() throws Exception {
        // "Order" and "user" are reserved words and "Total" is mixed case, so the copy has to
        // quote them; ids are given explicitly because id has no generator here.
        try (Connection src = open(SRC)) {
            exec(src, List.of("CREATE TABLE \"Order\" (id INT PRIMARY KEY, \"user\" VARCHAR(20), \"Total\" INT)",
                    "INSERT INTO \"Order\" VALUES (1, 'ann', 10), (2, 'bea', 20)"));
        }
        assertEquals(CopyProgressEvent.EventType.COMPLETED, run(task(ConflictMode.DROP_AND_RECREATE, null), ErrorResolution.CANCEL));
        try (Connection tgt = open(TGT)) {
            // The BEFORE TRUNCATE trigger raises 'kept', and ENABLE ALWAYS makes it fire even
            // under session_replication_role replica; row 9 is added as an extra row that the
            // rerun must remove.
            exec(tgt, List.of("CREATE FUNCTION no_truncate() RETURNS trigger LANGUAGE plpgsql AS 'BEGIN RAISE EXCEPTION ''kept''; END'",
                    "CREATE TRIGGER trg_no_truncate BEFORE TRUNCATE ON parent EXECUTE FUNCTION no_truncate()",
                    "ALTER TABLE parent ENABLE ALWAYS TRIGGER trg_no_truncate",
                    "INSERT INTO parent (id, name) VALUES (9, 'extra')"));
        }
        // TRUNCATE_ONLY must still complete and leave the target equal to the source, with row 9
        // gone.
        assertEquals(CopyProgressEvent.EventType.COMPLETED, run(task(ConflictMode.TRUNCATE_ONLY, null), ErrorResolution.CANCEL));
        try (Connection src = open(SRC); Connection tgt = open(TGT)) {
            // The quoted name is passed with its quotes because rows() splices it into the SQL as
            // given.
            for (String t : List.of("parent", "child", "\"Order\"")) assertEquals(rows(src, t), rows(tgt, t), t);
        }
    }
}
