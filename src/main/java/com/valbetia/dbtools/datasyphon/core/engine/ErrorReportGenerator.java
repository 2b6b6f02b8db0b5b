/*
 * Builds one self-contained HTML page as a string: inline CSS, a run summary table, then a
 * numbered table of failed objects. All values pass through esc before they reach the markup, so
 * names, messages and SQL appear as text, not as tags. The method writes nothing to disk; the
 * caller decides where the string goes.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Writes the HTML error report of a run: its summary, then each failed object with its type,
 * phase, message and SQL. Every text from the run is HTML-escaped.
 */
public class ErrorReportGenerator {

    private ErrorReportGenerator() {
    }

    /**
     * failedCount is printed as given and is not derived from failedObjects, so the summary and
     * the table can show different counts if the caller passes different ones.
     */
    public static String generateHtmlReport(String profileName, String sourceDb, String targetDb, long totalRows,
                                            int totalTables, int failedCount, String duration,
                                            List<FailedObjectEntry> failedObjects, File rerunProfileFile) {
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n<html lang=\"en\">\n<head>\n<meta charset=\"UTF-8\">\n")
          .append("<title>DataSyphon Error Report - ").append(esc(profileName)).append("</title>\n")
          .append("<style>body{font-family:sans-serif;margin:24px;color:#1f2328}")
          .append("table{border-collapse:collapse;width:100%}th,td{border:1px solid #d0d7de;padding:6px;text-align:left;vertical-align:top}")
          .append("th{background:#f6f8fa}pre{white-space:pre-wrap;margin:0;font-size:12px}.err{color:#cf222e}</style>\n")
          .append("</head>\n<body>\n")
          .append("<h1>DataSyphon Error Report</h1>\n")
          .append("<p>Generated ").append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).append("</p>\n")
          .append("<h2>Run</h2>\n<table>\n");
        row(sb, "Profile", profileName);
        row(sb, "Source database", sourceDb);
        row(sb, "Target database", targetDb);
        row(sb, "Rows copied", String.valueOf(totalRows));
        row(sb, "Tables selected", String.valueOf(totalTables));
        row(sb, "Failed objects", String.valueOf(failedCount));
        row(sb, "Duration", duration);
        // The rerun row appears only when a rerun profile file is passed.
        if (rerunProfileFile != null) {
            row(sb, "Rerun profile", rerunProfileFile.getAbsolutePath());
        }
        sb.append("</table>\n<h2>Failed objects</h2>\n<table>\n")
          .append("<tr><th>#</th><th>Object</th><th>Type</th><th>Phase</th><th>Error</th><th>SQL</th></tr>\n");
        // A null list still gives the header row, so the page always has a Failed objects table.
        if (failedObjects != null) {
            int i = 1;
            for (FailedObjectEntry e : failedObjects) {
                // Numbering starts at 1 and follows the list order.
                sb.append("<tr><td>").append(i++).append("</td><td>").append(esc(e.getObjectName()))
                  .append("</td><td>").append(esc(e.getObjectType()))
                  .append("</td><td>").append(esc(e.getPhase()))
                  .append("</td><td class=\"err\">").append(esc(e.getErrorMessage()))
                  .append("</td><td><pre>").append(esc(e.getFailedSql())).append("</pre></td></tr>\n");
            }
        }
        sb.append("</table>\n</body>\n</html>\n");
        return sb.toString();
    }

    private static void row(StringBuilder sb, String label, String value) {
        // Only the value is escaped; labels are fixed strings from this class.
        sb.append("<tr><th>").append(label).append("</th><td>").append(esc(value)).append("</td></tr>\n");
    }

    /**
     * Null becomes an empty cell. The ampersand is replaced first so the entities added afterwards
     * are not escaped again: "a<b & c" gives "a&lt;b &amp; c".
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
