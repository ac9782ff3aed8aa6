/*
 * Hebrew translator for a fixed set of thirteen English UI strings. The constructor fills a
 * per-instance map once, and translate looks the key up there. An unknown key falls back to the
 * base class, which returns the key itself, so callers always get a non-null string for a non-null
 * key.
 */
package com.lanviza.localization;

import java.util.HashMap;

public class HebrewTranslations extends BaseTranslations {
    private HashMap<String, String> translations;

    /**
     * Package-private, so outside this package instances come only from TranslationFactory, which
     * builds a new map on each create call.
     */
    HebrewTranslations() {
        super();
        translations = new HashMap<String, String>();
        translations.put("Please enter feedback", "אנא הוסיפו משוב");
        translations.put("Include screenshot", "הוספת צילום מסך");
        translations.put("Click to edit screenshot", "לחץ כדי לערוך");
        translations.put("Your email:", "אימייל:");
        translations.put("Would you like to provide feedback?", "האם תרצו לשלוח משוב?");
        translations.put("Yes", "כן");
        translations.put("No", "לא");
        translations.put("Thank you for your feedback", "תודה רבה על המשוב");
        translations.put("Please fill in the form", "אנא מלאו את הטופס");
        translations.put("Feedback", "משוב");
        translations.put("Sending feedback..", "שולח משוב");
        translations.put("Would you like to download and install version", "האם תרצו להוריד ולהתקין את הגרסא ");
        translations.put("New version is available!", "קיימת גרסא חדשה!");
    }

    @Override
    public String translate(String key) {
        // Lookup is exact and case-sensitive: "Yes" hits the map, but "yes" or "Yes " fall through
        // and come back unchanged.
        if (translations.containsKey(key)) {
            return translations.get(key);
        }
        return super.translate(key);
    }
}
