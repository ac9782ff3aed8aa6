/*
 * English translator: adds nothing, so every key comes back exactly as given.
 */
package com.lanviza.localization;

public class EnglishTranslations extends BaseTranslations {
    public EnglishTranslations() {
        super();
    }
}
