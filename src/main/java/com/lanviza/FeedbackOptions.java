package com.lanviza;

import java.io.Serializable;

/**
 * How the feedback form looks; travels to the feedback activity as an Intent extra.
 */
public class FeedbackOptions implements Serializable {

    private boolean emailFieldVisible = true;

    public boolean isEmailFieldVisible() {
        return emailFieldVisible;
    }

    public static class Builder {
        private final FeedbackOptions options = new FeedbackOptions();

        public FeedbackOptions build() {
            return options;
        }
    }
}
