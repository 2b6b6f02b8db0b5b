/*
 * Rewrites Oracle DDL text with precompiled regular expressions so that it can be replayed in
 * another schema. cleanDdl strips physical storage clauses, drops PARTITION words from sequence
 * DDL, unquotes plain uppercase identifiers and then normalizes whitespace; Java source skips
 * everything but the whitespace step. The other methods apply single transformations: schema
 * prefix renaming, turning CREATE into CREATE OR REPLACE, forcing a length semantic on character
 * types, and stripping storage clauses or quotes alone. The class keeps no mutable state, so one
 * instance can serve any number of calls.
 */
package com.valbetia.dbtools.datasyphon.core.database.oracle.cleaner;

import com.valbetia.dbtools.datasyphon.core.database.common.cleaner.BaseDdlCleaner;
import com.valbetia.dbtools.datasyphon.core.model.VarcharSemantics;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cleans and normalizes Oracle DDL (Data Definition Language) statements.
 */
public class OracleDdlCleaner extends BaseDdlCleaner {

    // Regex to match double-quoted simple identifiers
    private static final Pattern DOUBLE_QUOTED_IDENTIFIER = Pattern.compile("\"([A-Za-z0-9_#$]+)\"");

    /**
     * Matches STORAGE(...) with up to two levels of nested parentheses, e.g. "STORAGE(INITIAL
     * 65536 NEXT 1048576)"; a block nested any deeper does not match and stays in the text.
     */
    private static final Pattern STORAGE_BLOCK =
            Pattern.compile("(?i)\\bSTORAGE\\s*\\((?:[^)(]+|\\((?:[^)(]+|\\([^)(]*\\))*\\))*\\)");

    /**
     * Removes the keyword together with one bare or quoted name, e.g. TABLESPACE "USERS"
     * disappears entirely.
     */
    private static final Pattern TABLESPACE_CLAUSE =
            Pattern.compile("(?i)\\bTABLESPACE\\s+(\"[A-Za-z0-9_#$]+\"|[A-Za-z0-9_#$]+)");

    /**
     * Each attribute is removed as a whole word; COMPRESS may swallow one following word, so
     * "COMPRESS BASIC" goes as a unit, and \b stops LOGGING from matching inside NOLOGGING.
     */
    private static final Pattern SEGMENT_ATTRIBUTES = Pattern.compile(
            "(?i)\\b(PCTFREE\\s+\\d+|PCTUSED\\s+\\d+|INITRANS\\s+\\d+|MAXTRANS\\s+\\d+|"
                    + "SEGMENT\\s+CREATION\\s+(?:IMMEDIATE|DEFERRED)|NOCOMPRESS|"
                    + "COMPRESS(?:\\s+[A-Za-z0-9_#$]+)?|LOGGING|NOLOGGING|"
                    + "BUFFER_POOL\\s+(?:DEFAULT|KEEP|RECYCLE)|FLASH_CACHE\\s+(?:DEFAULT|KEEP|NONE)|"
                    + "CELL_FLASH_CACHE\\s+(?:DEFAULT|KEEP|NONE))\\b");

    /**
     * The leading whitespace is consumed too, so "NOCACHE NOPARTITION" becomes "NOCACHE" and no
     * gap is left.
     */
    private static final Pattern SEQUENCE_PARTITION_CLAUSE =
            Pattern.compile("(?i)\\s+\\b(?:NO)?PARTITION\\b");

    private static final Pattern CREATE_SEQUENCE = Pattern.compile("(?i)\\bCREATE\\s+SEQUENCE\\b");

    /**
     * Oracle's reserved words, which stay quoted when used as names, e.g. a column "DATE".
     */
    private static final Set<String> RESERVED_WORDS = Set.of("ACCESS", "ADD", "ALL", "ALTER", "AND", "ANY",
            "AS", "ASC", "AUDIT", "BETWEEN", "BY", "CHAR", "CHECK", "CLUSTER", "COLUMN", "COLUMN_VALUE",
            "COMMENT", "COMPRESS", "CONNECT", "CREATE", "CURRENT", "DATE", "DECIMAL", "DEFAULT", "DELETE",
            "DESC", "DISTINCT", "DROP", "ELSE", "EXCLUSIVE", "EXISTS", "FILE", "FLOAT", "FOR", "FROM",
            "GRANT", "GROUP", "HAVING", "IDENTIFIED", "IMMEDIATE", "IN", "INCREMENT", "INDEX", "INITIAL",
            "INSERT", "INTEGER", "INTERSECT", "INTO", "IS", "LEVEL", "LIKE", "LOCK", "LONG", "MAXEXTENTS",
            "MINUS", "MLSLABEL", "MODE", "MODIFY", "NESTED_TABLE_ID", "NOAUDIT", "NOCOMPRESS", "NOT",
            "NOWAIT", "NULL", "NUMBER", "OF", "OFFLINE", "ON", "ONLINE", "OPTION", "OR", "ORDER", "PCTFREE",
            "PRIOR", "PUBLIC", "RAW", "RENAME", "RESOURCE", "REVOKE", "ROW", "ROWID", "ROWNUM", "ROWS",
            "SELECT", "SESSION", "SET", "SHARE", "SIZE", "SMALLINT", "START", "SUCCESSFUL", "SYNONYM",
            "SYSDATE", "TABLE", "THEN", "TO", "TRIGGER", "UID", "UNION", "UNIQUE", "UPDATE", "USER",
            "VALIDATE", "VALUES", "VARCHAR", "VARCHAR2", "VIEW", "WHENEVER", "WHERE", "WITH");

    /**
     * The negative lookahead skips DDL that already says CREATE OR REPLACE, so the prefix is never
     * doubled; tables, sequences and indexes are not matched.
     */
    private static final Pattern CREATE_OBJECT_PATTERN =
            Pattern.compile("(?i)\\bCREATE\\s+(?!OR\\s+REPLACE\\b)(TRIGGER|PROCEDURE|FUNCTION|PACKAGE(?:\\s+BODY)?|VIEW|TYPE(?:\\s+BODY)?)\\b");

    /**
     * Group 1 is the type and group 2 the length; an existing BYTE or CHAR suffix is matched so
     * that it is replaced rather than duplicated, e.g. VARCHAR2(20 BYTE).
     */
    private static final Pattern VARCHAR_SEMANTICS_PATTERN =
            Pattern.compile("(?i)\\b(VARCHAR2|VARCHAR|CHAR)\\b\\s*\\(\\s*(\\d+)(?:\\s+(?:BYTE|CHAR))?\\s*\\)");

    @Override
    public String cleanDdl(String ddl) {
        if (ddl == null || ddl.isBlank()) {
            return ddl;
        }

        // 1. Exclude Java source from aggressive keyword stripping
        if (isJavaSource(ddl, null)) {
            return cleanWhitespace(ddl);
        }

        String res = ddl;
        
        // 2. Strip Oracle-specific metadata (STORAGE, TABLESPACE, PCTFREE, etc)
        res = STORAGE_BLOCK.matcher(res).replaceAll("");
        res = TABLESPACE_CLAUSE.matcher(res).replaceAll("");
        res = SEGMENT_ATTRIBUTES.matcher(res).replaceAll("");
        // Sequence DDL also loses its PARTITION/NOPARTITION words.
        if (isSequence(res, null)) {
            // Only sequence DDL is affected; PARTITION words in any other DDL are left alone.
            res = SEQUENCE_PARTITION_CLAUSE.matcher(res).replaceAll("");
        }

        // 3. Remove double quotes from all-uppercase valid identifiers (e.g., "EMPLOYEES" -> EMPLOYEES)
        Matcher matcher = DOUBLE_QUOTED_IDENTIFIER.matcher(res);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String ident = matcher.group(1);
            // Only unquote if it is all uppercase and starts with a letter. If it has mixed/lower
            // case, or is a reserved word, keep the quotes!
            if (ident.equals(ident.toUpperCase()) && Character.isLetter(ident.charAt(0)) && !RESERVED_WORDS.contains(ident)) {
                // quoteReplacement is needed because $ is legal in identifiers and would otherwise
                // be read as a group reference.
                matcher.appendReplacement(sb, Matcher.quoteReplacement(ident));
            } else {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(0)));
            }
        }
        // Copies the text after the last match, which would otherwise be lost.
        matcher.appendTail(sb);
        res = sb.toString();

        // 4. Clean up excess whitespace
        return cleanWhitespace(res);
    }

    // ========== Schema Adaptation ==========

    @Override
    public String adaptSchema(String ddl, String sourceSchema, String targetSchema) {
        if (ddl == null) return null;
        String res = ddl;

        // Check if sourceSchema is present
        if (sourceSchema != null && !sourceSchema.isBlank()) {
            // Unquoted Oracle names fold to upper case, so the uppercase form is tried first.
            String srcUpper = sourceSchema.trim().toUpperCase();
            String tgtUpper = targetSchema != null ? targetSchema.trim().toUpperCase() : "";

            // A non-empty target renames prefixes, e.g. SRC.T becomes TGT.T; a null or blank
            // target removes them, leaving T.
            if (!tgtUpper.isEmpty()) {
                // Replace quoted and unquoted schema prefixes: SRC. -> TGT.
                res = res.replace("\"" + srcUpper + "\".", "\"" + tgtUpper + "\".");
                res = replaceSchemaPrefix(res, srcUpper + ".", tgtUpper + ".");
                
                // Also check lowercase or mixed case source schema name
                if (!srcUpper.equals(sourceSchema.trim())) {
                    res = res.replace("\"" + sourceSchema.trim() + "\".", "\"" + targetSchema.trim() + "\".");
                    res = replaceSchemaPrefix(res, sourceSchema.trim() + ".", targetSchema.trim() + ".");
                }
            } else {
                // Target schema is empty. Strip any source schema prefix from DDL identifiers (e.g. SRC.TABLE -> TABLE)
                res = res.replace("\"" + srcUpper + "\".", "");
                res = replaceSchemaPrefix(res, srcUpper + ".", "");
                if (!srcUpper.equals(sourceSchema.trim())) {
                    res = res.replace("\"" + sourceSchema.trim() + "\".", "");
                    res = replaceSchemaPrefix(res, sourceSchema.trim() + ".", "");
                }
            }
        }
        
        return res;
    }

    // ========== Create Object Patterns ==========

    @Override
    public String ensureReplaceOrAlter(String ddl, String objectType) {
        if (ddl == null || ddl.isBlank()) {
            return ddl;
        }

        // Materialized views are left unchanged
        if (isMaterializedView(ddl)) {
            return ddl;
        }

        // Skip Java objects
        if (isJavaSource(ddl, objectType)) {
            return ddl;
        }

        Matcher m = CREATE_OBJECT_PATTERN.matcher(ddl);
        // Only the first match changes, e.g. "create trigger t" becomes "CREATE OR REPLACE trigger
        // t": the keywords become uppercase while $1 keeps the object type's own spelling.
        return m.replaceFirst("CREATE OR REPLACE $1");
    }

    @Override
    public String applyVarcharSemantics(String ddl, VarcharSemantics semantics) {
        if (ddl == null || ddl.isBlank() || semantics == null || semantics == VarcharSemantics.AS_IS) {
            return ddl;
        }
        // The enum constant's name is written straight into the DDL; with a constant named CHAR,
        // VARCHAR2(20 BYTE) becomes VARCHAR2(20 CHAR) and CHAR(5) becomes CHAR(5 CHAR).
        String targetSem = semantics.name();
        Matcher matcher = VARCHAR_SEMANTICS_PATTERN.matcher(ddl);
        // Rewrites VARCHAR2, VARCHAR and CHAR length declarations with the requested semantic
        return matcher.replaceAll("$1($2 " + targetSem + ")");
    }

    @Override
    public String stripStorageClauses(String sql) {
        if (sql == null || sql.isBlank()) return sql;
        // Uses the same three patterns as cleanDdl, but without the sequence handling, the
        // unquoting or the whitespace cleanup.
        String res = STORAGE_BLOCK.matcher(sql).replaceAll("");
        res = TABLESPACE_CLAUSE.matcher(res).replaceAll("");
        res = SEGMENT_ATTRIBUTES.matcher(res).replaceAll("");
        return res;
    }

    @Override
    public String stripDoubleQuotes(String sql) {
        if (sql == null || sql.isBlank()) return sql;
        Matcher m = DOUBLE_QUOTED_IDENTIFIER.matcher(sql);
        // Unlike cleanDdl, this unquotes every simple identifier, whatever its case and even when
        // it is a reserved word, e.g. "Emp" becomes Emp and "DATE" becomes DATE.
        return m.replaceAll("$1");
    }

    @Override
    public String cleanForJdbc(String ddl, String objectType) {
        // The base cleaning runs first, so the sequence check sees its output.
        String cleaned = super.cleanForJdbc(ddl, objectType);
        if (isSequence(cleaned, objectType)) {
            cleaned = SEQUENCE_PARTITION_CLAUSE.matcher(cleaned).replaceAll("");
        }
        return cleaned;
    }

    public boolean isSequence(String ddl, String objectType) {
        // Any object type containing "SEQ" counts. Otherwise the DDL text is searched for CREATE
        // SEQUENCE.
        if (objectType != null && objectType.trim().toUpperCase().contains("SEQ")) {
            return true;
        }
        return ddl != null && CREATE_SEQUENCE.matcher(ddl).find();
    }

    @Override
    public boolean isJavaSource(String ddl, String objectType) {
        // Any object type containing JAVA counts, e.g. "JAVA CLASS"; otherwise the text is
        // searched for JAVA SOURCE, with the pattern compiled again on each call.
        if (objectType != null && objectType.trim().toUpperCase().contains("JAVA")) {
            return true;
        }
        return ddl != null && Pattern.compile("(?i)\\bJAVA\\s+SOURCE\\b").matcher(ddl).find();
    }
}
