/*
 * Fills the reminder window. setTasks adds one row per task to taskListContainer, and each row
 * holds a bell icon, the task name in bold, and a due-date and priority line. Dismiss closes the
 * window. setTasks relies on the FXML-injected container, so it must be called after loading, as
 * the scheduler does.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.Task;
import com.zalrilin.pocketfuzz.util.Formats;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.List;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class TaskNotificationsController {

    @FXML
    private VBox taskListContainer;
    @FXML
    private Button dismissButton;

    /**
     * Rows are added after any existing children, in the order of the given list.
     */
    public void setTasks(List<Task> dueTasks) {
        for (Task task : dueTasks) {
            taskListContainer.getChildren().add(buildRow(task));
        }
    }

    private HBox buildRow(Task task) {
        FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.BELL);
        icon.setFill(Color.web("#C0392B"));

        Label nameLabel = new Label(task.getName());
        nameLabel.setStyle("-fx-font-weight: bold;");

        // Gives text like "Due <formatted date>  ·  <priority> priority", with the priority as its
        // string form.
        String dueText = "Due " + Formats.formatDate(task.getDueDate())
                + "  \u00b7  " + task.getPriority() + " priority";
        Label detailLabel = new Label(dueText);
        detailLabel.getStyleClass().add("view_subtitle");

        // The name sits 2 pixels above the detail line, and the icon sits 10 pixels left of that
        // text.
        VBox textBox = new VBox(2, nameLabel, detailLabel);

        HBox row = new HBox(10, icon, textBox);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    @FXML
    private void handleDismiss() {
        ((Stage) dismissButton.getScene().getWindow()).close();
    }
}
