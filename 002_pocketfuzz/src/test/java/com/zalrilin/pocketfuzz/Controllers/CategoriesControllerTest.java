/*
 * Tests the category editor by driving its handlers by name through FxSupport and checking the
 * stored results through CategoryDAO and PayeeDAO. The first test builds Expense, then Housing,
 * then Rent through the add-and-save flow and links a newly named payee to the Rent leaf. The
 * second checks that saving with an empty name is refused with a dialog and stores nothing. It
 * also checks that ticking boxes in the payee check list links and unlinks payees at once, and
 * that the ticks come back when the category is selected again. The helpers select tree rows by
 * name and find the check box a list cell shows.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.Category;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;

import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;

import org.controlsfx.control.CheckListView;
import org.junit.jupiter.api.Test;

class CategoriesControllerTest {

    @Test
    void addsSubCategoriesAndANewPayeeLinkedToTheLeaf() {
        FxSupport.freshDatabase("categories-job");
        CategoriesController controller = FxSupport.<CategoriesController>load("/Fxml/Views/Categories.fxml").controller();
        addChild(controller, "Expense", "Housing");
        addChild(controller, "Housing", "Rent");
        Category housing = find("Housing");
        Category rent = find("Rent");
        // Parent ids show the tree shape: Rent sits under Housing, and Housing sits under the
        // top-level Expense.
        assertEquals(housing.getId(), rent.getParentId());
        assertEquals(find("Expense").getId(), housing.getParentId());

        select(controller, "Rent");
        FxSupport.run(() -> FxSupport.<TextField>get(controller, "newPayeeField").setText("Landlord"));
        FxSupport.call(controller, "handleAddPayee");
        // The typed payee is created by the add and linked to the selected leaf, so Rent's links
        // hold exactly its id.
        assertEquals(Set.of(PayeeDAO.findByName("Landlord").getId()), CategoryDAO.findPayeeIds(rent.getId()));
    }

    @Test
    void emptyNameIsRefusedAndCheckListLinksAndUnlinksPayees() {
        FxSupport.freshDatabase("categories-rules");
        CategoryDAO.initSchema();
        // Food is created straight through the DAO under Expense before the view loads, so the
        // tree already shows it.
        int food = CategoryDAO.create("Food", find("Expense").getId(), null).getId();
        Payee grocer = PayeeDAO.create("Grocer");
        Payee bakery = PayeeDAO.create("Bakery");
        CategoriesController controller = FxSupport.<CategoriesController>load("/Fxml/Views/Categories.fxml").controller();

        select(controller, "Food");
        // handleAdd starts a new child of Food, and saving with no name typed must show the
        // warning instead of storing a category.
        FxSupport.call(controller, "handleAdd");
        FxSupport.callLater(controller, "handleSave");
        assertEquals("Cannot save category\nPlease enter a name.", FxSupport.answer(ButtonType.OK));
        // Food is the only category besides the top-level ones, so a count of 1 shows the empty
        // child was not saved.
        assertEquals(1, CategoryDAO.countExceptTopLevel());

        FxSupport.call(controller, "handleClear");
        select(controller, "Food");
        CheckListView<Payee> list = FxSupport.get(controller, "payeeCheckListView");
        // Each fire toggles a box, and the link is written at once with no save step.
        FxSupport.run(() -> shownCheckBox(list, grocer).fire());
        FxSupport.run(() -> shownCheckBox(list, bakery).fire());
        assertEquals(Set.of(grocer.getId(), bakery.getId()), CategoryDAO.findPayeeIds(food));
        // A second fire on the grocer unticks it and removes only that link, leaving the bakery.
        FxSupport.run(() -> shownCheckBox(list, grocer).fire());
        assertEquals(Set.of(bakery.getId()), CategoryDAO.findPayeeIds(food));

        // Another leaf and back: the list shows the stored links again.
        select(controller, "Income");
        select(controller, "Food");
        // The ticks are read back from the stored links, not kept from the earlier clicks, because
        // another category was shown in between.
        assertTrue(FxSupport.onFx(() -> shownCheckBox(list, bakery).isSelected()));
        assertFalse(FxSupport.onFx(() -> shownCheckBox(list, grocer).isSelected()));
    }

    private static void addChild(CategoriesController controller, String parent, String name) {
        select(controller, parent);
        FxSupport.call(controller, "handleAdd");
        FxSupport.run(() -> FxSupport.<TextField>get(controller, "nameField").setText(name));
        FxSupport.call(controller, "handleSave");
    }

    private static void select(CategoriesController controller, String name) {
        FxSupport.run(() -> {
            TreeView<Category> tree = FxSupport.get(controller, "categoryTreeView");
            // getExpandedItemCount and getTreeItem(i) walk only visible rows, so a category under
            // a collapsed branch is not found and the AssertionError follows.
            for (int i = 0; i < tree.getExpandedItemCount(); i++) {
                if (tree.getTreeItem(i).getValue().getName().equals(name)) {
                    // Selecting the row is what moves the controller onto that category, which the
                    // handlers called next depend on.
                    tree.getSelectionModel().select(i);
                    return;
                }
            }
            throw new AssertionError("No category " + name);
        });
    }

    private static Category find(String name) {
        // Takes the first category from findAll with that name and throws if there is none; with
        // duplicate names the first one wins.
        return CategoryDAO.findAll().stream().filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
    }

    /** The check box the list shows for the payee (call on the FX thread). */
    private static CheckBox shownCheckBox(CheckListView<Payee> list, Payee payee) {
        // The payee section has just been shown, so the window lays it out and sizes the list first.
        list.getScene().getRoot().layout();
        // Cells exist only once the list is laid out, and they are reused, so the match goes by
        // the item's id instead of by position.
        for (Node node : list.lookupAll(".list-cell")) {
            // The cast relies on the cell's graphic being its check box.
            if (node instanceof ListCell<?> cell && cell.getItem() instanceof Payee shown && shown.getId() == payee.getId()) return (CheckBox) cell.getGraphic();
        }
        throw new AssertionError("No cell for " + payee);
    }
}
