package com.valbetia.dbtools.datasyphon.core.database.sqlserver.cleaner;

import com.valbetia.dbtools.datasyphon.core.database.common.cleaner.BaseDdlCleaner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Specialized DDL/Object Cleaner for Microsoft SQL Server procedural languages.
 * Adapts schemas enclosed in square brackets and replaces CREATE with CREATE OR ALTER.
 */
public class SqlServerDdlCleaner extends BaseDdlCleaner {

    private static final Pattern CREATE_OBJECT_PATTERN = Pattern.compile(
            "(?i)\\bCREATE\\s+(PROCEDURE|PROC|FUNCTION|TRIGGER|VIEW)\\b"
    );

    @Override
    public String adaptSchema(String ddl, String sourceSchema, String targetSchema) {
        if (ddl == null) return null;
        String res = ddl;
        if (sourceSchema != null && !sourceSchema.isBlank()) {
            String src = sourceSchema.trim();
            String tgt = targetSchema != null ? targetSchema.trim() : "";
            // A null or blank target schema strips the source prefix instead of renaming it.
            if (!tgt.isEmpty()) {
                // Replace schema variants in square brackets or plain identifiers
                // e.g. [SourceSchema]. -> [TargetSchema]., SourceSchema. -> TargetSchema.
                res = res.replace("[" + src + "].", "[" + tgt + "].");
                // Example with src "dbo" and tgt "sales": "[dbo].T" becomes "[sales].T" and
                // "dbo.T" becomes "sales.T".
                res = replaceSchemaPrefix(res, src + ".", tgt + ".");
            } else {
                // Target has no schema, strip source schema prefixes
                res = res.replace("[" + src + "].", "");
                res = replaceSchemaPrefix(res, src + ".", "");
            }
        }
        return res;
    }

    @Override
    public String ensureReplaceOrAlter(String ddl, String objectType) {
        if (ddl == null || ddl.isBlank()) return ddl;
        Matcher m = CREATE_OBJECT_PATTERN.matcher(ddl);
        // The match ignores case and only the first CREATE is rewritten. $1 keeps the object
        // keyword as written, so "create proc" becomes "CREATE OR ALTER proc".
        if (m.find()) {
            return m.replaceFirst("CREATE OR ALTER $1");
        }
        return ddl;
    }
}
