package com.zalrilin.pocketfuzz.Models;

import com.zalrilin.pocketfuzz.Views.ViewFactory;
import com.zalrilin.pocketfuzz.db.Database;

import java.nio.file.Path;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class Model {

    private static final String SELECTED_ACCOUNT_SETTING_KEY = "selectedAccountId";

    private static Model model;
    private final ViewFactory viewFactory;
    private final ObjectProperty<Account> selectedAccount = new SimpleObjectProperty<>();
    private final ObjectProperty<Path> currentDatabasePath = new SimpleObjectProperty<>(Database.getCurrentBasePath());

    private Model() {
        this.viewFactory = new ViewFactory(null);
        // Reads the selection persisted in the database that is current at startup.
        this.selectedAccount.set(loadPersistedSelectedAccount());
        // Called for its side effects: it verifies the stored license and starts the online check
        // early.
        LicenseManager.getInstance();
    }

    public ViewFactory getViewFactory() {
        return viewFactory;
    }

    public Account getSelectedAccount() {
        return selectedAccount.get();
    }

    public void setSelectedAccount(Account account) {
        selectedAccount.set(account);
        // A null account removes the setting instead of storing a value.
        AppSettingDAO.setValue(SELECTED_ACCOUNT_SETTING_KEY, account == null ? null : String.valueOf(account.getId()));
    }

    public ObjectProperty<Account> selectedAccountProperty() {
        return selectedAccount;
    }

    public ObjectProperty<Path> currentDatabasePathProperty() {
        return currentDatabasePath;
    }

    public void switchDatabase(Path newBasePath) {
        Database.switchDatabase(newBasePath);
        // Create any tables missing in the target database before anything below
        // queries it directly.
        initAllSchemas();
        // Accounts in the new database don't exist in the old one. Restore this
        // database's own persisted selection.
        setSelectedAccount(loadPersistedSelectedAccount());
        // Updating the path last notifies listeners once the new selection is in place.
        currentDatabasePath.set(newBasePath);
    }

    // Runs every schema's init against the current database, creating any missing
    // tables. Every statement is idempotent on a database that's already current.
    private static void initAllSchemas() {
        // CategoryDAO also initializes Payee, so PayeeDAO runs twice. This is harmless because
        // each init is idempotent.
        AccountTypeDAO.initSchema();
        AccountDAO.initSchema();
        AccountTransactionDAO.initSchema();
        AppSettingDAO.initSchema();
        CategoryDAO.initSchema();
        PayeeDAO.initSchema();
        RecurringDAO.initSchema();
        TaskDAO.initSchema();
    }

    // Returns this database's own persisted selection, or null if nothing is stored
    // (or the stored account no longer exists).
    private static Account loadPersistedSelectedAccount() {
        // These two inits run first because this can be called before initAllSchemas, for example
        // from the constructor.
        AccountDAO.initSchema();
        AppSettingDAO.initSchema();
        String storedId = AppSettingDAO.getValue(SELECTED_ACCOUNT_SETTING_KEY);
        if (storedId == null) {
            return null;
        }
        int accountId;
        try {
            // A non-numeric stored value is treated as no selection instead of failing startup.
            accountId = Integer.parseInt(storedId);
        } catch (NumberFormatException e) {
            return null;
        }
        for (Account account : AccountDAO.findAll()) {
            if (account.getId() == accountId) {
                return account;
            }
        }
        return null;
    }

    public static synchronized Model getInstance() {
        if (model == null) {
            model = new Model();
        }
        return model;
    }
}
