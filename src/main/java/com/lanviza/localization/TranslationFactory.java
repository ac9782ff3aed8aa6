/*
 * Chooses a translator from the language of the device's current configuration locale. Hebrew,
 * Portuguese and Turkish get their own lookup tables. Any other language gets the English
 * pass-through, and every call builds a new instance.
 */
package com.lanviza.localization;

import android.content.Context;

import java.util.Locale;

public class TranslationFactory {

    public static BaseTranslations create(Context context) {
        final Locale locale = context.getResources().getConfiguration().locale;

        // Comparing with new Locale(code).getLanguage() runs both sides through the same Locale
        // code normalisation, for example he to iw, so the match still holds when the code is
        // rewritten.
        if (locale.getLanguage().equals(new Locale("he").getLanguage()))
            return new HebrewTranslations();
        else if (locale.getLanguage().equals(new Locale("pt").getLanguage()))
            return new PortugueseTranslations();
        else if (locale.getLanguage().equals(new Locale("tr").getLanguage()))
            return new TurkishTranslations();
        return new EnglishTranslations();
    }
}
