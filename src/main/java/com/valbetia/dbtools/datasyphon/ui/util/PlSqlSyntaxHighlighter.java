package com.valbetia.dbtools.datasyphon.ui.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Lightweight PL/SQL / SQL syntax highlighter using JavaFX TextFlow styling.
 */
public final class PlSqlSyntaxHighlighter {

    /**
     * Matched against the upper-cased WORD token, so keyword lookup is case-insensitive.
     */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "CREATE", "OR", "REPLACE", "PROCEDURE", "FUNCTION", "PACKAGE", "BODY", "TRIGGER", "BEFORE", "AFTER", "INSTEAD",
            "OF", "FOR", "EACH", "ROW", "DECLARE", "BEGIN", "END", "IS", "AS", "IF", "THEN", "ELSE", "ELSIF",
            "LOOP", "WHILE", "EXIT", "WHEN", "RETURN", "EXCEPTION", "OTHERS", "PRAGMA", "SELECT", "INSERT", "UPDATE",
            "DELETE", "FROM", "WHERE", "AND", "NOT", "IN", "INTO", "VALUES", "SET", "JOIN", "LEFT", "RIGHT", "INNER", "OUTER",
            "ON", "GROUP", "BY", "ORDER", "HAVING", "UNION", "ALL", "VIEW", "SEQUENCE", "TABLE", "INDEX", "ALTER",
            "DROP", "TRUNCATE", "COMMIT", "ROLLBACK", "EXECUTE", "IMMEDIATE", "CURSOR", "OPEN", "FETCH", "CLOSE",
            "NULL", "TRUE", "FALSE", "LIKE", "BETWEEN", "EXISTS", "CASE", "WHEN", "CAST", "NVL", "COALESCE", "COUNT", "SUM", "AVG", "MIN", "MAX"
    ));

    /**
     * WORD tokens start with a letter or underscore, so %TYPE and %ROWTYPE are caught by the
     * suffix test in tokenizeLine instead, as in v_sal%TYPE.
     */
    private static final Set<String> TYPES = new HashSet<>(Arrays.asList(
            "VARCHAR2", "VARCHAR", "NVARCHAR2", "CHAR", "NUMBER", "INTEGER", "INT", "SMALLINT", "FLOAT", "DOUBLE",
            "DECIMAL", "DATE", "TIMESTAMP", "CLOB", "BLOB", "RAW", "LONG", "BOOLEAN", "ROWID", "BINARY_INTEGER",
            "PLS_INTEGER", "%TYPE", "%ROWTYPE"
    ));

    /**
     * Alternation order matters: comments first, then strings, so keywords inside either are not
     * recolored. OTHER excludes quote, '-' and '/' so it cannot consume the start of a comment or
     * string. Characters no group matches are emitted as plain gap text. Each line is matched on
     * its own, so a block comment gets comment colour only when it opens and closes on the same
     * line.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile(
            "(?<COMMENT>--[^\n]*|/\\*[\\s\\S]*?\\*/)|" + // SQL comments
            "(?<STRING>'([^']|'')*')|" +                 // Single-quoted strings
            "(?<NUMBER>\\b\\d+(\\.\\d+)?\\b)|" +         // Numbers
            "(?<WORD>\\b[a-zA-Z_][a-zA-Z0-9_$%]*\\b)|" + // Identifiers and Keywords
            "(?<OTHER>[^a-zA-Z0-9_\\s'\\-/]+)"           // Other special characters or punctuation
    );

    /**
     * Static helpers only; no instances.
     */
    private PlSqlSyntaxHighlighter() {
    }

    /**
     * Creates a code view block displaying the highlighted source code,
     * along with a standard header (object name, type, and copy button) and line numbers.
     *
     * @param objectName The object name (e.g. EMPLOYEES)
     * @param objectType The object type (e.g. TABLE, PROCEDURE)
     * @param sqlSource The SQL source / DDL syntax
     * @return VBox container holding the editor
     */
    public static VBox createSourceView(String objectName, String objectType, String sqlSource) {
        return createSourceView(objectName, objectType, sqlSource, null);
    }

    /**
     * Creates a code view block displaying the highlighted source code,
     * along with a standard header (object name, type, refresh and copy buttons) and line numbers.
     *
     * @param objectName The object name (e.g. EMPLOYEES)
     * @param objectType The object type (e.g. TABLE, PROCEDURE)
     * @param sqlSource The SQL source / DDL syntax
     * @param onRefresh Callback to run when refresh button is clicked (can be null)
     * @return VBox container holding the editor
     */
    public static VBox createSourceView(String objectName, String objectType, String sqlSource, Runnable onRefresh) {
        VBox root = new VBox(0);
        root.setStyle(
                "-fx-background-color: -color-bg-subtle; " +
                "-fx-border-color: -color-border-subtle; " +
                "-fx-border-width: 1px;"
        );

        // --- Header bar ---
        HBox header = new HBox(8);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(6, 12, 6, 12));
        header.setStyle(
                "-fx-background-color: -color-bg-default; " +
                "-fx-border-color: transparent transparent -color-border-subtle transparent; " +
                "-fx-border-width: 1px;"
        );

        FontIcon codeIcon = new FontIcon(Feather.CODE);
        codeIcon.getStyleClass().add("text-muted");

        Label titleLabel = new Label(objectType + ": " + objectName);
        titleLabel.getStyleClass().addAll("text-bold", "technical-mono");
        titleLabel.setStyle("-fx-font-size: 12.5px;");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        header.getChildren().addAll(codeIcon, titleLabel, spacer);

        if (onRefresh != null) {
            Button refreshBtn = new Button("Refresh");
            refreshBtn.setGraphic(new FontIcon(Feather.REFRESH_CW));
            refreshBtn.getStyleClass().addAll("small", "button-outlined");
            refreshBtn.setOnAction(e -> onRefresh.run());
            header.getChildren().add(refreshBtn);
        }

        // Copy code button
        Button copyBtn = new Button("Copy DDL");
        copyBtn.setGraphic(new FontIcon(Feather.COPY));
        copyBtn.getStyleClass().addAll("small", "button-outlined");
        copyBtn.setOnAction(e -> {
            ClipboardContent content = new ClipboardContent();
            // A null source copies an empty string. The value copied is the one captured when the
            // view was built.
            content.putString(sqlSource != null ? sqlSource : "");
            Clipboard.getSystemClipboard().setContent(content);
        });
        header.getChildren().add(copyBtn);

        // --- Editor pane ---
        Node codeContent = createHighlightedCodeNode(sqlSource);
        // Lets the code area take all height left under the header.
        VBox.setVgrow(codeContent, Priority.ALWAYS);

        root.getChildren().addAll(header, codeContent);
        return root;
    }

    /**
     * Builds the code area block with line numbers and syntax highlighter TextFlow.
     */
    public static Node createHighlightedCodeNode(String sql) {
        // Null or whitespace-only source shows a placeholder with no line numbers.
        if (sql == null || sql.trim().isEmpty()) {
            VBox emptyBox = new VBox(12);
            emptyBox.setAlignment(Pos.CENTER);
            Label emptyLbl = new Label("No source code available or select an object to inspect DDL.");
            emptyLbl.getStyleClass().add("text-muted");
            emptyBox.getChildren().add(emptyLbl);
            return emptyBox;
        }

        // Limit -1 keeps trailing empty strings, so a final newline yields a numbered empty last
        // line: "a\nb\n" gives 3 lines. The optional \r also splits CRLF text.
        String[] lines = sql.split("\r?\n", -1);
        int totalLines = lines.length;

        // Line number column formatting
        int lineDigits = Math.max(3, String.valueOf(totalLines).length());
        // At least 3 digits wide. For 42 lines the format is "%3d " and renders " 42 "; 12345
        // lines widen it to 5 digits.
        String lineFmt = "%" + lineDigits + "d ";

        VBox linesContainer = new VBox(0);
        linesContainer.setStyle("-fx-background-color: -color-bg-subtle; -fx-padding: 8px 12px 8px 12px;");

        for (int i = 0; i < totalLines; i++) {
            String line = lines[i];

            HBox lineRow = new HBox(8);
            lineRow.setAlignment(Pos.CENTER_LEFT);

            // Line number label
            Label lineNum = new Label(String.format(lineFmt, i + 1));
            lineNum.setStyle(
                    "-fx-font-family: monospace; " +
                    "-fx-font-size: 12px; " +
                    "-fx-text-fill: -color-fg-muted; " +
                    "-fx-min-width: 45px; " +
                    "-fx-alignment: CENTER_RIGHT;"
            );

            // Code line flow
            TextFlow lineFlow = new TextFlow();
            lineFlow.setStyle("-fx-font-family: monospace; -fx-font-size: 12.5px;");

            tokenizeLine(line, lineFlow);

            lineRow.getChildren().addAll(lineNum, lineFlow);
            linesContainer.getChildren().add(lineRow);
        }

        ScrollPane scrollPane = new ScrollPane(linesContainer);
        // Lines are not wrapped, so long lines scroll horizontally. Fitting to height keeps the
        // background filling short sources.
        scrollPane.setFitToWidth(false);
        scrollPane.setFitToHeight(true);
        scrollPane.setPannable(true);
        scrollPane.setStyle(
                "-fx-background-color: transparent; " +
                "-fx-background: -color-bg-subtle;"
        );

        return scrollPane;
    }

    private static void tokenizeLine(String line, TextFlow flow) {
        if (line.isEmpty()) {
            // A single space gives an empty line's TextFlow height, so blank rows keep their
            // spacing.
            Text empty = new Text(" ");
            empty.setStyle("-fx-font-family: monospace;");
            flow.getChildren().add(empty);
            return;
        }

        Matcher matcher = TOKEN_PATTERN.matcher(line);
        int lastIdx = 0;

        while (matcher.find()) {
            // Append anything between tokens if occurred
            if (matcher.start() > lastIdx) {
                String gap = line.substring(lastIdx, matcher.start());
                Text gapText = new Text(gap);
                gapText.setStyle("-fx-font-family: monospace;");
                flow.getChildren().add(gapText);
            }

            String text = matcher.group();
            Text token = new Text(text);
            token.setStyle("-fx-font-family: monospace;");

            if (matcher.group("COMMENT") != null) {
                // Blue italic for comments
                token.setStyle("-fx-font-family: monospace; -fx-fill: #7aa2f7; -fx-font-style: italic;");
            } else if (matcher.group("STRING") != null) {
                // Green for strings
                token.setStyle("-fx-font-family: monospace; -fx-fill: #9ece6a;");
            } else if (matcher.group("NUMBER") != null) {
                // Amber/orange for numbers
                token.setStyle("-fx-font-family: monospace; -fx-fill: #ff9e64;");
            } else if (matcher.group("WORD") != null) {
                // Keyword and type checks are done on the upper-cased token only; the displayed
                // text keeps its original case.
                String upper = text.toUpperCase();
                if (KEYWORDS.contains(upper)) {
                    // Lavender / Purple for PL/SQL & SQL keywords
                    token.setStyle("-fx-font-family: monospace; -fx-fill: #bb9af7; -fx-font-weight: bold;");
                } else if (TYPES.contains(upper) || upper.endsWith("%TYPE") || upper.endsWith("%ROWTYPE")) {
                    // Cyan/light blue for PL/SQL data types
                    token.setStyle("-fx-font-family: monospace; -fx-fill: #2ac3de; -fx-font-weight: bold;");
                } else {
                    // Theme colored for identifiers and variables
                    token.setStyle("-fx-font-family: monospace; -fx-fill: -color-fg-default;");
                }
            } else {
                // Operators, punctuation, etc.
                token.setStyle("-fx-font-family: monospace; -fx-fill: -color-fg-default;");
            }

            flow.getChildren().add(token);
            lastIdx = matcher.end();
        }

        // Append remaining trailing substring
        if (lastIdx < line.length()) {
            String trailing = line.substring(lastIdx);
            Text tr = new Text(trailing);
            tr.setStyle("-fx-font-family: monospace;");
            flow.getChildren().add(tr);
        }
    }
}
