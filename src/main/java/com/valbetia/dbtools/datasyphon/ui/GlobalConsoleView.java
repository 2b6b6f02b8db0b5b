/*
 * Builds a console panel with a header, holding a title and a collapse button, above a list of
 * ConsoleLogger records. A record listener registered in the constructor appends each record and
 * scrolls to it, and the cell factory formats and colours each line by its level. The collapse
 * button only runs the callback set through setOnCollapseRequested, so the host decides what
 * collapsing does. setCollapseButtonVisible hides the button and also removes it from the layout.
 */
package com.valbetia.dbtools.datasyphon.ui;

import com.valbetia.dbtools.datasyphon.core.logging.ConsoleLogger;
import com.valbetia.dbtools.datasyphon.ui.i18n.I18n;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.feather.Feather;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * The console panel under the wizard: every ConsoleLogger record, one line each with its time and
 * level, kept scrolled to the newest.
 */
public class GlobalConsoleView extends VBox {

    private final ListView<ConsoleLogger.LogRecord> list = new ListView<>();
    private final Button collapseBtn = new Button();
    /**
     * The callback run by the collapse button; while it is null, the button does nothing.
     */
    private Runnable onCollapseRequested;

    public GlobalConsoleView() {
        setPadding(new Insets(6, 12, 6, 12));
        setSpacing(4);

        Label title = new Label("", new FontIcon(Feather.TERMINAL));
        I18n.bind(title, "console.title");
        title.getStyleClass().add("text-bold");
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        I18n.bind(collapseBtn, "console.toggle.hide");
        collapseBtn.setGraphic(new FontIcon(Feather.CHEVRON_DOWN));
        collapseBtn.getStyleClass().addAll("button-outlined", "small");
        // Binding managed to visible removes a hidden button from the header layout instead of
        // leaving an empty gap.
        collapseBtn.managedProperty().bind(collapseBtn.visibleProperty());
        collapseBtn.setOnAction(e -> {
            if (onCollapseRequested != null) onCollapseRequested.run();
        });
        HBox header = new HBox(8, title, spacer, collapseBtn);
        header.setAlignment(Pos.CENTER_LEFT);

        list.setStyle("-fx-font-family: monospace; -fx-font-size: 12px;");
        list.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(ConsoleLogger.LogRecord rec, boolean empty) {
                super.updateItem(rec, empty);
                // List cells are reused while scrolling, so an empty cell must clear the text and
                // colour left over from its previous record.
                if (empty || rec == null) {
                    setText(null);
                    setStyle("");
                    return;
                }
                // The level is padded to seven characters so that messages line up under the
                // monospace font, as in [t] [INFO   ] done.
                setText(String.format("[%s] [%-7s] %s", rec.timestamp(), rec.level(), rec.message()));
                setStyle(switch (rec.level()) {
                    case SUCCESS -> "-fx-text-fill: -color-success-fg;";
                    case ERROR -> "-fx-text-fill: -color-danger-fg;";
                    case WARN -> "-fx-text-fill: -color-warning-fg;";
                    case ACTION -> "-fx-text-fill: -color-accent-fg;";
                    // Any other level keeps the list's default text colour.
                    default -> "";
                });
            }
        });
        VBox.setVgrow(list, Priority.ALWAYS);
        // Moving the console between layouts resizes it; the newest line is scrolled to once the
        // list has been laid out in its new place.
        list.heightProperty().addListener((o, a, b) -> Platform.runLater(this::scrollToNewest));
        getChildren().addAll(header, list);

        // The history is replayed at once; later records arrive on the FX thread.
        ConsoleLogger.addRecordListener(rec -> {
            // Every new record scrolls the list to the end, even when the user had scrolled up to
            // read older lines.
            list.getItems().add(rec);
            scrollToNewest();
        });
    }

    /**
     * Scrolls to the very end. The list's own scrollTo puts a line at the top of the view, which
     * can leave the flow one line short of its end once it holds many lines.
     */
    private void scrollToNewest() {
        // The flow is found by its style class. When the lookup finds none, for example before the
        // list's skin exists, the list falls back to scrolling to the last index.
        if (list.lookup(".virtual-flow") instanceof VirtualFlow<?> flow) {
            flow.setPosition(1.0);
        } else {
            list.scrollTo(list.getItems().size() - 1);
        }
    }

    public void setOnCollapseRequested(Runnable onCollapseRequested) {
        this.onCollapseRequested = onCollapseRequested;
    }

    /**
     * Because managed is bound to visible, hiding the button also frees its space in the header.
     */
    public void setCollapseButtonVisible(boolean visible) {
        collapseBtn.setVisible(visible);
    }
}
