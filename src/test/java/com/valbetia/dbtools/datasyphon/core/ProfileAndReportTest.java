/*
 * Tests saving and loading full profiles as XML and rule profiles as JSON, and HTML escaping in
 * the error report. sampleProfile sets many fields to values other than their defaults, including
 * a password with spaces and XML-special characters, a disabled condition and a custom WHERE, so a
 * round trip that drops or alters any of them fails. Each test writes only into a JUnit temporary
 * directory.
 */
package com.valbetia.dbtools.datasyphon.core;

import com.valbetia.dbtools.datasyphon.core.engine.ErrorReportGenerator;
import com.valbetia.dbtools.datasyphon.core.engine.ProfileXmlManager;
import com.valbetia.dbtools.datasyphon.core.model.ConflictMode;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;
import com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig;
import com.valbetia.dbtools.datasyphon.core.model.VarcharSemantics;
import com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile;
import com.valbetia.dbtools.datasyphon.core.rule.RuleCondition;
import com.valbetia.dbtools.datasyphon.core.rule.RuleProfileManager;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ProfileAndReportTest {

    /**
     * Each call returns a new profile, so a test can change one copy and compare it with another
     * built the same way.
     */
    static FullProfileConfig sampleProfile() {
        FullProfileConfig p = new FullProfileConfig();
        p.setProfileName("shop -> shop_copy");
        p.setDatabaseType(DatabaseType.POSTGRESQL);
        p.getSourceConfig().setDatabaseType(DatabaseType.POSTGRESQL);
        p.getSourceConfig().setHost("db1");
        p.getSourceConfig().setPort(5433);
        p.getSourceConfig().setDatabaseName("shop");
        p.getSourceConfig().setSchemaName("public");
        p.getSourceConfig().setUsername("reader");
        // The leading and trailing spaces, angle brackets and ampersand check that the password
        // survives XML escaping and is not trimmed.
        p.getSourceConfig().setPassword(" p<&>w ");
        p.getTargetConfig().setDatabaseType(DatabaseType.POSTGRESQL);
        p.getTargetConfig().setDatabaseName("shop_copy");
        p.setConflictMode(ConflictMode.SKIP_EXISTING);
        p.setVarcharSemantics(VarcharSemantics.AS_IS);
        p.setCopyViews(false);
        p.setCopyTriggers(true);
        // The exclusion patterns are a single string with a space after the comma, and they must
        // come back exactly as written.
        p.setExcludeTablePatterns("TMP_*, LOG?");
        p.setSelectedTableNames(List.of("orders", "customers"));
        p.setSelectedViews(List.of("v_orders"));
        p.setSelectedRoutines(List.of("f_total"));
        FilterRuleProfile rules = new FilterRuleProfile();
        rules.setCombineOperator(FilterRuleProfile.LogicalOperator.OR);
        rules.setFallbackCopyAll(false);
        // This condition is added first, disabled and with priority 2, so the checks after loading
        // expect it at index 0 with enabled still false.
        RuleCondition c = new RuleCondition("RECV_NO", RuleCondition.Operator.LIKE, "%/2026%", 2);
        c.setEnabled(false);
        rules.addCondition(c);
        // IS NULL with an empty value; the operator must survive the round trip even though the
        // value says nothing.
        rules.addCondition(new RuleCondition("CLOSED_AT", RuleCondition.Operator.IS_NULL, "", 1));
        rules.getTableCustomWhere().put("ORDERS", "ID > 5");
        rules.setExcludedTables(Set.of("AUDIT", "LOGS"));
        p.setRuleProfile(rules);
        return p;
    }

    @Test
    void savedProfileLoadsBackWithEverySettingAndEqualSettingsGiveEqualXml(@TempDir Path dir) throws Exception {
        FullProfileConfig original = sampleProfile();
        File file = dir.resolve("shop.syphon").toFile();
        ProfileXmlManager.saveProfile(original, file);

        FullProfileConfig loaded = ProfileXmlManager.loadProfile(file);
        // Comparing the XML text of the original and the loaded profile covers every serialized
        // field at once. The asserts that follow pin values that trimming or escaping could
        // change.
        assertEquals(ProfileXmlManager.toXmlString(original), ProfileXmlManager.toXmlString(loaded));
        assertEquals(" p<&>w ", loaded.getSourceConfig().getPassword());
        assertEquals(5433, loaded.getSourceConfig().getPort());
        assertEquals(ConflictMode.SKIP_EXISTING, loaded.getConflictMode());
        // The selected tables must come back in the order they were set, not sorted.
        assertEquals(List.of("orders", "customers"), loaded.getSelectedTableNames());
        RuleCondition first = loaded.getRuleProfile().getConditions().get(0);
        assertEquals("%/2026%", first.getValue());
        assertFalse(first.isEnabled());
        assertEquals(RuleCondition.Operator.IS_NULL, loaded.getRuleProfile().getConditions().get(1).getOperator());
        assertEquals("ID > 5", loaded.getRuleProfile().getTableCustomWhere().get("ORDERS"));
        assertEquals(Set.of("AUDIT", "LOGS"), loaded.getRuleProfile().getExcludedTables());

        // Built at another moment, the same settings give the same text: timestamps stay out.
        Thread.sleep(5);
        assertEquals(ProfileXmlManager.toXmlString(original), ProfileXmlManager.toXmlString(sampleProfile()));
        FullProfileConfig changed = sampleProfile();
        // The sample never sets the target schema, so changing it must change the XML; this shows
        // that the field is written at all.
        changed.getTargetConfig().setSchemaName("archive");
        assertNotEquals(ProfileXmlManager.toXmlString(original), ProfileXmlManager.toXmlString(changed));
    }

    @Test
    void loadRejectsAFileThatIsNoProfile(@TempDir Path dir) throws Exception {
        File file = dir.resolve("other.xml").toFile();
        // This is well-formed XML, but its root is not a profile, so loading must fail with
        // IllegalArgumentException.
        java.nio.file.Files.writeString(file.toPath(), "<other/>");
        assertThrows(IllegalArgumentException.class, () -> ProfileXmlManager.loadProfile(file));
    }

    @Test
    void errorReportEscapesHtml() {
        // Every text field carries HTML-special characters: angle brackets, double and single
        // quotes, and an ampersand.
        FailedObjectEntry entry = new FailedObjectEntry("<script>alert(1)</script>", "TABLE_DATA", "DATA",
                "value \"x\" & 'y' > limit", "22001", "INSERT INTO t VALUES ('<b>')", 3);
        String html = ErrorReportGenerator.generateHtmlReport("P & Q", "src", "tgt", 10, 2, 1, "00:00:05",
                List.of(entry), null);
        // The raw tag must be gone, and each character must appear as its entity: &lt;, &gt;,
        // &quot;, &amp;, and &#39; for the single quote.
        assertFalse(html.contains("<script>"));
        assertTrue(html.contains("&lt;script&gt;alert(1)&lt;/script&gt;"));
        assertTrue(html.contains("value &quot;x&quot; &amp; &#39;y&#39; &gt; limit"));
        assertTrue(html.contains("VALUES (&#39;&lt;b&gt;&#39;)"));
        // The profile name shown in the report is escaped too.
        assertTrue(html.contains("P &amp; Q"));
    }

    @Test
    void ruleProfileRoundTripsThroughJson(@TempDir Path dir) throws Exception {
        FilterRuleProfile rules = sampleProfile().getRuleProfile();
        // The rules subdirectory does not exist yet, so saving must create it.
        File file = dir.resolve("rules/filter.json").toFile();
        RuleProfileManager.saveProfile(rules, file);

        FilterRuleProfile loaded = RuleProfileManager.loadProfile(file);
        assertEquals(FilterRuleProfile.LogicalOperator.OR, loaded.getCombineOperator());
        assertFalse(loaded.isFallbackCopyAll());
        assertEquals(2, loaded.getConditions().size());
        assertEquals("RECV_NO", loaded.getConditions().get(0).getColumnName());
        assertFalse(loaded.getConditions().get(0).isEnabled());
        assertEquals(2, loaded.getConditions().get(0).getPriority());
        assertEquals(Set.of("AUDIT", "LOGS"), loaded.getExcludedTables());
        // A file that does not exist must raise IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> RuleProfileManager.loadProfile(dir.resolve("none.json").toFile()));
    }
}
