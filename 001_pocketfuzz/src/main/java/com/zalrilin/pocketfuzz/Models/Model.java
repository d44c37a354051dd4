/*
 * Application-wide singleton that holds the view factory, the selected account and the current
 * database path as JavaFX properties. The selected account is saved as an app setting holding its
 * id, and is restored both at construction and after each database switch. switchDatabase creates
 * every table schema in the new database before reading that setting, then publishes the new path
 * last. Construction also creates the license singleton, which verifies any stored key and starts
 * its background online check.
 */
package com.zalrilin.pocketfuzz.Models;

import com.zalrilin.pocketfuzz.Views.ViewFactory;
import com.zalrilin.pocketfuzz.db.Database;

import java.nio.file.Path;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class Model {
    private static Model model;
    private final ViewFactory viewFactory;
    private final ObjectProperty<Account> selectedAccount;
    private final ObjectProperty<Path> currentDatabasePath;

    private Model() {
        this.selectedAccount = new SimpleObjectProperty<>();
        // Seeded from the database's current base path, so listeners see a value before any
        // switch.
        this.currentDatabasePath = new SimpleObjectProperty<>(Database.getCurrentBasePath());
        this.viewFactory = new ViewFactory(null);
        this.selectedAccount.set(loadPersistedSelectedAccount());
        // The return value is unused; the call runs the license manager's constructor.
        LicenseManager.getInstance();
    }

    public ViewFactory getViewFactory() {
        return viewFactory;
    }

    public Account getSelectedAccount() {
        return selectedAccount.get();
    }

    public void setSelectedAccount(Account account) {
        this.selectedAccount.set(account);
        // The account is stored by id as a string; a null account passes null as the value.
        AppSettingDAO.setValue(SELECTED_ACCOUNT_SETTING_KEY, account == null ? null : String.valueOf(account.getId()));
    }

    public ObjectProperty<Account> selectedAccountProperty() {
        return selectedAccount;
    }

    public ObjectProperty<Path> currentDatabasePathProperty() {
        return currentDatabasePath;
    }

    // Switches the backing database, re-initializes every schema and restores the selected
    // account, and only then publishes the new path to listeners.
    public void switchDatabase(Path newBasePath) {
        Database.switchDatabase(newBasePath);

        initAllSchemas();
        // This updates the property and also rewrites the setting in the new database with the
        // matched account's id, or null when no account matches.
        setSelectedAccount(loadPersistedSelectedAccount());
        currentDatabasePath.set(newBasePath);
    }

    private static void initAllSchemas() {
        AccountTypeDAO.initSchema();
        AccountDAO.initSchema();
        AccountTransactionDAO.initSchema();
        AppSettingDAO.initSchema();
        CategoryDAO.initSchema();
        PayeeDAO.initSchema();
        RecurringDAO.initSchema();
        TaskDAO.initSchema();
        RecurringInvoiceDAO.initSchema();
        RecurringBillDAO.initSchema();
        InvoiceDAO.initSchema();
        BillDAO.initSchema();
    }

    private static final String SELECTED_ACCOUNT_SETTING_KEY = "selectedAccountId";

    /**
     * Creates only the two tables it reads, since the constructor calls it without initAllSchemas.
     * It returns null when the setting is absent, is not a number, or names no existing account,
     * which it finds by scanning findAll.
     */
    private static Account loadPersistedSelectedAccount() {
        AccountDAO.initSchema();
        AppSettingDAO.initSchema();
        String accountId = AppSettingDAO.getValue(SELECTED_ACCOUNT_SETTING_KEY);
        if (accountId == null) {
            return null;
        }
        int id;
        try {
            id = Integer.parseInt(accountId);
        }
        catch (NumberFormatException e) {
            return null;
        }
        for (Account account : AccountDAO.findAll()) {
            if (account.getId() == id) {
                return account;
            }
        }
        return null;
    }

    /**
     * Synchronized so concurrent first calls build one Model.
     */
    public static synchronized Model getInstance() {
        if (model == null) {
            model = new Model();
        }
        return model;
    }
}
