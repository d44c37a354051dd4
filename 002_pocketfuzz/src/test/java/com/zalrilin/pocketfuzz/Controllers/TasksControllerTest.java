/*
 * Tests the Tasks view and the task reminder scheduler against fresh databases. The first test
 * fills the form through the private handlers and checks the stored fields. It then edits the
 * priority, completes the task by firing the check box drawn in its list row, and deletes it. The
 * second test stores three tasks around their reminder thresholds and runs the scheduler's check
 * twice. It then looks up the reminder window by its title and checks that it shows a single row
 * and closes when dismissed.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static com.zalrilin.pocketfuzz.FxSupport.get;
import static com.zalrilin.pocketfuzz.FxSupport.onFx;
import static com.zalrilin.pocketfuzz.FxSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.Task;
import com.zalrilin.pocketfuzz.Models.TaskDAO;
import com.zalrilin.pocketfuzz.Models.TaskPriority;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class TasksControllerTest {

    @Test
    void addsEditsCompletesAndDeletesATask() {
        FxSupport.freshDatabase("tasks");
        TasksController c = FxSupport.<TasksController>load("/Fxml/Views/Tasks.fxml").controller();
        LocalDate due = LocalDate.now().plusDays(30);

        FxSupport.call(c, "handleAdd");
        run(() -> {
            FxSupport.<TextInputControl>get(c, "nameField").setText(" Pay rent ");
            FxSupport.<ComboBox<TaskPriority>>get(c, "priorityComboBox").setValue(TaskPriority.HIGH);
            FxSupport.<DatePicker>get(c, "dueDatePicker").setValue(due);
            FxSupport.<CheckBox>get(c, "notificationsCheckBox").setSelected(true);
            FxSupport.<TextInputControl>get(c, "thresholdDaysField").setText("3");
            // The notes hold a comma, quotes and a newline, and the assertion expects them stored
            // unchanged, while the name's surrounding spaces are trimmed.
            FxSupport.<TextInputControl>get(c, "notesField").setText("by bank, \"transfer\"\nsecond line");
        });
        FxSupport.call(c, "handleSave");
        Task saved = onFx(() -> TaskDAO.findAll().get(0));
        // The fields are compared in one list, so a mismatch shows all six values together.
        assertEquals(List.of("Pay rent", TaskPriority.HIGH, due, true, 3, "by bank, \"transfer\"\nsecond line"),
                List.of(saved.getName(), saved.getPriority(), saved.getDueDate(), saved.isNotificationsEnabled(),
                        saved.getNotificationThresholdDays(), saved.getNotes()));

        FxSupport.call(c, "handleEdit");
        run(() -> FxSupport.<ComboBox<TaskPriority>>get(c, "priorityComboBox").setValue(TaskPriority.LOW));
        FxSupport.call(c, "handleSave");
        assertEquals(TaskPriority.LOW, onFx(() -> TaskDAO.findAll().get(0).getPriority()));

        // Mark complete is the check box in the task's list row.
        ListView<Task> list = get(c, "taskListView");
        // The list cells, and so their check boxes, exist only after a layout pass; lookup then
        // returns the first check box, the one in the only row.
        CheckBox done = onFx(() -> {
            list.layout();
            return (CheckBox) list.lookup(".check-box");
        });
        run(done::fire);
        Task completed = onFx(() -> TaskDAO.findAll().get(0));
        assertTrue(completed.isCompleted());
        // Completing the task also stamps today's date as its completion date.
        assertEquals(LocalDate.now(), completed.getCompletionDate());

        run(() -> list.getSelectionModel().select(0));
        // Called with call, which waits, so the test expects the delete to finish without opening
        // a dialog.
        FxSupport.call(c, "handleDelete");
        assertEquals(0, onFx(TaskDAO::count));
    }

    @Test
    void aTaskDueWithinItsThresholdRaisesOneReminderAndACompletedOneNone() {
        FxSupport.freshDatabase("task-reminders");
        LocalDate today = LocalDate.now();
        // Due in 2 days with a 3-day threshold qualifies for a reminder, due in 5 days with a
        // 3-day threshold is too early, and the third task is marked completed next, so it is
        // excluded.
        List<Task> tasks = onFx(() -> List.of(
                TaskDAO.create("Renew insurance", TaskPriority.HIGH, today.plusDays(2), true, 3, null),
                TaskDAO.create("Too early", TaskPriority.LOW, today.plusDays(5), true, 3, null),
                TaskDAO.create("Done already", TaskPriority.MEDIUM, today, true, 0, null)));
        run(() -> TaskDAO.setCompleted(tasks.get(2).getId(), true));
        // The scheduler lives for the whole run and remembers ids shown by other tests.
        tasks.forEach(t -> TaskNotificationScheduler.getInstance().forgetTask(t.getId()));

        run(() -> TaskNotificationScheduler.getInstance().checkNow());
        // The second check must not raise the same reminder again; the assertions expect one
        // reminder window with one row.
        run(() -> TaskNotificationScheduler.getInstance().checkNow());

        // Window.getWindows lists only showing windows, so the filter finds open reminder stages
        // by their title.
        List<Window> reminders = onFx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && "Task Reminders".equals(s.getTitle())).toList());
        assertEquals(1, reminders.size());
        Parent root = onFx(() -> reminders.get(0).getScene().getRoot());
        VBox rows = FxSupport.lookup(root, "#taskListContainer");
        assertEquals(1, onFx(() -> rows.getChildren().size()));
        // The first label in the row container holds the task's name.
        assertEquals("Renew insurance", onFx(() -> ((Label) rows.lookup(".label")).getText()));

        Button dismiss = FxSupport.lookup(root, "#dismissButton");
        run(dismiss::fire);
        // Firing the dismiss button closes the reminder window.
        assertFalse(onFx(() -> reminders.get(0).isShowing()));
    }
}
