/*
 * Checks that the invoicing-category and company-info screens store what a user picks or types,
 * and show it again when a screen is loaded anew. Each test fills the controls of a newly loaded
 * controller through FxSupport. It starts handleSave with callLater and reads the resulting
 * message through answer(ButtonType.OK). It then reads the stored values back through the settings
 * classes and through a second controller. The database is reset only once for the whole class, so
 * both tests share it.
 */
package com.zalrilin.pocketfuzz.Controllers;

import static com.zalrilin.pocketfuzz.FxSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalrilin.pocketfuzz.FxSupport;
import com.zalrilin.pocketfuzz.Models.BusinessSettings;
import com.zalrilin.pocketfuzz.Models.Category;
import com.zalrilin.pocketfuzz.Models.CategoryDAO;
import com.zalrilin.pocketfuzz.Models.InvoicingSettings;

import java.util.Arrays;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextInputControl;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InvoicingSettingsTest {

    /**
     * Control names are listed in the same order as the typed and stored lists and the
     * BusinessSettings getters, so index i lines up across all four.
     */
    private static final String[] COMPANY_FIELDS =
            {"nameField", "addressField", "emailField", "phoneField", "paymentTermsField"};

    @BeforeAll
    static void freshDatabase() {
        FxSupport.freshDatabase("invoicing-settings");
    }

    @Test
    void invoicingCategoriesSavedAndReadBack() {
        // Adds one child category under Income and two under Expense. The list keeps creation
        // order, so index 0 is Sales, 1 is Purchases and 2 is Bad debts.
        List<Category> made = onFx(() -> {
            int income = topLevel("Income");
            int expense = topLevel("Expense");
            return List.of(CategoryDAO.create("Sales", income, null), CategoryDAO.create("Purchases", expense, null),
                    CategoryDAO.create("Bad debts", expense, null));
        });
        Object controller = FxSupport.load("/Fxml/Views/InvoicingCategories.fxml").controller();
        // Receivables offer the leaves under Income, the other two those under Expense, after "(None)".
        assertEquals(Arrays.asList(null, "Sales"), names(controller, "arCategoryComboBox"));
        // Bad debts comes before Purchases although it was created last, so these lists are
        // ordered by name rather than by creation. Arrays.asList is used because List.of rejects
        // the null entry.
        assertEquals(Arrays.asList(null, "Bad debts", "Purchases"), names(controller, "apCategoryComboBox"));
        assertEquals(Arrays.asList(null, "Bad debts", "Purchases"), names(controller, "invoiceLossCategoryComboBox"));
        FxSupport.run(() -> {
            // Index 0 is the (None) entry, so 1 picks Sales here, 2 picks Purchases in the
            // payables list, and 1 picks Bad debts for losses.
            FxSupport.<ComboBox<Category>>get(controller, "arCategoryComboBox").getSelectionModel().select(1);
            FxSupport.<ComboBox<Category>>get(controller, "apCategoryComboBox").getSelectionModel().select(2);
            FxSupport.<ComboBox<Category>>get(controller, "invoiceLossCategoryComboBox").getSelectionModel().select(1);
        });
        FxSupport.callLater(controller, "handleSave");
        assertEquals("Saved\nInvoicing categories saved.", FxSupport.answer(ButtonType.OK));

        // The stored ids must be those of Sales, Purchases and Bad debts, in that order, matching
        // the three picks above.
        assertEquals(List.of(made.get(0).getId(), made.get(1).getId(), made.get(2).getId()), onFx(() -> List.of(
                InvoicingSettings.getArCategoryId(), InvoicingSettings.getApCategoryId(),
                InvoicingSettings.getInvoiceLossCategoryId())));
        // A second load has only the stored settings to go on, so matching names show that the
        // controller preselects the saved categories.
        Object reopened = FxSupport.load("/Fxml/Views/InvoicingCategories.fxml").controller();
        assertEquals(List.of("Sales", "Purchases", "Bad debts"), onFx(() -> List.of(
                FxSupport.<ComboBox<Category>>get(reopened, "arCategoryComboBox").getValue().getName(),
                FxSupport.<ComboBox<Category>>get(reopened, "apCategoryComboBox").getValue().getName(),
                FxSupport.<ComboBox<Category>>get(reopened, "invoiceLossCategoryComboBox").getValue().getName())));
    }

    @Test
    void companyInfoSavedAndReadBack() {
        Object controller = FxSupport.load("/Fxml/Views/CompanyInfo.fxml").controller();
        List<String> typed = List.of(" Fuzz Ltd ", "1 Main St\nSpringfield", "billing@fuzz.test", "555-0100", "Net 30");
        FxSupport.run(() -> {
            for (int i = 0; i < COMPANY_FIELDS.length; i++) {
                FxSupport.<TextInputControl>get(controller, COMPANY_FIELDS[i]).setText(typed.get(i));
            }
        });
        FxSupport.callLater(controller, "handleSave");
        assertEquals("Saved\nCompany info saved.", FxSupport.answer(ButtonType.OK));

        List<String> stored = List.of("Fuzz Ltd", "1 Main St\nSpringfield", "billing@fuzz.test", "555-0100", "Net 30");
        assertEquals(stored, onFx(() -> List.of(BusinessSettings.getName(), BusinessSettings.getAddress(),
                BusinessSettings.getEmail(), BusinessSettings.getPhone(), BusinessSettings.getPaymentTerms())));
        Object reopened = FxSupport.load("/Fxml/Views/CompanyInfo.fxml").controller();
        assertEquals(stored, onFx(() -> Arrays.stream(COMPANY_FIELDS)
                .map(field -> FxSupport.<TextInputControl>get(reopened, field).getText()).toList()));
    }

    /**
     * Finds a root category by exact name. orElseThrow fails the test if the fresh database has no
     * such category.
     */
    private static int topLevel(String name) {
        return CategoryDAO.findAll().stream().filter(c -> c.getParentId() == null && c.getName().equals(name))
                .findFirst().orElseThrow().getId();
    }

    private static List<String> names(Object controller, String comboBox) {
        // Stream.toList keeps null elements, so the (None) entry maps to null instead of failing.
        return onFx(() -> FxSupport.<ComboBox<Category>>get(controller, comboBox).getItems().stream()
                .map(c -> c == null ? null : c.getName()).toList());
    }
}
