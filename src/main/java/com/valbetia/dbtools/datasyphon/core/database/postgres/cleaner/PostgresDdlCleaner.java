package com.valbetia.dbtools.datasyphon.core.database.postgres.cleaner;

import com.valbetia.dbtools.datasyphon.core.database.common.cleaner.BaseDdlCleaner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PostgreSQL-specific DDL cleaner implementation.
 * Handles PG-specific schema replacements and object creation logic (adding CREATE OR REPLACE if safe).
 */
public class PostgresDdlCleaner extends BaseDdlCleaner {

    /**
     * The negative lookahead skips DDL that already says OR REPLACE. Only functions, procedures,
     * views and triggers are matched.
     */
    private static final Pattern CREATE_OBJECT_PATTERN = Pattern.compile(
            "(?i)\\bCREATE\\s+(?!OR\\s+REPLACE\\b)(FUNCTION|PROCEDURE|VIEW|TRIGGER)\\b");

    @Override
    public String adaptSchema(String ddl, String sourceSchema, String targetSchema) {
        if (ddl == null) return null;
        String res = ddl;
        
        if (sourceSchema != null && !sourceSchema.isBlank()) {
            String src = sourceSchema.trim();
            String tgt = targetSchema != null ? targetSchema.trim() : "";
            if (!tgt.isEmpty()) {
                // Replacement is applied first with the original case and then lower-cased; a bare
                // prefix only where it starts a name. For example, with source Sales and target
                // Dw, "Sales".t becomes "Dw".t and sales.t becomes dw.t, while presales.t stays.
                res = res.replace("\"" + src + "\".", "\"" + tgt + "\".");
                res = replaceSchemaPrefix(res, src + ".", tgt + ".");
                res = res.replace("\"" + src.toLowerCase() + "\".", "\"" + tgt.toLowerCase() + "\".");
                res = replaceSchemaPrefix(res, src.toLowerCase() + ".", tgt.toLowerCase() + ".");
            } else {
                // A blank target strips the schema qualifier entirely.
                res = res.replace("\"" + src + "\".", "");
                res = replaceSchemaPrefix(res, src + ".", "");
                res = res.replace("\"" + src.toLowerCase() + "\".", "");
                res = replaceSchemaPrefix(res, src.toLowerCase() + ".", "");
            }
        }
        return res;
    }

    @Override
    public String ensureReplaceOrAlter(String ddl, String objectType) {
        if (ddl == null || ddl.isBlank()) return ddl;
        
        // Materialized views are left unchanged
        if (isMaterializedView(ddl)) {
            return ddl;
        }
        
        Matcher m = CREATE_OBJECT_PATTERN.matcher(ddl);
        // Only the first CREATE is rewritten.
        return m.replaceFirst("CREATE OR REPLACE $1");
    }
}
