/*
 * Supplies MySQL-type settings to the shared copy tests: a port from SYPHON_MYSQL_PORT, an admin
 * connection opened with an empty database name, and a schema equal to the database name. Its
 * fixture declares the index inside CREATE TABLE and creates no sequence.
 */
package com.valbetia.dbtools.datasyphon.core.copy;

import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;

import java.util.List;

/** Runs against MariaDB, which stands in for the MySQL server. */
class MySqlCopyJobTest extends CopyJobTest {

    @Override DatabaseType type() { return DatabaseType.MYSQL; }
    @Override int port() { return Integer.parseInt(setting("SYPHON_MYSQL_PORT", "3306")); }
    @Override String adminDatabase() { return ""; }
    @Override String dropDatabaseSql(String db) { return "DROP DATABASE IF EXISTS " + db; }
    @Override String schema(String db) { return db; }
    @Override String wrongPasswordMessage() { return "Access denied"; }

    @Override
    List<String> fixture() {
        // The trigger uppercases code on insert; the fixture's codes are already uppercase, so
        // copied rows still equal the source's.
        return List.of(
                "CREATE TABLE parent (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(40) NOT NULL)",
                "CREATE TABLE child (id INT AUTO_INCREMENT PRIMARY KEY, parent_id INT NOT NULL, code VARCHAR(20),"
                        + " INDEX ix_child_code (code), CONSTRAINT fk_child_parent FOREIGN KEY (parent_id) REFERENCES parent (id))",
                "CREATE VIEW v_child AS SELECT c.id, c.code, p.name FROM child c JOIN parent p ON p.id = c.parent_id",
                "CREATE FUNCTION f_double(x INT) RETURNS INT DETERMINISTIC RETURN x * 2",
                "CREATE TRIGGER trg_child BEFORE INSERT ON child FOR EACH ROW SET NEW.code = UPPER(NEW.code)");
    }
}
