/*
 * Callbacks the feedback views invoke for cancel, preview, submit, screenshot taps and send.
 */
package com.lanviza.activities.feedback;

import android.view.View;

public interface FeedbackActionListener {
    void onCancel();
    void onPreviewClick(View view);
    void onSubmit();
    void onScreenshotClick(View view);
    void onSendClick(View view);
}
