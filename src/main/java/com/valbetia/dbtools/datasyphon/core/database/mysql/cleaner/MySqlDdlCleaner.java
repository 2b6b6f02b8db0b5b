/*
 * Rewrites MySQL DDL text so it can be replayed elsewhere. It removes DEFINER account clauses,
 * rewrites or drops the source schema qualifier, and makes view DDL use CREATE OR REPLACE. A null
 * input is returned unchanged by every method, and cleanDdl and ensureReplaceOrAlter also return
 * blank input unchanged.
 */
package com.valbetia.dbtools.datasyphon.core.database.mysql.cleaner;

import com.valbetia.dbtools.datasyphon.core.database.common.cleaner.BaseDdlCleaner;

import java.util.regex.Pattern;

/**
 * MySQL-specific DDL cleanup implementation.
 * Strips out DEFINER clauses and adapts schema references.
 */
public class MySqlDdlCleaner extends BaseDdlCleaner {

    private static final Pattern DEFINER_PATTERN = Pattern.compile(
            "(?i)\\bDEFINER\\s*=\\s*(?:`[^`]+`|[^\\s@]+)(?:@(?:`[^`]+`|[^\\s]+))?");

    private static final Pattern CREATE_VIEW_PATTERN = Pattern.compile(
            "(?i)\\bCREATE\\s+(?:(?:ALGORITHM\\s*=\\s*\\w+|DEFINER\\s*=\\s*[^\\s]+|SQL\\s+SECURITY\\s+\\w+)\\s+)*VIEW\\b");

    @Override
    public String cleanDdl(String ddl) {
        if (ddl == null || ddl.isBlank()) return ddl;

        // Removes the user and the optional host, quoted or not, before the inherited whitespace
        // cleanup: "CREATE DEFINER=`app`@`%` VIEW v" becomes "CREATE  VIEW v".
        String res = DEFINER_PATTERN.matcher(ddl).replaceAll("");
        return cleanWhitespace(res);
    }

    @Override
    public String adaptSchema(String ddl, String sourceSchema, String targetSchema) {
        if (ddl == null) return null;
        String res = ddl;

        if (sourceSchema != null && !sourceSchema.isBlank()) {
            String src = sourceSchema.trim();
            String tgt = targetSchema != null ? targetSchema.trim() : "";
            if (!tgt.isEmpty()) {
                // The backtick-quoted form is replaced first, so with source sales and target
                // archive, "`sales`.`t`" becomes "`archive`.`t`". A null or blank target drops the
                // qualifier instead.
                res = res.replace("`" + src + "`.", "`" + tgt + "`.");
                res = replaceSchemaPrefix(res, src + ".", tgt + ".");
            } else {
                res = res.replace("`" + src + "`.", "");
                res = replaceSchemaPrefix(res, src + ".", "");
            }
        }
        return res;
    }

    @Override
    public String ensureReplaceOrAlter(String ddl, String objectType) {
        if (ddl == null || ddl.isBlank()) return ddl;

        if ("VIEW".equalsIgnoreCase(objectType) || isMaterializedView(ddl)) {
            // Only add OR REPLACE if not present
            if (!ddl.toUpperCase().contains("OR REPLACE")) {
                // Only the first CREATE is rewritten, so "CREATE ALGORITHM=MERGE VIEW v" becomes
                // "CREATE OR REPLACE ALGORITHM=MERGE VIEW v".
                return ddl.replaceFirst("(?i)\\bCREATE\\b", "CREATE OR REPLACE");
            }
        }
        return ddl;
    }
}
