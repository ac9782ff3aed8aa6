package com.lanviza;

import java.io.Serializable;

/**
 * Options of the feedback form; passed to the form's activity as an Intent extra.
 */
public class FeedbackOptions implements Serializable {

    private boolean emailFieldVisible = true;

    public boolean isEmailFieldVisible() {
        return emailFieldVisible;
    }

    public static class Builder {

        public FeedbackOptions build() {
            return new FeedbackOptions();
        }
    }
}
