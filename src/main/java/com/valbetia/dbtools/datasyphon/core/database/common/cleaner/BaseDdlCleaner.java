package com.valbetia.dbtools.datasyphon.core.database.common.cleaner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseDdlCleaner implements DatabaseDdlCleaner {

    protected static final Pattern MATERIALIZED_VIEW_PATTERN =
            Pattern.compile("(?i)\\bCREATE\\s+MATERIALIZED\\s+VIEW\\b");

    protected static final Pattern PLSQL_OBJECT_PATTERN =
            Pattern.compile("(?is)\\b(?:CREATE\\s+(?:OR\\s+REPLACE\\s+)?(?:TRIGGER|PROCEDURE|FUNCTION|PACKAGE|TYPE)|BEGIN|DECLARE)\\b");

    /**
     * Matches from the first line that starts with ALTER TRIGGER/VIEW/PROCEDURE/FUNCTION/PACKAGE
     * through the end of the text, including an optional "/" line before it. Everything after that
     * ALTER is dropped too. Dynamic SQL inside a body, such as EXECUTE IMMEDIATE 'ALTER TRIGGER
     * ...', does not start a line and stays.
     */
    protected static final Pattern TRAILING_ALTER_STATEMENT =
            Pattern.compile("(?ism)\\s*(?:^\\s*/\\s*)?^[ \\t]*ALTER\\s+(?:TRIGGER|VIEW|PROCEDURE|FUNCTION|PACKAGE)\\s+.*\\z");

    @Override
    public String cleanDdl(String ddl) {
        // Null and blank input come back unchanged; unlike cleanForJdbc, null is not turned into
        // "".
        if (ddl == null || ddl.isBlank()) return ddl;
        return cleanWhitespace(ddl);
    }

    @Override
    public String cleanForJdbc(String ddl, String objectType) {
        if (ddl == null) return "";
        String cleaned = ddl.trim();
        boolean isPlSql = isPlSql(cleaned, objectType);

        // Strip trailing ALTER statements
        cleaned = TRAILING_ALTER_STATEMENT.matcher(cleaned).replaceFirst("").trim();

        if (isPlSql) {
            while (cleaned.endsWith("/") && !cleaned.endsWith("*/")) {
                cleaned = cleaned.substring(0, cleaned.length() - 1).trim();
            }
            if (!cleaned.endsWith(";")) cleaned += ";";
            return cleaned;
        }

        // Plain statements lose every trailing ";" and "/", e.g. "DROP VIEW v;\n/" becomes "DROP
        // VIEW v".
        while (cleaned.endsWith(";") || (cleaned.endsWith("/") && !cleaned.endsWith("*/"))) {
            cleaned = cleaned.substring(0, cleaned.length() - 1).trim();
        }
        return cleaned;
    }

    @Override
    public boolean isMaterializedView(String ddl) {
        return ddl != null && MATERIALIZED_VIEW_PATTERN.matcher(ddl).find();
    }

    @Override
    public boolean isPlSql(String ddl, String objectType) {
        if (objectType != null) {
            String u = objectType.trim().toUpperCase();
            // These are substring tests, so "PROC" also covers PROCEDURE and "TYPE" matches any
            // type name containing it.
            if (u.contains("TRIGGER") || u.contains("PROC") || u.contains("FUNC")
                    || u.contains("PACKAGE") || u.contains("ROUTINE") || u.contains("TYPE") || u.contains("JAVA")) {
                return true;
            }
        }
        // BEGIN or DECLARE as a whole word anywhere in the text is enough to count as PL/SQL.
        return ddl != null && PLSQL_OBJECT_PATTERN.matcher(ddl).find();
    }

    /**
     * Replaces a bare schema prefix such as "sales." only where it starts a name, so the tail of
     * another identifier ("presales.", "old_sales.") is left alone.
     */
    protected static String replaceSchemaPrefix(String ddl, String prefix, String replacement) {
        return ddl.replaceAll("(?<![\\w$#])" + Pattern.quote(prefix), Matcher.quoteReplacement(replacement));
    }

    protected String cleanWhitespace(String text) {
        if (text == null) return "";
        // Trailing spaces and tabs go from each line, then runs of three or more "\n" shrink to
        // one blank line.
        String cleaned = text.replaceAll("(?m)[ \t]+$", "");
        cleaned = cleaned.replaceAll("\n{3,}", "\n\n");
        return cleaned.trim();
    }
}
