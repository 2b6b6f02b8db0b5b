/*
 * Converts a FullProfileConfig to XML and back, using DOM to build the tree and a Transformer to
 * print it with two-space indentation. Writing goes through text, list and connection, which mark
 * nulls with a null="true" attribute. Reading goes through read, items and first, which look only
 * at direct children and fall back to the value a freshly built config already holds. The two
 * sides must use the same tag names, since loading matches elements by tag and not by position.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.valbetia.dbtools.datasyphon.core.model.ConflictMode;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig;
import com.valbetia.dbtools.datasyphon.core.model.VarcharSemantics;
import com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile;
import com.valbetia.dbtools.datasyphon.core.rule.RuleCondition;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes a whole wizard profile as a .syphon XML file. The created and modified
 * timestamps are left out, so equal settings always give equal text.
 */
public class ProfileXmlManager {

    private ProfileXmlManager() {
    }

    /**
     * Parent directories are created first; a bare file name has no parent and is written in the
     * working directory.
     */
    public static void saveProfile(FullProfileConfig cfg, File f) throws Exception {
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        Files.writeString(f.toPath(), toXmlString(cfg), StandardCharsets.UTF_8);
    }

    public static String toXmlString(FullProfileConfig cfg) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("syphonProfile");
        // The version attribute is written but loadProfile does not check it.
        root.setAttribute("version", "1");
        doc.appendChild(root);

        text(root, "profileName", cfg.getProfileName());
        text(root, "description", cfg.getDescription());
        text(root, "databaseType", name(cfg.getDatabaseType()));
        // A null connection writes no element; on load a missing element gives a default
        // ConnectionConfig, not null.
        connection(root, "source", cfg.getSourceConfig());
        connection(root, "target", cfg.getTargetConfig());
        text(root, "conflictMode", name(cfg.getConflictMode()));
        text(root, "varcharSemantics", name(cfg.getVarcharSemantics()));
        text(root, "copyStructure", String.valueOf(cfg.isCopyStructure()));
        text(root, "copyData", String.valueOf(cfg.isCopyData()));
        text(root, "copyViews", String.valueOf(cfg.isCopyViews()));
        text(root, "copySequences", String.valueOf(cfg.isCopySequences()));
        text(root, "copyTriggers", String.valueOf(cfg.isCopyTriggers()));
        text(root, "copyRoutines", String.valueOf(cfg.isCopyRoutines()));
        text(root, "excludeTablePatterns", cfg.getExcludeTablePatterns());
        list(root, "selectedTables", cfg.getSelectedTableNames());
        list(root, "selectedViews", cfg.getSelectedViews());
        list(root, "selectedSequences", cfg.getSelectedSequences());
        list(root, "selectedTriggers", cfg.getSelectedTriggers());
        list(root, "selectedRoutines", cfg.getSelectedRoutines());

        // The rule profile is dereferenced without a check, so cfg must carry one.
        FilterRuleProfile rules = cfg.getRuleProfile();
        Element r = child(root, "ruleProfile");
        text(r, "profileName", rules.getProfileName());
        text(r, "description", rules.getDescription());
        text(r, "combineOperator", name(rules.getCombineOperator()));
        text(r, "fallbackCopyAll", String.valueOf(rules.isFallbackCopyAll()));
        // The conditions element is always written, even with no conditions, and loads back as an
        // empty list.
        Element conds = child(r, "conditions");
        if (rules.getConditions() != null) {
            for (RuleCondition c : rules.getConditions()) {
                Element ce = child(conds, "condition");
                text(ce, "column", c.getColumnName());
                text(ce, "operator", name(c.getOperator()));
                text(ce, "value", c.getValue());
                text(ce, "priority", String.valueOf(c.getPriority()));
                text(ce, "enabled", String.valueOf(c.isEnabled()));
            }
        }
        Element wheres = child(r, "tableCustomWhere");
        if (rules.getTableCustomWhere() != null) {
            for (Map.Entry<String, String> e : rules.getTableCustomWhere().entrySet()) {
                // The table name goes into an attribute and the WHERE text into the element body,
                // so the text is stored exactly.
                text(wheres, "where", e.getValue()).setAttribute("table", e.getKey());
            }
        }
        // A set has no order of its own; sorted, equal sets give equal text.
        list(r, "excludedTables", rules.getExcludedTables() != null ? new TreeSet<>(rules.getExcludedTables()) : null);

        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // This output key is the indent-width setting understood by the JDK's built-in
        // transformer; without it INDENT gives line breaks with no extra indentation.
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    public static FullProfileConfig loadProfile(File f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // With this feature any file that holds a DOCTYPE fails to parse, so no DTD or entity
        // declarations are processed.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = dbf.newDocumentBuilder().parse(f).getDocumentElement();
        if (!"syphonProfile".equals(root.getTagName())) {
            throw new IllegalArgumentException("Not a DataSyphon profile: " + f);
        }

        // Each read passes the value of this fresh config as fallback, so an element missing from
        // the file leaves that default in place.
        FullProfileConfig cfg = new FullProfileConfig();
        cfg.setProfileName(read(root, "profileName", cfg.getProfileName()));
        cfg.setDescription(read(root, "description", cfg.getDescription()));
        // Enum.valueOf needs the exact constant name; an unknown or wrongly cased name throws
        // IllegalArgumentException and the whole load fails.
        cfg.setDatabaseType(enumOf(DatabaseType.class, read(root, "databaseType", name(cfg.getDatabaseType()))));
        cfg.setSourceConfig(connection(first(root, "source")));
        cfg.setTargetConfig(connection(first(root, "target")));
        cfg.setConflictMode(enumOf(ConflictMode.class, read(root, "conflictMode", name(cfg.getConflictMode()))));
        cfg.setVarcharSemantics(enumOf(VarcharSemantics.class, read(root, "varcharSemantics", name(cfg.getVarcharSemantics()))));
        // parseBoolean gives true only for "true" in any case; any other text, including an empty
        // element, gives false.
        cfg.setCopyStructure(Boolean.parseBoolean(read(root, "copyStructure", String.valueOf(cfg.isCopyStructure()))));
        cfg.setCopyData(Boolean.parseBoolean(read(root, "copyData", String.valueOf(cfg.isCopyData()))));
        cfg.setCopyViews(Boolean.parseBoolean(read(root, "copyViews", String.valueOf(cfg.isCopyViews()))));
        cfg.setCopySequences(Boolean.parseBoolean(read(root, "copySequences", String.valueOf(cfg.isCopySequences()))));
        cfg.setCopyTriggers(Boolean.parseBoolean(read(root, "copyTriggers", String.valueOf(cfg.isCopyTriggers()))));
        cfg.setCopyRoutines(Boolean.parseBoolean(read(root, "copyRoutines", String.valueOf(cfg.isCopyRoutines()))));
        cfg.setExcludeTablePatterns(read(root, "excludeTablePatterns", cfg.getExcludeTablePatterns()));
        // items never returns null: a missing list element gives an empty list.
        cfg.setSelectedTableNames(items(root, "selectedTables"));
        cfg.setSelectedViews(items(root, "selectedViews"));
        cfg.setSelectedSequences(items(root, "selectedSequences"));
        cfg.setSelectedTriggers(items(root, "selectedTriggers"));
        cfg.setSelectedRoutines(items(root, "selectedRoutines"));

        Element r = first(root, "ruleProfile");
        FilterRuleProfile rules = new FilterRuleProfile();
        // A file without a ruleProfile element keeps a default FilterRuleProfile.
        if (r != null) {
            rules.setProfileName(read(r, "profileName", rules.getProfileName()));
            rules.setDescription(read(r, "description", rules.getDescription()));
            rules.setCombineOperator(enumOf(FilterRuleProfile.LogicalOperator.class, read(r, "combineOperator", name(rules.getCombineOperator()))));
            rules.setFallbackCopyAll(Boolean.parseBoolean(read(r, "fallbackCopyAll", String.valueOf(rules.isFallbackCopyAll()))));
            for (Element ce : children(first(r, "conditions"), "condition")) {
                // Defaults for a condition with missing parts are a null column, LIKE, an empty
                // value and priority 0; a priority that is not an integer makes parseInt throw.
                RuleCondition c = new RuleCondition(read(ce, "column", null),
                        enumOf(RuleCondition.Operator.class, read(ce, "operator", "LIKE")),
                        read(ce, "value", ""), Integer.parseInt(read(ce, "priority", "0")));
                // A condition without an enabled element stays enabled.
                c.setEnabled(Boolean.parseBoolean(read(ce, "enabled", "true")));
                rules.addCondition(c);
            }
            for (Element we : children(first(r, "tableCustomWhere"), "where")) {
                // Entries go into the profile's own map; a repeated table attribute keeps the last
                // text, and a missing attribute gives the empty-string key that DOM returns.
                rules.getTableCustomWhere().put(we.getAttribute("table"), we.getTextContent());
            }
            // Added into the profile's own set, so entries repeated in the file collapse to one.
            rules.getExcludedTables().addAll(items(r, "excludedTables"));
        }
        cfg.setRuleProfile(rules);
        return cfg;
    }

    /**
     * Every field is written as plain element text, the password included; the port is written
     * even when it is 0.
     */
    private static void connection(Element parent, String tag, ConnectionConfig c) {
        if (c == null) return;
        Element e = child(parent, tag);
        text(e, "databaseType", name(c.getDatabaseType()));
        text(e, "host", c.getHost());
        text(e, "port", String.valueOf(c.getPort()));
        text(e, "database", c.getDatabaseName());
        text(e, "schema", c.getSchemaName());
        text(e, "username", c.getUsername());
        text(e, "password", c.getPassword());
    }

    private static ConnectionConfig connection(Element e) {
        ConnectionConfig c = new ConnectionConfig();
        if (e == null) return c;
        // Missing children keep ConnectionConfig's defaults, such as host "localhost" and port 0.
        c.setDatabaseType(enumOf(DatabaseType.class, read(e, "databaseType", name(c.getDatabaseType()))));
        c.setHost(read(e, "host", c.getHost()));
        // Port text must be an integer, or parseInt throws and the load fails.
        c.setPort(Integer.parseInt(read(e, "port", String.valueOf(c.getPort()))));
        c.setDatabaseName(read(e, "database", c.getDatabaseName()));
        c.setSchemaName(read(e, "schema", c.getSchemaName()));
        c.setUsername(read(e, "username", c.getUsername()));
        c.setPassword(read(e, "password", c.getPassword()));
        return c;
    }

    /**
     * A null enum gives null, which text() writes as null="true" and enumOf reads back as null.
     */
    private static String name(Enum<?> value) {
        return value != null ? value.name() : null;
    }

    private static <E extends Enum<E>> E enumOf(Class<E> type, String value) {
        return value != null ? Enum.valueOf(type, value) : null;
    }

    /**
     * Always appends, so calling it twice with one tag gives two sibling elements.
     */
    private static Element child(Element parent, String tag) {
        Element e = parent.getOwnerDocument().createElement(tag);
        parent.appendChild(e);
        return e;
    }

    /**
     * A null value is written as an empty element marked null="true", so it reads back as null.
     */
    private static Element text(Element parent, String tag, String value) {
        // An empty string is written as an element with no text and no null attribute, so it reads
        // back as "" rather than null.
        Element e = child(parent, tag);
        if (value == null) {
            e.setAttribute("null", "true");
        } else {
            e.setTextContent(value);
        }
        return e;
    }

    /**
     * A null list writes an empty element, which loads as an empty list, so null and empty lists
     * both come back empty.
     */
    private static void list(Element parent, String tag, Iterable<String> values) {
        Element e = child(parent, tag);
        if (values != null) {
            for (String v : values) {
                // A null item is marked null="true", but items reads text only, so it comes back
                // as "".
                text(e, "item", v);
            }
        }
    }

    /**
     * Looks only at direct children, which matters because profileName and description occur both
     * at the root and inside ruleProfile.
     */
    private static Element first(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        // A null parent gives an empty list, so first and items can be chained onto a lookup that
        // found nothing.
        if (parent == null) return out;
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element el && el.getTagName().equals(tag)) {
                out.add(el);
            }
        }
        return out;
    }

    /**
     * Missing element gives the fallback, null="true" gives null, and anything else gives its
     * text: <description/> reads as "" while <description null="true"/> reads as null.
     */
    private static String read(Element parent, String tag, String fallback) {
        Element e = first(parent, tag);
        if (e == null) return fallback;
        return "true".equals(e.getAttribute("null")) ? null : e.getTextContent();
    }

    /**
     * Collects the text of each item child under the first tag element, in file order.
     */
    private static List<String> items(Element parent, String tag) {
        List<String> out = new ArrayList<>();
        for (Element e : children(first(parent, tag), "item")) {
            out.add(e.getTextContent());
        }
        return out;
    }
}
