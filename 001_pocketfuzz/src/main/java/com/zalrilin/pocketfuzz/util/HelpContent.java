/*
 * Holds a fixed table of help texts keyed by topic name and shows one of them in a modal JavaFX
 * information dialog. The table is built once, during class initialization, by buildTopics, and
 * the LinkedHashMap keeps the topics in the order they are put, so iterating TOPICS yields them in
 * that order. show looks up the text by exact key and falls back to a generic sentence for any
 * unknown name, using the same topic string as window title and header. Several keys contain
 * spaces ("Account Type", "Import / Export", "AR Aging"), so callers must pass those exact
 * spellings; a spelling such as AccountType gets the fallback text.
 */
package com.zalrilin.pocketfuzz.util;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.control.Alert;

/**
 * Plain-language help text for the app's screens, shown in an information dialog.
 */
public final class HelpContent {

    /**
     * Keeps the class from being instantiated; every member is static, so the class is only a
     * holder for the table and the show helper.
     */
    private HelpContent() {
    }

    /**
     * Filled when the class is initialized; it is the only static field, so nothing else depends
     * on initialization order. Lookups are exact, case-sensitive string matches against the keys
     * put in buildTopics.
     */
    public static final Map<String, String> TOPICS = buildTopics();

    /**
     * Looks up the topic's text and blocks until the user closes the dialog; the topic string is
     * also used as title and header, so it should be a readable screen name rather than an
     * internal identifier.
     */
    public static void show(String topic) {
        // An unknown topic still opens a dialog, showing the fallback text. No buttons are passed,
        // so Alert keeps its default OK button.
        Alert alert = new Alert(Alert.AlertType.INFORMATION,
                TOPICS.getOrDefault(topic, "No help available for this screen."));
        // The title is the raw topic plus " Help", so show("Budget") titles the window "Budget
        // Help"; a null topic gets the fallback text and the title "null Help".
        alert.setTitle(topic + " Help");
        // The header repeats the topic as given, even when it is not a known key, so the dialog
        // still names the screen that the fallback text refers to.
        alert.setHeaderText(topic);
        // Fixes the dialog pane's preferred width at 480, so the long texts are laid out within
        // that width instead of each text setting the dialog's width.
        alert.getDialogPane().setPrefWidth(480);
        // showAndWait blocks the caller until the dialog is dismissed, and JavaFX requires it to
        // run on the FX application thread; the returned button choice is ignored because the
        // dialog only informs.
        alert.showAndWait();
    }

    /**
     * Builds the topic table in a fixed order; all 25 keys are distinct, since a repeated put
     * would silently replace the earlier text while keeping its first position. Inside a text,
     * "\n\n" starts a new paragraph in the dialog.
     */
    private static Map<String, String> buildTopics() {
        // LinkedHashMap rather than HashMap, so iteration follows insertion order, Overview first
        // and Company Info last, not an alphabetical or hash order.
        Map<String, String> topics = new LinkedHashMap<>();
        // Key has no spaces and matches the Overview constant's spelling; the text is split into
        // two paragraphs by its single "\n\n", and since every piece is a literal, the + joins
        // produce one constant string.
        topics.put("Overview",
                "Shows one account at a time: its type, opening date/balance, and current balance, "
                        + "plus a balance-over-time chart, a spending-by-category pie chart, and an "
                        + "income-vs-expense bar chart.\n\n"
                        + "Use the Period dropdown (Day/Week/Month/Quarter/Year) to filter all of this to a "
                        + "rolling window - picking a period fills in the To date automatically based on "
                        + "whatever From date you have set, so you can move the window by changing From alone. "
                        + "You can also set From/To directly for a custom range, or click Clear Filter to go "
                        + "back to showing everything. When an end date is set, 'Current Balance' becomes "
                        + "'Balance as of' that date.");
        // The second paragraph tells users that min/max filters test each grouped row's total, not
        // each transaction: a Month row summing 120 passes a minimum of 100 even if every
        // transaction in it is below 100.
        topics.put("Analysis",
                "Summarizes income, expense, and net totals for an account, grouped by Day, "
                        + "Week, Month, Year, Category, or Payee.\n\n"
                        + "Optional filters narrow the results: a date range, a specific payee or "
                        + "category, and a minimum/maximum amount. The min/max filters apply to each "
                        + "grouped row's total (what you actually see in the table), not to individual "
                        + "transactions underneath it.");
        // Four paragraphs; the ⋮ character is a literal non-ASCII symbol in the source, so the
        // file must be read with an encoding that keeps it intact for the menu name to display
        // correctly.
        topics.put("Budget",
                "The transaction ledger for an account. Fields are locked until you click Add "
                        + "(a new transaction) or Edit (the selected one); Save commits your changes and "
                        + "Clear discards them.\n\n"
                        + "Required fields are marked with *. Category and Payee are linked - the Payee list "
                        + "only shows payees already associated with the selected category; use the + button "
                        + "to create a brand-new payee (and associate it automatically), or the link button "
                        + "to associate an existing payee that isn't showing up yet.\n\n"
                        + "Click the reconcile icon in a row to toggle it directly, or use the row's ⋮ menu "
                        + "for Reconcile, Delete, or Create Recurring Entry (builds a Recurring template "
                        + "from that transaction). The date filter and search box narrow which rows are "
                        + "shown; adding a new transaction remembers the last date you used.\n\n"
                        + "The Invoice/Bill # column shows the invoice number or bill reference for a "
                        + "payment recorded from Invoices or Bills - blank for every other transaction. "
                        + "Those transactions can't be edited here - edit them from Invoices/Bills, or "
                        + "void/adjust the invoice or bill itself.");
        // Names four payee types with Other as the default; the last sentence describes what the
        // Invoices and Bills screens do on inline creation, so it has to change whenever their
        // behavior does.
        topics.put("Payees",
                "Manage the list of people/companies you pay or receive money from. Associate a "
                        + "payee with one or more categories from the Categories screen so Budget and "
                        + "Recurring can offer it as a relevant suggestion when that category is selected.\n\n"
                        + "Type classifies a payee as Customer, Vendor, Customer & Vendor, or Other "
                        + "(the default). Customer and Vendor payees are the ones offered on "
                        + "Invoices and Bills - Other stays out of the way if this payee is unrelated to "
                        + "Invoicing. Creating a customer or vendor inline from Invoices/Bills sets this "
                        + "automatically.");
        // States that at least one of End Date or Number of Transactions is required and that
        // nothing posts until Generate runs; the six frequencies listed here are repeated in the
        // Recurring Invoices and Recurring Bills entries, so a new frequency needs adding to all
        // three.
        topics.put("Recurring",
                "Templates for transactions that repeat on a schedule: Daily, Weekly, Bi-weekly, "
                        + "Monthly, Quarterly, or Yearly. Set a Start Date, and either an End Date or a "
                        + "Number of Transactions (at least one is required) to define when the schedule stops.\n\n"
                        + "Recurring entries don't post transactions by themselves - use the Generate button "
                        + "to create the actual transactions in Budget for any occurrences that haven't been "
                        + "created yet.");
        // A single paragraph with no "\n\n" break, so the dialog shows it as one block; it names
        // exactly three priorities.
        topics.put("Tasks",
                "A to-do list with a priority (Low/Medium/High), an optional due date, and optional "
                        + "reminder notifications a configurable number of days before it's due. Mark a "
                        + "task complete when you're done with it.");
        // Names the four screens whose account selector follows the one chosen here; if that set
        // of screens changes, this list needs updating.
        topics.put("Accounts",
                "Manage your accounts: name, account type, opening date, and opening balance. "
                        + "Notes are optional. The account selected here stays in sync with the account "
                        + "selector on Overview, Analysis, Budget, and Recurring.");
        // Explains the leaf-only rule: in a tree Expense > Home > Rent, only Rent can be picked on
        // a transaction, because Expense and Home have sub-categories. The payee checklist
        // described here is the one the Payees entry points users to.
        topics.put("Categories",
                "Manage the Income/Expense category tree used to classify transactions. Categories "
                        + "can be nested (a category can have its own sub-categories); only categories "
                        + "with no sub-categories of their own can be picked when entering a transaction. "
                        + "Select a leaf category to associate payees with it using the checklist on the "
                        + "right - Budget and Recurring use that association to suggest relevant payees "
                        + "for that category.");
        // The key contains a space, so it matches only a caller passing "Account Type"; the
        // spelling AccountType falls through to the fallback text in show.
        topics.put("Account Type",
                "Manage the list of account types (Checking, Savings, Loan, Credit, etc.) that "
                        + "accounts can be assigned to.");
        // Lists six data types that a one-type deletion covers; the Database entry contrasts its
        // Delete ALL Records action with this one, so the two texts should stay consistent.
        topics.put("Delete Data",
                "Permanently deletes every record of one selected data type (Transactions, Payees, "
                        + "Recurring, Tasks, Accounts, or Categories). This cannot be undone, and you'll "
                        + "be asked to confirm the exact count before anything is deleted.");
        // The spaces around the slash are part of the key, and show puts them into the title as
        // "Import / Export Help". The text gives an import order (Categories, Accounts and Payees
        // before Transactions or Recurring) because rows refer to those records by name.
        topics.put("Import / Export",
                "Export any data type to a CSV file, or import records from one. Transactions and "
                        + "Recurring entries reference accounts, categories, and payees by name rather "
                        + "than by internal ID, so a file stays usable even in a different database - but "
                        + "it also means those referenced records must already exist before you import. "
                        + "Import Categories, Accounts, and Payees first, then Transactions or Recurring.\n\n"
                        + "Importing skips a row rather than failing the whole file if something can't be "
                        + "resolved, and tells you exactly which rows were skipped and why.");
        // Two paragraphs; the second tells users that removing a license never deletes existing
        // data and only blocks new records past a Free limit, so existing records past a limit
        // stay while adding another is refused.
        topics.put("License",
                "Free plan limits how many transactions, payees, accounts, recurring entries, and "
                        + "categories you can have. Paste a license key here and click Activate to unlock "
                        + "Premium, which removes all of those limits for as long as the key is valid.\n\n"
                        + "Buy a Subscription opens the sales page in your browser - PocketFuzz never "
                        + "handles payment itself, it only checks the key you paste in. Remove License "
                        + "reverts to the Free plan; your existing data is never deleted, only new records "
                        + "beyond a Free limit are blocked.");
        // One paragraph describing the sample bundle, including one overdue, one paid and one
        // current invoice and bill; its AR/AP sentence refers to the setting described in the
        // Invoicing Categories entry further down.
        topics.put("Sample Data",
                "Create Sample Data fills the app with a realistic bundle of accounts, categories, "
                        + "payees, recurring entries, transactions, invoices, and bills, up to whatever "
                        + "your current plan allows - useful for trying features out. The sample invoices "
                        + "and bills each include one overdue, one paid (with a recorded payment), and one "
                        + "current one, billed to a dedicated sample customer and vendor. It also sets the "
                        + "AR/AP Category in Invoicing Categories to a dedicated Sales Revenue/Vendor "
                        + "Purchases category, but only if you haven't already chosen one yourself. "
                        + "Delete Sample Data removes only that generated bundle, leaving any real data "
                        + "you've entered untouched.");
        // The default path and the "backups" folder named here match Database.getDefaultBasePath
        // and Database.backupNow, so a change to either needs this text updated too; the \"
        // escapes put literal double quotes into the dialog.
        topics.put("Database",
                "Choose which database file PocketFuzz reads and writes. Select Existing Database "
                        + "points at a .mv.db file you already have; Create New Database starts a fresh, "
                        + "empty database at a location you choose; Reset to Default Location goes back "
                        + "to the built-in ~/.pocketfuzz-business/pocketfuzz.mv.db file.\n\n"
                        + "Changing the database takes effect immediately - no restart needed. Your "
                        + "license stays active regardless of which database is selected.\n\n"
                        + "Backup Now creates a timestamped copy of the current database immediately, in "
                        + "a \"backups\" folder next to it. Turning on \"Automatically back up the database "
                        + "when PocketFuzz closes\" does the same thing every time you quit, without you "
                        + "having to remember to.\n\n"
                        + "Delete ALL Records permanently wipes every account, category, payee, recurring "
                        + "entry, transaction, invoice, bill, and task in the current database in one "
                        + "action - unlike Delete Data, which only clears one data type at a time. This "
                        + "cannot be undone; back up first if you're not sure.");
        // The support mail address appears only as text here; this class displays it and opens no
        // mail client itself.
        topics.put("Feedback",
                "Contact Us, Send Bug Report, and Send Feedback all open your computer's default mail "
                        + "app with a message addressed to support@vendor.example - Report a Bug and Send "
                        + "Feedback pre-fill the subject and body from what you typed. Nothing is sent "
                        + "unless you actually send the email from your mail app.");
        // A short summary for the Invoicing section; the detailed rules are in the Invoices,
        // Bills, Recurring Invoices, Recurring Bills and aging entries that follow it in insertion
        // order.
        topics.put("Invoicing",
                "Bill customers (Invoices) and track what you owe vendors (Bills), plus see what's "
                        + "overdue at a glance (AR Aging / AP Aging). Recurring Invoices and Recurring Bills "
                        + "are templates for ones that repeat on a schedule. Customers and vendors are just "
                        + "Payees - any Payee can be picked as an invoice's customer or a bill's vendor.");
        // Seven paragraphs, the longest text in the table. Its status rules (Edit only while
        // Draft, Void only once Paid, Cancel only before Paid) differ from the Bills entry, whose
        // Void deletes the payment transactions instead of recording a write-off.
        topics.put("Invoices",
                "Create invoices for customers: an invoice number (auto-filled, but editable - "
                        + "duplicates against another invoice are blocked), issue/due dates, a status, and one "
                        + "or more line items (description, quantity, unit price). The total is the sum of the "
                        + "line items.\n\n"
                        + "Edit is only available while an invoice is still Draft - once it's Sent, Paid, Void, "
                        + "or Cancelled, its details are locked; use the row's ⋮ menu to change its status "
                        + "instead.\n\n"
                        + "Click a line item to load it into the fields below the table for editing, then "
                        + "click + again to update it in place instead of adding a new line.\n\n"
                        + "Use the + button next to the Customer field to add a new customer on the spot, "
                        + "without leaving this screen - it's just a Payee, so it also shows up in Payees and "
                        + "Budget.\n\n"
                        + "Record Payment logs money received against the selected invoice as a normal Budget "
                        + "transaction, attributed to the invoice's customer. Once recorded payments cover the "
                        + "full total, the invoice automatically flips to Paid. Status also shows Partially "
                        + "Paid or Overdue automatically based on payments and due date, even though those "
                        + "aren't stored values.\n\n"
                        + "Each row's ⋮ menu changes status directly: Mark as Sent (Draft only), Mark as Paid "
                        + "(prompts for an account and records a payment for whatever balance remains), Void "
                        + "(only once Paid, for reversing a paid invoice - asks for a Void Amount, defaulting "
                        + "to the full recorded payment, and an optional Void Reason, then records an offsetting "
                        + "write-off transaction under the configured Write Off category, rather than touching "
                        + "the original recorded payment), and Cancel (only before it's Paid, for killing one "
                        + "that never got paid - keeps any recorded payments in Budget untouched, unlike Void).\n\n"
                        + "Deleting an invoice keeps any recorded payments in Budget, it just unlinks them "
                        + "from the invoice.");
        // Follows the Invoices entry in six paragraphs but has no Mark as Sent action and a Void
        // that deletes recorded payments; a change to the status rules of either screen needs both
        // texts checked.
        topics.put("Bills",
                "Track money owed to vendors: a vendor reference (the vendor's own invoice/bill number, "
                        + "if any), bill/due dates, a status, and one or more line items.\n\n"
                        + "Click a line item to load it into the fields below the table for editing, then "
                        + "click + again to update it in place instead of adding a new line.\n\n"
                        + "Use the + button next to the Vendor field to add a new vendor on the spot, without "
                        + "leaving this screen - it's just a Payee, so it also shows up in Payees and Budget.\n\n"
                        + "Record Payment logs money paid against the selected bill as a normal Budget transaction, "
                        + "attributed to the bill's vendor. Once recorded payments cover the full total, the bill "
                        + "automatically flips to Paid. Status also shows Partially Paid or Overdue automatically.\n\n"
                        + "Each row's ⋮ menu changes status directly: Mark as Paid (prompts for an account and "
                        + "records a payment for whatever balance remains), Void (only once Paid, for reversing a "
                        + "paid bill - permanently deletes its recorded payment transactions), and Cancel (only "
                        + "before it's Paid, for killing one that never got paid - keeps any recorded payments in "
                        + "Budget, unlike Void).\n\n"
                        + "Deleting a bill keeps any recorded payments in Budget, it just unlinks them from the "
                        + "bill.");
        // "Due (days after issue)" is an offset: Due set to 14 puts each generated invoice's due
        // date 14 days after its issue date. The text also states that generated invoices start as
        // Draft.
        topics.put("Recurring Invoices",
                "Templates for invoices that repeat on a schedule: Daily, Weekly, Bi-weekly, Monthly, "
                        + "Quarterly, or Yearly. Set a Start Date, and either an End Date or a Number of "
                        + "Invoices (at least one is required) to define when the schedule stops. Due (days "
                        + "after issue) sets how far out each generated invoice's due date is from its issue date.\n\n"
                        + "Recurring invoices don't post real invoices by themselves - use the Generate button "
                        + "to create Draft invoices in Invoices for any occurrences that haven't been created "
                        + "yet, ready for you to review before sending. Line items here are copied onto every "
                        + "invoice it generates.\n\n"
                        + "Deleting a recurring invoice never touches invoices already generated from it - they "
                        + "stay in Invoices, just unlinked from this template.");
        // Same structure as Recurring Invoices with bill wording, except it does not say that
        // generated bills start as Draft.
        topics.put("Recurring Bills",
                "Templates for bills that repeat on a schedule: Daily, Weekly, Bi-weekly, Monthly, "
                        + "Quarterly, or Yearly. Set a Start Date, and either an End Date or a Number of Bills "
                        + "(at least one is required) to define when the schedule stops. Due (days after bill) "
                        + "sets how far out each generated bill's due date is from its bill date.\n\n"
                        + "Recurring bills don't post real bills by themselves - use the Generate button to "
                        + "create bills in Bills for any occurrences that haven't been created yet. Line items "
                        + "here are copied onto every bill it generates.\n\n"
                        + "Deleting a recurring bill never touches bills already generated from it - they stay "
                        + "in Bills, just unlinked from this template.");
        // Buckets follow days past due: a balance 45 days past due lands in 31-60, one 91 days
        // past lands in 90+, and one not yet due is Current. A partial payment lowers the amount
        // shown, not the bucket.
        topics.put("AR Aging",
                "Every open invoice (unpaid balance, not Void), grouped into aging buckets by how many "
                        + "days past due it is: Current, 1-30, 31-60, 61-90, and 90+. Buckets are based on "
                        + "the live balance still owed, not the stored status, so a partially paid invoice "
                        + "still shows up for whatever's left.");
        // Identical to AR Aging apart from "bill" for "invoice", so the bucket boundaries need
        // changing in both texts together.
        topics.put("AP Aging",
                "Every open bill (unpaid balance, not Void), grouped into aging buckets by how many "
                        + "days past due it is: Current, 1-30, 31-60, 61-90, and 90+. Buckets are based on "
                        + "the live balance still owed, not the stored status, so a partially paid bill "
                        + "still shows up for whatever's left.");
        // Describes three optional settings and the fall back to (None) when a chosen category is
        // deleted; the Sample Data entry refers to the AR/AP Category named here.
        topics.put("Invoicing Categories",
                "Choose the AR Category (used for payments received on Invoices) and AP Category "
                        + "(used for payments made on Bills) - only leaf categories under Income and "
                        + "Expense respectively are offered, matching how categories work everywhere else.\n\n"
                        + "Write Off Category is used for the offsetting write-off transaction created "
                        + "when you Void a paid invoice - also an Expense category, since it represents "
                        + "revenue you recorded but are reversing out.\n\n"
                        + "All three are optional. Leave any as (None) to record those transactions with "
                        + "no category, same as before this screen existed. If a chosen category is later "
                        + "deleted, the setting quietly reverts to (None) rather than failing the next payment.");
        // The three built-in theme names appear at the start and again at the end, where Reset and
        // Delete are said to be disabled for them, so a new built-in theme needs adding in both
        // places.
        topics.put("Display",
                "Pick a theme to change the app's look and feel. Light, Dark, and Forest are built in; "
                        + "selecting any theme applies it immediately everywhere, including popups like task "
                        + "reminders and the calculator.\n\n"
                        + "Use New Theme to create your own - it starts as a copy of whichever theme is "
                        + "currently active, so tweaking a built-in's colors is just New Theme followed by "
                        + "edits. You can create as many custom themes as you like, switch between them, "
                        + "rename them, and delete the ones you no longer want (Delete only applies to "
                        + "custom themes, not Light/Dark/Forest).\n\n"
                        + "Each custom theme has its own Accent (sidebar/tab highlights) with a matching "
                        + "Button Text, Selection (dropdowns and selected list/table rows) with a matching "
                        + "Dropdown Text, Background (main content area), Surface (sidebar, cards, buttons), "
                        + "Alternate Row (the stripe color on tables and lists) with its own List Row Text, "
                        + "plus the app's general Text, Font, and Font Size. Every edit applies right "
                        + "away - no separate save undo whatever edits you've made to the theme currently "
                        + "selected since you last opened or switched to it. Reset and Delete are both "
                        + "disabled while a built-in theme is selected.");
        // The \"Net 30\" escapes put literal quotes around the example; the text says blank fields
        // are left off printed invoices.
        topics.put("Company Info",
                "Set your company/business name, address, email, phone, and payment terms. All "
                        + "fields are optional and blank ones are simply left out. Name, address, "
                        + "email, and phone appear in the header of every printed invoice so customers "
                        + "can see who it's from; payment terms (e.g. \"Net 30\") appear in its footer.");
        // The returned map becomes TOPICS once, and show reads it on every call without rebuilding
        // it.
        return topics;
    }
}
