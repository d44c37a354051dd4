/*
 * Fills the database with a demo data set and removes it again. generate() creates accounts, then
 * categories under the existing Expense and Income roots, then payees, recurring entries and
 * transactions. The recurring entries and transactions draw their account, categories and payees
 * from the lists the earlier steps return, so that order is required. Each request first passes
 * through capByRemainingLimit, which compares the plan limit from LicenseManager with the current
 * row count, trims the request and records any trim in the shared SampleDataResult. Each created
 * row is flagged with its DAO's markSample, which is what deleteSample relies on.
 */
package com.zalrilin.pocketfuzz.Models;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Generates and removes sample data for the demo mode.
 * All generated rows are marked as sample so they can be removed exactly without touching real data.
 *
 * Demo generation respects the current plan's entity limits (and the Premium 100-transaction demo cap).
 */
public final class SampleDataService {

    private SampleDataService() {
    }

    /**
     * Counts of what was created by a generate() call.
     */
    public static class SampleDataResult {
        public int transactionsCreated;
        public int recurringCreated;
        public int payeesCreated;
        public int accountsCreated;
        public int categoriesCreated;
        /**
         * Set by capByRemainingLimit when any single request is trimmed and never reset here, so
         * one trimmed entity is enough to set it.
         */
        public boolean limitedByPlan;
    }

    /**
     * Generates a realistic set of sample data, respecting the current plan's limits.
     */
    public static SampleDataResult generate() {
        SampleDataResult result = new SampleDataResult();
        LicenseManager license = LicenseManager.getInstance();

        // 1. Accounts
        List<Account> sampleAccounts = generateAccounts(result, license);

        // 2. Categories (a realistic budgetable set under the Expense and Income roots)
        Category expenseRoot = findRoot("Expense");
        // findRoot returns null when no top-level category has exactly this name;
        // generateCategories then creates nothing under it.
        Category incomeRoot = findRoot("Income");
        List<Category> expenseCategories = generateCategories(result, license, expenseRoot, EXPENSE_CATEGORY_NAMES);
        // The category count is read again for this call, so income names only get the room the
        // plan limit leaves after the expense call.
        List<Category> incomeCategories = generateCategories(result, license, incomeRoot, INCOME_CATEGORY_NAMES);

        // 3. Payees
        List<Payee> samplePayees = generatePayees(result, license);

        // 4. Recurring entries
        generateRecurring(result, license, sampleAccounts, expenseCategories, incomeCategories, samplePayees);

        // 5. Transactions (subject to Premium 100-transaction demo cap)
        generateTransactions(result, license, sampleAccounts, expenseCategories, incomeCategories, samplePayees);

        return result;
    }

    /**
     * Removes all sample-marked rows, dependent rows first.
     */
    public static void deleteSample() {
        // Transactions and recurring entries are created with account, category and payee ids, so
        // they are deleted before the rows they point to.
        AccountTransactionDAO.deleteAllSample();
        RecurringDAO.deleteAllSample();
        PayeeDAO.deleteAllSample();
        CategoryDAO.deleteAllSample();
        AccountDAO.deleteAllSample();
    }

    private static final String[] PAYEE_NAMES = {"Walmart", "Whole Foods", "Netflix", "Electric Company", "Landlord", "Local Diner", "Employer Inc", "Bank Interest", "Gas Station", "Amazon"};
    private static final String[] EXPENSE_CATEGORY_NAMES = {"Groceries", "Dining", "Utilities", "Rent", "Entertainment"};
    private static final String[] INCOME_CATEGORY_NAMES = {"Salary", "Interest"};
    private static final int PREMIUM_DEMO_TRANSACTION_COUNT = 100;

    private static List<Account> generateAccounts(SampleDataResult result, LicenseManager license) {
        List<Account> created = new ArrayList<>();
        List<AccountType> accountTypes = AccountTypeDAO.findAll();
        if (accountTypes.isEmpty()) {
            return created;
        }
        // All sample accounts use the first type findAll returns; with no account types no
        // accounts are made, which also stops recurring and transaction generation.
        int accountTypeId = accountTypes.get(0).getId();

        String[] names = {"Sample Checking", "Sample Savings"};
        int toCreate = capByRemainingLimit(result, license, LicenseManager.LimitedEntity.ACCOUNTS, AccountDAO.count(), names.length);
        for (int i = 0; i < toCreate; i++) {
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
        // Top-level categories are not counted, so the Expense and Income roots use up no room.
        // Example: limit 6 with 3 existing leaves room for 3, so Groceries, Dining and Utilities
        // are made and limitedByPlan is set.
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
        // With room for fewer than ten payees only the leading names are created, and later
        // generators cycle through this shorter list.
        int toCreate = capByRemainingLimit(result, license, LicenseManager.LimitedEntity.PAYEES, PayeeDAO.count(), PAYEE_NAMES.length);
        for (int i = 0; i < toCreate; i++) {
            Payee payee = PayeeDAO.create(PAYEE_NAMES[i]);
            PayeeDAO.markSample(payee.getId());
            created.add(payee);
            result.payeesCreated++;
        }
        return created;
    }

    private static void generateRecurring(SampleDataResult result, LicenseManager license, List<Account> accounts,
                                          List<Category> expenseCategories, List<Category> incomeCategories, List<Payee> payees) {
        if (accounts.isEmpty() || payees.isEmpty()) {
            return;
        }
        Account account = accounts.get(0);

        // Pairs type, category and amount so that a cap trims from the end: the expense entry
        // comes first and the income entry second.
        record Spec(TransactionType type, Category category, double amount) {
        }

        List<Spec> specs = new ArrayList<>();
        if (!expenseCategories.isEmpty()) {
            specs.add(new Spec(TransactionType.EXPENSE, expenseCategories.get(0), 1200.00));
        }
        if (!incomeCategories.isEmpty()) {
            specs.add(new Spec(TransactionType.INCOME, incomeCategories.get(0), 3000.00));
        }

        // wanted is 0, 1 or 2, depending on which category lists are non-empty; with room for only
        // 1, only the expense entry is made.
        int toCreate = capByRemainingLimit(result, license, LicenseManager.LimitedEntity.RECURRING, RecurringDAO.count(), specs.size());
        for (int i = 0; i < toCreate; i++) {
            Spec spec = specs.get(i);
            // Entry i uses payee i modulo the payee count, so with ten payees the 1200.00 expense
            // gets payees[0] and the 3000.00 income gets payees[1]; with a single payee both share
            // it.
            Payee payee = payees.get(i % payees.size());
            Recurring recurring = RecurringDAO.create(
                    account.getId(), spec.type(), spec.category().getId(), null,
                    payee.getId(), spec.amount(), RecurringFrequency.MONTHLY,
                    LocalDate.now().minusMonths(6), null, 12, null);
            RecurringDAO.markSample(recurring.getId());
            result.recurringCreated++;
        }
    }

    private static void generateTransactions(SampleDataResult result, LicenseManager license, List<Account> accounts,
                                             List<Category> expenseCategories, List<Category> incomeCategories, List<Payee> payees) {
        if (accounts.isEmpty() || payees.isEmpty() || (expenseCategories.isEmpty() && incomeCategories.isEmpty())) {
            return;
        }
        Account account = accounts.get(0);
        int currentCount = AccountTransactionDAO.count();

        // Premium demo mode caps generated transactions at 100; otherwise the remaining limit for the plan applies
        int wanted = license.isPremium() ? PREMIUM_DEMO_TRANSACTION_COUNT : Integer.MAX_VALUE;
        // On non-Premium plans wanted is Integer.MAX_VALUE, so the plan's remaining room alone
        // sets the count; on Premium at most 100 are made.
        int toCreate = capByRemainingLimit(result, license, LicenseManager.LimitedEntity.TRANSACTIONS, currentCount, wanted);

        Random random = new Random();
        LocalDate today = LocalDate.now();
        for (int i = 0; i < toCreate; i++) {
            // With both kinds available every fifth transaction (i = 0, 5, 10, ...) is income; if
            // only one kind exists, every transaction uses it.
            boolean useIncome = !incomeCategories.isEmpty() && (expenseCategories.isEmpty() || i % 5 == 0);
            // Categories and payees rotate by index: i = 5 with two income categories picks
            // incomeCategories.get(1) and payees.get(5 % payees.size()).
            Category category = useIncome
                    ? incomeCategories.get(i % incomeCategories.size())
                    : expenseCategories.get(i % expenseCategories.size());
            Payee payee = payees.get(i % payees.size());
            // nextInt(180) yields 0 to 179, so dates fall within the last 180 days, today
            // included; the unseeded Random gives different data on each run.
            LocalDate date = today.minusDays(random.nextInt(180));
            // Whole-number amounts: income ranges from 500 to 2999 and expense from 10 to 209.
            double amount = useIncome ? 500 + random.nextInt(2500) : 10 + random.nextInt(200);

            AccountTransaction created = AccountTransactionDAO.create(
                    account.getId(), useIncome ? TransactionType.INCOME : TransactionType.EXPENSE,
                    category.getId(), null, payee.getId(), date, amount, random.nextBoolean(), null);
            AccountTransactionDAO.markSample(created.getId());
            result.transactionsCreated++;
        }
    }

    /**
     * Caps the number of rows to create so that, together with existingCount, they fit within the plan's limit for the given entity (per LicenseManager).
     *
     * @return The number of rows that may actually be created (<= wanted), flagging limitedByPlan on the result when capped.
     */
    private static int capByRemainingLimit(SampleDataResult result, LicenseManager license, LicenseManager.LimitedEntity entity, int existingCount, int wanted) {
        int limit = license.getLimitFor(entity);
        // Clamped at zero, so an entity already over its limit yields 0 rather than a negative
        // count. Example: limit 5, existing 4, wanted 2 gives remaining 1, toCreate 1 and
        // limitedByPlan true.
        int remaining = Math.max(0, limit - existingCount);
        int toCreate = Math.min(wanted, remaining);
        if (toCreate < wanted) {
            result.limitedByPlan = true;
        }
        return toCreate;
    }

    private static Category findRoot(String name) {
        // Linear scan of all categories; the name match is exact and case-sensitive, and the first
        // matching top-level category is returned.
        for (Category category : CategoryDAO.findAll()) {
            if (category.isTopLevel() && category.getName().equals(name)) {
                return category;
            }
        }
        return null;
    }
}
