/*
 * Default translator whose translate returns the given key unchanged.
 */
package com.lanviza.localization;

public class BaseTranslations {
    public String translate(String key) {
        return key;
    }
}
