/*
 * Reads and writes the business's contact details and payment terms as separate entries in
 * AppSettingDAO, each under its own fixed key. Setters pass the value through blankToNull before
 * storing it. Getters return whatever is stored, unchanged.
 */
package com.zalrilin.pocketfuzz.Models;

/** The business's name, address, email, phone, and
 *  default payment terms. */
public final class BusinessSettings {

    /**
     * These strings name the stored entries; changing one leaves values saved under the old key
     * unreachable.
     */
    private static final String NAME_KEY = "businessName";
    private static final String ADDRESS_KEY = "businessAddress";
    private static final String EMAIL_KEY = "businessEmail";
    private static final String PHONE_KEY = "businessPhone";
    private static final String PAYMENT_TERMS_KEY = "businessPaymentTerms";

    private BusinessSettings() {
    }

    public static String getName() {
        return AppSettingDAO.getValue(NAME_KEY);
    }

    public static void setName(String value) {
        AppSettingDAO.setValue(NAME_KEY, blankToNull(value));
    }

    public static String getAddress() {
        return AppSettingDAO.getValue(ADDRESS_KEY);
    }

    public static void setAddress(String value) {
        AppSettingDAO.setValue(ADDRESS_KEY, blankToNull(value));
    }

    public static String getEmail() {
        return AppSettingDAO.getValue(EMAIL_KEY);
    }

    public static void setEmail(String value) {
        AppSettingDAO.setValue(EMAIL_KEY, blankToNull(value));
    }

    public static String getPhone() {
        return AppSettingDAO.getValue(PHONE_KEY);
    }

    public static void setPhone(String value) {
        AppSettingDAO.setValue(PHONE_KEY, blankToNull(value));
    }

    public static String getPaymentTerms() {
        return AppSettingDAO.getValue(PAYMENT_TERMS_KEY);
    }

    public static void setPaymentTerms(String value) {
        AppSettingDAO.setValue(PAYMENT_TERMS_KEY, blankToNull(value));
    }

    /**
     * Trims text and turns null, empty or whitespace-only input into null; e.g. "  Main St 5 "
     * becomes "Main St 5" and "   " becomes null.
     */
    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }
}
