/*
 * Manages accounts in a master-detail form: a custom-celled list shows each account's name with
 * its opening balance at the right, and fields hold name, account type, opening balance, opening
 * date and notes. Selecting a row shows it read-only. Add or Edit unlocks the form and locks the
 * list, and pendingCreate tells Save whether to create a row or update the selected one. Creating
 * is refused once the license limit on accounts is reached. Each time the root node gets a parent,
 * the form is cleared and the accounts are reread from the database.
 */
package com.zalrilin.pocketfuzz.Controllers;

import com.zalrilin.pocketfuzz.Models.Account;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountType;
import com.zalrilin.pocketfuzz.Models.AccountTypeDAO;
import com.zalrilin.pocketfuzz.Models.AppSettingDAO;
import com.zalrilin.pocketfuzz.Models.LicenseManager;
import com.zalrilin.pocketfuzz.util.Formats;
import com.zalrilin.pocketfuzz.util.HelpContent;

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

public class AccountsController implements Initializable {

    @FXML private HBox root;
    @FXML private ListView<Account> accountListView;
    @FXML private TextField nameField;
    @FXML private ComboBox<AccountType> accountTypeComboBox;
    @FXML private TextField openingBalanceField;
    @FXML private DatePicker openingDatePicker;
    @FXML private TextArea notesField;
    @FXML private Button addButton;
    @FXML private Button editButton;
    @FXML private Button saveButton;
    @FXML private Button deleteButton;

    private final ObservableList<Account> accounts = FXCollections.observableArrayList();

    private boolean pendingCreate;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        AccountDAO.initSchema();
        AppSettingDAO.initSchema();

        // The type list is fetched only here; the parent listener below rereads accounts but not
        // types.
        accountTypeComboBox.setItems(AccountTypeDAO.findAll());

        accountListView.setItems(accounts);
        accounts.setAll(AccountDAO.findAll());
        setupAccountListCellFactory();

        accountListView.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
            pendingCreate = false;

            // populateForm ignores null, so a cleared selection leaves the fields as handleClear
            // set them.
            populateForm(newSelection);

            setFieldsDisabled(true);
            addButton.setDisable(false);
            editButton.setDisable(newSelection == null);
            saveButton.setDisable(true);
            deleteButton.setDisable(newSelection == null);
        });

        openingDatePicker.setConverter(Formats.dateConverter());
        openingBalanceField.setTextFormatter(Formats.amountInputFormatter());
        openingBalanceField.setAlignment(Pos.CENTER_RIGHT);
        // The field is restyled on every change. Text that doesn't parse is styled as 0.0.
        openingBalanceField.textProperty().addListener((obs, oldVal, newVal) -> {
            Double value = Formats.parseAmount(newVal);
            Formats.styleNegativeAmount(openingBalanceField, value == null ? 0.0 : value);
        });

        editButton.setDisable(true);
        saveButton.setDisable(true);
        deleteButton.setDisable(true);
        // A new form starts with today's date as the opening date.
        openingDatePicker.setValue(LocalDate.now());
        setFieldsDisabled(true);

        // Whenever this view is placed into a container again, the form is reset and the list
        // reloaded, so accounts changed elsewhere show up.
        root.parentProperty().addListener((obs, oldParent, newParent) -> {
            if (newParent != null) {
                handleClear();
                accounts.setAll(AccountDAO.findAll());
            }
        });
    }

    private void setFieldsDisabled(boolean disabled) {
        nameField.setDisable(disabled);
        accountTypeComboBox.setDisable(disabled);
        openingBalanceField.setDisable(disabled);
        openingDatePicker.setDisable(disabled);
        notesField.setDisable(disabled);
    }

    private void setupAccountListCellFactory() {
        // Each cell reuses one HBox of the name, a growing spacer and the balance, which pushes
        // the balance to the right edge.
        accountListView.setCellFactory(list -> new ListCell<>() {
            private final Label nameLabel = new Label();
            private final Label balanceLabel = new Label();
            private final Region spacer = new Region();
            private final HBox container = new HBox(nameLabel, spacer, balanceLabel);

            {
                HBox.setHgrow(spacer, Priority.ALWAYS);
                container.setAlignment(Pos.CENTER_LEFT);
            }

            @Override
            protected void updateItem(Account item, boolean empty) {
                super.updateItem(item, empty);
                // Empty cells must drop their graphic, or a reused cell would keep showing an
                // earlier account.
                if (empty || item == null) {
                    setGraphic(null);
                } else {
                    nameLabel.setText(item.getName());

                    balanceLabel.setText(Formats.formatAmount(item.getOpeningBalance()));
                    Formats.styleNegativeAmount(balanceLabel, item.getOpeningBalance());

                    setGraphic(container);
                }
            }
        });
    }

    @FXML
    private void handleAdd() {
        handleClear();
        pendingCreate = true;

        setFieldsDisabled(false);
        accountListView.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        deleteButton.setDisable(true);
    }

    @FXML
    private void handleEdit() {
        Account selected = accountListView.getSelectionModel().getSelectedItem();
        if (selected == null) return;

        setFieldsDisabled(false);
        accountListView.setDisable(true);
        addButton.setDisable(true);
        editButton.setDisable(true);
        saveButton.setDisable(false);
        deleteButton.setDisable(true);
    }

    @FXML
    private void handleSave() {
        String name = nameField.getText();
        AccountType type = accountTypeComboBox.getValue();
        // When parsing gives null, the check below reports the opening balance as missing.
        Double openingBalance = parseBalance();
        LocalDate openingDate = openingDatePicker.getValue();

        // All missing fields are gathered so one alert names them all. For example, an empty name
        // and no type give "Please fill in: Name, Account Type".
        List<String> missing = new ArrayList<>();
        if (name == null || name.isBlank()) missing.add("Name");
        if (type == null) missing.add("Account Type");
        if (openingBalance == null) missing.add("Opening Balance");
        if (openingDate == null) missing.add("Opening Date");
        if (!missing.isEmpty()) {
            showAlert("Cannot save account",
                    "Please fill in: " + String.join(", ", missing));
            return;
        }

        String notes = notesField.getText();
        String cleanedNotes = (notes == null || notes.isBlank()) ? null : notes.trim();

        if (pendingCreate) {
            // The limit is checked against the stored count before creating; edits are never
            // limited. On refusal the form stays in create mode, and Clear leaves it.
            if (LicenseManager.getInstance().hasReachedLimit(
                    LicenseManager.LimitedEntity.ACCOUNTS, AccountDAO.count())) {
                showAlert("Free plan limit reached",
                        "You've reached the Free plan limit of "
                                + LicenseManager.getInstance().getLimitFor(LicenseManager.LimitedEntity.ACCOUNTS)
                                + " accounts. Upgrade to Premium for unlimited accounts.");
                return;
            }

            Account created = AccountDAO.create(name.trim(), type.getId(),
                    openingBalance, openingDate, cleanedNotes);
            accounts.add(created);
            pendingCreate = false;
            accountListView.getSelectionModel().select(created);
        } else {
            // The form's values are written into the selected object, which is then updated in the
            // DAO. The list is refreshed so its cell redraws the name and balance.
            Account selected = accountListView.getSelectionModel().getSelectedItem();
            if (selected == null) return;

            selected.setName(name.trim());
            selected.setAccountTypeId(type.getId());
            selected.setOpeningBalance(openingBalance);
            selected.setOpeningDate(openingDate);
            selected.setNotes(cleanedNotes);

            AccountDAO.update(selected);
            accountListView.refresh();
        }

        setFieldsDisabled(true);
        accountListView.setDisable(false);
        addButton.setDisable(false);
        editButton.setDisable(false);
        saveButton.setDisable(true);
        deleteButton.setDisable(false);
    }

    @FXML
    private void handleDelete() {
        Account selected = accountListView.getSelectionModel().getSelectedItem();
        if (selected == null) return;

        AccountDAO.delete(selected);
        accounts.remove(selected);

        handleClear();
    }

    @FXML
    private void handleHelp() {
        HelpContent.show("Accounts");
    }

    @FXML
    private void handleClear() {
        pendingCreate = false;
        accountListView.getSelectionModel().clearSelection();
        nameField.clear();
        accountTypeComboBox.setValue(null);
        openingBalanceField.clear();
        // Clear resets the date to today rather than null, matching the default set in initialize.
        openingDatePicker.setValue(LocalDate.now());
        notesField.clear();

        setFieldsDisabled(true);
        accountListView.setDisable(false);
        addButton.setDisable(false);
        editButton.setDisable(true);
        saveButton.setDisable(true);
        deleteButton.setDisable(true);
    }

    private void populateForm(Account account) {
        if (account == null) return;

        nameField.setText(account.getName());
        openingBalanceField.setText(Formats.formatAmountForEditing(account.getOpeningBalance()));
        openingDatePicker.setValue(account.getOpeningDate());
        notesField.setText(account.getNotes());

        // The combo box is matched by id, since the account stores only its type's id. If no type
        // matches, the combo box keeps its previous value.
        for (AccountType type : accountTypeComboBox.getItems()) {
            if (type.getId() == account.getAccountTypeId()) {
                accountTypeComboBox.setValue(type);
                break;
            }
        }
    }

    /**
     * Returns null whenever Formats.parseAmount does, and handleSave treats that as a missing
     * opening balance.
     */
    private Double parseBalance() {
        return Formats.parseAmount(openingBalanceField.getText());
    }

    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING, message);
        alert.setTitle(title);
        alert.setHeaderText(title);
        alert.showAndWait();
    }
}
