/*
 * Builds the vertical feedback form: a header, then a scrolling column holding an optional unsent
 * banner, email and feedback inputs and, when a screenshot is given, an attach checkbox, thumbnail
 * and edit hint. Taps on the thumbnail or hint go to the FeedbackActionListener. The checkbox
 * hides or shows those two views and records the choice for isScreenshotHidden. Callers switch it
 * with the drawing editor through show and hide. focusEmail and focusFeedback give a field focus
 * and then send it a delayed simulated tap.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanviza.FeedbackOptions;
import com.lanviza.localization.BaseTranslations;
import com.lanviza.localization.TranslationFactory;

public class FeedbackForm extends LinearLayout {

    /**
     * True once the attach box has been unchecked; it stays false when there is no screenshot at
     * all.
     */
    private boolean screenshotHidden = false;
    private final EditText emailField;
    private final EditText feedbackField;
    /**
     * thumbnail and editHint are created only when a screenshot is passed in, so they are null
     * otherwise.
     */
    private ImageView thumbnail;
    private TextView editHint;
    private FeedbackView header;

    public final static String EMAIL_DESC = "your email";
    public final static String THUMBNAIL_DESC = "screenshot_thumbnail";
    public final static String FEEDBACK_TEXT_DESC = "feedback text";
    public final static String ATTACH_CHECKBOX_DESC ="Attach screenshot checkbox";

    public FeedbackForm(Context context, String email, FeedbackOptions options, Bitmap screenshot, final FeedbackActionListener listener, int unsentCount) {
        super(context);
        // Translator for the hints and labels; the unsent banner text is built without it.
        final BaseTranslations $ = TranslationFactory.create(context);

        this.setOrientation(LinearLayout.VERTICAL);

        header = new FeedbackView(context, listener);
        addView(header);

        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);

        // The banner appears only for a positive count; zero or a negative count adds nothing.
        if (unsentCount > 0) {
            form.addView(createUnsentBanner(context, unsentCount));
        }

        emailField = new EditText(context);
        emailField.setContentDescription(EMAIL_DESC);
        emailField.setHint($.translate("Your email:"));
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // A null or empty email leaves the field blank so its hint shows.
        if (email != null && !email.isEmpty()) {
            emailField.setText(email);
        }

        // GONE, unlike INVISIBLE, also removes the field's space from the layout.
        if (!options.isEmailFieldVisible()) {
            emailField.setVisibility(GONE);
        }

        LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputLp.setMargins(25, 25, 25, 25);
        form.addView(emailField, inputLp);

        feedbackField = new EditText(context);
        feedbackField.setContentDescription(FEEDBACK_TEXT_DESC);
        feedbackField.setHint($.translate("Please enter feedback"));
        feedbackField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // Focus goes to the feedback field only when the email is prefilled or its field is
        // hidden; with a blank, visible email field no focus is requested here.
        if ((email == null || email.isEmpty()) && options.isEmailFieldVisible()) {

        } else {
            feedbackField.requestFocus();
        }

        LinearLayout.LayoutParams inputLp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        inputLp2.setMargins(25, 25, 25, 25);
        form.addView(feedbackField, inputLp2);

        if (screenshot != null) {
            CheckBox attachCheckbox = new CheckBox(context);
            attachCheckbox.setText($.translate("Include screenshot"));
            attachCheckbox.setContentDescription(ATTACH_CHECKBOX_DESC);
            // Starts checked, which matches the initial false of screenshotHidden.
            attachCheckbox.setChecked(true);
            attachCheckbox.setTextSize(FeedbackScreen.TEXT_SIZE);
            attachCheckbox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAttachToggled((CheckBox) v);
                }
            });
            LinearLayout.LayoutParams chkParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 25 to the right
            // 12 to the bottom
            chkParams.setMargins(37, 0, 25, 12);
            form.addView(attachCheckbox, chkParams);

            thumbnail = new ImageView(context);
            thumbnail.setContentDescription(THUMBNAIL_DESC);
            thumbnail.setImageBitmap(screenshot);
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // setBackground needs API 16, so older devices show the thumbnail without the black
            // border.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setStroke(2, Color.BLACK);
                thumbnail.setBackground(shape);
            }

            thumbnail.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onScreenshotClick(v);
                }
            });
            // Width and height both use the platform thumbnail height, giving a square box into
            // which FIT_CENTER scales the whole screenshot.
            LinearLayout.LayoutParams thumbLp = new LinearLayout.LayoutParams(
                    context.getResources().getDimensionPixelSize(android.R.dimen.thumbnail_height),
                    context.getResources().getDimensionPixelSize(android.R.dimen.thumbnail_height));
            thumbLp.setMargins(25, 0, 25, 0);
            form.addView(thumbnail, thumbLp);

            editHint = new TextView(context);
            editHint.setText($.translate("Click to edit screenshot"));
            editHint.setTextColor(Color.rgb(137, 166, 155));
            editHint.setTextSize(FeedbackScreen.TEXT_SIZE);
            editHint.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onScreenshotClick(v);
                }
            });
            LinearLayout.LayoutParams editLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            editLp.setMargins(50, 25, 25, 25);
            form.addView(editHint, editLp);
        }

        // The ScrollView lets the form scroll when its content is taller than the space left; the
        // header is outside it and does not scroll.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(form);
        addView(scrollView);
    }

    /**
     * Visibility and flag change together, so isScreenshotHidden matches what the checkbox shows.
     */
    private void onAttachToggled(CheckBox checkBox) {
        if (checkBox.isChecked()) {
            showScreenshot();
            screenshotHidden = false;
        } else {
            hideScreenshot();
            screenshotHidden = true;
        }
    }

    /**
     * This is reached only from the checkbox, which exists only with a screenshot, so thumbnail
     * and editHint are set by then.
     */
    private void hideScreenshot() {
        thumbnail.setVisibility(GONE);
        editHint.setVisibility(GONE);
    }

    private void showScreenshot() {
        thumbnail.setVisibility(VISIBLE);
        editHint.setVisibility(VISIBLE);
    }

    public EditText getEmailField() {
        return emailField;
    }

    public EditText getFeedbackField() {
        return feedbackField;
    }

    public void hide() {
        setVisibility(GONE);
    }

    public boolean isScreenshotHidden() {
        return screenshotHidden;
    }

    void focusEmail() {
        emailField.requestFocus();
        focusWithTouch(emailField);
    }

    void focusFeedback() {
        feedbackField.requestFocus();
        focusWithTouch(feedbackField);
    }

    /**
     * Showing the form again always puts focus on the feedback field, whatever the state of the
     * email.
     */
    public void show() {
        setVisibility(VISIBLE);
        feedbackField.requestFocus();
    }

    /**
     * Replaces the thumbnail image, as FeedbackScreen does after applying or resetting a drawing.
     */
    public void setScreenshot(Bitmap screenshot) {
        thumbnail.setImageBitmap(screenshot);
    }

    // Simulates a tap on the field after a short delay
    private void focusWithTouch(final EditText editText) {
        // A Handler built without a Looper binds to the calling thread's Looper. This must
        // therefore be called on a thread that has one, such as the UI thread, and the runnable
        // runs there.
        final Handler handler = new Handler();
        // The 200 ms delay lets the requestFocus call take effect before the tap arrives.
        long delay = 200;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long downTime = SystemClock.uptimeMillis();
                long eventTime = SystemClock.uptimeMillis();
                int action = MotionEvent.ACTION_DOWN;
                int metastate = 0;
                // The 0,0 coordinates are local to the field, so the tap lands at its top-left
                // corner, inside it.
                MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, action, 0, 0, metastate);
                editText.dispatchTouchEvent(motionEvent);

                // ACTION_UP ends the tap.
                action = MotionEvent.ACTION_UP;
                downTime = SystemClock.uptimeMillis();
                eventTime = SystemClock.uptimeMillis();
                motionEvent = MotionEvent.obtain(downTime, eventTime, action, 0, 0, metastate);
                editText.dispatchTouchEvent(motionEvent);
            }
        }, delay);
    }

    public void resetHeader() {
        header.enable();
    }

    private View createUnsentBanner(Context context, int unsentCount) {
        TextView text = new TextView(context);
        text.setBackgroundColor(Color.YELLOW);
        // Picks singular or plural wording: 1 gives "There is 1 unsent feedback", and 3 gives
        // "There are 3 unsent feedbacks".
        if (unsentCount == 1) {
            text.setText("There is " + unsentCount + " unsent feedback");
        } else {
            text.setText("There are " + unsentCount + " unsent feedbacks");
        }

        text.setGravity(Gravity.CENTER);

        // Converts 4 dp to pixels using the screen density, for example 8 px at density 2.0; the
        // cast drops any fraction.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        text.setPadding(padding, padding, padding, padding);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        text.setLayoutParams(params);

        return text;
    }

}
