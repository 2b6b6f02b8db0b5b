/*
 * Shows a modal JavaFX window that creates or edits one RuleCondition. When editing, the fields
 * start from the given condition. showAndWait blocks until the window closes, and the outcome
 * travels out through an AtomicReference. Save checks the column name first and then the value. It
 * builds a new RuleCondition, stores it and closes the window. Cancel or closing the window leaves
 * the reference null, so show returns an empty Optional. The passed condition is never modified.
 * The priority is carried over from it, or taken from defaultPriority, and cannot be edited here.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.rule.RuleCondition;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Modal dialog for adding or editing a single RuleCondition.
 * Call {@link #show(Window, RuleCondition, int)} to display it.
 */
public class ConditionEditDialog {

    /**
     * Show the dialog modally. Returns Optional.empty() if cancelled.
     *
     * @param owner            the parent window
     * @param existingCondition null to create new, non-null to edit
     * @param defaultPriority  priority to use for a new condition
     * @return Optional containing the new/updated RuleCondition, or empty if cancelled
     */
    public static Optional<RuleCondition> show(Window owner, RuleCondition existingCondition, int defaultPriority) {
        boolean isEdit = existingCondition != null;

        Stage stage = new Stage();
        stage.initOwner(owner);
        // APPLICATION_MODAL blocks input to every other window of the application until this stage
        // closes.
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.setTitle(I18n.get(isEdit ? "rule.dialog.edit.title" : "rule.dialog.add.title"));
        stage.setResizable(false);

        // Load icon stream for Stage
        InputStream iconStream = ConditionEditDialog.class.getResourceAsStream("/app-icon-minimalist.png");
        // The second icon is tried only when the first resource is missing; if both are missing,
        // the stage has no icon.
        if (iconStream == null) {
            iconStream = ConditionEditDialog.class.getResourceAsStream("/app-icon.png");
        }
        if (iconStream != null) {
            stage.getIcons().add(new Image(iconStream));
        }

        // ---- Layout ----
        VBox root = new VBox(14);
        root.setPadding(new Insets(20, 24, 20, 24));
        root.setPrefWidth(480);

        // Title row
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        FontIcon headerIcon = new FontIcon(isEdit ? Feather.EDIT_2 : Feather.PLUS_CIRCLE);
        headerIcon.setIconSize(18);
        headerIcon.getStyleClass().add("text-muted");
        Label titleLabel = new Label(I18n.get(isEdit ? "rule.dialog.edit.title" : "rule.dialog.add.title"));
        titleLabel.getStyleClass().addAll("title-3");
        header.getChildren().addAll(headerIcon, titleLabel);

        // Column name field
        VBox colBox = new VBox(5);
        Label colLabel = new Label(I18n.get("rule.col.column_name"));
        colLabel.getStyleClass().add("text-bold");
        TextField colField = new TextField();
        colField.setPromptText(I18n.get("rule.dialog.col.placeholder"));
        if (isEdit && existingCondition.getColumnName() != null) {
            colField.setText(existingCondition.getColumnName());
        }
        colBox.getChildren().addAll(colLabel, colField);

        // Operator dropdown
        VBox opBox = new VBox(5);
        Label opLabel = new Label(I18n.get("rule.col.operator"));
        opLabel.getStyleClass().add("text-bold");
        ComboBox<RuleCondition.Operator> opCombo = new ComboBox<>();
        opCombo.getItems().addAll(RuleCondition.Operator.values());
        opCombo.setMaxWidth(Double.MAX_VALUE);
        // An edited condition with a null operator, and every new condition, starts on LIKE.
        if (isEdit && existingCondition.getOperator() != null) {
            opCombo.setValue(existingCondition.getOperator());
        } else {
            opCombo.setValue(RuleCondition.Operator.LIKE);
        }
        opBox.getChildren().addAll(opLabel, opCombo);

        // Value field
        VBox valBox = new VBox(5);
        Label valLabel = new Label(I18n.get("rule.col.value"));
        valLabel.getStyleClass().add("text-bold");
        TextField valField = new TextField();
        valField.setPromptText(I18n.get("rule.dialog.val.placeholder"));
        if (isEdit && existingCondition.getValue() != null) {
            valField.setText(existingCondition.getValue());
        }
        valBox.getChildren().addAll(valLabel, valField);

        // Disable value field for unary operators
        Runnable updateValState = () -> {
            // For IS_NULL and IS_NOT_NULL the value box is cleared and disabled, so switching to
            // one of them and back discards the typed value.
            RuleCondition.Operator op = opCombo.getValue();
            boolean isNullOp = op == RuleCondition.Operator.IS_NULL || op == RuleCondition.Operator.IS_NOT_NULL;
            valField.setDisable(isNullOp);
            if (isNullOp) {
                valField.clear();
                // getSql is reached only for the two null-test constants, so a null combo value
                // never gets here.
                valField.setPromptText("(Not applicable for " + op.getSql() + ")");
            } else {
                valField.setPromptText(I18n.get("rule.dialog.val.placeholder"));
            }
        };
        opCombo.valueProperty().addListener((obs, oldV, newV) -> updateValState.run());
        // This first run disables the value box at once when an edited condition already uses a
        // null-test operator.
        updateValState.run();

        // Enabled checkbox + priority badge
        HBox metaRow = new HBox(16);
        metaRow.setAlignment(Pos.CENTER_LEFT);
        CheckBox enabledCheck = new CheckBox(I18n.get("rule.col.enabled"));
        // A new condition starts enabled; an edited one keeps its flag.
        enabledCheck.setSelected(!isEdit || existingCondition.isEnabled());
        enabledCheck.getStyleClass().add("text-bold");

        Region metaSpacer = new Region();
        HBox.setHgrow(metaSpacer, Priority.ALWAYS);

        // For example, adding with defaultPriority 3 shows "#3" and saves priority 3.
        int priority = isEdit ? existingCondition.getPriority() : defaultPriority;
        Label priorityBadge = new Label(I18n.get("rule.dialog.priority.label") + " #" + priority);
        priorityBadge.getStyleClass().addAll("text-small", "text-muted");

        metaRow.getChildren().addAll(enabledCheck, metaSpacer, priorityBadge);

        // Error label
        Label errorLbl = new Label();
        errorLbl.setStyle("-fx-text-fill: -color-danger-fg;");
        errorLbl.setVisible(false);
        // An unmanaged label takes no layout space, so the hidden error leaves no gap until
        // validation shows it.
        errorLbl.setManaged(false);

        // Save / Cancel buttons
        HBox buttonBar = new HBox(10);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.setPadding(new Insets(8, 0, 0, 0));

        Button cancelBtn = new Button(I18n.get("rule.dialog.btn.cancel"));
        cancelBtn.getStyleClass().addAll("button-outlined");
        cancelBtn.setOnAction(e -> stage.close());

        Button saveBtn = new Button(I18n.get("rule.dialog.btn.save"));
        saveBtn.getStyleClass().addAll("accent");
        // As the default button, Save also runs when Enter is pressed.
        saveBtn.setDefaultButton(true);

        // Result container
        AtomicReference<RuleCondition> result = new AtomicReference<>(null);

        saveBtn.setOnAction(e -> {
            String colName = colField.getText();
            if (colName == null || colName.trim().isEmpty()) {
                errorLbl.setText(I18n.get("rule.dialog.val.required"));
                errorLbl.setVisible(true);
                errorLbl.setManaged(true);
                // The shown error adds a row; the window grows so the buttons stay in view.
                stage.sizeToScene();
                colField.requestFocus();
                return;
            }

            RuleCondition.Operator op = opCombo.getValue();
            // A cleared combo box falls back to LIKE, so the saved condition never has a null
            // operator.
            if (op == null) op = RuleCondition.Operator.LIKE;

            boolean isNullOp = op == RuleCondition.Operator.IS_NULL || op == RuleCondition.Operator.IS_NOT_NULL;
            String val = valField.getText();

            if (!isNullOp && (val == null || val.trim().isEmpty())) {
                errorLbl.setText(I18n.get("rule.dialog.value.required"));
                errorLbl.setVisible(true);
                errorLbl.setManaged(true);
                // The shown error adds a row; the window grows so the buttons stay in view.
                stage.sizeToScene();
                valField.requestFocus();
                return;
            }

            // The column is trimmed and upper-cased, e.g. " recv_no " becomes "RECV_NO". The value
            // is trimmed, and null-test operators store an empty string.
            RuleCondition cond = new RuleCondition(
                colName.trim().toUpperCase(), op, isNullOp ? "" : val.trim(), priority
            );
            cond.setEnabled(enabledCheck.isSelected());
            result.set(cond);
            stage.close();
        });

        buttonBar.getChildren().addAll(cancelBtn, saveBtn);

        root.getChildren().addAll(header, colBox, opBox, valBox, metaRow, errorLbl, buttonBar);

        Scene scene = new Scene(root);
        // If the stylesheet resource is absent, the scene uses only the default styling.
        String appCss = ConditionEditDialog.class.getResource("/styles/app.css") != null
            ? ConditionEditDialog.class.getResource("/styles/app.css").toExternalForm() : null;
        if (appCss != null) {
            scene.getStylesheets().add(appCss);
        }
        stage.setScene(scene);
        stage.showAndWait();

        // Null after a cancel or a window close, so the caller receives an empty Optional.
        return Optional.ofNullable(result.get());
    }
}
