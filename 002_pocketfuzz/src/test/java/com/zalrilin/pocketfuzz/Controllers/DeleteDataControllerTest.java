/*
 * Seeds one account, two categories under a top-level one, a payee and a task, then deletes only
 * categories through the view. It picks the kind by its label in the combo box, confirms the
 * delete dialog and acknowledges the result. Counting each kind afterwards shows that the others
 * were left alone.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static com.zalrilin.pocketfuzz.FxSupport.onFx;
import static com.zalrilin.pocketfuzz.FxSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTypeDAO;
import com.zalrilin.pocketfuzz.Models.Category;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.TaskDAO;
import com.zalrilin.pocketfuzz.Models.TaskPriority;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.Test;

class DeleteDataControllerTest {

    @Test
    void deletingOneKindAfterTheConfirmationLeavesTheOthers() {
        FxSupport.freshDatabase("delete-data");
        run(() -> {
            AccountDAO.create("Checking", AccountTypeDAO.findAll().get(0).getId(), 0, LocalDate.now(), null);
            // Food and Groceries go under the first top-level category found, which makes two
            // categories that are not top-level.
            Category expense = CategoryDAO.findAll().stream().filter(Category::isTopLevel).findFirst().orElseThrow();
            Category food = CategoryDAO.create("Food", expense.getId(), null);
            CategoryDAO.create("Groceries", food.getId(), null);
            PayeeDAO.create("Grocer", null);
            TaskDAO.create("Pay rent", TaskPriority.HIGH, null, false, 0, null);
        });
        DeleteDataController c = FxSupport.<DeleteDataController>load("/Fxml/Views/DeleteData.fxml").controller();
        ComboBox<Object> kinds = FxSupport.get(c, "dataTypeComboBox");
        run(() -> kinds.setValue(kinds.getItems().stream()
                .filter(kind -> kind.toString().equals("Categories")).findFirst().orElseThrow()));

        FxSupport.callLater(c, "handleDelete");
        // The first dialog is the confirmation, whose text must name the count of 2; the second
        // dialog reports the result.
        assertTrue(FxSupport.answer(ButtonType.OK).contains("Permanently delete all 2 categories?"));
        assertEquals("Deleted\nAll categories have been deleted.", FxSupport.answer(ButtonType.OK));

        // In order: no categories left besides top-level ones, 2 top-level ones kept, and one each
        // of accounts, payees and tasks.
        assertEquals(List.of(0, 2, 1, 1, 1), onFx(() -> List.of(CategoryDAO.countExceptTopLevel(),
                CategoryDAO.findAll().size(), AccountDAO.count(), PayeeDAO.count(), TaskDAO.count())));
    }
}
