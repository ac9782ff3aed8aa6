/*
 * Portuguese translator covering the same thirteen English keys as the other language classes. The
 * constructor builds a per-instance map. translate returns the mapped text, or the key itself
 * through the base class when the key is absent.
 */
package com.lanviza.localization;

import java.util.HashMap;

public class PortugueseTranslations extends BaseTranslations {
    private HashMap<String, String> translations;

    /**
     * Package-private constructor used by TranslationFactory in this package. Every map value is a
     * non-null literal.
     */
    PortugueseTranslations() {
        super();
        translations = new HashMap<String, String>();
        translations.put("Please enter feedback", "Sua mensagem");
        translations.put("Include screenshot", "Incluir captura de tela");
        translations.put("Click to edit screenshot", "Clique para editar");
        translations.put("Your email:", "Seu e-mail:");
        translations.put("Would you like to provide feedback?", "Gostaria de deixar feedback");
        translations.put("Yes", "Sim");
        translations.put("No", "Não");
        translations.put("Thank you for your feedback", "Obrigado pelo seu feedback");
        translations.put("Please fill in the form", "Por favor preencha o formulário");
        // The value here equals its key, so callers cannot tell this hit apart from a miss that
        // returned the key.
        translations.put("Feedback", "Feedback");
        translations.put("Sending feedback..", "Enviando feedback..");
        translations.put("Would you like to download and install version", "Deseja baixar e instalar a versão");
        translations.put("New version is available!", "Nova versão está disponível!");
    }

    @Override
    public String translate(String key) {
        // containsKey is checked before get, so only keys actually present are answered from the
        // map. For example, "No" yields the stored text, while "Cancel" reaches super.translate
        // and comes back as "Cancel".
        if (translations.containsKey(key)) {
            return translations.get(key);
        }
        return super.translate(key);
    }
}
