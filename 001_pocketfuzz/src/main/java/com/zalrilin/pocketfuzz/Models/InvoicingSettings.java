/*
 * Keeps three optional category ids as text settings in AppSettingDAO, under the keys
 * arCategoryId, apCategoryId and invoiceLossCategoryId. Each setter writes the id as a string, or
 * passes null when given null. Each getter goes through resolve, which returns null unless the
 * stored text parses as an int and CategoryDAO.findAll still contains a category with that id.
 */
package com.zalrilin.pocketfuzz.Models;

public final class InvoicingSettings {

    /**
     * These strings are the stored setting keys, so changing one makes the getter no longer find
     * values saved under the old key.
     */
    private static final String AR_CATEGORY_SETTING_KEY = "arCategoryId";
    private static final String AP_CATEGORY_SETTING_KEY = "apCategoryId";
    private static final String INVOICE_LOSS_CATEGORY_SETTING_KEY = "invoiceLossCategoryId";

    private InvoicingSettings() {
    }

    public static Integer getArCategoryId() {
        return resolve(AppSettingDAO.getValue(AR_CATEGORY_SETTING_KEY));
    }

    public static void setArCategoryId(Integer categoryId) {
        AppSettingDAO.setValue(
            AR_CATEGORY_SETTING_KEY, categoryId == null ? null : String.valueOf(categoryId));
    }

    public static Integer getApCategoryId() {
        return resolve(AppSettingDAO.getValue(AP_CATEGORY_SETTING_KEY));
    }

    public static void setApCategoryId(Integer categoryId) {
        AppSettingDAO.setValue(
            AP_CATEGORY_SETTING_KEY, categoryId == null ? null : String.valueOf(categoryId));
    }

    public static Integer getInvoiceLossCategoryId() {
        return resolve(AppSettingDAO.getValue(INVOICE_LOSS_CATEGORY_SETTING_KEY));
    }

    public static void setInvoiceLossCategoryId(Integer categoryId) {
        AppSettingDAO.setValue(
            INVOICE_LOSS_CATEGORY_SETTING_KEY, categoryId == null ? null : String.valueOf(categoryId));
    }

    // Returns the stored id only if it parses and the category still exists.
    private static Integer resolve(String stored) {
        if (stored == null) {
            return null;
        }

        int categoryId;
        try {
            // parseInt does not trim, so a stored " 12" fails here and resolves to null, while
            // "12" gives 12.
            categoryId = Integer.parseInt(stored);
        } catch (NumberFormatException ignored) {
            return null;
        }

        // Each getter call loads the full category list and scans it, so a deleted category's id
        // reads as null even though the setting still holds it.
        for (Category category : CategoryDAO.findAll()) {
            if (category.getId() == categoryId) {
                return categoryId;
            }
        }
        return null;
    }
}
