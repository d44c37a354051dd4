/*
 * Declares eighteen menu option constants with no fields or methods; values() returns them in
 * declaration order.
 */
package com.zalrilin.pocketfuzz.Views;

public enum MainMenuOptions {
    Overview,
    Analysis,
    Budget,
    Accounts,
    AccountType,
    Categories,
    Payees,
    Recurring,
    Tasks,
    Settings,
    DeleteData,
    ImportExport,
    License,
    SampleData,
    Database,
    Feedback,
    Display,
    Help
}
