/*
 * Shows a per-step user guide beside a wizard by loading a Markdown resource from the classpath
 * and turning a small subset of Markdown into JavaFX nodes. showStep stores the step index and
 * calls loadCurrentGuide, which clears the content box, reads the matching resource into lines and
 * passes them to renderMarkdown. That method builds headings, separators, alert boxes, list rows
 * and paragraphs, and hands inline text to parseFormattedText, which splits it into code, bold and
 * italic spans through parseInlineMarkdown. The resource path always uses "en". The close button
 * runs whatever Runnable setOnCloseAction stored.
 */
package com.valbetia.dbtools.datasyphon.ui;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A VBox with a fixed header bar on top and a scrollable content area that takes all remaining
 * height.
 */
public class HelpSidePanel extends VBox {

    private static final Logger logger = LoggerFactory.getLogger(HelpSidePanel.class);

    /**
     * Ends with its own semicolon, so every style string appends it last as a complete
     * -fx-font-family declaration.
     */
    private static final String FONT_FAMILY_STACK = "-apple-system, BlinkMacSystemFont, \"Segoe UI\", Roboto, \"Helvetica Neue\", Arial, sans-serif;";

    /**
     * Index i selects the resource /guides/<prefix>_en.md. The six entries bound the indices that
     * showStep accepts, 0 to 5.
     */
    private static final String[] STEP_FILE_PREFIXES = {
            "step1_connections",
            "step2_schema",
            "step3_rules",
            "step4_summary",
            "step5_execution",
            "step6_ending"
    };

    /**
     * Only showStep assigns it, after a range check, so it stays within 0 to 5.
     */
    private int currentStepIndex = 0;
    private final String currentLanguage = "en";

    private final Button closeBtn = new Button();
    private final Label titleLabel = new Label("User Guide");

    /**
     * Holds the rendered blocks 12 px apart. Each load clears it and refills it.
     */
    private final VBox markdownContainer = new VBox(12.0);
    private final ScrollPane scrollPane = new ScrollPane(markdownContainer);

    /**
     * Null until setOnCloseAction is called. While it is null, clicking the close button does
     * nothing.
     */
    private Runnable onCloseAction;

    /**
     * Limits the width to 320–460 px, builds the header and scroll area, then loads the step 0
     * guide at once so the panel opens with content.
     */
    public HelpSidePanel() {
        setPrefWidth(370);
        setMinWidth(320);
        setMaxWidth(460);
        getStyleClass().add("card");
        setStyle("-fx-background-color: -color-bg-default; -fx-border-color: -color-border-default; -fx-border-width: 0 0 0 1px; -fx-padding: 0;");

        // 0. Header Layout
        HBox headerBar = createHeaderBar();

        // 1. Markdown Content Container
        markdownContainer.setPadding(new Insets(16.0, 18.0, 20.0, 18.0));
        markdownContainer.setStyle("-fx-font-family: " + FONT_FAMILY_STACK);

        // Fitting to width makes text flows wrap at the panel edge. Without it, long lines would
        // widen the content, and the horizontal bar is never shown.
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-background: transparent; -fx-border-width: 0;");

        // Lets the scroll pane take all height left below the header.
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        getChildren().addAll(headerBar, scrollPane);

        // Initial load
        loadCurrentGuide();
    }

    /**
     * Builds the header row: book icon and title on the left, and a close button pushed to the
     * right edge by the growing title box.
     */
    private HBox createHeaderBar() {
        HBox header = new HBox(8.0);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(10.0, 14.0, 10.0, 14.0));
        header.setStyle("-fx-border-color: -color-border-muted; -fx-border-width: 0 0 1px 0; -fx-background-color: -color-bg-subtle;");

        FontIcon bookIcon = new FontIcon(Feather.BOOK_OPEN);
        bookIcon.setIconSize(16);
        bookIcon.getStyleClass().add("accent");

        titleLabel.setText("User Guide");
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13.5px; -fx-font-family: " + FONT_FAMILY_STACK);

        HBox titleBox = new HBox(8.0, bookIcon, titleLabel);
        titleBox.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(titleBox, Priority.ALWAYS);

        FontIcon closeIcon = new FontIcon(Feather.X);
        closeIcon.setIconSize(15);

        closeBtn.setGraphic(closeIcon);
        closeBtn.getStyleClass().addAll("button-outlined", "small");
        closeBtn.setStyle("-fx-padding: 4px 6px;");
        closeBtn.setTooltip(new Tooltip("Close Guide"));
        // Calls the Runnable held when clicked, not when the header is built, so a handler set
        // later still applies.
        closeBtn.setOnAction(e -> {
            if (onCloseAction != null) {
                onCloseAction.run();
            }
        });

        header.getChildren().addAll(titleBox, closeBtn);
        return header;
    }

    /**
     * Updates the guide based on the wizard step index (0-5).
     * @param stepIndex The active step index.
     */
    public void showStep(int stepIndex) {
        // Out-of-range indices are ignored and the current guide stays shown. For example,
        // showStep(6) or showStep(-1) changes nothing.
        if (stepIndex < 0 || stepIndex >= STEP_FILE_PREFIXES.length) {
            return;
        }
        this.currentStepIndex = stepIndex;
        loadCurrentGuide();
    }

    public int getCurrentStepIndex() {
        return currentStepIndex;
    }

    public String getCurrentLanguage() {
        // Always returns "en", whatever switchLanguage was given.
        return "en";
    }

    public void setOnCloseAction(Runnable onCloseAction) {
        this.onCloseAction = onCloseAction;
    }

    /**
     * The lang argument is not read. This re-renders the current step from the same English
     * resource and scrolls back to the top.
     */
    public void switchLanguage(String lang) {
        // Just reload
        loadCurrentGuide();
    }

    /**
     * Rebuilds the content for currentStepIndex. Missing resources and read or render failures
     * appear as a red label in the panel instead of propagating.
     */
    private void loadCurrentGuide() {
        markdownContainer.getChildren().clear();
        // Resets the scroll position so each newly shown step starts at its top.
        scrollPane.setVvalue(0.0);

        // For example, index 1 gives "/guides/step2_schema_en.md". The min clamps to the last
        // prefix, step6_ending.
        String prefix = STEP_FILE_PREFIXES[Math.min(currentStepIndex, STEP_FILE_PREFIXES.length - 1)];
        String resourcePath = "/guides/" + prefix + "_" + "en" + ".md";

        // The leading slash resolves the path from the classpath root. A missing resource yields
        // null, not an exception.
        try (InputStream in = getClass().getResourceAsStream(resourcePath)) {
            if (in == null) {
                Label notFoundLbl = new Label("Guide content not found: " + resourcePath);
                notFoundLbl.setStyle("-fx-text-fill: -color-danger-fg;");
                markdownContainer.getChildren().add(notFoundLbl);
                return;
            }

            // Decodes as UTF-8 no matter what the platform default charset is.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                List<String> lines = new ArrayList<>();
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
                renderMarkdown(lines);
            }
        } catch (Exception ex) {
            // Passing the exception last makes SLF4J log its stack trace, while {} takes the path.
            // Any nodes rendered before a failure stay, and the error label is added below them.
            logger.error("[HELP] Failed to load guide document: {}", resourcePath, ex);
            Label errLbl = new Label("Error reading guide: " + ex.getMessage());
            errLbl.setStyle("-fx-text-fill: -color-danger-fg;");
            markdownContainer.getChildren().add(errLbl);
        }
    }

    /**
     * Single pass over the lines with index i. Every branch must advance i before continue, or the
     * loop never ends. Lines are trimmed before matching, so indentation only counts where the
     * untrimmed line is read. The "> [!" check must come before the plain ">" check, because alert
     * markers also start with ">".
     */
    private void renderMarkdown(List<String> lines) {
        int i = 0;
        while (i < lines.size()) {
            String line = lines.get(i).trim();

            // Blank lines only separate blocks and produce no node.
            if (line.isEmpty()) {
                i++;
                continue;
            }

            // H1 Heading
            if (line.startsWith("# ")) {
                // Drops the "# " marker. "## x" does not match here because its second character
                // is not a space.
                Label h1 = new Label(line.substring(2).trim());
                h1.setWrapText(true);
                h1.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: -color-fg-default; -fx-font-family: " + FONT_FAMILY_STACK);
                markdownContainer.getChildren().add(h1);
                i++;
                continue;
            }

            // H2 Heading
            if (line.startsWith("## ")) {
                Label h2 = new Label(line.substring(3).trim());
                h2.setWrapText(true);
                h2.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: -color-accent-emphasis; -fx-padding: 6px 0 2px 0; -fx-font-family: " + FONT_FAMILY_STACK);
                markdownContainer.getChildren().add(h2);
                i++;
                continue;
            }

            // H3 Heading
            if (line.startsWith("### ")) {
                Label h3 = new Label(line.substring(4).trim());
                h3.setWrapText(true);
                h3.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: -color-fg-muted; -fx-font-family: " + FONT_FAMILY_STACK);
                markdownContainer.getChildren().add(h3);
                i++;
                continue;
            }

            // Separator
            if (line.equals("---") || line.equals("***")) {
                // Only lines that are exactly "---" or "***" after trimming become separators.
                Separator sep = new Separator();
                sep.setPadding(new Insets(4.0, 0.0, 4.0, 0.0));
                markdownContainer.getChildren().add(sep);
                i++;
                continue;
            }

            // GFM Alerts, Quotes
            if (line.startsWith("> [!")) {
                // For example, "> [!tip]" gives endBracket 7, and substring(4, 7).toUpperCase()
                // gives "TIP". With no ']' (index -1) or "> [!]" (index 4), the type falls back to
                // NOTE. Any text after the bracket on the marker line is dropped.
                int endBracket = line.indexOf(']');
                String alertType = endBracket > 4 ? line.substring(4, endBracket).toUpperCase() : "NOTE";

                List<String> alertLines = new ArrayList<>();
                // Skips the marker line, then collects the following lines that start with ">".
                // Each loses its ">" and surrounding spaces, and empty ones are left out.
                i++;
                while (i < lines.size() && lines.get(i).trim().startsWith(">")) {
                    String aLine = lines.get(i).trim().substring(1).trim();
                    if (!aLine.isEmpty()) {
                        alertLines.add(aLine);
                    }
                    i++;
                }
                markdownContainer.getChildren().add(createAlertBox(alertType, alertLines));
                continue;
            }

            // A plain quote renders as a NOTE box. Unlike alerts, empty quote lines are kept and
            // become empty text flows.
            if (line.startsWith(">")) {
                List<String> quoteLines = new ArrayList<>();
                while (i < lines.size() && lines.get(i).trim().startsWith(">")) {
                    quoteLines.add(lines.get(i).trim().substring(1).trim());
                    i++;
                }
                markdownContainer.getChildren().add(createAlertBox("NOTE", quoteLines));
                continue;
            }

            // Bullet List
            if (line.startsWith("- ") || line.startsWith("* ")) {
                // Collects consecutive "- " or "* " items into one block. Any other line ends the
                // list and is handled by the outer loop.
                VBox listBlock = new VBox(4.0);
                while (i < lines.size()) {
                    String itemLine = lines.get(i).trim();
                    if (!itemLine.startsWith("- ") && !itemLine.startsWith("* ") && !itemLine.startsWith("  - ") && !itemLine.startsWith("  * ")) {
                        break;
                    }

                    // Nesting is read from the untrimmed line's indentation
                    boolean isNested = lines.get(i).startsWith("  ");
                    // Removes the marker and the spaces after it. For example, "- **Host** name"
                    // becomes "**Host** name".
                    String rawText = itemLine.replaceFirst("^\\s*[-*]\\s+", "");
                    HBox itemRow = createListItemNode("•", rawText, isNested);
                    listBlock.getChildren().add(itemRow);
                    i++;
                }
                markdownContainer.getChildren().add(listBlock);
                continue;
            }

            // Numbered List
            if (line.matches("^\\d+\\.\\s+.*")) {
                VBox numListBlock = new VBox(4.0);
                while (i < lines.size()) {
                    String itemLine = lines.get(i).trim();
                    if (!itemLine.matches("^\\d+\\.\\s+.*") && !lines.get(i).startsWith("  - ") && !lines.get(i).startsWith("  * ")) {
                        break;
                    }

                    if (itemLine.matches("^\\d+\\.\\s+.*")) {
                        // For example, "12. Run it" has its '.' at index 2, giving prefix "12."
                        // and text "Run it". The source numbers are kept, not renumbered.
                        String numPrefix = itemLine.substring(0, itemLine.indexOf('.') + 1);
                        String rawText = itemLine.substring(itemLine.indexOf('.') + 1).trim();
                        HBox itemRow = createListItemNode(numPrefix, rawText, false);
                        numListBlock.getChildren().add(itemRow);
                    } else {
                        String rawText = itemLine.replaceFirst("^\\s*[-*]\\s+", "");
                        HBox itemRow = createListItemNode("•", rawText, true);
                        numListBlock.getChildren().add(itemRow);
                    }
                    i++;
                }
                markdownContainer.getChildren().add(numListBlock);
                continue;
            }

            // Paragraph
            StringBuilder pBuilder = new StringBuilder(line);
            // Joins lines with single spaces into one paragraph. It stops at a blank line or at
            // any line a block branch above would claim, so the next block is not swallowed.
            i++;
            while (i < lines.size()) {
                String nextLine = lines.get(i).trim();
                if (nextLine.isEmpty() ||
                        nextLine.startsWith("#") ||
                        nextLine.startsWith(">") ||
                        nextLine.startsWith("- ") ||
                        nextLine.startsWith("* ") ||
                        nextLine.matches("^\\d+\\.\\s+.*") ||
                        nextLine.equals("---") || nextLine.equals("***")) {
                    break;
                }
                pBuilder.append(" ").append(nextLine);
                i++;
            }
            // Paragraphs render at 12.5 px in the default foreground colour.
            TextFlow pFlow = parseFormattedText(pBuilder.toString(), "-color-fg-default", 12.5);
            markdownContainer.getChildren().add(pFlow);
        }
    }

    /**
     * Maps the alert type to colours, icon and header text. CAUTION shares WARNING's look and
     * "Warning" header, and any unknown type gets the NOTE style. Each text line becomes its own
     * flow, so quoted lines are not joined.
     */
    private Node createAlertBox(String type, List<String> textLines) {
        VBox box = new VBox(6.0);
        box.setPadding(new Insets(10.0, 12.0, 10.0, 12.0));
        box.getStyleClass().add("card");

        String borderColor;
        String bgColor;
        String fgColor;
        Feather iconType;
        String headerLabel;

        switch (type) {
            case "TIP":
                borderColor = "-color-success-emphasis";
                bgColor = "-color-success-subtle";
                fgColor = "-color-success-fg";
                iconType = Feather.CHECK_CIRCLE;
                headerLabel = "Tip";
                break;
            case "IMPORTANT":
                borderColor = "-color-danger-emphasis";
                bgColor = "-color-danger-subtle";
                fgColor = "-color-danger-fg";
                iconType = Feather.ALERT_OCTAGON;
                headerLabel = "Important";
                break;
            case "WARNING":
            case "CAUTION":
                borderColor = "-color-warning-emphasis";
                bgColor = "-color-warning-subtle";
                fgColor = "-color-warning-fg";
                iconType = Feather.ALERT_TRIANGLE;
                headerLabel = "Warning";
                break;
            case "NOTE":
            default:
                borderColor = "-color-accent-emphasis";
                bgColor = "-color-accent-subtle";
                fgColor = "-color-accent-fg";
                iconType = Feather.INFO;
                headerLabel = "Note";
                break;
        }

        // The 3 px left border, against 1 px elsewhere, marks the box as a callout in its type
        // colour.
        box.setStyle("-fx-background-color: " + bgColor + "; -fx-border-color: " + borderColor + "; -fx-border-width: 1px 1px 1px 3px; -fx-border-radius: 4px; -fx-background-radius: 4px;");

        FontIcon icon = new FontIcon(iconType);
        icon.setIconSize(14);
        // Appended, because setIconSize keeps the icon font in the style.
        icon.setStyle(icon.getStyle() + " -fx-icon-color: " + fgColor + ";");

        Label badge = new Label(headerLabel);
        badge.setStyle("-fx-font-weight: bold; -fx-font-size: 11px; -fx-text-fill: " + fgColor + ";");

        HBox titleRow = new HBox(6.0, icon, badge);
        titleRow.setAlignment(Pos.CENTER_LEFT);
        box.getChildren().add(titleRow);

        for (String tLine : textLines) {
            TextFlow tf = parseFormattedText(tLine, "-color-fg-default", 12.0);
            box.getChildren().add(tf);
        }

        return box;
    }

    /**
     * Builds one row: a bullet or number label, then wrapped text. Nested rows get a 16 px left
     * indent, and the label's 14 px minimum width keeps the text column aligned.
     */
    private HBox createListItemNode(String bulletSymbol, String text, boolean isNested) {
        HBox row = new HBox(6.0);
        row.setAlignment(Pos.TOP_LEFT);

        if (isNested) {
            row.setPadding(new Insets(0.0, 0.0, 0.0, 16.0));
        }

        Label bullet = new Label(bulletSymbol);
        bullet.setStyle("-fx-font-weight: bold; -fx-text-fill: -color-accent-emphasis; -fx-min-width: 14px; -fx-font-size: 11px; -fx-padding: 1px 0 0 0;");

        TextFlow contentFlow = parseFormattedText(text, "-color-fg-default", 12.5);
        // Growing the flow lets it take the row's remaining width, so long items wrap instead of
        // overflowing.
        HBox.setHgrow(contentFlow, Priority.ALWAYS);

        row.getChildren().addAll(bullet, contentFlow);
        return row;
    }

    /**
     * Turns each span into a Text node. Code spans use a monospace stack one point smaller (12.5
     * becomes 11.5 px), bold and in the accent colour. Other spans take their size and weight from
     * Font.font and their colour and italics from CSS.
     */
    private TextFlow parseFormattedText(String text, String defaultColor, double fontSize) {
        TextFlow flow = new TextFlow();
        flow.setStyle("-fx-line-spacing: 2px; -fx-font-family: " + FONT_FAMILY_STACK);

        List<TextSpan> spans = parseInlineMarkdown(text);
        for (TextSpan span : spans) {
            Text t = new Text(span.text);
            if (span.isCode) {
                t.setStyle("-fx-font-family: 'JetBrains Mono', 'Fira Code', 'Consolas', monospace; -fx-font-size: " + (fontSize - 1.0) + "px; -fx-fill: -color-accent-fg; -fx-font-weight: bold;");
            } else {
                t.setFont(Font.font("System", span.isBold ? FontWeight.BOLD : FontWeight.NORMAL, fontSize));
                if (span.isItalic) {
                    t.setStyle("-fx-font-style: italic; -fx-fill: " + defaultColor + ";");
                } else {
                    t.setStyle("-fx-fill: " + defaultColor + ";");
                }
            }
            flow.getChildren().add(t);
        }
        return flow;
    }

    /**
     * One run of inline text. As parseInlineMarkdown builds them, at most one of the three flags
     * is true.
     */
    private static class TextSpan {
        final String text;
        final boolean isBold;
        final boolean isItalic;
        final boolean isCode;

        TextSpan(String text, boolean isBold, boolean isItalic, boolean isCode) {
            this.text = text;
            this.isBold = isBold;
            this.isItalic = isItalic;
            this.isCode = isCode;
        }
    }

    /**
     * Scans left to right, testing backtick, then "**", then "*" at each position. Spans do not
     * nest: the first matching closer ends a span, and markers inside a code span stay literal.
     * For example, "Run `ls` **now**" gives "Run ", code "ls", " " and bold "now".
     */
    private List<TextSpan> parseInlineMarkdown(String input) {
        List<TextSpan> spans = new ArrayList<>();
        int len = input.length();
        int idx = 0;
        StringBuilder buf = new StringBuilder();

        while (idx < len) {
            if (input.charAt(idx) == '`') {
                // Flushes pending plain text before each styled span so spans keep their source
                // order.
                if (buf.length() > 0) {
                    spans.add(new TextSpan(buf.toString(), false, false, false));
                    buf.setLength(0);
                }
                int closeIdx = input.indexOf('`', idx + 1);
                if (closeIdx != -1) {
                    spans.add(new TextSpan(input.substring(idx + 1, closeIdx), false, false, true));
                    idx = closeIdx + 1;
                    continue;
                }
                // A backtick with no closer is kept as a literal character.
                buf.append('`');
                idx++;
                continue;
            }

            if (idx + 1 < len && input.charAt(idx) == '*' && input.charAt(idx + 1) == '*') {
                if (buf.length() > 0) {
                    spans.add(new TextSpan(buf.toString(), false, false, false));
                    buf.setLength(0);
                }
                int closeIdx = input.indexOf("**", idx + 2);
                if (closeIdx != -1) {
                    spans.add(new TextSpan(input.substring(idx + 2, closeIdx), true, false, false));
                    idx = closeIdx + 2;
                    continue;
                }
                // An unclosed "**" stays as literal text. The scan goes on after it, so a later
                // single '*' can still open italics.
                buf.append("**");
                idx += 2;
                continue;
            }

            if (input.charAt(idx) == '*') {
                if (buf.length() > 0) {
                    spans.add(new TextSpan(buf.toString(), false, false, false));
                    buf.setLength(0);
                }
                int closeIdx = input.indexOf('*', idx + 1);
                if (closeIdx != -1) {
                    spans.add(new TextSpan(input.substring(idx + 1, closeIdx), false, true, false));
                    idx = closeIdx + 1;
                    continue;
                }
                // A lone '*' with no closer is literal, so a line like "a * b" renders unchanged.
                buf.append('*');
                idx++;
                continue;
            }

            buf.append(input.charAt(idx));
            idx++;
        }

        // Adds any trailing plain text. Empty input returns an empty list, giving an empty
        // TextFlow.
        if (buf.length() > 0) {
            spans.add(new TextSpan(buf.toString(), false, false, false));
        }

        return spans;
    }
}
