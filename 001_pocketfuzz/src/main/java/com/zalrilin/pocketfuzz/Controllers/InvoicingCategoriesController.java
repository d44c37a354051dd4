/*
 * Builds the invoicing category form, with three pickers for the receivable, payable and
 * invoice-loss categories, filled from the category table and preselected from the ids saved in
 * InvoicingSettings. refresh loads every category once and rebuilds the id map that the display
 * labels read. It then fills each picker with the leaf categories under the Income or Expense
 * top-level category, after a leading empty choice, and selects the stored ids. refresh runs at
 * initialize and again whenever the root node gets a new parent, so a re-shown view picks up
 * category edits. handleSave writes each picker's current choice back, storing null for the empty
 * choice.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.Category;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.InvoicingSettings;
import com.zalrilin.pocketfuzz.util.HelpContent;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Pick which category each invoicing flow books against. The receivable picker
 * lists the leaf categories under the Income tree; the payable and invoice-loss
 * pickers list the leaf categories under the Expense tree.
 */
public class InvoicingCategoriesController implements Initializable {

    @FXML private VBox root;
    @FXML private ComboBox<Category> arCategoryComboBox;
    @FXML private ComboBox<Category> apCategoryComboBox;
    @FXML private ComboBox<Category> invoiceLossCategoryComboBox;
    @FXML private Button saveButton;

    // id -> category, for "Parent > Child" display labels.
    private Map<Integer, Category> categoriesById = new HashMap<>();

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The category schema is set up before refresh queries the categories.
        CategoryDAO.initSchema();
        refresh();
        // Removing the root from its container sets the parent to null, which is ignored.
        // Attaching it again, for example when a cached view is shown a second time, fires with
        // the new parent and reloads the lists and selections.
        root.parentProperty().addListener((obs, oldParent, newParent) -> {
            if (newParent != null) {
                refresh();
            }
        });
    }

    private void refresh() {
        List<Category> all = CategoryDAO.findAll();
        Map<Integer, Category> byId = new HashMap<>();
        for (Category category : all) {
            byId.put(category.getId(), category);
        }
        // This map is assigned before the pickers are set up because their converter and list
        // cells read it through describeCategoryWithParent to build the "Parent > Child" labels.
        categoriesById = byId;

        setupComboBox(arCategoryComboBox, leafOptionsUnderRoot(all, byId, "Income"));
        // The payable and invoice-loss pickers offer the same Expense leaves, each in its own item
        // list.
        setupComboBox(apCategoryComboBox, leafOptionsUnderRoot(all, byId, "Expense"));
        setupComboBox(invoiceLossCategoryComboBox, leafOptionsUnderRoot(all, byId, "Expense"));

        // Selection comes after the items are set because selectById only matches against a
        // picker's current items.
        selectById(arCategoryComboBox, InvoicingSettings.getArCategoryId());
        selectById(apCategoryComboBox, InvoicingSettings.getApCategoryId());
        selectById(invoiceLossCategoryComboBox, InvoicingSettings.getInvoiceLossCategoryId());
    }

    /** Leaf categories whose ancestor chain roots at {@code rootName}, sorted parent then name. */
    private List<Category> leafOptionsUnderRoot(List<Category> all, Map<Integer, Category> byId, String rootName) {
        List<Category> options = new ArrayList<>();
        for (Category category : all) {
            // A category is a leaf when no category names it as a parent. This rescans the whole
            // list for each category, so the work grows with the square of the category count.
            boolean isLeaf = all.stream().noneMatch(
                    other -> other.getParentId() != null && other.getParentId() == category.getId());
            // A top-level category with no children also passes both tests, because it is a leaf
            // and its own parent walk ends at itself.
            if (isLeaf && isUnderRoot(category, rootName, byId)) {
                options.add(category);
            }
        }
        // Options sort by parent name and then by their own name, both ignoring case. For example,
        // Travel > Air, Food > Groceries and food > Dining come out as food > Dining, Food >
        // Groceries, Travel > Air. Categories with no known parent sort on "" and come first.
        options.sort(Comparator
                .comparing((Category category) -> {
                    Category parent = category.getParentId() == null ? null : byId.get(category.getParentId());
                    return parent == null ? "" : parent.getName();
                }, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Category::getName, String.CASE_INSENSITIVE_ORDER));
        return options;
    }

    /** True when walking {@code category}'s parents reaches the top-level category named {@code rootName}. */
    private boolean isUnderRoot(Category category, String rootName, Map<Integer, Category> byId) {
        Category current = category;
        // The walk climbs parent links until it reaches a category with no parent id. If a parent
        // id is missing from the map, the walk stops at the last category found, and that
        // category's name is the one compared.
        while (current.getParentId() != null) {
            Category parent = byId.get(current.getParentId());
            if (parent == null) {
                break;
            }
            current = parent;
        }
        // Example: Groceries leads to Food, which leads to Expense, so the walk ends at "Expense".
        // A rootName of "expense" also matches, because the comparison ignores case.
        return rootName.equalsIgnoreCase(current.getName());
    }

    private void setupComboBox(ComboBox<Category> comboBox, List<Category> options) {
        ObservableList<Category> items = FXCollections.observableArrayList();
        // The null entry lets the user clear a choice. It renders as "(None)" and is saved as a
        // null id.
        items.add(null); // clear option
        items.addAll(options);
        comboBox.setItems(items);
        StringConverter<Category> converter = new StringConverter<>() {
            @Override
            public String toString(Category category) {
                return describeCategoryWithParent(category);
            }

            @Override
            public Category fromString(String string) {
                // Typed text is never turned into a category; only an item picked from the list
                // becomes the value.
                return null;
            }
        };
        comboBox.setConverter(converter);
        // The converter labels the selected value shown in the box, and this cell factory labels
        // the popup rows the same way.
        comboBox.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(Category category, boolean empty) {
                super.updateItem(category, empty);
                // Empty cells get no text, while the non-empty row that holds null shows "(None)".
                setText(empty ? null : describeCategoryWithParent(category));
            }
        });
    }

    /** "Parent > Category" when {@code category} has the cached parent, else just its name. */
    private String describeCategoryWithParent(Category category) {
        if (category == null) {
            return "(None)";
        }
        // Only the direct parent is shown, so a third-level category reads "Parent > Child"
        // without its grandparent.
        Category parent = category.getParentId() == null ? null : categoriesById.get(category.getParentId());
        return parent == null ? category.getName() : parent.getName() + " > " + category.getName();
    }

    private void selectById(ComboBox<Category> comboBox, Integer categoryId) {
        if (categoryId == null) {
            comboBox.setValue(null);
            return;
        }
        for (Category category : comboBox.getItems()) {
            // Settings keep only ids, so the match is by id against the picker's current items.
            if (category != null && category.getId() == categoryId) {
                comboBox.setValue(category);
                return;
            }
        }
        // A stored id that is not among the options, because it was deleted or is no longer a leaf
        // under the right root, leaves the picker empty. A later save then stores null for it.
        comboBox.setValue(null);
    }

    @FXML
    private void handleSave() {
        Category arCategory = arCategoryComboBox.getValue();
        Category apCategory = apCategoryComboBox.getValue();
        Category invoiceLossCategory = invoiceLossCategoryComboBox.getValue();
        // Each of the three settings is written on its own; nothing checks the choices against one
        // another.
        InvoicingSettings.setArCategoryId(arCategory == null ? null : arCategory.getId());
        InvoicingSettings.setApCategoryId(apCategory == null ? null : apCategory.getId());
        InvoicingSettings.setInvoiceLossCategoryId(invoiceLossCategory == null ? null : invoiceLossCategory.getId());
        showAlert(Alert.AlertType.INFORMATION, "Saved", "Invoicing categories saved.");
    }

    @FXML
    private void handleHelp() {
        HelpContent.show("Invoicing Categories");
    }

    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type, message);
        alert.setTitle(title);
        alert.setHeaderText(title);
        // showAndWait blocks the save handler until the user closes the alert.
        alert.showAndWait();
    }
}
