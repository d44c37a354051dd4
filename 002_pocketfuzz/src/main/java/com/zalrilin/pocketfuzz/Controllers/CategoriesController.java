/*
 * Lets the user browse categories as a tree, add a child under any selected category, edit or
 * delete categories that are not top-level, and link payees to leaf categories. Selecting a node
 * shows its fields read-only and enables buttons by whether it is top-level. Add or Edit unlocks
 * the fields and locks the tree until Save succeeds or Clear is pressed. Save creates a child
 * under pendingParent or updates the selection, then rebuilds the tree from CategoryDAO and
 * reselects a node by id. Payee check changes are written straight to CategoryDAO, except while
 * suppressPayeeEvents is set during changes the code makes itself.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.AppSettingDAO;
import com.zalrilin.pocketfuzz.Models.Category;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.LicenseManager;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.util.HelpContent;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.controlsfx.control.CheckListView;

public class CategoriesController implements Initializable {

    @FXML private HBox root;
    @FXML private TreeView<Category> categoryTreeView;
    @FXML private TextField nameField;
    @FXML private TextArea notesField;
    @FXML private Button addButton;
    @FXML private Button editButton;
    @FXML private Button saveButton;
    @FXML private Button deleteButton;
    @FXML private VBox payeesSection;
    @FXML private TextField newPayeeField;
    @FXML private CheckListView<Payee> payeeCheckListView;

    /**
     * Hidden root whose children are the top-level categories; refreshTree fills it and findNode
     * searches from it, and setShowRoot(false) keeps it out of view.
     */
    private final TreeItem<Category> invisibleRoot = new TreeItem<>();
    private final ObservableList<Payee> payeeItems = FXCollections.observableArrayList();
    /**
     * True while the code itself changes checks, so the checked-items listener skips database
     * writes; loadPayeeAssociations and handleAddPayee set it and reset it in finally blocks.
     */
    private boolean suppressPayeeEvents;

    // The parent being created under, set when Add is clicked. Null otherwise.
    private Category pendingParent = null;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Schemas are set up before refreshTree queries categories.
        CategoryDAO.initSchema();
        AppSettingDAO.initSchema();

        categoryTreeView.setRoot(invisibleRoot);
        categoryTreeView.setShowRoot(false);
        refreshTree();

        payeeCheckListView.setItems(payeeItems);
        categoryTreeView.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, newVal) -> onSelectionChanged(newVal));
        // Persists each user check or uncheck against the selected category; one change event can
        // hold several added and removed payees, so every sub-change is walked with next().
        payeeCheckListView.getCheckModel().getCheckedItems().addListener(
                (ListChangeListener<Payee>) change -> {
                    Category selected = getSelectedCategory();
                    if (selected == null || suppressPayeeEvents) return;
                    while (change.next()) {
                        for (Payee added : change.getAddedSubList())
                            CategoryDAO.associatePayee(selected.getId(), added.getId());
                        for (Payee removed : change.getRemoved())
                            CategoryDAO.disassociatePayee(selected.getId(), removed.getId());
                    }
                });

        // Passing null puts the view in its empty state: blank disabled fields, every button
        // disabled and the payee section hidden.
        onSelectionChanged(null);

        // Each time the view is attached to a new parent, the form is reset and the tree is
        // reloaded from the database.
        root.parentProperty().addListener((obs, oldParent, newParent) -> {
            if (newParent != null) {
                handleClear();
                refreshTree();
            }
        });
    }

    // ── Tree ──────────────────────────────────────────────────────────────────

    private void refreshTree() {
        // Builds the tree in two passes: first one expanded TreeItem per category keyed by id,
        // then each node is attached to its parent's item, or to the hidden root when parentId is
        // null, so the order returned by findAll does not matter. A category whose parentId
        // matches no loaded row is left out of the tree.
        List<Category> all = CategoryDAO.findAll();
        Map<Integer, TreeItem<Category>> nodesById = new HashMap<>();
        for (Category category : all) {
            TreeItem<Category> item = new TreeItem<>(category);
            item.setExpanded(true);
            nodesById.put(category.getId(), item);
        }
        // Old TreeItems are replaced by new objects, so callers that need a selection afterwards
        // reselect by id through selectNodeForCategory.
        invisibleRoot.getChildren().clear();
        for (Category category : all) {
            TreeItem<Category> node = nodesById.get(category.getId());
            if (category.getParentId() == null) {
                invisibleRoot.getChildren().add(node);
            } else {
                TreeItem<Category> parentNode = nodesById.get(category.getParentId());
                if (parentNode != null) parentNode.getChildren().add(node);
            }
        }
    }

    private void onSelectionChanged(TreeItem<Category> item) {
        // Clearing pendingParent abandons any add in progress when the selection moves.
        pendingParent = null;
        Category category = item == null ? null : item.getValue();

        nameField.setText(category == null ? "" : category.getName());
        nameField.setDisable(true);
        notesField.setText(category == null ? "" : category.getNotes());
        notesField.setDisable(true);

        boolean hasSelection = category != null;
        boolean isTopLevel = hasSelection && category.isTopLevel();
        // Add is allowed on any selected category, top-level included; Edit and Delete only on
        // categories below the top level.
        addButton.setDisable(!hasSelection);
        editButton.setDisable(!hasSelection || isTopLevel);
        saveButton.setDisable(true);
        deleteButton.setDisable(!hasSelection || isTopLevel);

        // Payee associations are shown only for leaf categories.
        boolean isLeaf = hasSelection && item.getChildren().isEmpty();
        payeesSection.setVisible(isLeaf);
        payeesSection.setManaged(isLeaf);
        if (isLeaf) loadPayeeAssociations(category);

        categoryTreeView.requestFocus();
    }

    /**
     * Reloads the full payee list, then checks those whose ids findPayeeIds returns for this
     * category. The suppression flag stops clearChecks and check from firing disassociate or
     * associate calls, and finally resets it even if a DAO call throws.
     */
    private void loadPayeeAssociations(Category category) {
        suppressPayeeEvents = true;
        try {
            payeeItems.setAll(PayeeDAO.findAll());
            Set<Integer> associatedIds = CategoryDAO.findPayeeIds(category.getId());
            payeeCheckListView.getCheckModel().clearChecks();
            for (Payee payee : payeeItems)
                if (associatedIds.contains(payee.getId()))
                    payeeCheckListView.getCheckModel().check(payee);
        } finally {
            suppressPayeeEvents = false;
        }
    }

    // ── Buttons ───────────────────────────────────────────────────────────────

    @FXML
    private void handleAdd() {
        Category parent = getSelectedCategory();
        if (parent == null) return;
        // The selected category becomes the parent of the new one; the tree is locked below
        // because a selection change would run onSelectionChanged and clear pendingParent.
        pendingParent = parent;
        nameField.clear();
        nameField.setDisable(false);
        notesField.clear();
        notesField.setDisable(false);

        categoryTreeView.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        deleteButton.setDisable(true);
        payeesSection.setVisible(false);
        payeesSection.setManaged(false);

        nameField.requestFocus();
    }

    @FXML
    private void handleEdit() {
        // The tree stays locked until the edit is saved or cleared.
        Category selected = getSelectedCategory();
        // The guard repeats the button rule, so a top-level category never enters edit mode.
        if (selected == null || selected.isTopLevel()) return;

        nameField.setDisable(false);
        notesField.setDisable(false);
        categoryTreeView.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        deleteButton.setDisable(true);
    }

    @FXML
    private void handleSave() {
        String name = nameField.getText();
        // A blank name stops the save with the fields and the locked tree left as they are.
        if (name == null || name.isBlank()) {
            showAlert("Cannot save category", "Please enter a name.");
            return;
        }

        String notes = notesField.getText();
        // Blank notes are stored as null, others trimmed, e.g. "  rent  " becomes "rent".
        String trimmedNotes = notes == null || notes.isBlank() ? null : notes.trim();

        // A non-null pendingParent means Add mode; otherwise Save updates the selected category.
        if (pendingParent != null) {
            // The limit is checked against the count of non-top-level categories; on refusal the
            // method returns with the form still in add mode and the tree locked, leaving Clear as
            // the way out.
            if (LicenseManager.getInstance()
                    .hasReachedLimit(LicenseManager.LimitedEntity.CATEGORIES,
                            CategoryDAO.countExceptTopLevel())) {
                showAlert("Free plan limit reached",
                        "You've reached the Free plan limit of " +
                        LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.CATEGORIES) +
                        " categories. Upgrade to Premium for unlimited categories.");
                return;
            }
            // The id is taken before pendingParent is cleared; after the rebuild the parent's new
            // node, not the new child, is selected, which resets the form through the selection
            // listener.
            int parentId = pendingParent.getId();
            CategoryDAO.create(name.trim(), pendingParent.getId(), trimmedNotes);
            pendingParent = null;
            refreshTree();
            selectNodeForCategory(parentId);
        } else {
            Category selected = getSelectedCategory();
            if (selected == null || selected.isTopLevel()) return;
            // The selected object is changed in place and written back; refreshTree then rebuilds
            // all nodes from the database.
            selected.setName(name.trim());
            selected.setNotes(trimmedNotes);
            CategoryDAO.update(selected);
            refreshTree();
            selectNodeForCategory(selected.getId());
        }
        // The tree is unlocked only on these success paths.
        categoryTreeView.setDisable(false);
    }

    @FXML
    private void handleDelete() {
        Category selected = getSelectedCategory();
        if (selected == null || selected.isTopLevel()) return;
        // An IllegalStateException from delete leaves tree and form unchanged and is reported as
        // needing subcategories and payee associations removed first.
        try {
            CategoryDAO.delete(selected);
        } catch (IllegalStateException e) {
            showAlert("Cannot delete category",
                    "Remove its subcategories and payee associations first.");
            return;
        }
        refreshTree();
        categoryTreeView.getSelectionModel().clearSelection();
        nameField.clear();
        notesField.clear();
    }

    @FXML private void handleHelp() { HelpContent.show("Categories"); }

    @FXML
    private void handleClear() {
        // Leaves every button disabled because nothing is selected afterwards, and unlocks the
        // tree from add or edit mode.
        pendingParent = null;
        categoryTreeView.getSelectionModel().clearSelection();
        nameField.clear();
        nameField.setDisable(true);
        notesField.clear();
        notesField.setDisable(true);

        categoryTreeView.setDisable(false);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(true);
        deleteButton.setDisable(true);
        payeesSection.setVisible(false);
        payeesSection.setManaged(false);
    }

    @FXML
    private void handleAddPayee() {
        Category category = getSelectedCategory();
        String name = newPayeeField.getText();
        if (category == null || name == null || name.isBlank()) return;

        // An existing payee with this name is reused; a new one is created, with the trimmed name,
        // only when none is found and the payee limit allows.
        Payee payee = PayeeDAO.findByName(name);
        if (payee == null) {
            if (LicenseManager.getInstance()
                    .hasReachedLimit(LicenseManager.LimitedEntity.PAYEES, PayeeDAO.count())) {
                showAlert("Free plan limit reached",
                        "You've reached the Free plan limit of " +
                        LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.PAYEES) +
                        " payees. Upgrade to Premium for unlimited payees.");
                return;
            }
            payee = PayeeDAO.create(name.trim());
        }
        newPayeeField.clear();

        // Copy made effectively final so the lambda below can use it.
        Payee finalPayee = payee;
        // Suppression keeps the check from firing the listener; the association is written once,
        // explicitly, after the try block.
        suppressPayeeEvents = true;
        try {
            // A newly created payee is not in the list yet, so add it before checking it.
            if (payeeCheckListView.getItems().stream()
                    .noneMatch(existing -> existing.getId() == finalPayee.getId())) {
                payeeCheckListView.getItems().add(finalPayee);
            }
            payeeCheckListView.getCheckModel().check(finalPayee);
        } finally {
            suppressPayeeEvents = false;
        }
        CategoryDAO.associatePayee(category.getId(), payee.getId());
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private Category getSelectedCategory() {
        // Returns null when nothing is selected.
        TreeItem<Category> item = categoryTreeView.getSelectionModel().getSelectedItem();
        return item == null ? null : item.getValue();
    }

    private void selectNodeForCategory(int categoryId) {
        TreeItem<Category> match = findNode(invisibleRoot, categoryId);
        if (match != null) categoryTreeView.getSelectionModel().select(match);
    }

    /**
     * Depth-first recursive search starting at the hidden root, whose null value is skipped;
     * returns the first node with the id, or null.
     */
    private TreeItem<Category> findNode(TreeItem<Category> node, int categoryId) {
        if (node.getValue() != null && node.getValue().getId() == categoryId) return node;
        for (TreeItem<Category> child : node.getChildren()) {
            TreeItem<Category> found = findNode(child, categoryId);
            if (found != null) return found;
        }
        return null;
    }

    private void showAlert(String title, String message) {
        // Warning dialog with only an OK button that blocks until dismissed.
        Alert alert = new Alert(Alert.AlertType.WARNING, message, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }
}
