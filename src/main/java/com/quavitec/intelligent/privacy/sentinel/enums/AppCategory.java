/*
 * Marks an app as system or non-system, with a category string that is the same as the constant's
 * name.
 */
package com.quavitec.intelligent.privacy.sentinel.enums;

import android.text.TextUtils;

public enum AppCategory {
    SYSTEM("SYSTEM"),
    NON_SYSTEM("NON_SYSTEM");
    public String category;

    AppCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Null or empty input returns null without scanning; otherwise the match is exact, so "system"
     * returns null.
     */
    public static AppCategory findByEvent(String category) {
        if (TextUtils.isEmpty(category)) {
            return null;
        }
        for (AppCategory appCategory : AppCategory.values()) {
            if (appCategory.getCategory().equals(category)) {
                return appCategory;
            }
        }
        return null;
    }

    /**
     * Alias for findByEvent.
     */
    public static AppCategory get(String category) {
        return findByEvent(category);
    }
}
