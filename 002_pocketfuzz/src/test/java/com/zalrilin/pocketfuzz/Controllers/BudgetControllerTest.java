/*
 * Drives the budget register for a Checking account with an opening balance of 50 and a Savings
 * account, both opened 30 days before a fixed day. Each test starts from a fresh database and a
 * newly loaded view; enter fills the form through the controller's fields and handleSave, while
 * checks read stored rows through AccountTransactionDAO and shown rows and labels through onFx.
 * Covered are add, edit, reconcile and delete, transfers and running balances under a date filter,
 * recurring entries, transfers without a target, showing the view again, a refused empty amount
 * and the calculator.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static com.zalrilin.pocketfuzz.FxSupport.get;
import static com.zalrilin.pocketfuzz.FxSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.Account;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransaction;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.AccountTypeDAO;
import com.zalrilin.pocketfuzz.Models.Category;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.Model;
import com.zalrilin.pocketfuzz.Models.Payee;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.Recurring;
import com.zalrilin.pocketfuzz.Models.RecurringDAO;
import com.zalrilin.pocketfuzz.Models.TransactionType;
import com.zalrilin.pocketfuzz.util.Formats;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BudgetControllerTest {

    /**
     * A fixed day keeps every date and date-filter check the same on each run.
     */
    private static final LocalDate DAY = LocalDate.of(2026, 3, 10);

    private Account checking;
    private Account savings;
    private BudgetController controller;

    @BeforeEach
    void setUp() {
        FxSupport.freshDatabase("budget");
        FxSupport.run(() -> {
            int typeId = AccountTypeDAO.findAll().get(0).getId();
            checking = AccountDAO.create("Checking", typeId, 50.0, DAY.minusDays(30), null);
            savings = AccountDAO.create("Savings", typeId, 0.0, DAY.minusDays(30), null);
            // root finds a category by name among all categories, so here it returns the seeded
            // Expense and Income rows.
            int expenseRoot = root("Expense").getId();
            int incomeRoot = root("Income").getId();
            Category food = CategoryDAO.create("Food", expenseRoot, null);
            CategoryDAO.create("Salary", incomeRoot, null);
            Payee grocer = PayeeDAO.create("Grocer");
            // Grocer is linked to Food, so Food's payee list offers Grocer; the reconcile-and-edit
            // test relies on Landlord not being linked.
            CategoryDAO.associatePayee(food.getId(), grocer.getId());
            Model.getInstance().setSelectedAccount(checking);
        });
        // The view is loaded after Checking is selected in Model, so it opens on that account.
        controller = FxSupport.<BudgetController>load("/Fxml/Views/Budget.fxml").controller();
    }

    @Test
    void registerAddsEditsReconcilesAndDeletes() {
        enter("income", "Salary", null, DAY, "100");
        enter("expense", "Food", "Grocer", DAY.plusDays(1), "30");
        // Index 1 is the expense, the second row entered and dated a day after the income.
        AccountTransaction expense = rows(checking).get(1);
        assertEquals(List.of(100.0, -30.0), signed(checking));
        assertTrue(onFx(() -> expense.getPayeeId() != null && expense.getCategoryId() != null));

        // The saved expense stays selected: edit it, then reconcile it.
        FxSupport.call(controller, "handleEdit");
        FxSupport.run(() -> FxSupport.<TextField>get(controller, "amountField").setText("35"));
        FxSupport.call(controller, "handleSave");
        FxSupport.call(controller, "handleReconcileSelected");
        assertEquals(List.of(100.0, -35.0), signed(checking));
        assertTrue(rows(checking).get(1).isReconciled());
        // Balance is the opening 50 plus the 100 income minus the edited 35 expense, 115; after
        // the income is deleted it is 50 minus 35, 15.
        assertEquals(Formats.formatAmount(115.0), label("currentBalanceLabel"));

        // Delete the income through its row's action menu.
        FxSupport.run(() -> menuItem(0, "Delete").fire());
        assertEquals(List.of(-35.0), signed(checking));
        assertEquals(Formats.formatAmount(15.0), label("currentBalanceLabel"));
    }

    @Test
    void transferMovesBothWaysAndRunningBalanceCountsHiddenRows() {
        enter("income", "Salary", null, DAY, "100");
        enter("transfer", null, null, DAY.plusDays(5), "20");
        enter("expense", "Food", null, DAY.plusDays(9), "30");
        assertEquals(List.of(100.0, -20.0, -30.0), signed(checking));
        assertEquals(List.of(20.0), signed(savings));
        // Running balances: 50 + 100 = 150, then 150 - 20 = 130 after the transfer, then 130 - 30
        // = 100 after the expense, which is also the current balance.
        assertEquals(List.of(150.0, 130.0, 100.0), balances());
        assertEquals(Formats.formatAmount(100.0), label("currentBalanceLabel"));

        // A date filter hides rows but they still count in each shown row's balance.
        FxSupport.run(() -> FxSupport.<DatePicker>get(controller, "startDateFilterPicker").setValue(DAY.plusDays(3)));
        FxSupport.run(() -> FxSupport.<DatePicker>get(controller, "endDateFilterPicker").setValue(DAY.plusDays(6)));
        // Only the transfer at DAY plus 5 falls between DAY plus 3 and DAY plus 6, and its balance
        // of 130 still includes the opening balance and the hidden income; the caption then names
        // the filter's end date.
        assertEquals(List.of(130.0), balances());
        assertEquals("Balance as of " + Formats.formatDate(DAY.plusDays(6)) + ":", label("currentBalanceCaptionLabel"));
        assertEquals(Formats.formatAmount(130.0), label("currentBalanceLabel"));

        // The other account sees the incoming leg.
        FxSupport.call(controller, "handleClearDateFilter");
        FxSupport.run(() -> Model.getInstance().setSelectedAccount(savings));
        // Savings starts at 0, so its only row, the incoming 20, shows a balance of 20.
        assertEquals(List.of(20.0), balances());
    }

    @Test
    void editKeepsAReconcileMadeInTheTableAndAPayeeTheCategoryDoesNotList() {
        Payee landlord = onFx(() -> PayeeDAO.create("Landlord"));
        // Created directly in the DAO with Landlord, a payee Food does not list, so
        // refreshTransactions is called to show it.
        FxSupport.run(() -> AccountTransactionDAO.create(checking.getId(), TransactionType.EXPENSE,
                root("Food").getId(), null, landlord.getId(), DAY, 40.0, false, null));
        FxSupport.call(controller, "refreshTransactions");
        FxSupport.run(() -> FxSupport.<TableView<?>>get(controller, "transactionTable").getSelectionModel().select(0));
        FxSupport.run(() -> menuItem(0, "Reconcile").fire());
        FxSupport.call(controller, "handleEdit");
        FxSupport.call(controller, "handleSave");
        AccountTransaction saved = rows(checking).get(0);
        // Editing and saving without changes keeps both the reconcile done from the row menu and
        // the unlisted payee.
        assertTrue(saved.isReconciled());
        assertEquals(landlord.getId(), saved.getPayeeId());
    }

    @Test
    void recurringEntryFromAnIncomingTransferRunsIntoThisAccount() {
        enter("transfer", null, null, DAY, "20");
        FxSupport.run(() -> Model.getInstance().setSelectedAccount(savings));
        // callLater fires the menu item without waiting, since it opens a dialog that awaitDialog
        // then picks up; row 0 of Savings is the incoming leg of the transfer.
        FxSupport.callLater(onFx(() -> menuItem(0, "Create Recurring Entry")), "fire");
        DialogPane dialog = FxSupport.awaitDialog();
        // The only text field with the prompt (optional) is given 3 before the first button is
        // pressed.
        FxSupport.run(() -> dialog.lookupAll(".text-field").stream().map(TextField.class::cast)
                .filter(field -> "(optional)".equals(field.getPromptText())).findFirst().orElseThrow().setText("3"));
        FxSupport.press(dialog, onFx(() -> dialog.getButtonTypes().get(0)));
        assertEquals("Recurring entry created\nRecurring entry created.", FxSupport.answer(ButtonType.OK));
        Recurring recurring = onFx(() -> RecurringDAO.findAll().get(0));
        // Although made from Savings, the entry runs from Checking into Savings, matching the
        // transfer's direction.
        assertEquals(List.of(checking.getId(), savings.getId()),
                List.of(recurring.getAccountId(), recurring.getTransferAccountId()));
    }

    @Test
    void transferWithoutTargetAccountCanBeEditedOrMadeFromAnExpense() {
        AccountTransaction loose = onFx(() -> AccountTransactionDAO.create(checking.getId(), TransactionType.TRANSFER,
                null, null, null, DAY, 10.0, false, null));
        AccountTransaction expense = onFx(() -> AccountTransactionDAO.create(checking.getId(), TransactionType.EXPENSE,
                root("Food").getId(), null, null, DAY.plusDays(1), 5.0, false, null));
        // Both updates pass a null target account: one edits a loose transfer to 12, the other
        // turns the 5 expense into a transfer.
        FxSupport.run(() -> AccountTransactionDAO.update(loose, TransactionType.TRANSFER, null, null, null, DAY, 12.0, false, null));
        FxSupport.run(() -> AccountTransactionDAO.update(expense, TransactionType.TRANSFER, null, null, null, DAY.plusDays(1), 5.0, false, null));
        assertEquals(List.of(-12.0, -5.0), signed(checking));
        // With no target, each transfer only takes money out of Checking and Savings gets no rows.
        assertEquals(List.of(), signed(savings));
    }

    @Test
    void selectedAccountSurvivesShowingTheScreenAgain() {
        FxSupport.run(() -> {
            // Shown again: the view gets a parent, as when the main menu puts it back.
            Parent root = get(controller, "root");
            StackPane host = new StackPane();
            root.getScene().setRoot(host);
            host.getChildren().add(root);
        });
        // Both the shared Model selection and the account combo box still point to Checking after
        // the root is reparented.
        assertEquals(checking.getId(), Model.getInstance().getSelectedAccount().getId());
        assertEquals(checking.getId(), onFx(() -> FxSupport.<ComboBox<Account>>get(controller, "accountComboBox").getValue().getId()));
    }

    @Test
    void emptyAmountIsRefusedAndNothingSaved() {
        FxSupport.call(controller, "handleAdd");
        pick("expense", "Food", null);
        FxSupport.callLater(controller, "handleSave");
        // Type and category are set but the amount is empty, so saving is refused and no
        // transaction exists.
        assertEquals("Cannot save transaction\nPlease fill in: Amount", FxSupport.answer(ButtonType.OK));
        assertEquals(0, onFx(AccountTransactionDAO::count));
    }

    @Test
    void calculatorValueGoesIntoTheAmountField() {
        FxSupport.call(controller, "handleAdd");
        // callLater lets the test go on while the calculator window is open.
        FxSupport.callLater(controller, "handleOpenCalculator");
        Parent calculator = awaitCalculator();
        // The keys compute 12 × 3 = 36, and Use Value copies it into the amount field in the
        // editing format.
        for (String key : List.of("1", "2", "×", "3", "=", "Use Value")) {
            FxSupport.fire(calculator, key);
        }
        assertEquals(Formats.formatAmountForEditing(36.0),
                onFx(() -> FxSupport.<TextField>get(controller, "amountField").getText()));
    }

    private void enter(String type, String category, String payee, LocalDate date, String amount) {
        FxSupport.call(controller, "handleAdd");
        pick(type, category, payee);
        FxSupport.run(() -> {
            if ("transfer".equals(type)) {
                FxSupport.<ComboBox<Account>>get(controller, "transferAccountComboBox").setValue(savings);
            }
            FxSupport.<DatePicker>get(controller, "datePicker").setValue(date);
            FxSupport.<TextField>get(controller, "amountField").setText(amount);
            // Reconciled is cleared explicitly so every entered row starts unreconciled whatever
            // the form's default.
            FxSupport.<CheckBox>get(controller, "reconciledCheckBox").setSelected(false);
        });
        FxSupport.call(controller, "handleSave");
    }

    private void pick(String type, String category, String payee) {
        FxSupport.run(() -> {
            // The type picks a radio button by its field name, for example expenseRadioButton.
            FxSupport.<RadioButton>get(controller, type + "RadioButton").setSelected(true);
            if (category != null) {
                ComboBox<Category> box = get(controller, "categoryComboBox");
                box.setValue(box.getItems().stream().filter(c -> c.getName().equals(category)).findFirst().orElseThrow());
            }
            if (payee != null) {
                ComboBox<Payee> box = get(controller, "payeeComboBox");
                box.setValue(box.getItems().stream().filter(p -> p.getName().equals(payee)).findFirst().orElseThrow());
            }
        });
    }

    private MenuItem menuItem(int row, String text) {
        TableView<?> table = get(controller, "transactionTable");
        // layout makes the table create its cells, so the lookup below can find each row's action
        // menu.
        table.layout();
        // A menu button belongs to the row whose index its parent cell holds; a missing row or
        // item text throws from orElseThrow.
        MenuButton menu = (MenuButton) table.lookupAll(".menu-button").stream()
                .filter(node -> ((javafx.scene.control.TableCell<?, ?>) node.getParent()).getIndex() == row)
                .findFirst().orElseThrow();
        return menu.getItems().stream().filter(item -> text.equals(item.getText())).findFirst().orElseThrow();
    }

    private List<Double> balances() {
        // Reads each shown row's running balance by property name, so rows hidden by a filter give
        // no entry.
        return onFx(() -> FxSupport.<TableView<Object>>get(controller, "transactionTable").getItems().stream()
                .map(row -> FxSupport.<Double>get(row, "balance")).toList());
    }

    private String label(String name) {
        return onFx(() -> FxSupport.<Label>get(controller, name).getText());
    }

    private static List<AccountTransaction> rows(Account account) {
        return onFx(() -> AccountTransactionDAO.findByAccount(account.getId()));
    }

    private static List<Double> signed(Account account) {
        // Signed amounts are negative for money leaving the account, as in -30 for an expense or
        // -20 for an outgoing transfer.
        return rows(account).stream().map(AccountTransaction::getSignedAmount).toList();
    }

    private static Category root(String name) {
        return CategoryDAO.findAll().stream().filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
    }

    private static Parent awaitCalculator() {
        // Polls up to 300 times for a showing window whose scene root holds a node with id
        // displayField; each empty run in between lets the FX thread process pending work, and the
        // loop ends in an AssertionError if none appears.
        for (int i = 0; i < 300; i++) {
            Parent found = onFx(() -> Window.getWindows().stream()
                    .filter(Window::isShowing)
                    .map(window -> window.getScene().getRoot())
                    .filter(root -> root.lookup("#displayField") != null)
                    .findFirst().orElse(null));
            if (found != null) return found;
            FxSupport.run(() -> { });
        }
        throw new AssertionError("The calculator did not open");
    }
}
