package com.valbetia.dbtools.datasyphon.core.copy;

import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;

import java.util.List;

class PostgresCopyJobTest extends CopyJobTest {

    @Override DatabaseType type() { return DatabaseType.POSTGRESQL; }
    @Override int port() { return Integer.parseInt(setting("SYPHON_PG_PORT", "5432")); }
    @Override String adminDatabase() { return "postgres"; }
    @Override String dropDatabaseSql(String db) { return "DROP DATABASE IF EXISTS " + db + " WITH (FORCE)"; }
    @Override String schema(String db) { return "public"; }
    @Override String wrongPasswordMessage() { return "password authentication failed"; }

    @Override
    List<String> fixture() {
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
}
