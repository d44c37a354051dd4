/*
 * Populates the database with a demo data set and removes it again. generate builds, in order,
 * accounts, categories under the Expense and Income roots, payees, recurring entries, a sample
 * customer and vendor with their invoices and bills, and finally random transactions; each row is
 * flagged through its DAO's markSample so deleteSample can target only those rows. Every batch is
 * sized by capByRemainingLimit against the LicenseManager limit for its entity. Later steps reuse
 * the lists earlier steps return, so a batch cut to zero makes the steps that depend on it skip.
 * Created counts and whether any cap applied are gathered in one SampleDataResult.
 */
package com.zalrilin.pocketfuzz.Models;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class SampleDataService {

    private static final String[] EXPENSE_CATEGORY_NAMES =
            {"Groceries", "Dining", "Utilities", "Rent", "Entertainment", "Vendor Purchases"};

    private static final String[] INCOME_CATEGORY_NAMES =
            {"Salary", "Interest", "Sales Revenue"};

    /**
     * Order matters: payees are created in this order and later picked by index modulo the created
     * count, so the first entries get used most.
     */
    private static final String[] PAYEE_NAMES =
            {"Walmart", "Whole Foods", "Netflix", "Electric Company", "Landlord",
             "Local Diner", "Employer Inc", "Bank Interest", "Gas Station", "Amazon"};

    private static final String SAMPLE_CUSTOMER_NAME = "Acme Corp";
    private static final String SAMPLE_VENDOR_NAME   = "Office Supply Co";
    private static final String AR_CATEGORY_NAME     = "Sales Revenue";
    private static final String AP_CATEGORY_NAME     = "Vendor Purchases";

    /**
     * Premium licences get exactly this many random transactions (subject to the limit); other
     * plans ask for Integer.MAX_VALUE and so fill whatever allowance remains.
     */
    private static final int PREMIUM_DEMO_TRANSACTION_COUNT = 100;

    private SampleDataService() {}

    public static SampleDataResult generate() {
        SampleDataResult result = new SampleDataResult();
        LicenseManager license = LicenseManager.getInstance();

        List<Account> createdAccounts = generateAccounts(result, license);

        Category expenseRoot = findRoot("Expense");
        Category incomeRoot  = findRoot("Income");
        List<Category> expenseCategories = generateCategories(result, license, expenseRoot, EXPENSE_CATEGORY_NAMES);
        List<Category> incomeCategories  = generateCategories(result, license, incomeRoot, INCOME_CATEGORY_NAMES);

        List<Payee> createdPayees = generatePayees(result, license);
        generateRecurring(result, license, createdAccounts, expenseCategories, incomeCategories, createdPayees);

        // Must run before generateInvoices and generateBills, because recordSamplePayment reads
        // the AR/AP category ids from InvoicingSettings at that point.
        configureInvoicingCategories(incomeCategories, expenseCategories);

        // Invoices and bills post their payments to the first sample account; with no account
        // created this is null and both steps skip.
        Account invoicingAccount = createdAccounts.isEmpty() ? null : createdAccounts.get(0);
        Payee sampleCustomer = createSampleContact(result, license, SAMPLE_CUSTOMER_NAME, PayeeType.CUSTOMER);
        Payee sampleVendor   = createSampleContact(result, license, SAMPLE_VENDOR_NAME, PayeeType.VENDOR);
        generateInvoices(result, license, invoicingAccount, sampleCustomer);
        generateBills(result, license, invoicingAccount, sampleVendor);

        // Runs last so the invoice and bill payments are counted against the transaction limit
        // before the random batch takes what is left.
        generateTransactions(result, license, createdAccounts, expenseCategories, incomeCategories, createdPayees);
        return result;
    }

    /**
     * Deletion order removes rows that hold ids of other rows before those rows: transactions
     * carry invoice, bill, account, category and payee ids; recurring entries carry account,
     * category and payee ids; invoices and bills carry a payee id; accounts go last.
     */
    public static void deleteSample() {
        AccountTransactionDAO.deleteAllSample();
        InvoiceDAO.deleteAllSample();
        BillDAO.deleteAllSample();
        RecurringDAO.deleteAllSample();
        PayeeDAO.deleteAllSample();
        CategoryDAO.deleteAllSample();
        AccountDAO.deleteAllSample();
    }

    private static List<Account> generateAccounts(SampleDataResult result, LicenseManager license) {
        List<Account> created = new ArrayList<>();
        List<AccountType> accountTypes = AccountTypeDAO.findAll();
        // With no account type defined no accounts are made, which in turn makes recurring,
        // invoices, bills and transactions skip.
        if (accountTypes.isEmpty()) {
            return created;
        }
        int accountTypeId = accountTypes.get(0).getId();
        String[] names = {"Sample Checking", "Sample Savings"};
        int toCreate = capByRemainingLimit(result, license, LicenseManager.LimitedEntity.ACCOUNTS, AccountDAO.count(), names.length);
        for (int i = 0; i < toCreate; i++) {
            // Each sample account opens with 1000.00 and an opening date six months back, matching
            // the six-month window used by recurring entries and transactions.
            Account account = AccountDAO.create(names[i], accountTypeId, 1000.00, LocalDate.now().minusMonths(6), null);
            AccountDAO.markSample(account.getId());
            created.add(account);
            result.accountsCreated++;
        }
        return created;
    }

    private static List<Category> generateCategories(SampleDataResult result, LicenseManager license, Category parent, String[] names) {
        List<Category> created = new ArrayList<>();
        if (parent == null) {
            return created;
        }
        // The count excludes top-level rows and is read on each call, so the income call sees the
        // expense categories just made; with a limit of 8 and none existing, expense gets 6,
        // income gets min(3, 8 - 6) = 2 and limitedByPlan is set.
        int toCreate = capByRemainingLimit(result, license, LicenseManager.LimitedEntity.CATEGORIES, CategoryDAO.countExceptTopLevel(), names.length);
        for (int i = 0; i < toCreate; i++) {
            Category category = CategoryDAO.create(names[i], parent.getId(), null);
            CategoryDAO.markSample(category.getId());
            created.add(category);
            result.categoriesCreated++;
        }
        return created;
    }

    private static List<Payee> generatePayees(SampleDataResult result, LicenseManager license) {
        List<Payee> created = new ArrayList<>();
        // Only the first toCreate names are used, so a cap of 4 yields Walmart through Electric
        // Company.
        int toCreate = capByRemainingLimit(result, license, LicenseManager.LimitedEntity.PAYEES, PayeeDAO.count(), PAYEE_NAMES.length);
        for (int i = 0; i < toCreate; i++) {
            Payee payee = PayeeDAO.create(PAYEE_NAMES[i]);
            PayeeDAO.markSample(payee.getId());
            created.add(payee);
            result.payeesCreated++;
        }
        return created;
    }

    private static void generateRecurring(SampleDataResult result, LicenseManager license, List<Account> accounts, List<Category> expenseCategories, List<Category> incomeCategories, List<Payee> payees) {
        if (accounts.isEmpty() || payees.isEmpty()) {
            return;
        }
        Account account = accounts.get(0);
        // One expense spec and one income spec, each added only if its category list is non-empty;
        // if expenses are missing, the income spec becomes index 0.
        record Spec(TransactionType type, Category category, double amount) {}
        List<Spec> specs = new ArrayList<>();
        if (!expenseCategories.isEmpty()) {
            specs.add(new Spec(TransactionType.EXPENSE, expenseCategories.get(0), 1200.00));
        }
        if (!incomeCategories.isEmpty()) {
            specs.add(new Spec(TransactionType.INCOME, incomeCategories.get(0), 3000.00));
        }
        int toCreate = capByRemainingLimit(result, license, LicenseManager.LimitedEntity.RECURRING, RecurringDAO.count(), specs.size());
        for (int i = 0; i < toCreate; i++) {
            Spec spec = specs.get(i);
            // Index modulo payee count: the first spec uses the first payee and the second uses
            // the second, or both share one payee if only one exists.
            Payee payee = payees.get(i % payees.size());
            Recurring recurring = RecurringDAO.create(account.getId(), spec.type(), spec.category().getId(), null, payee.getId(),
                    spec.amount(), RecurringFrequency.MONTHLY, LocalDate.now().minusMonths(6), null, 12, null);
            RecurringDAO.markSample(recurring.getId());
            result.recurringCreated++;
        }
    }

    private static void generateTransactions(SampleDataResult result, LicenseManager license, List<Account> accounts, List<Category> expenseCategories, List<Category> incomeCategories, List<Payee> payees) {
        if (accounts.isEmpty() || payees.isEmpty() || (expenseCategories.isEmpty() && incomeCategories.isEmpty())) {
            return;
        }
        Account account = accounts.get(0);
        int currentCount = AccountTransactionDAO.count();
        // The wanted count feeds capByRemainingLimit, so for non-premium plans the result equals
        // max(0, limit - currentCount).
        int wanted = license.isPremium() ? PREMIUM_DEMO_TRANSACTION_COUNT : Integer.MAX_VALUE;
        int toCreate = capByRemainingLimit(result, license, LicenseManager.LimitedEntity.TRANSACTIONS, currentCount, wanted);
        Random random = new Random();
        LocalDate today = LocalDate.now();
        for (int i = 0; i < toCreate; i++) {
            // Every fifth item (i = 0, 5, 10, …) is income when income categories exist; with no
            // expense categories every item is income.
            boolean useIncome = !incomeCategories.isEmpty() && (expenseCategories.isEmpty() || (i % 5 == 0));
            Category category = useIncome
                    ? incomeCategories.get(i % incomeCategories.size())
                    : expenseCategories.get(i % expenseCategories.size());
            Payee payee = payees.get(i % payees.size());
            // Dates fall 0 to 179 days before today; income amounts range 500 to 2999 and expense
            // amounts 10 to 209, whole numbers only.
            LocalDate date = today.minusDays(random.nextInt(180));
            double amount = useIncome ? (500 + random.nextInt(2500)) : (10 + random.nextInt(200));
            AccountTransaction created = AccountTransactionDAO.create(account.getId(), useIncome ? TransactionType.INCOME : TransactionType.EXPENSE,
                    category.getId(), null, payee.getId(), date, amount, random.nextBoolean(), null);
            AccountTransactionDAO.markSample(created.getId());
            result.transactionsCreated++;
        }
    }

    private static void configureInvoicingCategories(List<Category> incomeCategories, List<Category> expenseCategories) {
        // Only an unset AR or AP category is filled, and only when the matching sample category
        // was actually created under the cap.
        if (InvoicingSettings.getArCategoryId() == null) {
            incomeCategories.stream().filter(c -> c.getName().equals(AR_CATEGORY_NAME))
                    .findFirst().ifPresent(c -> InvoicingSettings.setArCategoryId(c.getId()));
        }
        if (InvoicingSettings.getApCategoryId() == null) {
            expenseCategories.stream().filter(c -> c.getName().equals(AP_CATEGORY_NAME))
                    .findFirst().ifPresent(c -> InvoicingSettings.setApCategoryId(c.getId()));
        }
    }

    private static Payee createSampleContact(SampleDataResult result, LicenseManager license, String name, PayeeType type) {
        // Sample contacts share the PAYEES limit with the ordinary payees, rechecked with a fresh
        // count, so they are dropped first when the allowance is used up.
        int toCreate = capByRemainingLimit(result, license, LicenseManager.LimitedEntity.PAYEES, PayeeDAO.count(), 1);
        if (toCreate < 1) {
            return null;
        }
        Payee payee = PayeeDAO.create(name, null, null, null, null, type);
        PayeeDAO.markSample(payee.getId());
        result.payeesCreated++;
        return payee;
    }

    private static void generateInvoices(SampleDataResult result, LicenseManager license, Account account, Payee customer) {
        if (account == null || customer == null) {
            return;
        }
        LocalDate today = LocalDate.now();
        record Spec(LocalDate issueDate, LocalDate dueDate, InvoiceStatus status, boolean paid) {}
        // Three cases: an overdue unpaid sent invoice, a paid sent invoice not yet due, and a
        // draft issued today; the cap keeps them in this order.
        List<Spec> specs = List.of(
                new Spec(today.minusDays(45), today.minusDays(15), InvoiceStatus.SENT, false),
                new Spec(today.minusDays(20), today.plusDays(10), InvoiceStatus.SENT, true),
                new Spec(today, today.plusDays(30), InvoiceStatus.DRAFT, false)
        );
        int toCreate = capByRemainingLimit(result, license, LicenseManager.LimitedEntity.INVOICES, InvoiceDAO.count(), specs.size());
        for (int i = 0; i < toCreate; i++) {
            Spec spec = specs.get(i);
            List<InvoiceDAO.LineItem> lineItems = List.of(
                    new InvoiceDAO.LineItem("Consulting Services", 10.0, 125.00),
                    new InvoiceDAO.LineItem("Software License", 1.0, 250.00)
            );
            Invoice invoice = InvoiceDAO.create(customer.getId(), InvoiceDAO.nextInvoiceNumber(),
                    spec.issueDate(), spec.dueDate(), spec.status(), null, lineItems);
            InvoiceDAO.markSample(invoice.getId());
            result.invoicesCreated++;
            // The amount is the stored invoice total, with line items of 10 × 125.00 and 1 ×
            // 250.00; the status moves to PAID only if the payment transaction fitted under the
            // transaction limit, otherwise the invoice stays SENT.
            if (spec.paid()) {
                boolean recorded = recordSamplePayment(result, license, account, TransactionType.INCOME,
                        InvoicingSettings.getArCategoryId(), customer.getId(), InvoiceDAO.getTotal(invoice.getId()), invoice.getId(), null);
                if (recorded) {
                    invoice.setStatus(InvoiceStatus.PAID);
                    InvoiceDAO.update(invoice, InvoiceDAO.findLineItemsByInvoiceId(invoice.getId()));
                }
            }
        }
    }

    private static void generateBills(SampleDataResult result, LicenseManager license, Account account, Payee vendor) {
        if (account == null || vendor == null) {
            return;
        }
        LocalDate today = LocalDate.now();
        record Spec(LocalDate billDate, LocalDate dueDate, boolean paid) {}
        List<Spec> specs = List.of(
                new Spec(today.minusDays(40), today.minusDays(10), false),
                new Spec(today.minusDays(15), today.plusDays(15), true),
                new Spec(today, today.plusDays(30), false)
        );
        int toCreate = capByRemainingLimit(result, license, LicenseManager.LimitedEntity.BILLS, BillDAO.count(), specs.size());
        for (int i = 0; i < toCreate; i++) {
            Spec spec = specs.get(i);
            List<BillDAO.LineItem> lineItems = List.of(
                    new BillDAO.LineItem("Office Supplies", 20.0, 12.50),
                    new BillDAO.LineItem("Shipping", 1.0, 35.00)
            );
            // Reference numbers are PO-1000, PO-1001 and PO-1002 by loop index, and every bill
            // starts OPEN before any payment.
            Bill bill = BillDAO.create(vendor.getId(), "PO-" + (1000 + i),
                    spec.billDate(), spec.dueDate(), BillStatus.OPEN, null, lineItems);
            BillDAO.markSample(bill.getId());
            result.billsCreated++;
            if (spec.paid()) {
                boolean recorded = recordSamplePayment(result, license, account, TransactionType.EXPENSE,
                        InvoicingSettings.getApCategoryId(), vendor.getId(), BillDAO.getTotal(bill.getId()), null, bill.getId());
                if (recorded) {
                    bill.setStatus(BillStatus.PAID);
                    BillDAO.update(bill, BillDAO.findLineItemsByBillId(bill.getId()));
                }
            }
        }
    }

    private static boolean recordSamplePayment(SampleDataResult result, LicenseManager license, Account account,
                                               TransactionType type, Integer categoryId, int payeeId,
                                               double amount, Integer invoiceId, Integer billId) {
        // A single payment can be refused by the TRANSACTIONS limit, and it then reports false so
        // the caller leaves the document unpaid.
        int toCreate = capByRemainingLimit(result, license, LicenseManager.LimitedEntity.TRANSACTIONS, AccountTransactionDAO.count(), 1);
        if (toCreate < 1) {
            return false;
        }
        AccountTransaction transaction = AccountTransactionDAO.create(account.getId(), type, categoryId, null, payeeId,
                LocalDate.now(), amount, false, null, null, invoiceId, billId);
        AccountTransactionDAO.markSample(transaction.getId());
        result.transactionsCreated++;
        return true;
    }

    // Returns how many of the wanted items still fit under the plan limit, flagging the result when capped.
    private static int capByRemainingLimit(SampleDataResult result, LicenseManager license, LicenseManager.LimitedEntity entity, int existingCount, int wanted) {
        // Example: limit 5 with 7 existing gives remaining max(0, -2) = 0, so 0 are created and
        // the flag is set; limit 10 with 7 existing and 2 wanted gives 2 and no flag.
        int limit = license.getLimitFor(entity);
        int remaining = Math.max(0, limit - existingCount);
        int toCreate = Math.min(wanted, remaining);
        if (toCreate < wanted) {
            result.limitedByPlan = true;
        }
        return toCreate;
    }

    /**
     * Linear scan for the first top-level category with an exact, case-sensitive name match; null
     * makes generateCategories create nothing for that root.
     */
    private static Category findRoot(String name) {
        for (Category category : CategoryDAO.findAll()) {
            if (category.isTopLevel() && category.getName().equals(name)) {
                return category;
            }
        }
        return null;
    }

    /**
     * payeesCreated includes the sample customer and vendor, and transactionsCreated includes
     * invoice and bill payments; limitedByPlan stays true once any cap cut a batch.
     */
    public static class SampleDataResult {
        public int accountsCreated;
        public int categoriesCreated;
        public int payeesCreated;
        public int recurringCreated;
        public int transactionsCreated;
        public int invoicesCreated;
        public int billsCreated;
        public boolean limitedByPlan;
    }
}
