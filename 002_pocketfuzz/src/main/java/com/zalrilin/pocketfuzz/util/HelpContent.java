/*
 * Holds the help text for each screen in an insertion-ordered map built once at class load, and
 * shows a topic's text in a modal information dialog. show() looks a topic up by its exact string
 * key and falls back to a fixed message when there is no entry. The key spelling is therefore the
 * only link between a screen and its text. Topics are multi-paragraph text blocks, and blank lines
 * inside them become paragraph breaks in the dialog.
 */
package com.zalrilin.pocketfuzz.util;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.control.Alert;

/**
 * Help topics shown in a simple information dialog, keyed by screen name.
 */
public final class HelpContent {
    /**
     * Built once during class initialization. Because it is a LinkedHashMap, iterating it yields
     * topics in the order they are put below, from Overview to Display.
     */
    public static final Map<String, String> TOPICS = buildTopics();

    private HelpContent() {
    }

    /**
     * Must be called on the JavaFX application thread, because showAndWait blocks there until the
     * dialog is dismissed. Example: show("Settings") finds no entry and displays the fallback
     * message under the title "Settings Help".
     */
    public static void show(String topic) {
        // A null topic also falls back, since the map holds no null key, and the title then reads
        // "null Help".
        Alert alert = new Alert(
                Alert.AlertType.INFORMATION,
                TOPICS.getOrDefault(topic, "No help available for this screen.")
        );
        // The topic string doubles as the header, so the dialog shows the key the caller passed
        // even when the fallback text is used.
        alert.setTitle(topic + " Help");
        alert.setHeaderText(topic);
        // The content label wraps, so this width sets the line length of the help paragraphs.
        alert.getDialogPane().setPrefWidth(480);
        alert.showAndWait();
    }

    private static Map<String, String> buildTopics() {
        // Putting an existing key again would replace its text without moving its position in the
        // order.
        Map<String, String> topics = new LinkedHashMap<>();
        // Each value is a text block: common indentation is stripped, and because the closing
        // delimiter sits on the last text line, the value has no trailing newline.
        topics.put("Overview", """
                Shows one account at a time: its type, opening date/balance, and current balance, plus a balance-over-time chart, a spending-by-category pie chart, and an income-vs-expense bar chart.

                Use the Period dropdown (Day/Week/Month/Quarter/Year) to filter all of this to a rolling window - picking a period fills in the To date automatically based on whatever From date you have set, so you can move the window by changing From alone. You can also set From/To directly for a custom range, or click Clear Filter to go back to showing everything. When an end date is set, 'Current Balance' becomes 'Balance as of' that date.""");
        topics.put("Analysis", """
                Summarizes income, expense, and net totals for an account, grouped by Day, Week, Month, Year, Category, or Payee.

                Optional filters narrow the results: a date range, a specific payee or category, and a minimum/maximum amount. The min/max filters apply to each grouped row's total (what you actually see in the table), not to individual transactions underneath it.""");
        topics.put("Budget", """
                The transaction ledger for an account. Fields are locked until you click Add (a new transaction) or Edit (the selected one); Save commits your changes and Clear discards them.

                Required fields are marked with *. Category and Payee are linked - the Payee list only shows payees already associated with the selected category; use the + button to create a brand-new payee (and associate it automatically), or the link button to associate an existing payee that isn't showing up yet.

                Click the reconcile icon in a row to toggle it directly, or use the row's \u22ee menu for Reconcile, Delete, or Create Recurring Entry (builds a Recurring template from that transaction). The date filter and search box narrow which rows are shown; adding a new transaction remembers the last date you used.""");
        topics.put("Payees", """
                Manage the list of people/companies you pay or receive money from. Associate a payee with one or more categories from the Categories screen so Budget and Recurring can offer it as a relevant suggestion when that category is selected.""");
        topics.put("Recurring", """
                Templates for transactions that repeat on a schedule: Daily, Weekly, Bi-weekly, Monthly, Quarterly, or Yearly. Set a Start Date, and either an End Date or a Number of Transactions (at least one is required) to define when the schedule stops.

                Recurring entries don't post transactions by themselves - use the Generate button to create the actual transactions in Budget for any occurrences that haven't been created yet.""");
        topics.put("Tasks", """
                A to-do list with a priority (Low/Medium/High), an optional due date, and optional reminder notifications a configurable number of days before it's due. Mark a task complete when you're done with it.""");
        topics.put("Accounts", """
                Manage your accounts: name, account type, opening date, and opening balance. Notes are optional. The account selected here stays in sync with the account selector on Overview, Analysis, Budget, and Recurring.""");
        topics.put("Categories", """
                Manage the Income/Expense category tree used to classify transactions. Categories can be nested (a category can have its own sub-categories); only categories with no sub-categories of their own can be picked when entering a transaction. Select a leaf category to associate payees with it using the checklist on the right - Budget and Recurring use that association to suggest relevant payees for that category.""");
        // Keys with spaces, such as "Account Type", "Delete Data" and "Import / Export", are the
        // exact strings a caller must pass to show(); they differ from the MainMenuOptions
        // constant names.
        topics.put("Account Type", """
                Manage the list of account types (Checking, Savings, Loan, Credit, etc.) that accounts can be assigned to.""");
        topics.put("Delete Data", """
                Permanently deletes every record of one selected data type (Transactions, Payees, Recurring, Tasks, Accounts, or Categories). This cannot be undone, and you'll be asked to confirm the exact count before anything is deleted.""");
        topics.put("Import / Export", """
                Export any data type to a CSV file, or import records from one. Transactions and Recurring entries reference accounts, categories, and payees by name rather than by internal ID, so a file stays usable even in a different database - but it also means those referenced records must already exist before you import. Import Categories, Accounts, and Payees first, then Transactions or Recurring.

                Importing skips a row rather than failing the whole file if something can't be resolved, and tells you exactly which rows were skipped and why.""");
        topics.put("License", """
                Free plan limits how many transactions, payees, accounts, recurring entries, and categories you can have. Paste a license key here and click Activate to unlock Premium, which removes all of those limits for as long as the key is valid.

                Buy a Subscription opens the sales page in your browser - PocketFuzz never handles payment itself, it only checks the key you paste in. Remove License reverts to the Free plan; your existing data is never deleted, only new records beyond a Free limit are blocked.""");
        topics.put("Sample Data", """
                Create Sample Data fills the app with a realistic bundle of accounts, categories, payees, recurring entries, and transactions, up to whatever your current plan allows - useful for trying features out. Delete Sample Data removes only that generated bundle, leaving any real data you've entered untouched.""");
        // The default location named here matches Database.getDefaultBasePath(), the base path
        // .pocketfuzz/pocketfuzz under the user home, to which H2 adds the .mv.db extension; the
        // text is not derived from that method, so it must be edited by hand if the path changes.
        topics.put("Database", """
                Choose which database file PocketFuzz reads and writes. Select Existing Database points at a .mv.db file you already have; Create New Database starts a fresh, empty database at a location you choose; Reset to Default Location goes back to the built-in ~/.pocketfuzz/pocketfuzz.mv.db file.

                Changing the database takes effect immediately - no restart needed. Your license stays active regardless of which database is selected.

                Backup Now creates a timestamped copy of the current database immediately, in a "backups" folder next to it. Turning on "Automatically back up the database when PocketFuzz closes" does the same thing every time you quit, without you having to remember to.""");
        // The mail address is written literally in this text rather than taken from
        // SupportEmail.ADDRESS, so changing one leaves the other unchanged.
        topics.put("Feedback", """
                Contact Us, Send Bug Report, and Send Feedback all open your computer's default mail app with a message addressed to support@vendor.example - Report a Bug and Send Feedback pre-fill the subject and body from what you typed. Nothing is sent unless you actually send the email from your mail app.""");
        topics.put("Display", """
                Pick a theme to change the app's look and feel. Light, Dark, and Forest are built in; selecting any theme applies it immediately everywhere, including popups like task reminders and the calculator.

                Use New Theme to create your own - it starts as a copy of whichever theme is currently active, so tweaking a built-in's colors is just New Theme followed by edits. You can create as many custom themes as you like, switch between them, rename them, and delete the ones you no longer want (Delete only applies to custom themes, not Light/Dark/Forest).

                Each custom theme has its own Accent (buttons, highlights, selection), Background (main content area), Surface (sidebar, cards, buttons), Alternate Row (the stripe color on tables and lists), Text, Font, and Font Size. Every edit applies right away - no separate save step, so use Reset (top of the screen) if you want to undo whatever edits you've made to the theme currently selected since you last opened or switched to it. Reset and Delete are both disabled while a built-in theme is selected.""");
        // Sixteen topics in total; there are no entries for Settings or Help, which therefore get
        // the fallback message.
        return topics;
    }
}
