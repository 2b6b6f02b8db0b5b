/*
 * Copies selected tables, sequences, routines, views and triggers from a source database to a
 * target over JDBC, as a fixed series of phases inside run(). Sequences come first, then table DDL
 * according to the conflict mode, then constraints and triggers are disabled, rows are copied in
 * committed batches with a row-by-row replay on batch failure, and constraints are re-enabled
 * before routines, views and triggers are created. Every failure lands in the shared failedObjects
 * list, either through handleFailure (which may ask the user) or directly. The cancelled and
 * paused flags can be set from another thread while run() works. When anything failed, a rerun
 * profile and an HTML report are written from that list.
 */
package com.valbetia.dbtools.datasyphon.core.database.common.engine;

import com.valbetia.dbtools.datasyphon.core.database.common.cleaner.DdlCleaner;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialect;
import com.valbetia.dbtools.datasyphon.core.database.common.dialect.DatabaseDialectFactory;
import com.valbetia.dbtools.datasyphon.core.engine.ConnectionManager;
import com.valbetia.dbtools.datasyphon.core.engine.CopyProgressEvent;
import com.valbetia.dbtools.datasyphon.core.engine.CopyTaskConfig;
import com.valbetia.dbtools.datasyphon.core.engine.ErrorReportGenerator;
import com.valbetia.dbtools.datasyphon.core.engine.ErrorResolution;
import com.valbetia.dbtools.datasyphon.core.engine.ErrorResolutionHandler;
import com.valbetia.dbtools.datasyphon.core.engine.ProfileXmlManager;
import com.valbetia.dbtools.datasyphon.core.engine.TableDependencySorter;
import com.valbetia.dbtools.datasyphon.core.metadata.ColumnMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.IndexMetadata;
import com.valbetia.dbtools.datasyphon.core.metadata.TableMetadata;
import com.valbetia.dbtools.datasyphon.core.model.ConflictMode;
import com.valbetia.dbtools.datasyphon.core.model.DatabaseType;
import com.valbetia.dbtools.datasyphon.core.model.FailedObjectEntry;
import com.valbetia.dbtools.datasyphon.core.model.FullProfileConfig;
import com.valbetia.dbtools.datasyphon.core.rule.RuleEngine;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base abstract pipeline executor implementing the entire database-agnostic DB replication pipeline,
 * with hooks for dialect-specific extensions.
 */
public abstract class AbstractCopyEngine implements CopyEngine {

    private static final Logger logger = LoggerFactory.getLogger(AbstractCopyEngine.class);

    /**
     * Read throughout run() for the selections, the conflict mode, the batch and fetch sizes and
     * the connection settings.
     */
    protected final CopyTaskConfig config;
    /**
     * Never null: the constructor substitutes a no-op, so emit() can call it without a check.
     */
    protected final Consumer<CopyProgressEvent> progressListener;
    /**
     * May be null; handleFailure then answers IGNORE for every failure, so the copy runs
     * unattended to the end.
     */
    protected final ErrorResolutionHandler errorResolutionHandler;
    /**
     * Atomic because cancel() is normally called from another thread. The pipeline polls it
     * between objects and on every fetched row, and checkCancellation turns it into an unchecked
     * exception.
     */
    protected final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Polled by waitIfPaused, which is called at the same points as checkCancellation, so a pause
     * takes effect at the next object or row.
     */
    protected final AtomicBoolean paused = new AtomicBoolean(false);
    
    /**
     * Filled by handleFailure, by createIndexesForTable for index errors and by
     * collectRemainingTablesOnCancel. Progress events receive this list itself, while
     * getFailedObjects hands out a copy.
     */
    protected final List<FailedObjectEntry> failedObjects = new ArrayList<>();
    /**
     * Becomes true once the handler answers IGNORE_ALL; from then on handleFailure still records
     * failures but no longer asks the handler.
     */
    protected boolean ignoreAllErrors = false;
    /**
     * Set only after ProfileXmlManager.saveProfile returns without error in
     * autoGenerateRerunProfile; stays null when nothing table-related failed.
     */
    protected File autoSavedRerunProfileFile = null;
    protected File autoSavedErrorReportFile = null;
    /**
     * Cleared before each table's DDL step and set by executeCreateTable to the statement it is
     * about to run, so a failure entry shows the native or the fallback DDL that was tried last.
     */
    protected volatile String lastAttemptedTableDdl = null;
    
    /**
     * Read by autoGenerateRerunProfile for the report duration; while it is 0 the duration is
     * reported as 00:00:00.
     */
    protected long executionStartTime = 0;
    /**
     * Rows copied across all tables in this run; copyTableData receives it as a base so its
     * progress events show a running overall count.
     */
    protected long totalCopiedRows = 0;

    public AbstractCopyEngine(CopyTaskConfig config, Consumer<CopyProgressEvent> progressListener,
                              ErrorResolutionHandler errorResolutionHandler) {
        this.config = config;
        // Substituting a no-op here means every emit() call can go to the listener
        // unconditionally.
        this.progressListener = progressListener != null ? progressListener : (e) -> {};
        this.errorResolutionHandler = errorResolutionHandler;
    }

    @Override
    public void cancel() {
        // Only raises the flag; the running pipeline notices it at its next poll, so a large batch
        // already sent to the target still completes.
        cancelled.set(true);
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused.set(paused);
    }

    @Override
    public boolean isPaused() {
        return paused.get();
    }

    @Override
    public List<FailedObjectEntry> getFailedObjects() {
        // A copy, so callers cannot change the engine's list and see a fixed snapshot even while
        // run() keeps appending.
        return new ArrayList<>(failedObjects);
    }

    @Override
    public File getAutoSavedRerunProfileFile() {
        return autoSavedRerunProfileFile;
    }

    @Override
    public File getAutoSavedErrorReportFile() {
        return autoSavedErrorReportFile;
    }

    protected String getEngineName() {
        // Used only in the STARTED message, so each subclass is named by its own class.
        return getClass().getSimpleName();
    }

    // =========================================================================
    // Main Execution Lifecycle
    // =========================================================================

    @Override
    public void run() {
        // Track execution time
        executionStartTime = System.currentTimeMillis();
        // Kept separately for the finish message; executionStartTime itself is also read by the
        // report generator.
        long startTime = executionStartTime;
        // Reset so a second run() on the same instance does not add to the previous total.
        totalCopiedRows = 0;

        DatabaseDialect sourceDialect = DatabaseDialectFactory.getDialect(config.getSourceConfig().getDatabaseType());
        DatabaseDialect targetDialect = DatabaseDialectFactory.getDialect(config.getTargetConfig().getDatabaseType());

        // Evaluated once per table in the data phase; it supplies the SELECT used to read the
        // table and can mark the table's data as skipped.
        RuleEngine ruleEngine = new RuleEngine(config.getRuleProfile(), sourceDialect);

        emit(new CopyProgressEvent(
                CopyProgressEvent.EventType.STARTED,
                null, 0, 0, 0, 0, 0,
                "Starting " + getEngineName() + " (" + sourceDialect.getDatabaseType().getDisplayName() +
                        " -> " + targetDialect.getDatabaseType().getDisplayName() + ")",
                null));

        // Both connections close when the block ends, even on cancel or failure; the finally
        // clause then closes all pools.
        try (Connection sourceConn = ConnectionManager.getConnection(config.getSourceConfig(), "SourcePool", true);
             Connection targetConn = ConnectionManager.getConnection(config.getTargetConfig(), "TargetPool", false)) {

            // The source is only read, and autocommit keeps each read from holding a transaction
            // open.
            sourceConn.setReadOnly(true);
            sourceConn.setAutoCommit(true);
            // The DDL phases rely on autocommit, so each CREATE, DROP or TRUNCATE takes effect at
            // once; the data phase switches it off and restores it.
            targetConn.setAutoCommit(true);

            // Apply database-specific session settings on the target
            configureSession(targetConn, targetDialect);

            // Perform pre-execution hooks
            preExecutePipeline(sourceConn, targetConn, sourceDialect, targetDialect);

            List<TableMetadata> tables = config.getSelectedTables();
            boolean hasTables = tables != null && !tables.isEmpty();
            boolean hasOtherObjects = config.isCopyViews() || config.isCopySequences()
                    || config.isCopyTriggers() || config.isCopyProcedures();
            // With nothing to do, COMPLETED is emitted and the method returns; the finally clause
            // still closes the pools.
            if (!hasTables && !hasOtherObjects) {
                emit(new CopyProgressEvent(CopyProgressEvent.EventType.COMPLETED, null, 0, 0, 0, 0, 0, "No objects selected for copy.", null, 1.0, "No objects selected", failedObjects));
                return;
            }

            // 1. Resolve Table Dependency Graph to establish the insertion order
            List<TableMetadata> sortedTables;
            if (hasTables) {
                emit(CopyProgressEvent.log("Sorting " + tables.size() + " tables based on Foreign Key dependencies..."));
                // Parents come before children, so inserts respect foreign keys even where
                // disabling constraints had no effect.
                sortedTables = TableDependencySorter.sortForInsert(tables);
            } else {
                sortedTables = Collections.emptyList();
            }

            String sourceSchema = config.getSourceConfig().getSchemaName();
            String targetSchema = config.getTargetConfig().getSchemaName();

            // Total step count used for overall progress reporting
            int ddlSteps = config.isCopySchemaStructures() ? sortedTables.size() : 0;
            int dataSteps = config.isCopyData() ? sortedTables.size() : 0;
            int viewSteps = config.isCopyViews() ? (config.getSelectedViews() != null ? config.getSelectedViews().size() : 0) : 0;
            int seqSteps = config.isCopySequences() ? (config.getSelectedSequences() != null ? config.getSelectedSequences().size() : 0) : 0;
            int trgSteps = config.isCopyTriggers() ? (config.getSelectedTriggers() != null ? config.getSelectedTriggers().size() : 0) : 0;
            int procSteps = config.isCopyProcedures() ? (config.getSelectedRoutines() != null ? config.getSelectedRoutines().size() : 0) : 0;
            int totalActions = Math.max(1, ddlSteps + dataSteps + viewSteps + seqSteps + trgSteps + procSteps);
            // A one-element array, so the helper methods can advance the same counter that run()
            // reads.
            int[] completedActions = {0};

            // --- 2. Copy Standalone Sequences ---
            if (config.isCopySequences() && !cancelled.get()) {
                // Runs before table DDL, so the sequences already exist on the target when the
                // tables are created.
                copySequences(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, completedActions, totalActions);
            }

            // --- 3. Copy Table Schema DDLs ---
            if (config.isCopySchemaStructures() && !cancelled.get()) {
                // Progress at this point is completedActions over totalActions, which covers the
                // sequences just created.
                emit(new CopyProgressEvent(CopyProgressEvent.EventType.SCHEMA_STEP, null, 0, sortedTables.size(), 0, 0, 0, "Preparing Schema and table definitions on Target (" + config.getConflictMode().getDescription() + ")...", null, (double)completedActions[0] / totalActions, "Preparing Schema", failedObjects));

                for (int i = 0; i < sortedTables.size(); i++) {
                    // A cancel seen here records this table and the rest, so the rerun profile
                    // covers them.
                    if (cancelled.get()) collectRemainingTablesOnCancel(i - 1, sortedTables);
                    // Called after the collection above, so the unchecked exception leaves run()
                    // with the remaining tables already recorded. For example, a cancel seen at i
                    // = 3 records tables 3 through the end.
                    checkCancellation();
                    waitIfPaused();

                    TableMetadata table = sortedTables.get(i);
                    String tableName = table.getTableName();
                    String actionMsg = "Creating DDL (" + (i + 1) + "/" + sortedTables.size() + "): " + tableName;
                    double p = (double) completedActions[0] / totalActions;
                    emit(new CopyProgressEvent(CopyProgressEvent.EventType.SCHEMA_STEP, tableName, i + 1, sortedTables.size(), 0, 0, totalCopiedRows, actionMsg, null, p, actionMsg, failedObjects));

                    // Checked before the try, and checkTableExists swallows every error as false,
                    // so an unreachable table is treated as missing.
                    boolean existsOnTarget = checkTableExists(targetConn, targetSchema, tableName);
                    try {
                        lastAttemptedTableDdl = null;
                        
                        // A failed DROP is only logged, and CREATE is still attempted; if the old
                        // table remains, that CREATE usually fails and goes to handleFailure.
                        if (config.getConflictMode() == ConflictMode.DROP_AND_RECREATE) {
                            if (existsOnTarget) {
                                try (Statement stmt = targetConn.createStatement()) {
                                    stmt.execute(targetDialect.getDropTableSql(targetSchema, tableName));
                                    emit(CopyProgressEvent.log("Dropped table on target: " + tableName));
                                } catch (SQLException ex) {
                                    emit(CopyProgressEvent.log("Notice: Drop table " + tableName + ": " + ex.getMessage()));
                                }
                            }
                            // Always (re)create the table in this mode
                            executeCreateTable(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, table);
                        } else if (config.getConflictMode() == ConflictMode.TRUNCATE_ONLY) {
                            // In this mode the table is truncated here only when no data phase
                            // follows; otherwise the data phase truncates it just before
                            // inserting, so the rows stay cleared until new ones arrive.
                            if (existsOnTarget) {
                                if (!config.isCopyData()) {
                                    try (Statement stmt = targetConn.createStatement()) {
                                        stmt.execute(targetDialect.getTruncateTableSql(targetSchema, tableName));
                                        emit(CopyProgressEvent.log("Truncated table on target: " + tableName));
                                    } catch (SQLException e) {
                                        emit(CopyProgressEvent.log("Warning during truncate " + tableName + ": " + e.getMessage()));
                                    }
                                } else {
                                    emit(CopyProgressEvent.log("Table exists on target (will be truncated in data phase): " + tableName));
                                }
                            } else {
                                // Force create if it doesn't exist!
                                emit(CopyProgressEvent.log("Table not found on target, creating table: " + tableName));
                                executeCreateTable(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, table);
                            }
                        } else if (config.getConflictMode() == ConflictMode.SKIP_EXISTING) {
                            // Existing tables keep their structure and rows; the data phase
                            // inserts into them without clearing. A conflict mode other than the
                            // three checked here creates nothing.
                            if (existsOnTarget) {
                                emit(CopyProgressEvent.log("Table already exists on target (Skipping DDL): " + tableName));
                            } else {
                                // Force create if it doesn't exist!
                                emit(CopyProgressEvent.log("Table not found on target, creating table: " + tableName));
                                executeCreateTable(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, table);
                            }
                        }

                        // Indexes are created here only when the data phase is skipped;
                        // otherwise they are created after each table's data copy.
                        if (!config.isCopyData()) {
                            createIndexesForTable(targetConn, targetDialect, targetSchema, table);
                        }

                        // With autocommit on, each statement is already committed; a commit is
                        // needed only when the session runs with autocommit off.
                        if (!targetConn.getAutoCommit()) {
                            targetConn.commit();
                        }
                    } catch (Exception e) {
                        // Rollback errors are ignored, so the failure that is reported is the DDL
                        // error rather than a follow-up one.
                        try { if (!targetConn.getAutoCommit()) targetConn.rollback(); } catch (SQLException ex) {}
                        
                        // SQLState is filled only for SQLException. The SQL shown is the last DDL
                        // that executeCreateTable tried, or null when the failure happened before
                        // any DDL was built.
                        FailedObjectEntry entry = new FailedObjectEntry(tableName, "TABLE_DDL", "DDL", e.getMessage(), (e instanceof SQLException ? ((SQLException)e).getSQLState() : null), lastAttemptedTableDdl, 0);
                        ErrorResolution res = handleFailure(entry);
                        // handleFailure has already recorded table i, so collection starts after
                        // it; the finally below still counts this table.
                        if (res == ErrorResolution.CANCEL) {
                            cancelled.set(true);
                            collectRemainingTablesOnCancel(i, sortedTables);
                            break;
                        }
                    } finally {
                        // Counted whether the table succeeded, failed or ended the loop, so the
                        // progress fraction keeps moving.
                        completedActions[0]++;
                    }
                }
            }

            // --- 4. Temporarily disable Constraints and Triggers on Target ---
            boolean constraintsDisabled = false;
            // Also runs when only structure is copied, and is marked done even if
            // disableConstraints only logged a warning, so re-enabling is always attempted for the
            // same tables.
            if (!sortedTables.isEmpty() && !cancelled.get()) {
                disableConstraints(targetConn, targetDialect, targetSchema, sortedTables);
                constraintsDisabled = true;
            }

            // --- 5. Copy Data rows in batches ---
            if (config.isCopyData() && !cancelled.get()) {
                // Each batch commits on its own in executeBatchWithFallback, so a failure loses at
                // most the current batch.
                targetConn.setAutoCommit(false);
                try {
                    emit(new CopyProgressEvent(CopyProgressEvent.EventType.DATA_STEP, null, 0, sortedTables.size(), 0, 0, totalCopiedRows, "Starting batch data copy with Rule Engine filters...", null, (double)completedActions[0] / totalActions, "Data Copy Phase", failedObjects));

                    for (int i = 0; i < sortedTables.size(); i++) {
                        if (cancelled.get()) collectRemainingTablesOnCancel(i - 1, sortedTables);
                        checkCancellation();
                        waitIfPaused();

                        TableMetadata table = sortedTables.get(i);
                        int tableIndex = i + 1;
                        RuleEngine.EvaluationResult eval = ruleEngine.evaluateTable(table);

                        String currentAction = "Copying Data (" + tableIndex + "/" + sortedTables.size() + "): " + table.getTableName();
                        double p = (double) completedActions[0] / totalActions;
                        emit(new CopyProgressEvent(CopyProgressEvent.EventType.TABLE_STARTED, table.getTableName(), tableIndex, sortedTables.size(), 0, table.getEstimatedRowCount(), totalCopiedRows, "Table " + tableIndex + "/" + sortedTables.size() + " [" + table.getTableName() + "]: " + eval.getMatchedReason(), null, p, currentAction, failedObjects));

                        // The continue skips the try/finally below, so the action is counted here
                        // by hand.
                        if (eval.isSkipData()) {
                            emit(CopyProgressEvent.log("Skipping data for " + table.getTableName() + " (" + eval.getMatchedReason() + ")"));
                            // Continue to create indexes for schema even when data is skipped
                            createIndexesForTable(targetConn, targetDialect, targetSchema, table);
                            completedActions[0]++;
                            continue;
                        }
                        
                        // Existing target rows are cleared right before inserting
                        boolean shouldTruncate = (config.getConflictMode() == ConflictMode.TRUNCATE_ONLY) ||
                                (!config.isCopySchemaStructures() && config.getConflictMode() == ConflictMode.DROP_AND_RECREATE);
                        if (shouldTruncate) {
                            try {
                                if (checkTableExists(targetConn, targetSchema, table.getTableName())) {
                                    try (Statement stmt = targetConn.createStatement()) {
                                        try {
                                            // Runs inside the data-phase transaction, so each step
                                            // commits right away. If TRUNCATE is rejected, the
                                            // transaction is rolled back (some targets refuse every
                                            // later statement in it) and a plain DELETE of all rows
                                            // is tried instead.
                                            stmt.execute(targetDialect.getTruncateTableSql(targetSchema, table.getTableName()));
                                            // Commits at once, so the truncate is not undone by a
                                            // rollback from a later failed batch.
                                            if (!targetConn.getAutoCommit()) targetConn.commit();
                                            emit(CopyProgressEvent.log("Truncated table on target: " + table.getTableName()));
                                        } catch (SQLException truncEx) {
                                            logger.warn("TRUNCATE failed on {}, falling back to DELETE: {}", table.getTableName(), truncEx.getMessage());
                                            // The rollback clears the failed TRUNCATE from the
                                            // open transaction before the DELETE runs in a fresh
                                            // one.
                                            if (!targetConn.getAutoCommit()) targetConn.rollback();
                                            stmt.execute("DELETE FROM " + targetDialect.qualify(targetSchema, table.getTableName()));
                                            if (!targetConn.getAutoCommit()) targetConn.commit();
                                            emit(CopyProgressEvent.log("Deleted existing rows from table on target (fallback): " + table.getTableName()));
                                        }
                                    }
                                } else if (!config.isCopySchemaStructures()) {
                                    // Safety check if table doesn't exist but Schema DDL was skipped
                                    emit(CopyProgressEvent.log("Table not found on target, creating table: " + table.getTableName()));
                                    executeCreateTable(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, table);
                                    if (!targetConn.getAutoCommit()) targetConn.commit();
                                }
                            } catch (Exception e) {
                                // Cleanup errors are only logged; the copy still runs, and any
                                // error it then meets is recorded as the table's failure.
                                emit(CopyProgressEvent.log("Warning during table cleanup on " + table.getTableName() + ": " + e.getMessage()));
                            }
                        }

                        try {
                            // completedActions[0] is passed by value, so every batch event for
                            // this table shows the same overall fraction.
                            long copiedInTable = copyTableData(sourceConn, targetConn, sourceDialect, targetDialect, table, eval, targetSchema, tableIndex, sortedTables.size(), totalCopiedRows, completedActions[0], totalActions);
                            totalCopiedRows += copiedInTable;
                            
                            // Delayed index creation after the table's data copy is completed
                            createIndexesForTable(targetConn, targetDialect, targetSchema, table);

                            // Adds 1 because the finally below has not yet counted this table. For
                            // example, 5 done out of 20 reports 6/20 = 0.3.
                            emit(new CopyProgressEvent(CopyProgressEvent.EventType.TABLE_COMPLETED, table.getTableName(), tableIndex, sortedTables.size(), copiedInTable, table.getEstimatedRowCount(), totalCopiedRows, "Completed [" + table.getTableName() + "] (" + copiedInTable + " rows copied)", null, (double)(completedActions[0] + 1) / totalActions, currentAction, failedObjects));
                        } catch (Exception e) {
                            // TableDataCopyException carries the exact SQL that failed, such as
                            // the SELECT or the failing row's INSERT with its parameters; any
                            // other error falls back to the bare INSERT target.
                            String sqlState = null;
                            String failedSql;
                            if (e instanceof TableDataCopyException tde) {
                                failedSql = tde.getFailedSql();
                                sqlState = tde.getSQLState();
                            } else {
                                failedSql = "INSERT INTO " + targetDialect.qualify(targetSchema, table.getTableName());
                                if (e instanceof SQLException sqle) {
                                    sqlState = sqle.getSQLState();
                                }
                            }
                            // The row figure is the run's overall total so far, not the rows
                            // copied into this table.
                            FailedObjectEntry entry = new FailedObjectEntry(table.getTableName(), "TABLE_DATA", "DATA", e.getMessage(), sqlState, failedSql, totalCopiedRows);
                            // A cancel inside the table's copy was already confirmed by the user,
                            // so it is recorded without asking again.
                            if (cancelled.get()) {
                                // Added without handleFailure, so no prompt appears; collection
                                // starts after i because this entry already covers table i.
                                failedObjects.add(entry);
                                collectRemainingTablesOnCancel(i, sortedTables);
                                break;
                            }
                            ErrorResolution res = handleFailure(entry);
                            if (res == ErrorResolution.CANCEL) {
                                cancelled.set(true);
                                collectRemainingTablesOnCancel(i, sortedTables);
                                break;
                            }
                        } finally {
                            // Counted on success, failure and break alike.
                            completedActions[0]++;
                        }
                    }
                } finally {
                    // Any rows still pending are committed, and autocommit is restored for the
                    // later DDL phases; both errors are ignored so cleanup continues.
                    try { if (!targetConn.getAutoCommit()) targetConn.commit(); } catch (SQLException e) {}
                    try { targetConn.setAutoCommit(true); } catch (SQLException e) {}
                    // A cancel may leave this phase by the exception of checkCancellation, which
                    // skips step 6, so what step 4 disabled is re-enabled here.
                    if (cancelled.get() && constraintsDisabled) {
                        enableConstraints(targetConn, targetDialect, targetSchema, sortedTables);
                        // Cleared so the later re-enable step does not run a second time.
                        constraintsDisabled = false;
                    }
                }
            }

            // --- 6. Re-enable Constraints and Triggers on Target ---
            if (constraintsDisabled) {
                // Also reached after a cancel, so the target never keeps them disabled.
                enableConstraints(targetConn, targetDialect, targetSchema, sortedTables);
            }

            // --- 7. Copy Other Schema objects (Views, Routines, Triggers) ---
            if ((config.isCopyViews() || config.isCopySequences() || config.isCopyTriggers() || config.isCopyProcedures()) && !cancelled.get()) {
                // Sequences were handled in the sequence phase; this call covers routines, views
                // and triggers, in that order.
                copyOtherSchemaObjects(sourceConn, targetConn, sourceDialect, targetDialect, targetSchema, completedActions, totalActions, totalCopiedRows);
            }

            // Perform post-execution hooks
            postExecutePipeline(sourceConn, targetConn, sourceDialect, targetDialect);

            // Written whenever anything failed, including index failures. autoGenerateRerunProfile
            // writes nothing unless a table entry is present.
            if (!failedObjects.isEmpty()) {
                autoGenerateRerunProfile();
            }

            long elapsed = (System.currentTimeMillis() - startTime) / 1000;
            String finishMsg = cancelled.get() ? "Replication process stopped by user. Processed with " + failedObjects.size() + " incomplete objects." :
                    "Database copy finished! Total rows copied: " + totalCopiedRows + " (Elapsed: " + elapsed + "s)";
            // COMPLETED needs both no cancel and an empty failure list. For example, a single
            // failed index turns the whole run into FAILED even though every row was copied.
            CopyProgressEvent.EventType finalType = (!cancelled.get() && failedObjects.isEmpty()) ? CopyProgressEvent.EventType.COMPLETED : CopyProgressEvent.EventType.FAILED;
            emit(new CopyProgressEvent(finalType, null, sortedTables.size(), sortedTables.size(), 0, 0, totalCopiedRows, finishMsg, null, 1.0, "Finished", failedObjects));

        } catch (Exception e) {
            if (cancelled.get()) {
                emit(CopyProgressEvent.log("Copy process was cancelled by user."));
                if (!failedObjects.isEmpty()) {
                    autoGenerateRerunProfile();
                }
                emit(new CopyProgressEvent(CopyProgressEvent.EventType.FAILED, null, 0, 0, 0, 0, totalCopiedRows, "Process cancelled by user.", e, 1.0, "Cancelled", failedObjects));
            } else {
                logger.error("Copy pipeline failed", e);
                if (!failedObjects.isEmpty()) {
                    autoGenerateRerunProfile();
                }
                emit(new CopyProgressEvent(CopyProgressEvent.EventType.FAILED, null, 0, 0, 0, 0, totalCopiedRows, "Execution failed: " + e.getMessage(), e, 1.0, "Failed", failedObjects));
            }
        } finally {
            // Runs after the try-with-resources has closed both connections, and also on the early
            // return for an empty selection.
            ConnectionManager.closeAllPools();
        }
    }

    // =========================================================================
    // Hooks & Helpers implementing Dialect-specific optimizations
    // =========================================================================

    /**
     * Hook called immediately after target connection is opened, to apply dialect session settings.
     */
    protected void configureSession(Connection targetConn, DatabaseDialect targetDialect) throws SQLException {
        // Base implementation does nothing.
    }

    /**
     * Hook executed before the copy pipeline starts.
     */
    protected void preExecutePipeline(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect) throws SQLException {
        // Base implementation does nothing.
    }

    /**
     * Hook executed after the copy pipeline terminates successfully.
     */
    protected void postExecutePipeline(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect) throws SQLException {
        // Base implementation does nothing.
    }

    /**
     * Errors are only logged, not added to failedObjects, so a target that refuses still proceeds
     * to the data copy.
     */
    protected void disableConstraints(Connection targetConn, DatabaseDialect targetDialect, String targetSchema, List<TableMetadata> sortedTables) {
        emit(CopyProgressEvent.log("Disabling foreign keys and triggers temporarily on Target..."));
        try {
            targetDialect.disableConstraintsAndTriggers(targetConn, targetSchema, sortedTables);
            if (!targetConn.getAutoCommit()) {
                targetConn.commit();
            }
        } catch (SQLException e) {
            emit(CopyProgressEvent.log("Warning: Could not disable constraints on target: " + e.getMessage()));
        }
    }

    /**
     * Like disableConstraints, an error here is only logged and does not make the run fail.
     */
    protected void enableConstraints(Connection targetConn, DatabaseDialect targetDialect, String targetSchema, List<TableMetadata> sortedTables) {
        emit(CopyProgressEvent.log("Re-enabling foreign keys and triggers on Target..."));
        try {
            targetDialect.enableConstraintsAndTriggers(targetConn, targetSchema, sortedTables);
            if (!targetConn.getAutoCommit()) {
                targetConn.commit();
            }
        } catch (SQLException e) {
            emit(CopyProgressEvent.log("Warning: Could not re-enable constraints on target: " + e.getMessage()));
        }
    }

    /**
     * Uses the selected names, or every sequence the source dialect lists when the selection is
     * null. A cancel escapes as an unchecked exception, which the SQLException catches here do not
     * catch.
     */
    protected void copySequences(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect,
                               String sourceSchema, String targetSchema, int[] completedActions, int totalActions) {
        try {
            List<String> sequences = config.getSelectedSequences() != null ?
                    config.getSelectedSequences() : sourceDialect.listSequences(sourceConn, sourceSchema);
            int totalSeqs = sequences.size();
            for (int sIdx = 0; sIdx < totalSeqs; sIdx++) {
                checkCancellation();
                waitIfPaused();
                String seq = sequences.get(sIdx);
                String actionMsg = "Creating Sequence (" + (sIdx + 1) + "/" + totalSeqs + "): " + seq;
                emit(new CopyProgressEvent(CopyProgressEvent.EventType.OBJECTS_STEP, seq, sIdx + 1, totalSeqs, 0, 0, 0, actionMsg, null, (double)completedActions[0] / totalActions, actionMsg, failedObjects));
                String currentExecSql = null;
                try {
                    String ddl = sourceDialect.extractObjectDdl(sourceConn, sourceSchema, seq, "SEQUENCE");
                    // Empty DDL or DDL that starts with "--" is skipped quietly: it is counted but
                    // not recorded as a failure.
                    if (ddl != null && !ddl.isBlank() && !ddl.startsWith("--")) {
                        // Schema names are adapted first, and then the text is cleaned for
                        // execution as a single JDBC statement.
                        String adapted = adaptNativeDdl(ddl, sourceSchema, targetSchema);
                        String execSql = DdlCleaner.cleanForJdbc(adapted, "SEQUENCE");
                        currentExecSql = execSql;
                        try (Statement stmt = targetConn.createStatement()) {
                            stmt.execute(execSql);
                            if (!targetConn.getAutoCommit()) targetConn.commit();
                        }
                        emit(CopyProgressEvent.log("Copied Sequence: " + seq));
                    }
                } catch (SQLException e) {
                    FailedObjectEntry entry = new FailedObjectEntry(seq, "SEQUENCE", "OBJECTS", e.getMessage(), e.getSQLState(), currentExecSql, 0);
                    // CANCEL stops the remaining sequences; run() then skips the later phases
                    // because the flag is set.
                    if (handleFailure(entry) == ErrorResolution.CANCEL) {
                        cancelled.set(true);
                        return;
                    }
                } finally {
                    completedActions[0]++;
                }
            }
        } catch (SQLException ex) {
            // A failure to list sequences is only logged, so no sequence is recorded as failed.
            emit(CopyProgressEvent.log("Warning listing sequences: " + ex.getMessage()));
        }
    }

    /**
     * Native DDL is used only when source and target are the same database type; otherwise, or
     * when the native DDL is missing, the target dialect generates it from the metadata. On
     * failure the exception is rethrown, so the caller records the table.
     */
    protected void executeCreateTable(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect,
                                   String sourceSchema, String targetSchema, TableMetadata table) throws SQLException {
        String tableName = table.getTableName();
        String ddl = null;
        
        // If both source and target are the same dialect, try to extract and clean native DDL first
        if (sourceDialect.getDatabaseType() == targetDialect.getDatabaseType()) {
            try {
                String nativeDdl = sourceDialect.extractObjectDdl(sourceConn, sourceSchema, tableName, "TABLE");
                if (nativeDdl != null && !nativeDdl.isBlank() && !nativeDdl.startsWith("--")) {
                    ddl = adaptNativeDdl(nativeDdl, sourceSchema, targetSchema);
                }
            } catch (Exception ex) {
                // Extraction errors are only logged at debug level, and the generated DDL is tried
                // instead.
                logger.debug("Native DDL extraction failed for table {}: {}", tableName, ex.getMessage());
            }
        }
        
        // Fall back to the dialect's generated DDL
        if (ddl == null || ddl.isBlank()) {
            ddl = targetDialect.generateCreateTableDdl(table, targetSchema);
        }
        
        if (ddl != null && !ddl.isBlank()) {
            String execDdl = cleanDdlForJdbc(ddl, "TABLE");
            lastAttemptedTableDdl = execDdl;
            try {
                try (Statement stmt = targetConn.createStatement()) {
                    stmt.execute(execDdl);
                    emit(CopyProgressEvent.log("Created table DDL on target: " + tableName));
                }
            } catch (SQLException e) {
                // If the native DDL failed, retry with the dialect's generated DDL when it differs
                if (sourceDialect.getDatabaseType() == targetDialect.getDatabaseType()) {
                    String fallbackDdl = targetDialect.generateCreateTableDdl(table, targetSchema);
                    // The retry runs only when the generated text differs from the DDL that
                    // already failed, so the same statement is never sent twice.
                    if (fallbackDdl != null && !fallbackDdl.equals(ddl)) {
                        String cleanFallback = cleanDdlForJdbc(fallbackDdl, "TABLE");
                        lastAttemptedTableDdl = cleanFallback;
                        try {
                            try (Statement fallbackStmt = targetConn.createStatement()) {
                                fallbackStmt.execute(cleanFallback);
                                emit(CopyProgressEvent.log("Created table DDL on target (via fallback): " + tableName));
                            }
                            // On success this returns without the warning; if the fallback also
                            // fails, the original error is thrown while lastAttemptedTableDdl
                            // keeps the fallback SQL.
                            return; // Succeeded with fallback!
                        } catch (SQLException fallbackEx) {
                            logger.warn("Fallback DDL creation also failed for {}: {}", tableName, fallbackEx.getMessage());
                        }
                    }
                }
                emit(CopyProgressEvent.log("Warning: Failed to create table DDL for " + tableName + ": " + e.getMessage()));
                throw e;
            }
        } else {
            // No exception is thrown here, so a table with no DDL is not recorded as failed.
            emit(CopyProgressEvent.log("Warning: No DDL could be generated for table: " + tableName));
        }
    }

    /**
     * Drops and recreates each non-primary-key index; errors go straight into failedObjects
     * without asking the user. Indexes with no columns are skipped.
     */
    protected void createIndexesForTable(Connection targetConn, DatabaseDialect targetDialect, String targetSchema, TableMetadata table) {
        if (table.getIndexes() == null || table.getIndexes().isEmpty()) return;
        for (IndexMetadata index : table.getIndexes()) {
            // Skip if columns are null or empty
            if (index.getColumns() == null || index.getColumns().isEmpty()) continue;

            // 1. Check if index columns match primary key columns
            boolean matchesPkColumns = table.getPrimaryKeys() != null && !table.getPrimaryKeys().isEmpty() && index.getColumns().equals(table.getPrimaryKeys());

            // 2. Check if index is primary (usually named "PRIMARY" for MySQL or ending with "_pkey" or starting with "pk_" for standard SQL)
            boolean isPkIndex = index.getName() != null && (
                    "primary".equalsIgnoreCase(index.getName()) ||
                            index.getName().toLowerCase().endsWith("_pkey") ||
                            index.getName().toLowerCase().startsWith("pk_")
            );

            // Primary-key indexes are left to the table DDL. For example, an index on [id] when
            // the key is [id], or one named "orders_pkey", is skipped.
            if (matchesPkColumns || isPkIndex) {
                continue;
            }

            // Drop any existing index first; on failure roll back so the transaction stays usable.
            try {
                // Dropping first lets a rerun, or a table kept by SKIP_EXISTING, receive the index
                // again without a name clash.
                String dropSql = targetDialect.getDropIndexSql(targetSchema, index.getName(), table.getTableName());
                try (Statement stmt = targetConn.createStatement()) {
                    stmt.execute(dropSql);
                    if (!targetConn.getAutoCommit()) {
                        targetConn.commit();
                    }
                }
            } catch (SQLException ignored) {
                try {
                    if (!targetConn.getAutoCommit()) {
                        targetConn.rollback();
                    }
                } catch (SQLException ex) {
                    // Ignore rollback failure
                }
            }

            // Produces, for example, CREATE UNIQUE INDEX followed by the name clause from
            // generateIndexTargetClause, ON the qualified table, and the quoted column list (a,
            // b).
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE ");
            if (index.isUnique()) sb.append("UNIQUE ");
            sb.append(generateIndexTargetClause(targetDialect, targetSchema, index.getName()));
            sb.append(" ON ").append(targetDialect.qualify(targetSchema, table.getTableName())).append(" (");
            for (int k = 0; k < index.getColumns().size(); k++) {
                sb.append(targetDialect.quoteIdentifier(index.getColumns().get(k)));
                if (k < index.getColumns().size() - 1) sb.append(", ");
            }
            sb.append(")");

            String createSql = sb.toString();
            String cleanSql = cleanDdlForJdbc(createSql, "INDEX");
            try (Statement stmt = targetConn.createStatement()) {
                stmt.execute(cleanSql);
                if (!targetConn.getAutoCommit()) targetConn.commit();
                emit(CopyProgressEvent.log("Created index [" + index.getName() + "] on target table: " + table.getTableName()));
            } catch (SQLException ex) {
                // Ensure transaction remains functional if index creation fails
                try {
                    if (!targetConn.getAutoCommit()) {
                        targetConn.rollback();
                    }
                } catch (SQLException ex2) {
                    // Ignore rollback failure
                }
                String warnMsg = "Could not create index [" + index.getName() +
                        "] on " + table.getTableName() + ": " + ex.getMessage();
                emit(CopyProgressEvent.log("Warning: " + warnMsg));
                logger.warn(warnMsg, ex);
                // Recorded directly, so the user is not prompted and cannot cancel here. The INDEX
                // type is also left out of the rerun profile's table list.
                FailedObjectEntry entry = new FailedObjectEntry(index.getName() + " (" + table.getTableName() + ")", "INDEX", "INDEXES", ex.getMessage(), ex.getSQLState(), cleanSql, 0);
                failedObjects.add(entry);
            }
        }
    }

    /**
     * Helper to slot database-specific target clause logic (like MySQL naming without schema).
     */
    protected String generateIndexTargetClause(DatabaseDialect targetDialect, String targetSchema, String indexName) {
        // MySQL and SQL Server index names are per table and take no schema qualifier.
        if (targetDialect.getDatabaseType() == DatabaseType.MYSQL || targetDialect.getDatabaseType() == DatabaseType.SQL_SERVER) {
            return "INDEX " + targetDialect.quoteIdentifier(indexName);
        }
        // Other targets qualify the index name with the schema.
        return "INDEX " + targetDialect.qualify(targetSchema, indexName);
    }

    /**
     * Streams the rows chosen by the rule engine from source to target and returns how many were
     * read. Errors come out as TableDataCopyException carrying the SQL that failed, while a cancel
     * escapes as the unchecked exception from checkCancellation.
     */
    protected long copyTableData(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect,
                              TableMetadata table, RuleEngine.EvaluationResult eval, String targetSchema,
                              int tableIndex, int totalTables, long overallCopiedBefore, int completedActions, int totalActions) throws SQLException {
        String sourceSchema = config.getSourceConfig().getSchemaName();
        // The SELECT comes from the rule evaluation, so any row filters apply to the read itself.
        String selectSql = eval.getSelectQuery(sourceDialect, sourceSchema, table.getTableName());

        emit(CopyProgressEvent.log("Executing Query: " + selectSql));

        List<ColumnMetadata> allCols = table.getColumns();

        // Let subclasses inspect columns for virtual dependencies
        inspectVirtualColumns(sourceConn, targetConn, sourceDialect, targetDialect, table, sourceSchema, targetSchema);

        // Filter out virtual columns
        List<ColumnMetadata> insertCols = allCols.stream()
                .filter(c -> !c.isVirtualColumn())
                .toList();

        // Virtual columns are computed by the target, so they are never inserted; a table made
        // only of them has nothing to copy.
        if (insertCols.isEmpty()) {
            emit(CopyProgressEvent.log("Table " + table.getTableName() + " has only virtual columns. Skipping data copy."));
            return 0;
        }

        // Builds one parameterised INSERT. For example, columns a and b give INSERT INTO
        // <qualified table> (a, b) VALUES (?, ?), with each name quoted by the dialect.
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO ").append(targetDialect.qualify(targetSchema, table.getTableName())).append(" (");
        StringBuilder placeholders = new StringBuilder();
        for (int c = 0; c < insertCols.size(); c++) {
            insertSql.append(targetDialect.quoteIdentifier(insertCols.get(c).getName()));
            placeholders.append("?");
            if (c < insertCols.size() - 1) {
                insertSql.append(", ");
                placeholders.append(", ");
            }
        }
        insertSql.append(") VALUES (").append(placeholders).append(")");

        String insertSqlStr = insertSql.toString();
        long rowCount = 0;
        // Used only to size the row buffer; the flush threshold is effectiveBatchSize below.
        int batchSize = config.getBatchSize() > 0 ? config.getBatchSize() : 1000;
        List<Object[]> currentBatchRows = new ArrayList<>(batchSize);

        // A forward-only, read-only cursor with a fetch size lets a large table stream through
        // without being held in memory.
        try (PreparedStatement selectStmt = sourceConn.prepareStatement(selectSql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
            selectStmt.setFetchSize(config.getFetchSize() > 0 ? config.getFetchSize() : 1000);
            ResultSet rs;
            try {
                rs = selectStmt.executeQuery();
            } catch (SQLException e) {
                // Wrapped so the failure entry shows the SELECT rather than the INSERT.
                throw new TableDataCopyException(e.getMessage(), e.getSQLState(), selectSql, e);
            }
            try (rs) {
                try (PreparedStatement insertStmt = targetConn.prepareStatement(insertSqlStr)) {

                    int[] colIndices = new int[insertCols.size()];
                    for (int i = 0; i < insertCols.size(); i++) {
                        try {
                            // Columns are matched by name; if the result set lacks that name, the
                            // position is used instead, which relies on the SELECT listing columns
                            // in metadata order.
                            colIndices[i] = rs.findColumn(insertCols.get(i).getName());
                        } catch (SQLException ex) {
                            colIndices[i] = i + 1;
                        }
                    }

                    int configuredBatchSize = config.getBatchSize() > 0 ? config.getBatchSize() : 1000;
                    // Caps the number of bound values per batch at about 10000. For example, 20
                    // columns with batch size 1000 give min(1000, max(50, 500)) = 500 rows, and
                    // 300 columns give 10000/300 = 33, raised to the floor of 50.
                    int effectiveBatchSize = Math.min(configuredBatchSize, Math.max(50, 10000 / Math.max(1, insertCols.size())));
                    int batchCount = 0;

                    while (rs.next()) {
                        // Checked on every row, so a cancel stops within one row; rows already
                        // sent in earlier batches stay committed.
                        checkCancellation();
                        waitIfPaused();

                        Object[] rowVals = new Object[insertCols.size()];
                        for (int c = 0; c < insertCols.size(); c++) {
                            Object val = rs.getObject(colIndices[c]);
                            val = sanitizeValueForTarget(targetDialect, val, insertCols.get(c));
                            // Kept alongside the batch so executeBatchWithFallback can replay the
                            // rows one by one with the same values.
                            rowVals[c] = val;
                            bindParameter(insertStmt, c + 1, val, insertCols.get(c));
                        }
                        insertStmt.addBatch();
                        currentBatchRows.add(rowVals);
                        batchCount++;
                        rowCount++;

                        if (batchCount >= effectiveBatchSize) {
                            executeBatchWithFallback(targetConn, insertStmt, insertSqlStr, insertCols, currentBatchRows);
                            currentBatchRows.clear();
                            batchCount = 0;

                            // The same fraction for every batch of this table; only the row counts
                            // move.
                            double overallProgress = (double) completedActions / totalActions;
                            String actionMsg = "Copying Data (" + tableIndex + "/" + totalTables + "): " + table.getTableName();
                            emit(new CopyProgressEvent(CopyProgressEvent.EventType.TABLE_PROGRESS, table.getTableName(), tableIndex, totalTables, rowCount, table.getEstimatedRowCount(), overallCopiedBefore + rowCount, "Copied " + rowCount + " rows...", null, overallProgress, actionMsg, failedObjects));
                        }
                    }
                    // Flushes the last partial batch. For example, 1234 rows with a batch of 500
                    // send 500, 500 and then 234.
                    if (batchCount > 0) {
                        executeBatchWithFallback(targetConn, insertStmt, insertSqlStr, insertCols, currentBatchRows);
                        currentBatchRows.clear();
                    }
                }
            } catch (SQLException e) {
                // Already carries the failing row's SQL and parameters from the fallback, so it is
                // passed on unchanged.
                if (e instanceof TableDataCopyException) {
                    throw e;
                }
                // Other errors in this block come from the insert side, so the INSERT text is
                // attached.
                throw new TableDataCopyException(e.getMessage(), e.getSQLState(), insertSqlStr, e);
            }
        } catch (SQLException e) {
            // Errors from preparing the SELECT or setting the fetch size end here and are given
            // the SELECT text.
            if (e instanceof TableDataCopyException) {
                throw e;
            }
            throw new TableDataCopyException(e.getMessage(), e.getSQLState(), selectSql, e);
        }
        return rowCount;
    }

    /**
     * Lets database engines scan source columns for virtual column definitions.
     * Default is empty.
     */
    protected void inspectVirtualColumns(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect, TableMetadata table, String sourceSchema, String targetSchema) {
        // Empty base
    }

    /**
     * Allow dialects to clamp or transform values before insertion.
     */
    protected Object sanitizeValueForTarget(DatabaseDialect targetDialect, Object val, ColumnMetadata col) {
        return val;
    }

    /**
     * Null is bound with the column's JDBC type. Blobs and Clobs are streamed with their length,
     * and a String goes to a CLOB column as a character stream. Any other value is set with the
     * column type first and, if the driver rejects that, without a type.
     */
    protected void bindParameter(PreparedStatement stmt, int paramIndex, Object val, ColumnMetadata col) throws SQLException {
        if (val == null) {
            stmt.setNull(paramIndex, col.getDataType());
            return;
        }

        if (val instanceof Blob blob) {
            stmt.setBinaryStream(paramIndex, blob.getBinaryStream(), blob.length());
            return;
        }
        if (val instanceof byte[] bytes) {
            stmt.setBytes(paramIndex, bytes);
            return;
        }
        if (val instanceof Clob clob) {
            stmt.setCharacterStream(paramIndex, clob.getCharacterStream(), clob.length());
            return;
        }

        if (val instanceof String str) {
            // The type name check catches CLOB-like columns whose JDBC type code is not
            // Types.CLOB.
            if (col.getTypeName().toUpperCase().contains("CLOB") || col.getDataType() == java.sql.Types.CLOB) {
                stmt.setCharacterStream(paramIndex, new StringReader(str), str.length());
            } else {
                stmt.setString(paramIndex, str);
            }
            return;
        }

        try {
            stmt.setObject(paramIndex, val, col.getDataType());
        } catch (SQLException fallbackEx) {
            stmt.setObject(paramIndex, val);
        }
    }

    /**
     * Runs the pending batch and commits. If the batch fails, it rolls back and replays every
     * buffered row through a fresh statement, then commits once. The first row that still fails
     * rolls back the whole replay and throws with the INSERT text and that row's values. For
     * example, a failure at row 37 of 500 reports FAILED ROW #37 and keeps none of the 500.
     */
    protected void executeBatchWithFallback(Connection targetConn, PreparedStatement insertStmt, String insertSql, List<ColumnMetadata> insertCols, List<Object[]> currentBatchRows) throws SQLException {
        if (currentBatchRows == null || currentBatchRows.isEmpty()) return;
        try {
            insertStmt.executeBatch();
            if (!targetConn.getAutoCommit()) {
                targetConn.commit();
            }
        } catch (SQLException batchEx) {
            try {
                if (!targetConn.getAutoCommit()) {
                    targetConn.rollback();
                }
            } catch (Exception e) {}

            logger.warn("Batch execution encountered driver/database issue ({}), falling back to row-by-row execution for {} rows",
                    batchEx.getMessage(), currentBatchRows.size());

            // A fresh statement, so nothing left over from the failed batch on insertStmt is
            // executed again.
            try (PreparedStatement singleStmt = targetConn.prepareStatement(insertSql)) {
                for (int r = 0; r < currentBatchRows.size(); r++) {
                    Object[] row = currentBatchRows.get(r);
                    for (int c = 0; c < insertCols.size(); c++) {
                        bindParameter(singleStmt, c + 1, row[c], insertCols.get(c));
                    }
                    try {
                        singleStmt.executeUpdate();
                    } catch (SQLException rowEx) {
                        try {
                            if (!targetConn.getAutoCommit()) {
                                // With autocommit off, this also discards the replayed rows before
                                // the failing one, so the batch is all or nothing.
                                targetConn.rollback();
                            }
                        } catch (Exception e) {}

                        StringBuilder sb = new StringBuilder();
                        // Builds a readable entry: the INSERT, then one commented line per column
                        // showing its bound value.
                        sb.append(insertSql).append("\n\n-- [FAILED ROW #").append(r + 1).append(" OF BATCH]:\n-- Parameters: ");
                        for (int c = 0; c < insertCols.size(); c++) {
                            sb.append("\n--   ").append(insertCols.get(c).getName()).append(" = ").append(row[c]);
                        }
                        throw new TableDataCopyException(rowEx.getMessage(), rowEx.getSQLState(), sb.toString(), rowEx);
                    }
                }
                if (!targetConn.getAutoCommit()) {
                    targetConn.commit();
                }
                logger.info("Successfully recovered batch via row-by-row execution ({} rows)", currentBatchRows.size());
            }
        }
    }

    /**
     * Runs routines, then views, then triggers, each only while no cancel is set. Routines come
     * before views and triggers, so objects created later can refer to them.
     */
    protected void copyOtherSchemaObjects(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect,
                                       String targetSchema, int[] completedActions, int totalActions, long totalCopiedRows) {
        String sourceSchema = config.getSourceConfig().getSchemaName();

        if (config.isCopyProcedures() && !cancelled.get()) {
            copyRoutines(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, completedActions, totalActions, totalCopiedRows);
        }

        if (config.isCopyViews() && !cancelled.get()) {
            copyViews(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, completedActions, totalActions, totalCopiedRows);
        }

        if (config.isCopyTriggers() && !cancelled.get()) {
            copyTriggers(sourceConn, targetConn, sourceDialect, targetDialect, sourceSchema, targetSchema, completedActions, totalActions, totalCopiedRows);
        }
    }

    /**
     * Creates each selected routine, or every routine listed by the source dialect. MySQL and SQL
     * Server targets drop both a procedure and a function of that name first and ignore drop
     * errors; other targets have the DDL rewritten to CREATE OR REPLACE.
     */
    protected void copyRoutines(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect,
                             String sourceSchema, String targetSchema, int[] completedActions, int totalActions, long totalCopiedRows) {
        try {
            List<String> routines = config.getSelectedRoutines() != null ?
                    config.getSelectedRoutines() : sourceDialect.listProceduresAndFunctions(sourceConn, sourceSchema);
            int totalRouts = routines.size();
            for (int rIdx = 0; rIdx < totalRouts; rIdx++) {
                String routine = routines.get(rIdx);
                checkCancellation(); waitIfPaused();
                String actionMsg = "Creating Routine (" + (rIdx + 1) + "/" + totalRouts + "): " + routine;
                emit(new CopyProgressEvent(CopyProgressEvent.EventType.OBJECTS_STEP, routine, rIdx + 1, totalRouts, 0, 0, totalCopiedRows, actionMsg, null, (double)completedActions[0] / totalActions, actionMsg, failedObjects));
                String currentExecSql = null;
                try {
                    String ddl = sourceDialect.extractObjectDdl(sourceConn, sourceSchema, routine, "ROUTINE");
                    if (ddl != null && !ddl.isBlank() && !ddl.startsWith("--")) {
                        String adapted = adaptNativeDdl(ddl, sourceSchema, targetSchema);
                        
                        // MySQL and SQL Server targets drop the existing routine first; others use CREATE OR REPLACE
                        if (targetDialect.getDatabaseType() == DatabaseType.MYSQL) {
                            if (targetSchema != null && !targetSchema.isBlank()) {
                                // Switching the catalog makes unqualified names in the routine
                                // body resolve in the target schema; an error here is ignored.
                                try { targetConn.setCatalog(targetSchema); } catch (Exception ex) {}
                            }
                            try (Statement dropStmt = targetConn.createStatement()) {
                                dropStmt.execute("DROP PROCEDURE IF EXISTS " + targetDialect.qualify(targetSchema, routine));
                                dropStmt.execute("DROP FUNCTION IF EXISTS " + targetDialect.qualify(targetSchema, routine));
                            } catch (Exception ex) {}
                        } else if (targetDialect.getDatabaseType() == DatabaseType.SQL_SERVER) {
                            try (Statement dropStmt = targetConn.createStatement()) {
                                dropStmt.execute("DROP PROCEDURE IF EXISTS " + targetDialect.qualify(targetSchema, routine));
                                dropStmt.execute("DROP FUNCTION IF EXISTS " + targetDialect.qualify(targetSchema, routine));
                            } catch (Exception ex) {}
                        } else {
                            adapted = DdlCleaner.ensureCreateOrReplace(adapted, targetDialect.getDatabaseType());
                        }
                        
                        String execSql = DdlCleaner.cleanForJdbc(adapted, "ROUTINE", targetDialect.getDatabaseType());
                        currentExecSql = execSql;
                        try (Statement stmt = targetConn.createStatement()) {
                            stmt.execute(execSql);
                            if (!targetConn.getAutoCommit()) targetConn.commit();
                        }
                        emit(CopyProgressEvent.log("Copied Routine: " + routine));
                    }
                } catch (SQLException e) {
                    FailedObjectEntry entry = new FailedObjectEntry(routine, "ROUTINE", "OBJECTS", e.getMessage(), e.getSQLState(), currentExecSql, 0);
                    // CANCEL ends the routine loop and sets the flag, so copyOtherSchemaObjects
                    // skips views and triggers.
                    if (handleFailure(entry) == ErrorResolution.CANCEL) { cancelled.set(true); return; }
                } finally { completedActions[0]++; }
            }
        } catch (SQLException ex) { emit(CopyProgressEvent.log("Warning listing routines: " + ex.getMessage())); }
    }

    /**
     * Creates each view, or every listed view. A materialized view becomes a plain CREATE OR
     * REPLACE VIEW on MySQL, with any WITH [NO] DATA clause removed; on other targets the existing
     * one is dropped first. Plain views are dropped first on MySQL and SQL Server, and use CREATE
     * OR REPLACE elsewhere.
     */
    protected void copyViews(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect,
                          String sourceSchema, String targetSchema, int[] completedActions, int totalActions, long totalCopiedRows) {
        try {
            List<String> views = config.getSelectedViews() != null ?
                    config.getSelectedViews() : sourceDialect.listViews(sourceConn, sourceSchema);
            int totalViews = views.size();
            for (int vIdx = 0; vIdx < totalViews; vIdx++) {
                String view = views.get(vIdx);
                checkCancellation(); waitIfPaused();
                String actionMsg = "Creating View (" + (vIdx + 1) + "/" + totalViews + "): " + view;
                emit(new CopyProgressEvent(CopyProgressEvent.EventType.OBJECTS_STEP, view, vIdx + 1, totalViews, 0, 0, totalCopiedRows, actionMsg, null, (double)completedActions[0] / totalActions, actionMsg, failedObjects));
                String currentExecSql = null;
                try {
                    String ddl = sourceDialect.extractObjectDdl(sourceConn, sourceSchema, view, "VIEW");
                    if (ddl != null && !ddl.isBlank() && !ddl.startsWith("--")) {
                        // Checked on the original DDL, before adapting it can change the text.
                        boolean isMView = DdlCleaner.isMaterializedView(ddl);
                        String adapted = adaptNativeDdl(ddl, sourceSchema, targetSchema);
                        if (isMView) {
                            if (targetDialect.getDatabaseType() == DatabaseType.MYSQL) {
                                adapted = adapted.replaceAll("(?i)\\bCREATE\\s+MATERIALIZED\\s+VIEW\\b", "CREATE OR REPLACE VIEW");
                                adapted = adapted.replaceAll("(?i)\\bWITH\\s+(?:NO\\s+)?DATA\\b", "");
                            } else {
                                dropExistingMaterializedView(targetConn, targetDialect, targetSchema, view);
                            }
                        } else {
                            if (targetDialect.getDatabaseType() == DatabaseType.MYSQL || targetDialect.getDatabaseType() == DatabaseType.SQL_SERVER) {
                                if (targetDialect.getDatabaseType() == DatabaseType.MYSQL && targetSchema != null && !targetSchema.isBlank()) {
                                    try { targetConn.setCatalog(targetSchema); } catch (Exception ex) {}
                                }
                                try (Statement dropStmt = targetConn.createStatement()) {
                                    dropStmt.execute("DROP VIEW IF EXISTS " + targetDialect.qualify(targetSchema, view));
                                } catch (Exception ex) {}
                            } else {
                                adapted = DdlCleaner.ensureCreateOrReplace(adapted, targetDialect.getDatabaseType());
                            }
                        }
                        // The object type passed to the cleaner depends on whether the source DDL
                        // was a materialized view, even for MySQL, where it now creates a plain
                        // view.
                        String execSql = DdlCleaner.cleanForJdbc(adapted, isMView ? "MATERIALIZED_VIEW" : "VIEW", targetDialect.getDatabaseType());
                        currentExecSql = execSql;
                        try (Statement stmt = targetConn.createStatement()) {
                            stmt.execute(execSql);
                            if (!targetConn.getAutoCommit()) targetConn.commit();
                        }
                        emit(CopyProgressEvent.log("Copied " + (isMView ? "Materialized View" : "View") + ": " + view));
                    }
                } catch (SQLException e) {
                    FailedObjectEntry entry = new FailedObjectEntry(view, "VIEW", "OBJECTS", e.getMessage(), e.getSQLState(), currentExecSql, 0);
                    if (handleFailure(entry) == ErrorResolution.CANCEL) { cancelled.set(true); return; }
                } finally { completedActions[0]++; }
            }
        } catch (SQLException ex) { emit(CopyProgressEvent.log("Warning listing views: " + ex.getMessage())); }
    }

    /**
     * For each trigger, any helper function the source dialect extracts for it is created first,
     * then the trigger itself. A trigger whose source DDL disables it is disabled again after
     * creation.
     */
    protected void copyTriggers(Connection sourceConn, Connection targetConn, DatabaseDialect sourceDialect, DatabaseDialect targetDialect,
                             String sourceSchema, String targetSchema, int[] completedActions, int totalActions, long totalCopiedRows) {
        try {
            List<String> triggers = config.getSelectedTriggers() != null ?
                    config.getSelectedTriggers() : sourceDialect.listTriggers(sourceConn, sourceSchema);
            int totalTrigs = triggers.size();
            for (int tIdx = 0; tIdx < totalTrigs; tIdx++) {
                String trigger = triggers.get(tIdx);
                checkCancellation(); waitIfPaused();
                String actionMsg = "Creating Trigger (" + (tIdx + 1) + "/" + totalTrigs + "): " + trigger;
                emit(new CopyProgressEvent(CopyProgressEvent.EventType.OBJECTS_STEP, trigger, tIdx + 1, totalTrigs, 0, 0, totalCopiedRows, actionMsg, null, (double)completedActions[0] / totalActions, actionMsg, failedObjects));
                String currentExecSql = null;
                try {
                    // Pre-create auto-generated trigger function helper if available
                    try {
                        // Failures here are only logged, because the trigger may not need a
                        // helper; if it does, creating the trigger fails and is recorded.
                        String fnDdl = sourceDialect.extractTriggerFunctionDdl(sourceConn, sourceSchema, trigger);
                        if (fnDdl != null && !fnDdl.isBlank() && !fnDdl.startsWith("--")) {
                            String adaptedFn = adaptNativeDdl(fnDdl, sourceSchema, targetSchema);
                            adaptedFn = DdlCleaner.ensureCreateOrReplace(adaptedFn);
                            String execFnSql = DdlCleaner.cleanForJdbc(adaptedFn, "ROUTINE");
                            try (Statement stmt = targetConn.createStatement()) {
                                stmt.execute(execFnSql);
                                if (!targetConn.getAutoCommit()) targetConn.commit();
                            }
                            logger.info("Auto-ensured trigger function for trigger: {}", trigger);
                        }
                    } catch (Exception fnEx) {
                        logger.warn("Could not pre-create trigger function for trigger {}: {}", trigger, fnEx.getMessage());
                    }
                    
                    String ddl = sourceDialect.extractObjectDdl(sourceConn, sourceSchema, trigger, "TRIGGER");
                    if (ddl != null && !ddl.isBlank() && !ddl.startsWith("--")) {
                        // Upper-cases the DDL and looks for ALTER TRIGGER ... DISABLE anywhere in
                        // it; (?s) lets the match span several lines.
                        boolean wasDisabled = ddl.toUpperCase().matches("(?s).*\\bALTER\\s+TRIGGER\\s+.*?\\bDISABLE\\b.*");
                        String adapted = adaptNativeDdl(ddl, sourceSchema, targetSchema);
                        
                        if (targetDialect.getDatabaseType() == DatabaseType.MYSQL || targetDialect.getDatabaseType() == DatabaseType.SQL_SERVER) {
                            try (Statement dropStmt = targetConn.createStatement()) {
                                dropStmt.execute("DROP TRIGGER IF EXISTS " + targetDialect.qualify(targetSchema, trigger));
                            } catch (Exception ex) {}
                        } else {
                            adapted = DdlCleaner.ensureCreateOrReplace(adapted, targetDialect.getDatabaseType());
                        }
                        
                        if (targetDialect.getDatabaseType() == DatabaseType.POSTGRESQL) {
                            try {
                                if (targetConn.getMetaData().getDatabaseMajorVersion() < 14) {
                                    // PostgreSQL before version 14 has no CREATE OR REPLACE
                                    // TRIGGER, so the plain form is used there; if the version
                                    // cannot be read, the text is left unchanged.
                                    adapted = adapted.replaceFirst("(?i)\\bCREATE\\s+OR\\s+REPLACE\\s+TRIGGER\\b", "CREATE TRIGGER");
                                }
                            } catch (Exception verEx) {}
                        }
                        String execSql = DdlCleaner.cleanForJdbc(adapted, "TRIGGER", targetDialect.getDatabaseType());
                        currentExecSql = execSql;
                        try (Statement stmt = targetConn.createStatement()) {
                            stmt.execute(execSql);
                            if (wasDisabled) {
                                try {
                                    // Runs on the same statement right after creation, so the copy
                                    // keeps the source's disabled state; a failure is only logged.
                                    stmt.execute("ALTER TRIGGER " + targetDialect.qualify(targetSchema, trigger) + " DISABLE");
                                } catch (Exception ex) { logger.warn("Could not disable trigger after creation: {}", ex.getMessage()); }
                            }
                            if (!targetConn.getAutoCommit()) targetConn.commit();
                        }
                        emit(CopyProgressEvent.log("Copied Trigger: " + trigger));
                    }
                } catch (SQLException e) {
                    FailedObjectEntry entry = new FailedObjectEntry(trigger, "TRIGGER", "OBJECTS", e.getMessage(), e.getSQLState(), currentExecSql, 0);
                    if (handleFailure(entry) == ErrorResolution.CANCEL) { cancelled.set(true); return; }
                } finally { completedActions[0]++; }
            }
        } catch (SQLException ex) { emit(CopyProgressEvent.log("Warning listing triggers: " + ex.getMessage())); }
    }

    /**
     * Oracle uses an anonymous block that ignores every error from the drop, and PostgreSQL uses
     * IF EXISTS with CASCADE. Other target types drop nothing here.
     */
    private void dropExistingMaterializedView(Connection targetConn, DatabaseDialect targetDialect, String targetSchema, String viewName) {
        try (Statement stmt = targetConn.createStatement()) {
            if (targetDialect.getDatabaseType() == DatabaseType.ORACLE) {
                String sql = "BEGIN EXECUTE IMMEDIATE 'DROP MATERIALIZED VIEW " + targetDialect.qualify(targetSchema, viewName) + "'; EXCEPTION WHEN OTHERS THEN NULL; END;";
                stmt.execute(sql);
            } else if (targetDialect.getDatabaseType() == DatabaseType.POSTGRESQL) {
                String sql = "DROP MATERIALIZED VIEW IF EXISTS " + targetDialect.qualify(targetSchema, viewName) + " CASCADE";
                stmt.execute(sql);
            }
        } catch (SQLException ex) { logger.debug("Drop existing materialized view {}.{} ignored: {}", targetSchema, viewName, ex.getMessage()); }
    }

    /**
     * Tries the metadata lookup with the names as given, then in lower case, then in upper case,
     * and returns true at the first match. Each lookup's own errors are ignored, and any other
     * error returns false.
     */
    protected boolean checkTableExists(Connection conn, String schema, String tableName) {
        if (tableName == null) {
            return false;
        }

        // Try JDBC metadata with exact, lowercase and uppercase casing
        try {
            // The lookups are held to the connection's catalog; on MySQL a null catalog also finds
            // the source database's tables.
            String catalog = conn.getCatalog();
            // First attempt exact match
            try {
                try (ResultSet rs = conn.getMetaData().getTables(catalog, schema, tableName, new String[]{"TABLE"})) {
                    if (rs.next()) return true;
                }
            } catch (Exception ignored) {}

            // Second attempt lowercase
            try {
                try (ResultSet rs = conn.getMetaData().getTables(catalog, schema != null ? schema.toLowerCase() : null, tableName.toLowerCase(), new String[]{"TABLE"})) {
                    if (rs.next()) return true;
                }
            } catch (Exception ignored) {}

            // Third attempt uppercase
            try {
                try (ResultSet rs = conn.getMetaData().getTables(catalog, schema != null ? schema.toUpperCase() : null, tableName.toUpperCase(), new String[]{"TABLE"})) {
                    if (rs.next()) return true;
                }
            } catch (Exception ignored) {}

            // With a transaction open, the SELECT probe is skipped, so a failed probe does not
            // leave that transaction in an error state.
            if (!conn.getAutoCommit()) {
                return false;
            }

            // Fallback using raw SQL execution
            DatabaseDialect dialect = DatabaseDialectFactory.getDialect(config.getTargetConfig().getDatabaseType());
            // Names are qualified with the target dialect, since this method is called only with
            // the target connection.
            String qual = dialect != null ? dialect.qualify(schema, tableName) : (schema != null ? schema + "." + tableName : tableName);
            try (Statement stmt = conn.createStatement()) {
                // WHERE 1=0 returns no rows, so success only shows that the name resolves; any
                // error counts as missing.
                stmt.execute("SELECT 1 FROM " + qual + " WHERE 1=0");
                return true;
            } catch (Exception e) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    // =========================================================================
    // Exception Support Helpers
    // =========================================================================

    protected ErrorResolution handleFailure(FailedObjectEntry entry) {
        // Records and logs the entry before deciding, so every failure lands in the list even
        // under IGNORE_ALL or CANCEL.
        failedObjects.add(entry);
        logger.error("Replication failure on {}: {}", entry.getObjectName(), entry.getErrorMessage());
        emit(CopyProgressEvent.log("❌ ERROR [" + entry.getPhase() + "] " + entry.getObjectName() + ": " + entry.getErrorMessage()));

        if (ignoreAllErrors) {
            return ErrorResolution.IGNORE;
        }

        if (errorResolutionHandler != null) {
            ErrorResolution res = errorResolutionHandler.resolveError(entry);
            // IGNORE_ALL is answered as IGNORE and remembered, so the handler is not asked again
            // during this run.
            if (res == ErrorResolution.IGNORE_ALL) {
                ignoreAllErrors = true;
                return ErrorResolution.IGNORE;
            }
            return res;
        }

        // Headless execution: treat as IGNORE to continue copying
        return ErrorResolution.IGNORE;
    }

    /**
     * Starts after fromIndex, because the table at fromIndex is already recorded by handleFailure
     * or was done before the cancel.
     * Every remaining table is marked TABLE_DATA, so the rerun profile includes it.
     */
    protected void collectRemainingTablesOnCancel(int fromIndex, List<TableMetadata> sortedTables) {
        // Starts at fromIndex + 1. For example, -1 records every table, and 4 records tables 5
        // onward.
        for (int k = fromIndex + 1; k < sortedTables.size(); k++) {
            TableMetadata rem = sortedTables.get(k);
            failedObjects.add(new FailedObjectEntry(rem.getTableName(), "TABLE_DATA", "DATA",
                    "Cancelled by user before execution", null, null, 0));
        }
    }

    /**
     * Collects the failed or remaining table names and writes a rerun profile limited to them,
     * then an HTML report next to it. Any error while doing so is only logged, and a report is
     * written only if the profile was saved.
     */
    protected void autoGenerateRerunProfile() {
        try {
            // A LinkedHashSet keeps the sorted order and merges duplicates, for example a table
            // that failed both DDL and data.
            Set<String> failedTableNames = new LinkedHashSet<>();
            for (FailedObjectEntry entry : failedObjects) {
                if ("TABLE_DATA".equals(entry.getObjectType()) || "TABLE_DDL".equals(entry.getObjectType())) {
                    failedTableNames.add(entry.getObjectName());
                }
            }

            if (failedTableNames.isEmpty()) return;

            // Without an origin profile, a minimal one is built from the current connections so
            // the rerun still has a name and settings.
            FullProfileConfig baseProfile = config.getOriginProfile();
            if (baseProfile == null) {
                baseProfile = new FullProfileConfig();
                baseProfile.setSourceConfig(config.getSourceConfig());
                baseProfile.setTargetConfig(config.getTargetConfig());
                baseProfile.setDatabaseType(config.getTargetConfig().getDatabaseType());
                baseProfile.setProfileName("Replication Task");
            }

            FullProfileConfig rerunProfile = new FullProfileConfig();
            rerunProfile.setProfileName("[Rerun] " + baseProfile.getProfileName());
            rerunProfile.setDescription("Auto-generated Rerun Profile for " + failedTableNames.size() + " failed/remaining tables");
            rerunProfile.setSourceConfig(baseProfile.getSourceConfig());
            rerunProfile.setTargetConfig(baseProfile.getTargetConfig());
            rerunProfile.setDatabaseType(baseProfile.getDatabaseType());
            rerunProfile.setVarcharSemantics(baseProfile.getVarcharSemantics());
            rerunProfile.setRuleProfile(baseProfile.getRuleProfile());
            // The rerun recreates missing tables and clears existing ones before copying, and
            // leaves out views, sequences, triggers and routines.
            rerunProfile.setConflictMode(ConflictMode.TRUNCATE_ONLY);
            rerunProfile.setCopyStructure(true);
            rerunProfile.setCopyData(true);
            rerunProfile.setCopyViews(false);
            rerunProfile.setCopySequences(false);
            rerunProfile.setCopyTriggers(false);
            rerunProfile.setCopyRoutines(false);
            rerunProfile.setSelectedTableNames(new ArrayList<>(failedTableNames));

            File targetDir = null;
            if (config.getOriginProfileFile() != null && config.getOriginProfileFile().getParentFile() != null) {
                targetDir = config.getOriginProfileFile().getParentFile();
            } else {
                // Used when there is no origin profile file, or that file has no parent directory.
                targetDir = new File(System.getProperty("user.home"), "Documents/DataSyphon");
            }

            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            String timeStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
            // Every character outside letters, digits, underscore, dot and hyphen becomes an
            // underscore; for example, "My Task/1" becomes "My_Task_1".
            String safeName = baseProfile.getProfileName().replaceAll("[^a-zA-Z0-9_.-]", "_");
            File rerunFile = new File(targetDir, safeName + "_rerun_" + timeStr + ".syphon");

            ProfileXmlManager.saveProfile(rerunProfile, rerunFile);
            autoSavedRerunProfileFile = rerunFile;
            emit(CopyProgressEvent.log("💾 Auto-generated Rerun Profile saved to: " + rerunFile.getAbsolutePath()));
            logger.info("Successfully auto-generated Rerun Profile at: {}", rerunFile.getAbsolutePath());

            File htmlReportFile = new File(targetDir, safeName + "_error_report_" + timeStr + ".html");
            long elapsed = executionStartTime > 0 ? (System.currentTimeMillis() - executionStartTime) / 1000 : 0;
            // Hours, minutes and seconds; for example, 3725 seconds gives 01:02:05.
            String durationStr = String.format("%02d:%02d:%02d", elapsed / 3600, (elapsed % 3600) / 60, elapsed % 60);

            String htmlContent = ErrorReportGenerator.generateHtmlReport(
                    baseProfile.getProfileName(),
                    config.getSourceConfig().getDatabaseName(),
                    config.getTargetConfig().getDatabaseName(),
                    totalCopiedRows,
                    config.getSelectedTables() != null ? config.getSelectedTables().size() : 0,
                    failedObjects.size(),
                    durationStr,
                    failedObjects,
                    rerunFile
            );

            Files.writeString(htmlReportFile.toPath(), htmlContent, StandardCharsets.UTF_8);
            autoSavedErrorReportFile = htmlReportFile;
            emit(CopyProgressEvent.log("📊 Error Summary HTML Report saved to: " + htmlReportFile.getAbsolutePath()));
            logger.info("Successfully generated Error Report at: {}", htmlReportFile.getAbsolutePath());

        } catch (Exception ex) {
            logger.error("Failed to auto-generate Rerun Profile or Error Report", ex);
            emit(CopyProgressEvent.log("Warning: Could not auto-generate Rerun Profile: " + ex.getMessage()));
        }
    }

    /**
     * Rewrites the source schema name to the target schema, then cleans the text for the target
     * type; the target type is null when no target configuration is set.
     */
    protected String adaptNativeDdl(String ddl, String sourceSchema, String targetSchema) {
        DatabaseType targetType = config.getTargetConfig() != null ? config.getTargetConfig().getDatabaseType() : null;
        String adapted = DdlCleaner.adaptSchema(ddl, sourceSchema, targetSchema, targetType);
        return DdlCleaner.cleanDdl(adapted, targetType);
    }

    /**
     * Cleans the text with the target type passed in, unlike the two-argument
     * DdlCleaner.cleanForJdbc calls in the sequence and trigger-function paths.
     */
    protected String cleanDdlForJdbc(String ddl, String objectType) {
        DatabaseType targetType = config.getTargetConfig() != null ? config.getTargetConfig().getDatabaseType() : null;
        return DdlCleaner.cleanForJdbc(ddl, objectType, targetType);
    }

    /**
     * Throws an unchecked exception, so it passes through every helper's catch (SQLException) and
     * reaches run(). Outside a table's data copy, that jumps straight to the outer catch and skips
     * every later phase, including the post-execution hook; the data phase re-enables the
     * constraints on its way out.
     */
    protected void checkCancellation() {
        if (cancelled.get()) {
            throw new RuntimeException(new InterruptedException("Task cancelled by user"));
        }
    }

    /**
     * Polls every 300 ms until the pause is lifted or a cancel is raised. An interrupt also ends
     * the wait and restores the interrupt flag for the caller.
     */
    protected void waitIfPaused() {
        while (paused.get() && !cancelled.get()) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Writes the event to the log at a level chosen by its type, then passes it to the listener on
     * the calling thread, so a slow listener slows the copy.
     */
    protected void emit(CopyProgressEvent event) {
        if (event.getType() == CopyProgressEvent.EventType.LOG_MESSAGE) {
            logger.info("[PIPELINE-LOG] {}", event.getMessage());
        } else if (event.getType() == CopyProgressEvent.EventType.TABLE_PROGRESS) {
            logger.debug("[PIPELINE-PROGRESS] [{}] {}/{} rows (Total copied: {})",
                    event.getCurrentTable(), event.getCurrentTableCopiedRows(), event.getCurrentTableTotalRows(), event.getOverallCopiedRows());
        } else if (event.getType() == CopyProgressEvent.EventType.FAILED) {
            logger.error("[PIPELINE-FAILED] {}", event.getMessage(), event.getError());
        } else {
            logger.info("[PIPELINE-{}] {}", event.getType(), event.getMessage());
        }
        progressListener.accept(event);
    }

    /**
     * An SQLException that also carries the SQL that failed. It passes through the same catch
     * blocks as any SQLException, and the data phase reads getFailedSql for the failure entry.
     */
    public static class TableDataCopyException extends SQLException {
        private final String failedSql;
        public TableDataCopyException(String message, String sqlState, String failedSql, Throwable cause) {
            super(message, sqlState, cause);
            this.failedSql = failedSql;
        }
        public String getFailedSql() {
            return failedSql;
        }
    }
}
