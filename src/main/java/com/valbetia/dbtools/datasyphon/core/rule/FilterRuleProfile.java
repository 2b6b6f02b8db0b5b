/*
 * Holds the settings that decide how much data each table gets, and it is built to round-trip
 * through JSON: the no-argument constructor and the setters fill the fields, and unknown JSON
 * properties are ignored. It carries a set of excluded table names, a map of per-table WHERE
 * overrides, and a list of column conditions joined by one logical operator. It also has a
 * fallback flag for tables that no condition applies to. RuleEngine checks these in that order:
 * exclusions first, then overrides, then conditions. It upper-cases table names before each
 * lookup, so lower-case keys in the set or the map never match.
 */
package com.valbetia.dbtools.datasyphon.core.rule;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a configurable, serializable rule profile for data filtering.
 * Supports configurable custom table WHERE filters, excluded tables, and multiple
 * conditional column filters grouped with logical AND/OR operators.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FilterRuleProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * toString returns the description, so any String conversion shows text such as "AND (Match
     * All)" instead of the constant name.
     */
    public enum LogicalOperator {
        AND("AND (Match All)"),
        OR("OR (Match Any)");

        private final String description;

        LogicalOperator(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    private String profileName;
    private String description;
    /**
     * RuleEngine tests only for OR; any other value, including null, joins the conditions with
     * AND.
     */
    private LogicalOperator combineOperator; // How multiple conditions combine (AND vs OR)
    /**
     * Used only when no enabled condition names a column the table has; false makes RuleEngine
     * emit the WHERE clause "1=0".
     */
    private boolean fallbackCopyAll; // True = Copy all data if no valid constraints; False = Schema only
    private List<RuleCondition> conditions;
    /**
     * A LinkedHashMap keeps the insertion order; a null or blank clause for a table falls through
     * to the column conditions.
     */
    private Map<String, String> tableCustomWhere; // Full table name (upper case) -> custom WHERE clause
    private Set<String> excludedTables; // Table names to skip (upper case)

    /**
     * Every collection starts empty and non-null, so addCondition and toString work on a fresh
     * instance.
     */
    public FilterRuleProfile() {
        this.profileName = "Default Filter Profile";
        this.description = "Default conditional rule with fallback copy all";
        this.combineOperator = LogicalOperator.AND;
        this.fallbackCopyAll = true;
        this.conditions = new ArrayList<>();
        this.tableCustomWhere = new LinkedHashMap<>();
        this.excludedTables = new HashSet<>();
    }

    /**
     * Pre-fills a rule profile with helpful examples.
     */
    public static FilterRuleProfile createDefaultTemplate() {
        // Built from the constructor, so excludedTables and tableCustomWhere stay empty in the
        // template.
        FilterRuleProfile profile = new FilterRuleProfile();
        profile.setProfileName("Case & Receive Filter (2026)");
        profile.setDescription("Filter where RECV_NO like '%/2026%' or CASE_NO specified. If not found, copy all data.");
        profile.setCombineOperator(LogicalOperator.AND);
        profile.setFallbackCopyAll(true);

        List<RuleCondition> list = new ArrayList<>();
        // Priorities 1 and 2 put RECV_NO first once RuleEngine sorts ascending; with AND, a table
        // that has both columns must match both, while a table with one of them is filtered on
        // that one alone.
        list.add(new RuleCondition("RECV_NO", RuleCondition.Operator.LIKE, "%/2026%", 1));
        list.add(new RuleCondition("CASE_NO", RuleCondition.Operator.LIKE, "%/2026%", 2));
        profile.setConditions(list);
        return profile;
    }

    /**
     * A null argument is ignored; duplicates are kept because the backing store is a List.
     */
    public void addCondition(RuleCondition condition) {
        if (condition != null) {
            this.conditions.add(condition);
        }
    }

    // Getters and Setters
    public String getProfileName() { return profileName; }
    public void setProfileName(String profileName) { this.profileName = profileName; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public LogicalOperator getCombineOperator() { return combineOperator; }
    public void setCombineOperator(LogicalOperator combineOperator) { this.combineOperator = combineOperator; }

    public boolean isFallbackCopyAll() { return fallbackCopyAll; }
    public void setFallbackCopyAll(boolean fallbackCopyAll) { this.fallbackCopyAll = fallbackCopyAll; }

    /**
     * Returns the live list, so changes made by callers change this profile.
     */
    public List<RuleCondition> getConditions() { return conditions; }
    public void setConditions(List<RuleCondition> conditions) { this.conditions = conditions; }

    public Map<String, String> getTableCustomWhere() { return tableCustomWhere; }
    public void setTableCustomWhere(Map<String, String> tableCustomWhere) { this.tableCustomWhere = tableCustomWhere; }

    public Set<String> getExcludedTables() { return excludedTables; }
    public void setExcludedTables(Set<String> excludedTables) { this.excludedTables = excludedTables; }

    @Override
    public String toString() {
        return profileName + " (" + conditions.size() + " conditions)";
    }
}
