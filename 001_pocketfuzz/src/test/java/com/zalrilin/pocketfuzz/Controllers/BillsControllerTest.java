/*
 * Drives the bills view end to end. With the AP category set, it adds a bill, creates the vendor
 * through the add-vendor dialog, enters one line, saves, and then records a payment from the only
 * account. The checks cover the saved bill, its total and the vendor's type. They also cover the
 * bill's PAID status and the single EXPENSE transaction, which carries the payable category and
 * the bill's id.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static com.zalrilin.pocketfuzz.FxSupport.call;
import static com.zalrilin.pocketfuzz.FxSupport.onFx;
import static com.zalrilin.pocketfuzz.FxSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.Account;
import com.zalrilin.pocketfuzz.Models.AccountDAO;
import com.zalrilin.pocketfuzz.Models.AccountTransaction;
import com.zalrilin.pocketfuzz.Models.AccountTransactionDAO;
import com.zalrilin.pocketfuzz.Models.AccountTypeDAO;
import com.zalrilin.pocketfuzz.Models.Bill;
import com.zalrilin.pocketfuzz.Models.BillDAO;
import com.zalrilin.pocketfuzz.Models.BillStatus;
import com.zalrilin.pocketfuzz.Models.Category;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.InvoicingSettings;
import com.zalrilin.pocketfuzz.Models.PayeeDAO;
import com.zalrilin.pocketfuzz.Models.PayeeType;
import com.zalrilin.pocketfuzz.Models.TransactionType;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class BillsControllerTest {

    @Test
    void billForAVendorAddedOnTheSpotIsSavedAndPaidIntoThePayableCategory() {
        FxSupport.freshDatabase("bills");
        Account account = onFx(() -> AccountDAO.create("Business", AccountTypeDAO.findAll().get(0).getId(),
                0.0, LocalDate.now(), null));
        // Created as a child of the existing top-level Expense category; orElseThrow fails the
        // test if that category is missing.
        Category payable = onFx(() -> CategoryDAO.create("Supplies", CategoryDAO.findAll().stream()
                .filter(c -> c.getName().equals("Expense")).findFirst().orElseThrow().getId(), null));
        run(() -> InvoicingSettings.setApCategoryId(payable.getId()));
        BillsController controller = FxSupport.<BillsController>load("/Fxml/Views/Bills.fxml").controller();

        call(controller, "handleAdd");
        // callLater is paired with awaitDialog: the handler opens a dialog, which the test fills
        // in and confirms before continuing.
        FxSupport.callLater(controller, "handleAddVendor");
        DialogPane dialog = FxSupport.awaitDialog();
        // lookup returns the first node in the dialog pane with the text-field style class.
        run(() -> ((TextField) dialog.lookup(".text-field")).setText("Paper Co"));
        FxSupport.press(dialog, ButtonType.OK);
        run(() -> {
            FxSupport.<TextField>get(controller, "vendorReferenceField").setText("PC-77");
            FxSupport.<TextField>get(controller, "newLineDescriptionField").setText("Paper");
            FxSupport.<TextField>get(controller, "newLineQuantityField").setText("4");
            // Quantity 4 at 12.25 gives the 49.0 total asserted below for both the bill and its
            // payment.
            FxSupport.<TextField>get(controller, "newLineUnitPriceField").setText("12.25");
        });
        call(controller, "handleAddLine");
        call(controller, "handleSave");

        Bill bill = onFx(() -> BillDAO.findAll().get(0));
        assertEquals("PC-77", bill.getVendorReference());
        assertEquals(PayeeType.VENDOR, onFx(() -> PayeeDAO.findByName("Paper Co").getType()));
        assertEquals(49.0, onFx(() -> BillDAO.getTotal(bill.getId())));

        run(() -> {
            // Row 0 and account 0 are the only bill and account the test created.
            FxSupport.<TableView<?>>get(controller, "billTable").getSelectionModel().select(0);
            FxSupport.<ComboBox<Account>>get(controller, "paymentAccountComboBox").getSelectionModel().select(0);
        });
        // No payment amount is entered here; the payment asserted below is for the full 49.0.
        call(controller, "handleRecordPayment");

        assertEquals(BillStatus.PAID, onFx(() -> BillDAO.findById(bill.getId()).getStatus()));
        List<AccountTransaction> payments = onFx(() -> AccountTransactionDAO.findByAccount(account.getId()));
        assertEquals(1, payments.size());
        assertEquals(TransactionType.EXPENSE, payments.get(0).getType());
        assertEquals(49.0, payments.get(0).getAmount());
        // The payment is posted to the AP category set earlier, not to the top-level Expense
        // category.
        assertEquals(payable.getId(), payments.get(0).getCategoryId());
        assertEquals(bill.getId(), payments.get(0).getBillId());
    }
}
