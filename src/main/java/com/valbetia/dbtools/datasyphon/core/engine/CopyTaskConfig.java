/*
 * Holds the settings for one copy task, filled through setters before the task reaches an engine.
 * These are the two connection configurations, a conflict mode, varchar semantics, a filter rule
 * profile, the chosen tables and object names, which kinds of objects to copy, batch and fetch
 * sizes, and the profile the task came from. By default every copy flag is true and the conflict
 * mode is DROP_AND_RECREATE. Nothing is validated, so nulls and non-positive sizes are stored as
 * given.
 */
package com.valbetia.dbtools.datasyphon.core.engine;

import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConflictMode;
import com.valbetia.dbtools.datasyphon.core.model.ConnectionConfig;
import com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig;
import com.valbetia.dbtools.datasyphon.core.model.VarcharSemantics;
import com.valbetia.dbtools.datasyphon.core.rule.FilterRuleProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Complete configuration for a copy task.
 * Holds source, target, conflict mode, rules, selected objects and batch settings.
 */
public class CopyTaskConfig {

    /**
     * Both connection configurations start null, and nothing here checks that they were set.
     */
    private ConnectionConfig sourceConfig;
    private ConnectionConfig targetConfig;
    private ConflictMode conflictMode = ConflictMode.DROP_AND_RECREATE;
    /**
     * Defaults to CHAR; the setter also accepts null.
     */
    private VarcharSemantics varcharSemantics = VarcharSemantics.CHAR;
    private FilterRuleProfile ruleProfile;
    /**
     * Starts as an empty list, but the setter stores its argument as given, so the getter can
     * return null. The getter hands back the stored list itself, so changes made by callers show
     * through.
     */
    private List<TableMetadata> selectedTables = new ArrayList<>();
    private boolean copySchemaStructures = true;
    private boolean copyData = true;
    private boolean copyViews = true;
    private boolean copySequences = true;
    private boolean copyTriggers = true;
    private boolean copyProcedures = true;

    // Selected object names (null until set; setters turn null into an empty list)
    private List<String> selectedViews = null;
    private List<String> selectedSequences = null;
    private List<String> selectedTriggers = null;
    private List<String> selectedRoutines = null;

    // Batch and fetch sizes
    private int batchSize = 1000;
    /**
     * Both default to 1000 and are stored unchecked, so zero or negative values pass through to
     * whatever reads them.
     */
    private int fetchSize = 1000;

    // Profile this task was created from, and its file
    private FullProfileConfig originProfile;
    /**
     * Both start null and are set independently, so a profile can be stored without its file and a
     * file without its profile.
     */
    private File originProfileFile;

    public CopyTaskConfig() {
    }

    public ConnectionConfig getSourceConfig() {
        return sourceConfig;
    }

    public void setSourceConfig(ConnectionConfig sourceConfig) {
        this.sourceConfig = sourceConfig;
    }

    public ConnectionConfig getTargetConfig() {
        return targetConfig;
    }

    public void setTargetConfig(ConnectionConfig targetConfig) {
        this.targetConfig = targetConfig;
    }

    public ConflictMode getConflictMode() {
        return conflictMode;
    }

    public void setConflictMode(ConflictMode conflictMode) {
        this.conflictMode = conflictMode;
    }

    public VarcharSemantics getVarcharSemantics() {
        return varcharSemantics;
    }

    public void setVarcharSemantics(VarcharSemantics varcharSemantics) {
        this.varcharSemantics = varcharSemantics;
    }

    public FilterRuleProfile getRuleProfile() {
        return ruleProfile;
    }

    public void setRuleProfile(FilterRuleProfile ruleProfile) {
        this.ruleProfile = ruleProfile;
    }



    public List<TableMetadata> getSelectedTables() {
        return selectedTables;
    }

    public void setSelectedTables(List<TableMetadata> selectedTables) {
        // No copy is taken, so later changes to the passed list are visible through this config.
        this.selectedTables = selectedTables;
    }

    public boolean isCopySchemaStructures() {
        return copySchemaStructures;
    }

    public void setCopySchemaStructures(boolean copySchemaStructures) {
        this.copySchemaStructures = copySchemaStructures;
    }

    public boolean isCopyData() {
        return copyData;
    }

    public void setCopyData(boolean copyData) {
        this.copyData = copyData;
    }

    // Object copy flags and selections
    public boolean isCopyViews() { return copyViews; }
    public void setCopyViews(boolean copyViews) { this.copyViews = copyViews; }
    public boolean isCopySequences() { return copySequences; }
    public void setCopySequences(boolean copySequences) { this.copySequences = copySequences; }
    public boolean isCopyTriggers() { return copyTriggers; }
    public void setCopyTriggers(boolean copyTriggers) { this.copyTriggers = copyTriggers; }
    public boolean isCopyProcedures() { return copyProcedures; }
    public void setCopyProcedures(boolean copyProcedures) { this.copyProcedures = copyProcedures; }

    public List<String> getSelectedViews() { return selectedViews; }
    /**
     * A null argument becomes a fresh empty list, so once any of these four setters has been
     * called its getter never returns null. For example, setSelectedViews(null) followed by
     * getSelectedViews().size() gives 0.
     */
    public void setSelectedViews(List<String> selectedViews) { this.selectedViews = selectedViews != null ? selectedViews : new ArrayList<>(); }
    public List<String> getSelectedSequences() { return selectedSequences; }
    public void setSelectedSequences(List<String> selectedSequences) { this.selectedSequences = selectedSequences != null ? selectedSequences : new ArrayList<>(); }
    public List<String> getSelectedTriggers() { return selectedTriggers; }
    public void setSelectedTriggers(List<String> selectedTriggers) { this.selectedTriggers = selectedTriggers != null ? selectedTriggers : new ArrayList<>(); }
    public List<String> getSelectedRoutines() { return selectedRoutines; }
    public void setSelectedRoutines(List<String> selectedRoutines) { this.selectedRoutines = selectedRoutines != null ? selectedRoutines : new ArrayList<>(); }

    public int getBatchSize() { return batchSize; }
    /**
     * Like the fetch size, any int is accepted, including 0 or a negative number.
     */
    public void setBatchSize(int batchSize) { this.batchSize = batchSize; }

    public int getFetchSize() { return fetchSize; }
    public void setFetchSize(int fetchSize) { this.fetchSize = fetchSize; }

    public FullProfileConfig getOriginProfile() {
        return originProfile;
    }

    public void setOriginProfile(FullProfileConfig originProfile) {
        this.originProfile = originProfile;
    }

    public File getOriginProfileFile() {
        return originProfileFile;
    }

    public void setOriginProfileFile(File originProfileFile) {
        this.originProfileFile = originProfileFile;
    }
}
