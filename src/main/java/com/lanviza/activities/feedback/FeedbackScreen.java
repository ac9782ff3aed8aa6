/*
 * Hosts the feedback form and the screenshot editor stacked in one frame and shows one of them at
 * a time, with an optional watermark line below. It keeps the current screenshot. applyDrawing
 * replaces it with the editor's rendered image and pushes that image to both views.
 * resetScreenshot clears the strokes and restores the kept bitmap. Both then return to the form,
 * and the other methods pass straight through to the form or the editor.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanviza.FeedbackOptions;

public class FeedbackScreen extends LinearLayout {

    /**
     * Text size in sp, reused by the form's checkbox and edit hint.
     */
    public final static float TEXT_SIZE = 11f;
    public final static int DEFAULT_MARGIN = 25;
    public final static int DEFAULT_PADDING = 25;

    private final ScreenshotEditor editor;
    private FeedbackForm form;
    /**
     * After applyDrawing this holds the edited image, so a later resetScreenshot restores that
     * image rather than the constructor's bitmap.
     */
    private Bitmap screenshot;

    public FeedbackScreen(Context context, FeedbackOptions options, String email, final Bitmap screenshot, final FeedbackActionListener listener, int unsentCount, Boolean hideWatermark) {
        super(context);
        this.screenshot = screenshot;
        this.setOrientation(LinearLayout.VERTICAL);

        form = new FeedbackForm(context, email, options, this.screenshot, listener, unsentCount);
        editor = new ScreenshotEditor(context, this.screenshot, listener);

        FrameLayout main = new FrameLayout(context);
        main.addView(form);
        // The editor is added last, so it is drawn above the form; it starts hidden, so the form
        // shows first.
        main.addView(editor);
        // Touches are discarded while another visible window covers this one.
        main.setFilterTouchesWhenObscured(true);

        LinearLayout.LayoutParams formLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // With this weight, the frame takes whatever height is left after the watermark.
        formLp.weight = 0.9f;
        addView(main, formLp);

        if (!hideWatermark) {
            TextView textView = new TextView(context);
            textView.setText("Powered by LanviZa");
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            addView(textView);
        }
    }

    public void resetScreenshot() {
        editor.clear();
        editor.setImage(screenshot);
        form.setScreenshot(screenshot);
        showForm();
    }

    public void showDrawing() {
        editor.show();
        form.hide();
    }

    public void resetHeader() {
        form.resetHeader();
    }

    public void showForm() {
        form.show();
        editor.hide();
    }

    public EditText getEmailField() {
        return form.getEmailField();
    }

    public EditText getFeedbackField() {
        return form.getFeedbackField();
    }

    public Bitmap getScreenshot() {
        return screenshot;
    }

    public boolean isDrawingVisible() {
        // True only while the editor is shown, since showDrawing and showForm are the calls that
        // switch it.
        return editor.getVisibility() == View.VISIBLE;
    }

    public boolean isScreenshotHidden() {
        return form.isScreenshotHidden();
    }

    public void focusEmail() {
        form.focusEmail();
    }

    public void focusFeedback() {
        form.focusFeedback();
    }

    public void applyDrawing() {
        screenshot = editor.getScreenshot();
        editor.setImage(screenshot);
        form.setScreenshot(screenshot);
        showForm();
    }
}
