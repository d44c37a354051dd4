/*
 * Runs a JavaFX task screen where a ListView, backed by an observable list loaded from TaskDAO,
 * sits beside a form whose fields and buttons are switched between read-only, create and edit
 * modes. Choosing a row fills the form. Add or Edit unlocks it, and Save checks the input, writes
 * it through TaskDAO, reloads the list, selects the saved task again and has
 * TaskNotificationScheduler re-check. The pendingCreate flag decides whether Save inserts or
 * updates. Any selection change or Clear resets that flag. The form is reset and the list reloaded
 * each time the root node is attached to a new parent.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.Task;
import com.zalrilin.pocketfuzz.Models.TaskDAO;
import com.zalrilin.pocketfuzz.Models.TaskPriority;
import com.zalrilin.pocketfuzz.Models.TaskStatus;
import com.zalrilin.pocketfuzz.util.Formats;
import com.zalrilin.pocketfuzz.util.HelpContent;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class TasksController implements Initializable {

    @FXML private HBox root;
    @FXML private ListView<Task> taskListView;
    @FXML private TextField nameField;
    @FXML private Label statusLabel;
    @FXML private ComboBox<TaskPriority> priorityComboBox;
    @FXML private DatePicker dueDatePicker;
    @FXML private CheckBox notificationsCheckBox;
    @FXML private Label thresholdLabel;
    @FXML private TextField thresholdDaysField;
    @FXML private TextArea notesField;
    @FXML private Button addButton;
    @FXML private Button editButton;
    @FXML private Button saveButton;
    @FXML private Button deleteButton;

    /**
     * Backs the ListView. reloadTasks replaces its contents with setAll, which drops the current
     * selection, so callers that need the same row afterwards look it up again by id.
     */
    private final ObservableList<Task> tasks = FXCollections.observableArrayList();
    /**
     * True only from handleAdd until a save, a clear or a selection change. When it is true,
     * handleSave creates a new record. Otherwise handleSave updates the selected task.
     */
    private boolean pendingCreate;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Called before the first findAll so that any schema setup has finished before the list is
        // first queried.
        TaskDAO.initSchema();

        priorityComboBox.setItems(FXCollections.observableArrayList(TaskPriority.values()));
        taskListView.setItems(tasks);
        tasks.setAll(TaskDAO.findAll());

        setupTaskListCellFactory();

        // Fires on every selection change, including clearSelection and the reselect after a
        // reload, so each one cancels a pending create and locks the form. A null selection leaves
        // the old field values in place because populateForm returns early, but it disables Edit
        // and Delete.
        taskListView.getSelectionModel().selectedItemProperty().addListener((obs, old, selected) -> {
            pendingCreate = false;
            populateForm(selected);
            setFieldsDisabled(true);
            addButton.setDisable(false);
            editButton.setDisable(selected == null);
            saveButton.setDisable(true);
            deleteButton.setDisable(selected == null);
        });

        dueDatePicker.setConverter(Formats.dateConverter());
        priorityComboBox.setValue(TaskPriority.MEDIUM);
        // Toggling the Notifications checkbox reveals/hides the threshold-days input.
        // Clear and populate apply the same method again.
        notificationsCheckBox.selectedProperty()
            .addListener((o, oldVal, newVal) -> updateThresholdVisibility());

        // Starting state is that nothing is selected and the form is locked, so Add is the only
        // active button.
        editButton.setDisable(true);
        saveButton.setDisable(true);
        deleteButton.setDisable(true);
        setFieldsDisabled(true);
        updateThresholdVisibility();

        // When this view is re-added to the scene graph, clear stale state
        // and refresh the task list from the database.
        root.parentProperty().addListener((o, oldParent, newParent) -> {
            // A null parent means the view was detached, so only re-attachment triggers the reset
            // and reload.
            if (newParent != null) {
                handleClear();
                reloadTasks();
            }
        });
    }

    /**
     * Sets managed as well as visible so the hidden threshold controls also give up their layout
     * space.
     */
    private void updateThresholdVisibility() {
        boolean show = notificationsCheckBox.isSelected();
        thresholdLabel.setVisible(show);
        thresholdLabel.setManaged(show);
        thresholdDaysField.setVisible(show);
        thresholdDaysField.setManaged(show);
    }

    private void setupTaskListCellFactory() {
        // Cells are reused for different tasks, so updateItem has to reset every part of the row
        // it sets.
        taskListView.setCellFactory(listView -> new ListCell<>() {
            private final CheckBox completedCheckBox = new CheckBox();
            private final Label nameLabel = new Label();
            private final Label detailLabel = new Label();
            private final VBox textBox = new VBox(2, nameLabel, detailLabel);
            // A Region filler pushes the bell icon to the trailing edge of the row.
            private final Region spacer = new Region();
            private final FontAwesomeIconView bellIcon = new FontAwesomeIconView(FontAwesomeIcon.BELL);
            private final HBox container = new HBox(10, completedCheckBox, textBox, spacer, bellIcon);
            // The task this reused cell shows right now, so the checkbox handler acts on the row's
            // current task.
            private Task currentTask;

            {
                HBox.setHgrow(spacer, Priority.ALWAYS);
                container.setAlignment(Pos.CENTER_LEFT);
                bellIcon.setGlyphSize(14);
                detailLabel.getStyleClass().add("view_subtitle");
                // setOnAction fires on user clicks but not on the setSelected call in updateItem,
                // so redrawing a row never writes to the database.
                completedCheckBox.setOnAction(event -> {
                    if (currentTask != null) {
                        toggleCompleted(currentTask, completedCheckBox.isSelected());
                    }
                });
            }

            @Override
            protected void updateItem(Task task, boolean empty) {
                super.updateItem(task, empty);
                if (empty || task == null) {
                    // Clearing currentTask means a click on a recycled, empty cell does nothing.
                    currentTask = null;
                    setGraphic(null);
                    return;
                }

                currentTask = task;
                completedCheckBox.setSelected(task.isCompleted());
                nameLabel.setText(task.getName());
                // Removed first because the cell may have shown a completed task before, and
                // without this the strike style would stay on an open task.
                nameLabel.getStyleClass().remove("completed-task");

                if (task.isCompleted()) {
                    nameLabel.getStyleClass().add("completed-task");
                }

                // Parts join into a line such as "<status>  ·  <priority>  ·  Due <date>  ·
                // Notify 3d before" when notifications are on with a threshold of 3. An empty part
                // adds nothing.
                String dueDateText = task.getDueDate() == null
                    ? ""
                    : "  ·  Due " + Formats.formatDate(task.getDueDate());

                String completionText = task.isCompleted() && task.getCompletionDate() != null
                    ? "  ·  Completed " + Formats.formatDate(task.getCompletionDate())
                    : "";

                // Only show the notify hint for tasks with notifications enabled
                // that are not yet completed.
                boolean notifyActive = task.isNotificationsEnabled() && !task.isCompleted();
                String notifyText = notifyActive
                    ? "  ·  Notify " + task.getNotificationThresholdDays() + "d before"
                    : "";

                detailLabel.setText(
                    task.getStatus() + "  ·  " + task.getPriority()
                        + dueDateText + completionText + notifyText
                );

                bellIcon.setVisible(notifyActive);
                bellIcon.setManaged(notifyActive);

                setGraphic(container);
            }
        });
    }

    private void toggleCompleted(Task task, boolean completed) {
        // The database is written first, and the in-memory task is then changed to match so the
        // row is right even before the reload.
        TaskDAO.setCompleted(task.getId(), completed);
        task.setCompleted(completed);
        task.setCompletionDate(completed ? LocalDate.now() : null);
        // Unchecking a task calls forgetTask for its id, so the scheduler treats it afresh once it
        // is open again.
        if (!completed) {
            TaskNotificationScheduler.getInstance().forgetTask(task.getId());
        }

        // The id is taken before the reload because setAll clears the selection. Selecting by id
        // afterwards fires the selection listener again, which refreshes the form.
        Task currentlySelected = taskListView.getSelectionModel().getSelectedItem();
        Integer selectedId = currentlySelected == null ? null : currentlySelected.getId();

        reloadTasks();

        if (selectedId != null) {
            selectTaskById(selectedId);
        }

        // Runs after the reload so the check sees the new completion state.
        TaskNotificationScheduler.getInstance().checkNow();
    }

    private void setFieldsDisabled(boolean disabled) {
        nameField.setDisable(disabled);
        priorityComboBox.setDisable(disabled);
        dueDatePicker.setDisable(disabled);
        notificationsCheckBox.setDisable(disabled);
        thresholdDaysField.setDisable(disabled);
        notesField.setDisable(disabled);
    }

    private void reloadTasks() {
        tasks.setAll(TaskDAO.findAll());
    }

    /**
     * Searches for the id one task at a time. If no task matches, for example after a delete, the
     * selection stays empty.
     */
    private void selectTaskById(int taskId) {
        for (Task task : tasks) {
            if (task.getId() == taskId) {
                taskListView.getSelectionModel().select(task);
                return;
            }
        }
    }

    @FXML
    private void handleAdd() {
        // handleClear sets pendingCreate to false and clears the selection, so the flag must be
        // set to true only after it.
        handleClear();
        pendingCreate = true;
        setFieldsDisabled(false);
        // The list is disabled while editing so a click cannot fire the selection listener and
        // throw away the form.
        taskListView.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        deleteButton.setDisable(true);
    }

    @FXML
    private void handleEdit() {
        Task selected = taskListView.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }
        // pendingCreate stays false here, so Save updates the selected task.
        setFieldsDisabled(false);
        taskListView.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        deleteButton.setDisable(true);
    }

    @FXML
    private void handleSave() {
        String name = nameField.getText();
        TaskPriority priority = priorityComboBox.getValue();
        LocalDate dueDate = dueDatePicker.getValue();
        boolean notificationsEnabled = notificationsCheckBox.isSelected();
        // When notifications are off the threshold is stored as 0 whatever the field holds. When
        // they are on, null means the text did not parse.
        Integer thresholdDays = notificationsEnabled ? parseThresholdDays() : Integer.valueOf(0);

        // Every problem is collected into one alert instead of stopping at the first.
        List<String> missing = new ArrayList<>();
        if (name == null || name.isBlank()) {
            missing.add("Name");
        }
        if (priority == null) {
            missing.add("Priority");
        }
        if (notificationsEnabled && dueDate == null) {
            missing.add("Due Date (required to enable notifications)");
        }
        if (notificationsEnabled && thresholdDays == null) {
            missing.add("Notify days before due date (must be a non-negative whole number)");
        }
        if (!missing.isEmpty()) {
            showAlert("Cannot save task", "Please fill in: " + String.join(", ", missing));
            return;
        }

        int thresholdDaysValue = thresholdDays == null ? 0 : thresholdDays;

        String notes = notesField.getText();
        // Blank notes are stored as null. Other notes are trimmed, so "  hi  " is saved as "hi".
        String trimmedNotes = notes == null || notes.isBlank() ? null : notes.trim();
        int selectedTaskId;
        if (pendingCreate) {
            Task created = TaskDAO.create(name.trim(), priority, dueDate, notificationsEnabled, thresholdDaysValue, trimmedNotes);
            pendingCreate = false;
            selectedTaskId = created.getId();
        } else {
            // Relies on the selection made before Edit. It still holds because the list has been
            // disabled since then.
            Task selected = taskListView.getSelectionModel().getSelectedItem();
            if (selected == null) {
                return;
            }
            selected.setName(name.trim());
            selected.setPriority(priority);
            selected.setDueDate(dueDate);
            selected.setNotificationsEnabled(notificationsEnabled);
            selected.setNotificationThresholdDays(thresholdDaysValue);
            selected.setNotes(trimmedNotes);
            TaskDAO.update(selected);
            selectedTaskId = selected.getId();
        }

        reloadTasks();
        // Selecting the task again fires the listener, which locks the form and sets the buttons.
        // Only then is the list enabled again.
        selectTaskById(selectedTaskId);
        taskListView.setDisable(false);

        // Calls forgetTask before checkNow so that a changed due date or threshold is checked
        // afresh.
        TaskNotificationScheduler.getInstance().forgetTask(selectedTaskId);
        TaskNotificationScheduler.getInstance().checkNow();
    }

    /**
     * Blank text gives 0, "5" or " 5 " gives 5, and "-1" gives null. "abc", "2.5" and values too
     * large for int all throw NumberFormatException and give null.
     */
    private Integer parseThresholdDays() {
        String text = thresholdDaysField.getText();
        if (text == null || text.isBlank()) {
            return 0;
        }
        try {
            int value = Integer.parseInt(text.trim());
            return value >= 0 ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @FXML
    private void handleDelete() {
        Task selected = taskListView.getSelectionModel().getSelectedItem();
        if (selected == null) {
            return;
        }

        TaskDAO.delete(selected);
        // The reload drops the deleted row and the selection, and handleClear then resets the form
        // and leaves only Add enabled.
        reloadTasks();

        handleClear();
    }

    @FXML
    private void handleHelp() {
        HelpContent.show("Tasks");
    }

    @FXML
    private void handleClear() {
        pendingCreate = false;
        taskListView.getSelectionModel().clearSelection();
        nameField.clear();
        priorityComboBox.setValue(TaskPriority.MEDIUM);
        dueDatePicker.setValue(null);
        notificationsCheckBox.setSelected(false);
        thresholdDaysField.clear();
        notesField.clear();
        updateThresholdVisibility();
        // A blank form shows the status OPEN.
        statusLabel.setText(TaskStatus.OPEN.toString());
        setFieldsDisabled(true);
        taskListView.setDisable(false);
        addButton.setDisable(false);
        editButton.setDisable(true);
        saveButton.setDisable(true);
        deleteButton.setDisable(true);
    }

    private void populateForm(Task task) {
        // A null task keeps whatever the fields already hold.
        if (task == null) {
            return;
        }
        nameField.setText(task.getName());
        priorityComboBox.setValue(task.getPriority());
        dueDatePicker.setValue(task.getDueDate());
        notificationsCheckBox.setSelected(task.isNotificationsEnabled());
        // Filled in even when notifications are off, when it shows the stored value, such as 0, in
        // a hidden field.
        thresholdDaysField.setText(String.valueOf(task.getNotificationThresholdDays()));
        notesField.setText(task.getNotes());
        updateThresholdVisibility();
        updateStatusLabel(task);
    }

    private void updateStatusLabel(Task task) {
        // A completed task with a completion date shows "<status> (<date>)". Any other task shows
        // its status alone.
        if (task.isCompleted() && task.getCompletionDate() != null) {
            statusLabel.setText(task.getStatus() + " (" + Formats.formatDate(task.getCompletionDate()) + ")");
        } else {
            statusLabel.setText(task.getStatus().toString());
        }
    }

    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING, message);
        alert.setTitle(title);
        alert.setHeaderText(title);
        // Blocks until the user closes the alert, so handleSave returns only after the warning has
        // been seen.
        alert.showAndWait();
    }
}
