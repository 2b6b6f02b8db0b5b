/*
 * Holds one filter condition of a rule profile and renders it as a SQL term. Column name,
 * operator, value and priority are fixed at construction, and only the enabled flag can change
 * afterwards. Jackson builds instances through the annotated constructor and skips unknown JSON
 * fields. The dialect passed to buildSqlExpression supplies identifier quoting, so the same
 * condition renders differently for each database.
 */
package com.valbetia.dbtools.datasyphon.core.rule;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;

import java.io.Serializable;

/**
 * One column filter of a rule profile, such as RECV_NO LIKE '%/2026%'. A table gets the condition
 * only when it has the column.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuleCondition implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Each operator carries its SQL spelling, and toString returns that spelling, so an operator
     * printed or listed reads as SQL.
     */
    public enum Operator {
        LIKE("LIKE"),
        IS_NULL("IS NULL"),
        IS_NOT_NULL("IS NOT NULL");

        private final String sql;

        Operator(String sql) {
            this.sql = sql;
        }

        public String getSql() { return sql; }

        @Override
        public String toString() {
            return sql;
        }
    }

    private final String columnName;
    private final Operator operator;
    private final String value;
    /**
     * Orders conditions within a clause: the tests expect priority 1 before 2 before 3, whatever
     * order the conditions were added in.
     */
    private final int priority;
    /**
     * The JSON constructor does not set this flag, so every new condition starts enabled; the
     * round-trip tests expect a false value to survive saving.
     */
    private boolean enabled = true;

    @JsonCreator
    public RuleCondition(@JsonProperty("columnName") String columnName, @JsonProperty("operator") Operator operator,
                         @JsonProperty("value") String value, @JsonProperty("priority") int priority) {
        this.columnName = columnName;
        this.operator = operator;
        this.value = value;
        this.priority = priority;
    }

    public String getColumnName() { return columnName; }
    public Operator getOperator() { return operator; }
    public String getValue() { return value; }
    public int getPriority() { return priority; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /**
     * The SQL term, e.g. `RECV_NO` LIKE '%/2026%'. The column is quoted by the dialect when one is
     * given; the value becomes a string literal with its quotes doubled.
     */
    public String buildSqlExpression(DatabaseDialect dialect) {
        String column = dialect != null ? dialect.quoteIdentifier(columnName) : columnName;
        // A null operator, for example from JSON that lacks the field, is treated as LIKE.
        Operator op = operator != null ? operator : Operator.LIKE;
        // IS NULL and IS NOT NULL take no operand, so the value is ignored; CLOSED_AT with MySQL
        // quoting gives `CLOSED_AT` IS NULL.
        if (op != Operator.LIKE) {
            return column + " " + op.getSql();
        }
        // For example, O'Brien% becomes 'O''Brien%'. A null value gives LIKE ''.
        String literal = value != null ? value.replace("'", "''") : "";
        return column + " LIKE '" + literal + "'";
    }
}
