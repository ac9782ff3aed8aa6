/*
 * Turkish translator covering the same thirteen English keys as the Hebrew and Portuguese classes.
 * The constructor fills a private map once per instance. translate answers known keys from that
 * map and passes all others to the base class, which returns them unchanged.
 */
package com.lanviza.localization;

import java.util.HashMap;

public class TurkishTranslations extends BaseTranslations {
    private HashMap<String, String> translations;

    /**
     * Package-private, so code outside this package obtains it through TranslationFactory.create;
     * the map is never changed after construction.
     */
    TurkishTranslations() {
        super();
        translations = new HashMap<String, String>();
        translations.put("Please enter feedback", "Lütfen geri bildiriminizi belirtin");
        translations.put("Include screenshot", "Ekran görüntüsü iliştir");
        translations.put("Click to edit screenshot", "Ekran görüntüsünü düzenle");
        translations.put("Your email:", "E-posta adresi:");
        translations.put("Would you like to provide feedback?", "Geri bildirimde bulunmak ister misiniz?");
        translations.put("Yes", "Evet");
        translations.put("No", "Hayır");
        translations.put("Thank you for your feedback", "Geri bildiriminiz için teşekkürler");
        translations.put("Please fill in the form", "Lütfen formu doldurun");
        translations.put("Feedback", "Geri Bildirim");
        translations.put("Sending feedback..", "Gönderiliyor...");
        translations.put("Would you like to download and install version", "Yeni sürümü indirip yüklemek ister misiniz?");
        translations.put("New version is available!", "Yeni sürüm bulundu!");
    }

    @Override
    public String translate(String key) {
        // Keys must match exactly, including punctuation: "Sending feedback.." with two dots is
        // found, but the same text with three dots is returned untranslated.
        if (translations.containsKey(key)) {
            return translations.get(key);
        }
        return super.translate(key);
    }
}
