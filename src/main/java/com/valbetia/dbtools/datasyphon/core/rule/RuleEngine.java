package com.valbetia.dbtools.datasyphon.core.rule;

import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Central conditional rule engine driver. Evaluates connected schema tables against a FilterRuleProfile
 * to construct final SQL SELECT queries and resolve skip rules dynamically.
 */
public class RuleEngine {
    /**
     * Never null. The constructor substitutes a default profile.
     */
    private final FilterRuleProfile profile;
    /**
     * May be null. It is passed unchanged to getSelectQuery callers and to buildSqlExpression.
     */
    private final DatabaseDialect dialect;

    /**
     * Evaluates and computes table data scanning parameters.
     */
    public static class EvaluationResult {
        /**
         * Skipped results carry "1=0", so the query they build still runs but returns no rows.
         */
        private final boolean skipData; // If true, copies ONLY schema structure (WHERE 1=0)
        private final String whereClause; // Parsed standard condition clause
        private final String matchedReason; // Human-readable diagnostic description
        private final List<RuleCondition> matchedConditions; // Rules matched for this table

        public EvaluationResult(boolean skipData, String whereClause, String matchedReason, List<RuleCondition> matchedConditions) {
            this.skipData = skipData;
            // Null becomes "", and surrounding spaces are trimmed, so an empty clause yields a
            // query with no WHERE.
            this.whereClause = whereClause != null ? whereClause.trim() : "";
            this.matchedReason = matchedReason;
            this.matchedConditions = matchedConditions != null ? matchedConditions : Collections.emptyList();
        }

        public boolean isSkipData() { return skipData; }
        public String getWhereClause() { return whereClause; }
        public String getMatchedReason() { return matchedReason; }
        public List<RuleCondition> getMatchedConditions() { return matchedConditions; }

        /**
         * Assembles the final execution SQL query.
         * @param dialect the database-specific syntax dialect, or null to use the plain table name
         * @param schema the schema name
         * @param tableName the table name
         * @return the complete SQL query
         */
        public String getSelectQuery(DatabaseDialect dialect, String schema, String tableName) {
            // Without a dialect the schema is dropped and the table name is used unqualified.
            String fullTable = dialect != null ? dialect.qualify(schema, tableName) : tableName;
            if (whereClause.isEmpty()) {
                return "SELECT * FROM " + fullTable;
            }
            return "SELECT * FROM " + fullTable + " WHERE " + whereClause;
        }
    }

    /**
     * Initializes the rule engine with custom user profile and target dialect.
     */
    public RuleEngine(FilterRuleProfile profile, DatabaseDialect dialect) {
        // The default profile has no conditions and fallbackCopyAll true, so every table is copied
        // in full.
        this.profile = profile != null ? profile : new FilterRuleProfile();
        this.dialect = dialect;
    }

    /**
     * Evaluates a specific table and returns an execution profile.
     * @param table the database table metadata
     * @return an EvaluationResult containing data skip flags and generated WHERE clauses
     */
    public EvaluationResult evaluateTable(TableMetadata table) {
        if (table == null) {
            return new EvaluationResult(false, "", "No table metadata provided", Collections.emptyList());
        }

        // Upper-cased and trimmed to match the keys of excludedTables and tableCustomWhere. A null
        // table name throws here.
        String tableNameUpper = table.getTableName().toUpperCase().trim();

        // 1. Check if table is completely excluded by user configuration
        if (profile.getExcludedTables() != null && profile.getExcludedTables().contains(tableNameUpper)) {
            return new EvaluationResult(true, "1=0",
                "Table excluded from data copy by profile configuration",
                Collections.emptyList());
        }

        // 2. Check if custom WHERE override exists for this table
        if (profile.getTableCustomWhere() != null && profile.getTableCustomWhere().containsKey(tableNameUpper)) {
            String custom = profile.getTableCustomWhere().get(tableNameUpper);
            // A blank custom value does not apply, so evaluation falls through to the column
            // conditions.
            if (custom != null && !custom.trim().isEmpty()) {
                String cleanCustom = custom.trim();
                // getSelectQuery adds its own WHERE, so a leading "WHERE " is removed: "where ID >
                // 5" becomes "ID > 5".
                if (cleanCustom.toUpperCase().startsWith("WHERE ")) {
                    cleanCustom = cleanCustom.substring(6).trim();
                }
                return new EvaluationResult(false, cleanCustom,
                    "Custom table WHERE override",
                    Collections.emptyList());
            }
        }

        // 3. Scan and group matching conditional rules
        List<RuleCondition> matched = new ArrayList<>();
        if (profile.getConditions() != null) {
            for (RuleCondition cond : profile.getConditions()) {
                // Disabled or nameless conditions are ignored. Column presence is checked per
                // table, so each table gets only the conditions whose column it has.
                if (cond.isEnabled() && cond.getColumnName() != null) {
                    if (table.hasColumn(cond.getColumnName())) {
                        matched.add(cond);
                    }
                }
            }
        }

        // The sort is stable, so equal priorities keep profile order. Priority affects only the
        // order of terms in the clause.
        matched.sort(Comparator.comparingInt(RuleCondition::getPriority));

        if (!matched.isEmpty()) {
            // Compile combined SQL
            String op = (profile.getCombineOperator() == FilterRuleProfile.LogicalOperator.OR) ? " OR " : " AND ";
            // Each term is parenthesized so an OR inside one expression cannot bind across terms,
            // e.g. "(A LIKE 'x') AND (B = 1)".
            String combinedWhere = matched.stream()
                .map(c -> "(" + c.buildSqlExpression(dialect) + ")")
                .collect(Collectors.joining(op));
            String reason = "Matched " + matched.size() + " column rule(s): " +
                matched.stream().map(RuleCondition::getColumnName).collect(Collectors.joining(", "));
            return new EvaluationResult(false, combinedWhere, reason, matched);
        } else {
            // No matched rules for this table, default fallback condition
            if (profile.isFallbackCopyAll()) {
                return new EvaluationResult(false, "", "Fallback: Copy All Data (No matched condition columns in table)", Collections.emptyList());
            } else {
                return new EvaluationResult(true, "1=0", "Fallback: Skip Data (No matched condition columns in table)", Collections.emptyList());
            }
        }
    }

    public FilterRuleProfile getProfile() { return profile; }
    public DatabaseDialect getDialect() { return dialect; }
}
