/*
 * Tests SQL and DDL text that is produced without a database server. It covers rule WHERE clauses,
 * table insert order by foreign keys, CREATE TABLE for each dialect, SQL Server index DDL, JDBC
 * URLs, DDL cleaning and schema renaming, and the repair of misread Thai text. The helper table
 * makes every column a nullable VARCHAR(40), so only names and keys vary between tables. The index
 * test uses JDK dynamic proxies for Connection and Statement that record the SQL executed, so
 * engine code runs without a driver.
 */
package com.valbetia.dbtools.datasyphon.core;

import com.valbetia.dbtools.datasyphon.core.database.common.cleaner.DdlCleaner;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.CharsetDetectorUtil;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialectFactory;
import com.valbetia.dbtools.datasyphon.core.database.sqlserver.engine.SqlServerCopyEngine;
import com.valbetia.dbtools.datasyphon.core.engine.CopyTaskConfig;
import com.valbetia.dbtools.datasyphon.core.engine.TableDependencySorter;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.IndexMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.model.VarcharSemantics;
import com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile;
import com.valbetia.dbtools.datasyphon.core.rule.RuleCondition;
import com.valbetia.dbtools.datasyphon.core.rule.RuleEngine;

import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SqlGenerationTest {

    /**
     * Builds a table in schema app; each named column is a nullable VARCHAR of length 40 with no
     * default.
     */
    static TableMetadata table(String name, String... columns) {
        TableMetadata t = new TableMetadata("app", name);
        for (String c : columns) {
            t.getColumns().add(new ColumnMetadata(c, "VARCHAR", Types.VARCHAR, 40, 0, true, null, null));
        }
        return t;
    }

    @Test
    void ruleEngineBuildsWhereAndSelectPerDialect() {
        FilterRuleProfile rules = new FilterRuleProfile();
        // The priorities are added as 2, 1, 3. The expected clause lists RECV_NO (1), CASE_NO (2),
        // CLOSED_AT (3), so terms follow priority, not the order they were added.
        rules.addCondition(new RuleCondition("CASE_NO", RuleCondition.Operator.LIKE, "O'Brien%", 2));
        rules.addCondition(new RuleCondition("RECV_NO", RuleCondition.Operator.LIKE, "%/2026%", 1));
        rules.addCondition(new RuleCondition("CLOSED_AT", RuleCondition.Operator.IS_NULL, "", 3));
        // PostgreSQL reports lower-case names; the upper-case rules still match them.
        TableMetadata cases = table("cases", "id", "recv_no", "case_no", "closed_at");

        RuleEngine mysql = new RuleEngine(rules, DatabaseDialectFactory.getDialect(DatabaseType.MYSQL));
        RuleEngine.EvaluationResult r = mysql.evaluateTable(cases);
        // By default each term is put in parentheses and joined with AND. MySQL quotes with
        // backticks, and the apostrophe in O'Brien is doubled.
        assertEquals("(`RECV_NO` LIKE '%/2026%') AND (`CASE_NO` LIKE 'O''Brien%') AND (`CLOSED_AT` IS NULL)", r.getWhereClause());
        assertEquals("SELECT * FROM `shop`.`cases` WHERE " + r.getWhereClause(),
                r.getSelectQuery(mysql.getDialect(), "shop", "cases"));

        // Switching to OR changes only the joining word. PostgreSQL leaves identifiers unquoted
        // and writes the rule column names in upper case, as given.
        rules.setCombineOperator(FilterRuleProfile.LogicalOperator.OR);
        DatabaseDialect pg = DatabaseDialectFactory.getDialect(DatabaseType.POSTGRESQL);
        r = new RuleEngine(rules, pg).evaluateTable(cases);
        assertEquals("SELECT * FROM public.cases WHERE (RECV_NO LIKE '%/2026%') OR (CASE_NO LIKE 'O''Brien%') OR (CLOSED_AT IS NULL)",
                r.getSelectQuery(pg, "public", "cases"));

        // A table with none of the columns falls back to the profile's choice.
        TableMetadata other = table("items", "id");
        // With no matching column there is no WHERE at all, and the default fallback copies the
        // whole table.
        assertEquals("SELECT * FROM public.items", new RuleEngine(rules, pg).evaluateTable(other).getSelectQuery(pg, "public", "items"));
        rules.setFallbackCopyAll(false);
        // With the fallback turned off, the same table is marked to skip its data instead.
        assertTrue(new RuleEngine(rules, pg).evaluateTable(other).isSkipData());
    }

    @Test
    void sorterPutsParentsBeforeChildren() {
        TableMetadata lines = table("ORDER_LINES", "ID", "ORDER_ID", "ITEM_ID");
        // The reference to lower-case orders checks that the parent named ORDERS is still found.
        lines.getForeignKeyReferences().put("ORDER_ID", "orders");
        lines.getForeignKeyReferences().put("ITEM_ID", "ITEMS");
        TableMetadata orders = table("ORDERS", "ID", "CUSTOMER_ID");
        orders.getForeignKeyReferences().put("CUSTOMER_ID", "CUSTOMERS");
        TableMetadata customers = table("CUSTOMERS", "ID");
        TableMetadata items = table("ITEMS", "ID");

        // The input lists children before parents, so keeping the input order would fail. The
        // chain is CUSTOMERS, ORDERS, ORDER_LINES, with ITEMS as a second parent of ORDER_LINES.
        List<String> order = TableDependencySorter.sortForInsert(List.of(lines, orders, customers, items))
                .stream().map(TableMetadata::getTableName).toList();
        // All four tables must come back, none lost and none repeated.
        assertEquals(4, order.size());
        assertTrue(order.indexOf("CUSTOMERS") < order.indexOf("ORDERS"));
        assertTrue(order.indexOf("ORDERS") < order.indexOf("ORDER_LINES"));
        assertTrue(order.indexOf("ITEMS") < order.indexOf("ORDER_LINES"));
    }

    @Test
    void createTableDdlForEachDialect() {
        TableMetadata t = new TableMetadata("app", "CUSTOMERS");
        t.getColumns().add(new ColumnMetadata("ID", "NUMERIC", Types.NUMERIC, 10, 0, false, null, null));
        t.getColumns().add(new ColumnMetadata("NAME", "VARCHAR", Types.VARCHAR, 80, 0, true, "'n/a'", null));
        t.getPrimaryKeys().add("ID");

        // A body shared by all dialects: %1$s and %2$s are the opening and closing identifier
        // quotes and %3$s is the VARCHAR type name. MySQL fills in backticks, while PostgreSQL and
        // Oracle fill in empty strings.
        String body = "    %1$sID%2$s NUMERIC(10, 0) NOT NULL,\n    %1$sNAME%2$s %3$s(80) DEFAULT 'n/a',\n"
                + "    CONSTRAINT %1$sPK_CUSTOMERS%2$s PRIMARY KEY (%1$sID%2$s)\n)";
        // Of the exact matches, only MySQL appends the InnoDB engine and the utf8mb4 charset after
        // the closing parenthesis.
        assertEquals("CREATE TABLE `shop`.`CUSTOMERS` (\n" + body.formatted("`", "`", "VARCHAR") + " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4",
                DatabaseDialectFactory.getDialect(DatabaseType.MYSQL).generateCreateTableDdl(t, "shop"));
        assertEquals("CREATE TABLE public.CUSTOMERS (\n" + body.formatted("", "", "VARCHAR"),
                DatabaseDialectFactory.getDialect(DatabaseType.POSTGRESQL).generateCreateTableDdl(t, "public"));
        // Oracle output keeps the type name VARCHAR and, apart from the schema, is the same text
        // as PostgreSQL's.
        assertEquals("CREATE TABLE HR.CUSTOMERS (\n" + body.formatted("", "", "VARCHAR"),
                DatabaseDialectFactory.getDialect(DatabaseType.ORACLE).generateCreateTableDdl(t, "HR"));
        // SQL Server output is checked only by fragments, so text between them, such as the ID
        // line, is not pinned.
        String mssql = DatabaseDialectFactory.getDialect(DatabaseType.SQL_SERVER).generateCreateTableDdl(t, "dbo");
        assertTrue(mssql.startsWith("CREATE TABLE [dbo].[CUSTOMERS] (\n"), mssql);
        assertTrue(mssql.contains("[NAME] VARCHAR(80) DEFAULT 'n/a'"), mssql);
        assertTrue(mssql.contains("CONSTRAINT [PK_CUSTOMERS] PRIMARY KEY ([ID])"), mssql);
    }

    @Test
    void sqlServerIndexNameTakesNoSchema() {
        List<String> executed = new ArrayList<>();
        // In the Statement proxy, execute records its SQL argument and returns the result of add;
        // every other method returns null.
        Statement statement = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Statement.class},
                (proxy, method, args) -> method.getName().equals("execute") ? executed.add((String) args[0]) : null);
        // The Connection proxy hands out the recording statement and reports auto-commit as on;
        // every other call returns null.
        Connection target = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
                (proxy, method, args) -> method.getName().equals("createStatement") ? statement
                        : method.getName().equals("getAutoCommit") ? Boolean.TRUE : null);
        CopyTaskConfig task = new CopyTaskConfig();
        task.setTargetConfig(new ConnectionConfig());
        task.getTargetConfig().setDatabaseType(DatabaseType.SQL_SERVER);
        TableMetadata orders = table("ORDERS", "ID", "CODE");
        IndexMetadata index = new IndexMetadata("IX_CODE", "ORDERS", false);
        index.addColumn("CODE");
        orders.getIndexes().add(index);

        // An anonymous subclass runs createIndexesForTable in its instance initializer, so the
        // call happens while the object is built, with null for the constructor's other arguments.
        new SqlServerCopyEngine(task, null, null) {
            {
                createIndexesForTable(target, DatabaseDialectFactory.getDialect(DatabaseType.SQL_SERVER), "dbo", orders);
            }
        };
        // Only the last statement executed is checked: the index name appears alone in brackets,
        // while the table carries both schema and name.
        assertEquals("CREATE INDEX [IX_CODE] ON [dbo].[ORDERS] ([CODE])", executed.get(executed.size() - 1));
    }

    @Test
    void jdbcUrlPerEngineWithTheDefaultPortForNone() {
        ConnectionConfig c = new ConnectionConfig();
        // The host and the database name carry stray spaces, which must not appear in the URL.
        c.setHost(" db1 ");
        c.setDatabaseName("shop ");
        c.setDatabaseType(DatabaseType.MYSQL);
        // With no port set, the URL uses the MySQL default, 3306.
        assertEquals("jdbc:mysql://db1:3306/shop", c.getEffectiveJdbcUrl());
        // From here on, port 6000 is used for every engine.
        c.setPort(6000);
        c.setDatabaseType(DatabaseType.POSTGRESQL);
        assertEquals("jdbc:postgresql://db1:6000/shop", c.getEffectiveJdbcUrl());
        c.setDatabaseType(DatabaseType.SQL_SERVER);
        assertEquals("jdbc:sqlserver://db1:6000;databaseName=shop", c.getEffectiveJdbcUrl());
        c.setDatabaseType(DatabaseType.ORACLE);
        // An Oracle database name without a slash gives the SID form, host:port:name.
        assertEquals("jdbc:oracle:thin:@db1:6000:shop", c.getEffectiveJdbcUrl());
        c.setDatabaseName("/FREEPDB1");
        // A leading slash switches to the service-name form, @//host:port/service.
        assertEquals("jdbc:oracle:thin:@//db1:6000/FREEPDB1", c.getEffectiveJdbcUrl());
    }

    @Test
    void oracleAndSqlServerCleanersRewriteDdlWithoutAServer() {
        // The source DDL has quoted upper-case identifiers, one mixed-case column, and storage,
        // logging and tablespace clauses.
        String oracle = "CREATE TABLE \"HR\".\"EMP\" (\"Name\" VARCHAR2(20 BYTE), \"CODE\" CHAR(2))\n"
                + "  PCTFREE 10 NOCOMPRESS LOGGING STORAGE(INITIAL 65536 NEXT 1048576) TABLESPACE \"USERS\"";
        String cleaned = DdlCleaner.cleanDdl(DdlCleaner.adaptSchema(oracle, "hr", "APP", DatabaseType.ORACLE), DatabaseType.ORACLE);
        // Cleaning drops the physical clauses and removes quotes from upper-case names. "Name"
        // keeps its quotes because removing them would make Oracle read it as upper case. The
        // source schema hr matches HR regardless of case.
        assertEquals("CREATE TABLE APP.EMP (\"Name\" VARCHAR2(20 BYTE), CODE CHAR(2))", cleaned);
        // CHAR semantics turns BYTE into CHAR and adds CHAR to bare lengths, so CHAR(2) becomes
        // CHAR(2 CHAR).
        assertEquals("CREATE TABLE APP.EMP (\"Name\" VARCHAR2(20 CHAR), CODE CHAR(2 CHAR))",
                DdlCleaner.applyVarcharSemantics(cleaned, VarcharSemantics.CHAR));
        assertEquals(cleaned, DdlCleaner.applyVarcharSemantics(cleaned, VarcharSemantics.AS_IS));
        // ensureCreateOrReplace adds OR REPLACE, and cleanForJdbc removes the trailing slash line
        // but keeps the semicolon after END.
        assertEquals("CREATE OR REPLACE PROCEDURE P AS BEGIN NULL; END;",
                DdlCleaner.cleanForJdbc(DdlCleaner.ensureCreateOrReplace("CREATE PROCEDURE P AS BEGIN NULL; END;\n/", DatabaseType.ORACLE),
                        "PROCEDURE", DatabaseType.ORACLE));
        // For a view the trailing semicolon is removed as well as the slash line.
        assertEquals("CREATE VIEW V AS SELECT 1 FROM DUAL", DdlCleaner.cleanForJdbc("CREATE VIEW V AS SELECT 1 FROM DUAL;\n/", "VIEW", DatabaseType.ORACLE));

        String mssql = "create proc [dbo].[load] AS SELECT * FROM dbo.items";
        // SQL Server gets CREATE OR ALTER. Only the keywords become upper case and proc keeps its
        // case, and both the bracketed and the bare dbo prefixes become sales.
        assertEquals("CREATE OR ALTER proc [sales].[load] AS SELECT * FROM sales.items",
                DdlCleaner.ensureCreateOrReplace(DdlCleaner.adaptSchema(mssql, "dbo", "sales", DatabaseType.SQL_SERVER), DatabaseType.SQL_SERVER));
        // A blank target schema removes the schema prefix altogether.
        assertEquals("create proc [load] AS SELECT * FROM items", DdlCleaner.adaptSchema(mssql, "dbo", " ", DatabaseType.SQL_SERVER));
    }

    @Test
    void schemaRewriteLeavesNamesThatOnlyEndWithTheSourceSchema() {
        // Only a whole schema name is rewritten: `shop` and shop change, while eshop, which merely
        // ends in shop, stays.
        assertEquals("SELECT * FROM `dw`.t JOIN dw.u JOIN eshop.v",
                DdlCleaner.adaptSchema("SELECT * FROM `shop`.t JOIN shop.u JOIN eshop.v", "shop", "dw", DatabaseType.MYSQL));
        // The inserted old_sales is not rewritten a second time, and presales stays as it is.
        assertEquals("INSERT INTO old_sales.t SELECT * FROM presales.t",
                DdlCleaner.adaptSchema("INSERT INTO sales.t SELECT * FROM presales.t", "sales", "old_sales", DatabaseType.POSTGRESQL));
        // An empty target drops the dbo. prefix but keeps xdbo.
        assertEquals("SELECT * FROM t JOIN xdbo.u",
                DdlCleaner.adaptSchema("SELECT * FROM dbo.t JOIN xdbo.u", "dbo", "", DatabaseType.SQL_SERVER));
        // Oracle matching ignores case: hr finds HR, the new schema is written in upper case as
        // APP, and OLDHR stays.
        assertEquals("CREATE VIEW APP.V AS SELECT * FROM OLDHR.T",
                DdlCleaner.adaptSchema("CREATE VIEW HR.V AS SELECT * FROM OLDHR.T", "hr", "app", DatabaseType.ORACLE));
    }

    @Test
    void oracleCleanerKeepsPartitionsReservedNamesAndDynamicSql() {
        // DATE is a reserved word and _X starts with an underscore, so both must stay quoted,
        // while ID, ORDER_SEQUENCE and the partition name P1 lose their quotes.
        String partitioned = "CREATE TABLE \"ORDER_SEQUENCE\" (\"ID\" NUMBER, \"DATE\" DATE, \"_X\" NUMBER)\n"
                + "PARTITION BY RANGE (\"DATE\") (PARTITION \"P1\" VALUES LESS THAN (MAXVALUE))";
        assertEquals("CREATE TABLE ORDER_SEQUENCE (ID NUMBER, \"DATE\" DATE, \"_X\" NUMBER)\n"
                + "PARTITION BY RANGE (\"DATE\") (PARTITION P1 VALUES LESS THAN (MAXVALUE))", DdlCleaner.cleanDdl(partitioned, DatabaseType.ORACLE));
        // The chained steps remove NOPARTITION and the quotes around the sequence name.
        assertEquals("CREATE SEQUENCE S START WITH 1",
                DdlCleaner.cleanForJdbc(DdlCleaner.cleanDdl("CREATE SEQUENCE \"S\" START WITH 1 NOPARTITION", DatabaseType.ORACLE), "SEQUENCE", DatabaseType.ORACLE));

        String body = "CREATE OR REPLACE PROCEDURE P AS\nBEGIN\n  EXECUTE IMMEDIATE 'ALTER TRIGGER T DISABLE';\n  DELETE FROM T;\nEND;";
        // The quoted text inside EXECUTE IMMEDIATE must survive unchanged, and everything after
        // the slash line, here ALTER PROCEDURE P COMPILE, is cut off.
        assertEquals(body, DdlCleaner.cleanForJdbc(body + "\n/\nALTER PROCEDURE P COMPILE;", "PROCEDURE", DatabaseType.ORACLE));
    }

    @Test
    void charsetRepairReadsThaiButLeavesWesternAndWiderText() {
        String thai = "\u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e35";
        // Simulates a misread: the Thai text is encoded in TIS-620 and then decoded as ISO-8859-1,
        // giving one Latin-1 character per byte.
        String misread = new String(thai.getBytes(Charset.forName("TIS-620")), StandardCharsets.ISO_8859_1);
        // Under a Western database charset name, the repair turns the misread text back into the
        // Thai original.
        assertEquals("-- " + thai, CharsetDetectorUtil.repairEncoding("-- " + misread, "WE8ISO8859P1"));
        // Real Western accents, and text that already mixes a degree sign, an em dash and Thai,
        // must be left alone under both a Western and a UTF-8 charset name.
        for (String text : List.of("-- Crème brûlée für Müller", "-- 20°C \u2014 " + thai)) {
            assertEquals(text, CharsetDetectorUtil.repairEncoding(text, "WE8MSWIN1252"));
            assertEquals(text, CharsetDetectorUtil.repairEncoding(text, "AL32UTF8"));
        }
    }
}
