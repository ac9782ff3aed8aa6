package com.lanviza;

import java.io.Serializable;

/**
 * Checks the feedback form's input; passed to the form's activity as an Intent extra.
 */
public interface FeedbackVerifier extends Serializable {
}
