/*
 * Serializable bean holding one replication profile: name, description and dates, database type,
 * source and target connection settings, conflict and VARCHAR handling, copy toggles, exclusion
 * patterns, per-object selection lists and a filter rule profile. Every field starts with a
 * non-null default from its initializer, which the no-argument constructor relies on. The five
 * list setters, the rule-profile setter and the pattern setter turn null into an empty value,
 * while the other setters store whatever they are given, null included.
 */
package com.valbetia.dbtools.datasyphon.core.model;

import com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class FullProfileConfig implements Serializable {
    /**
     * Kept at 1, so changing field types does not cause a UID mismatch when reading streams
     * written by an earlier form of this class.
     */
    private static final long serialVersionUID = 1L;

    private String profileName = "New Replication Profile";
    private String description = "";
    /**
     * The two dates come from separate now() calls and can differ slightly; no setter here updates
     * lastModifiedDate, so callers must set it themselves.
     */
    private LocalDateTime createdDate = LocalDateTime.now();
    private LocalDateTime lastModifiedDate = LocalDateTime.now();

    /**
     * A new profile defaults to ORACLE, DROP_AND_RECREATE and CHAR semantics.
     */
    private DatabaseType databaseType = DatabaseType.ORACLE;
    private ConnectionConfig sourceConfig = new ConnectionConfig();
    private ConnectionConfig targetConfig = new ConnectionConfig();

    private ConflictMode conflictMode = ConflictMode.DROP_AND_RECREATE;
    private VarcharSemantics varcharSemantics = VarcharSemantics.CHAR;
    private boolean copyStructure = true;
    private boolean copyData = true;
    private boolean copyViews = true;
    private boolean copySequences = true;
    /**
     * Triggers are the only copy toggle that starts false; the other five start true.
     */
    private boolean copyTriggers = false;
    private boolean copyRoutines = true;

    /**
     * Held as one raw string; because the setter maps null to "", an unset value and an empty one
     * look the same.
     */
    private String excludeTablePatterns = "";
    /**
     * Getters hand out these live lists and setters keep the caller's list reference, so changes
     * made through either reach this profile without any copying.
     */
    private List<String> selectedTableNames = new ArrayList<>();
    private List<String> selectedViews = new ArrayList<>();
    private List<String> selectedSequences = new ArrayList<>();
    private List<String> selectedTriggers = new ArrayList<>();
    private List<String> selectedRoutines = new ArrayList<>();

    /**
     * Each profile gets its own FilterRuleProfile instance, so profiles never share rules by
     * default.
     */
    private FilterRuleProfile ruleProfile = new FilterRuleProfile();

    public FullProfileConfig() {}

    public String getProfileName() { return profileName; }
    public void setProfileName(String profileName) { this.profileName = profileName; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public LocalDateTime getCreatedDate() { return createdDate; }
    public void setCreatedDate(LocalDateTime createdDate) { this.createdDate = createdDate; }

    public LocalDateTime getLastModifiedDate() { return lastModifiedDate; }
    public void setLastModifiedDate(LocalDateTime lastModifiedDate) { this.lastModifiedDate = lastModifiedDate; }

    public DatabaseType getDatabaseType() { return databaseType; }
    public void setDatabaseType(DatabaseType databaseType) { this.databaseType = databaseType; }

    public ConnectionConfig getSourceConfig() { return sourceConfig; }
    /**
     * Unlike the list setters, this accepts null, after which getSourceConfig returns null.
     */
    public void setSourceConfig(ConnectionConfig sourceConfig) { this.sourceConfig = sourceConfig; }

    public ConnectionConfig getTargetConfig() { return targetConfig; }
    public void setTargetConfig(ConnectionConfig targetConfig) { this.targetConfig = targetConfig; }

    public ConflictMode getConflictMode() { return conflictMode; }
    public void setConflictMode(ConflictMode conflictMode) { this.conflictMode = conflictMode; }

    public VarcharSemantics getVarcharSemantics() { return varcharSemantics; }
    public void setVarcharSemantics(VarcharSemantics varcharSemantics) { this.varcharSemantics = varcharSemantics; }

    public boolean isCopyStructure() { return copyStructure; }
    public void setCopyStructure(boolean copyStructure) { this.copyStructure = copyStructure; }

    public boolean isCopyData() { return copyData; }
    public void setCopyData(boolean copyData) { this.copyData = copyData; }

    public boolean isCopyViews() { return copyViews; }
    public void setCopyViews(boolean copyViews) { this.copyViews = copyViews; }

    public boolean isCopySequences() { return copySequences; }
    public void setCopySequences(boolean copySequences) { this.copySequences = copySequences; }

    public boolean isCopyTriggers() { return copyTriggers; }
    public void setCopyTriggers(boolean copyTriggers) { this.copyTriggers = copyTriggers; }

    public boolean isCopyRoutines() { return copyRoutines; }
    public void setCopyRoutines(boolean copyRoutines) { this.copyRoutines = copyRoutines; }

    public List<String> getSelectedTableNames() { return selectedTableNames; }
    /**
     * Null becomes a fresh empty list, so getSelectedTableNames never returns null after this
     * call.
     */
    public void setSelectedTableNames(List<String> selectedTableNames) { this.selectedTableNames = selectedTableNames != null ? selectedTableNames : new ArrayList<>(); }

    public List<String> getSelectedViews() { return selectedViews; }
    public void setSelectedViews(List<String> selectedViews) { this.selectedViews = selectedViews != null ? selectedViews : new ArrayList<>(); }

    public List<String> getSelectedSequences() { return selectedSequences; }
    public void setSelectedSequences(List<String> selectedSequences) { this.selectedSequences = selectedSequences != null ? selectedSequences : new ArrayList<>(); }

    public List<String> getSelectedTriggers() { return selectedTriggers; }
    public void setSelectedTriggers(List<String> selectedTriggers) { this.selectedTriggers = selectedTriggers != null ? selectedTriggers : new ArrayList<>(); }

    public List<String> getSelectedRoutines() { return selectedRoutines; }
    public void setSelectedRoutines(List<String> selectedRoutines) { this.selectedRoutines = selectedRoutines != null ? selectedRoutines : new ArrayList<>(); }

    public FilterRuleProfile getRuleProfile() { return ruleProfile; }
    /**
     * Null becomes a new default FilterRuleProfile rather than being stored.
     */
    public void setRuleProfile(FilterRuleProfile ruleProfile) { this.ruleProfile = ruleProfile != null ? ruleProfile : new FilterRuleProfile(); }

    public String getExcludeTablePatterns() { return excludeTablePatterns; }
    public void setExcludeTablePatterns(String excludeTablePatterns) { this.excludeTablePatterns = excludeTablePatterns != null ? excludeTablePatterns : ""; }
}
