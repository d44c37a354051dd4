/*
 * Names the main menu choices as a fixed set of constants; values() and ordinal() follow the
 * declaration order shown here, so reordering the constants changes both.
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
    Invoicing,
    Invoices,
    Bills,
    RecurringInvoices,
    RecurringBills,
    ARAging,
    APAging,
    InvoicingCategories,
    CompanyInfo,
    Display,
    Help
}
