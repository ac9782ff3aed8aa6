package com.lanviza;

import java.io.Serializable;

/**
 * The app's own check of a feedback before it is sent; travels to the feedback activity as an
 * Intent extra.
 */
public interface FeedbackVerifier extends Serializable {
    /**
     * @return the message shown to the user, or null when the feedback may be sent
     */
    String verify(String email, String text);
}
