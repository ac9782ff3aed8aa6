/*
 * Builds a feedback bar as a RelativeLayout: a preview icon on the left, a translated label beside
 * it, a send icon on the right and a thin gray line along the bottom. Both icon clicks are
 * forwarded to the FeedbackActionListener given to the constructor. A send click dims the send
 * icon and ignores further send clicks until the owner calls enable(). The bar's height is 30 dp
 * plus the 25-pixel top and bottom margins around the icons.
 */
package com.lanviza.activities.feedback;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanviza.localization.BaseTranslations;
import com.lanviza.localization.TranslationFactory;
import com.lanviza.utils.BitmapUtils;
import com.lanviza.utils.ViewUtils;

/**
 * Feedback bar with a preview button, a title and a send button.
 */
public class FeedbackView extends RelativeLayout {

    private static final float TEXT_SIZE = 18;
    private static final float TEXT_SIZE_DEFAULT = 18;

    /**
     * Base64 image data that the constructor decodes with BitmapUtils.decodeBase64Drawable into
     * the preview button's drawable.
     */
    public static final String ICON_FEEDBACK = "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAQAAAAAYLlVAAAAAmJLR0QA/4ePzL8AAAAJcEhZcwAAAEgAAABIAEbJaz4AAAAJdnBBZwAAAEAAAABAAOrz+GAAAAW1SURBVGje7VhLbxNXFD7n3jszdhKD49AmgdgxSEhFYoNQq64gULWBPCgNbaWqgkIrwbKqxBakPpb8gLYbKH0gtUCQKiG1qkiC2lUFbRPnRXgksZOgphiIHQdP7tzThY3jOB57JlA29VlYI1lnzvd9995zvjsAlahEJSpRidKBeb/PMjf7Blz59LRzuf1fAoFYA9/Gwiou0sSAXJRnnJRPvMxCaEKSo3IPgCMjtYVa1WYVFPU0rVLoGAIyUhjgbXKrCkIYUnwW0S7VBgDDY/T7FthBjZ+Ewvp1FA0qyhecrSciJ7VOtMoNRxq76nsA6yh1bPa6DYTiAPBFulxPrdT46foT8IrnpjEAnnrrPs2V3wuIRLBBf81c/9b6z32vklhzBbDuz9j25FTRXBsFPoJftlubPw6dgDRU0R7PLe9fQquz4mKOsHR5TqpJtJjBAxtPGzWUht3AfD0LbOHDiZ+La138RccBCGA8NccMkuCzvqzev9EMGjtVE5G9CohEqsnYuRjaHz7NapQEA5I4MQ8AdNwmx2YJANkDtu66NuJvZ16SWKU62Yg/QiKgbFXIsQ91hb/GGiVRUIIfTn8XFTH6lUxwswSI4tFiXHtuSI36O5gHJHqojQ37h8ioLb4XEImgSd9phvaHv8qUh3n2Hl2MadPysvZQYfEzZHsMFUIC7um1ERryt6OXJHqhE+1UKGBPEgUl2EHqHjcmZS/NKiSbc1iiESHyucX7WmCIsipAToWAFc9XIcu+xQwuZ989rkXNPj5FtuVLAgAghDmIZ1ToQA9J9MI+vOEfIC2wdCIy7LUWM/jmSvZ9FCtVvgyAxyrogUEa83cwAyQY1MZG/ZGcCkvsu8JnsFpJFJBih6l7XI+afbxM+bIAMipQXA8M0Ii/HT0k0QOdeSoweMz+LFaTREFJdoguOmLvCEBWhbgeiKxUoc66Rz59VyH7C5m1d1DeEQA7Fcb8/aQF2EYztJz9hXEjKnudsHcMoIQK0lpzYNNy9nrU7HXG3gWAfBVGcyq8jpHaF2rPYRVJFDTvmj2AK8OEyEk26bvM4NvNZ9BLFnBYAAAvWMBhAQ/T9xP6pNkrYpbj8i4UyFehn0b8HWiAAh00UMAhhYfg/IRb9q4BZPfCPb02Yg3WdoAOBAQI8/AudN/Wo2aPmHJX3nYcl4AAmaFCebMl9+yq9CoUyHa9XWZz16ZvsAYIGCAQeGAfjgQiYARk3IlrWiWA/J5/Fquzm1CCDhYY0Ik31g6U9AtPCKBYz0/jO3AB3kAt1xcGbf3CEwIoZJ859weh+/bI/eFAW647jhZMyqcEYMnt5Pf8I3R+Qo/xRITG1j7ujnvZsEsVnA2jnNs5m5332Z4fkz3qTv6MKOWaVgmgmNfL6/lTmFg+I8p5R5cAinm9gom3YlK6U4GXLl+SfbbprpyUeSqU7QulTWlRp3txxcRbUqHQQWt11qyWUCWutdy+PBFs0FsKfX73uFZk3mdUWOmgBy2j1pqmlL0KthcTjSy/aDWbuxw63XwHnVWB2vktox9Eg4rqjxS6AYAAsJa3ycau4Bktc8nK8/k2A7fgHkESvWqPMWZEQNSrqEq7upoB8Jfk1vcbv6jykURBD/khBz5/mQoso8Iez9/GNcFNNVE8x2YcnwJAgObqGkqDgAQ/On/pjh5N97EYlpj3RIgslu7TJi+NH1FJJiANa1RzNQDgKVd7AB/A3UcQ7gGxZjck2QeJH6Y80cU+cmA3sirUDSzeNPZ6qugzPDnD/mG/xeddfaCYwaPJaymouwLcdy757bQ2Y15ms+DI7SDyucVp7fkBuGv06ydncAavHh3/0SbX/nggI7kFdpAfQEzST1YcGdl/7Fr+UkaKB7BVhgDwAVwVwwotG+glupRARdiAmwHlHyJhOS6fgcCV9IltQDRGdxnKVZg1eDYfKsu+p5xO/1FuJSpRiUr8j+JfIHjzqfBcb00AAAAldEVYdGRhdGU6Y3JlYXRlADIwMTEtMDQtMjZUMDk6MzU6MzMtMDc6MDAPI665AAAAJXRFWHRkYXRlOm1vZGlmeQAyMDExLTA0LTI2VDA5OjM1OjMzLTA3OjAwfn4WBQAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAAASUVORK5CYII=";
    /**
     * Base64 image data decoded in the same way into the send button's drawable.
     */
    private static final String ICON_FEEDBACK_ALT = "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAQAAAAAYLlVAAAAAmJLR0QA/4ePzL8AAAAJcEhZcwAAAEgAAABIAEbJaz4AAAAJdnBBZwAAAEAAAABAAOrz+GAAAAX3SURBVGje7ZhNbBxnGcf/z/vO5+7O7Keddr3r2E6AkArlQKgQQihFISG0UUqjtodKHDlx5gZCXBEHpABVRStVNI1QkEDiyolLVVUClfgj1Cb22sQJxPvh9e7sej7eh8PaKiSeWdcfhcM+cxvtvM/v+c0zzzuzwChGMYpRjCI+CACB/tcYOF4EGZtV4gzOZtJaP9w+ThN7AxCAz9EVzPhTQdkyuc3+cZmINYAv6NPfPznl3MmE41y1TWsrOBYTsQaM8WDq27mfGF92A+du2j/hT1gWb/E2APGpALhmfyadf0WcVtf1C243s5jxx7li23ov8o7SRCxARvOmM4VXTR2EKfWyfsEJnPm0fyKsWBne4v5RQcQCFKL2ZHfsamZCKQIxptRL+iXHyy6l+iWetNJHZSKuCakdmtVu+aL7DCuSIEQkUFHXxXMuu3MpvxRWLIc73DssRByAAFv5sHLWvSAGz58AoIhxUl3TLjtBdindK3HVcgwv9AA6METsY/g1rBvBtJt7xZRqd3HaMTGhXhTPOdKZTW8XgqrlcEcd2EQsQA1m4H9mq/hd21JMH688MKEwqa5qLzhB9p7dLfKk6Vpe1OUDmIgfRHgq2pz2xl7KlMGPrUoQiIjwtLomvu4a7ly6XwiqpouO+sSNmQCQYm9MTXzJ+SKpPWaPAIFJoaqe1150VG7Z3iqpqpm1elGXIcD7hIgHoA7SaX/66fxVoWKG366JcfWCuOik3Nl0rxBUrCy8aN+NmQCgI6N7p9z8a4ZE/E60a2JCfVNez4jsit0qqUkza/fCzn5MJAAoZKh7kovXUoX/asN4EyV1RVxycs6ddLfoV60ceVF3mImEHgA+GzyqNp963jnJAQEKCgoccwAMRSHK6qJ4OW1ka3ajqKpGfmBCxppIAhAVtTnuV76ae5Y1iH0dkhQBBXVJXHYKznx6K+9PWnny0FUwEO1pL8HseZ4907/yrcnvZHmnAA352F7IMSGlTjOBEUFjUE28Ht7arDXRwBLeQ3/v25ccNi5jApmd3zJI6CDw46swa1TSiGfyf7RNBQAKgGDQgrgd3NxcavL703+6hyeuhDYEoIcPJZAdXBgJSBWDHNADDUqmo9RgbgkwQhL8+egHuj724/52UUmET16XBEBglPANjNnu4IQrTki1VzeR4hSVZcRlQ9/ZOSJIaOjLd/it9ntNNOkjPdzDXbIBA9pEL/O98o8sZiJAsv7kCrs9wDoYksEMBcmS2uL3fGPrgzrack3NjS2uYq+LEwEIXODUeSPn72u6ExgUQULCkzf5zfb7TTTFemoWy92wQeGe7FrScmV9OWtZM2CKSO6cjA8FJsmSmuJ36mftv9bRNlbxN2OxowDEpB9ioOMge9o8xURiiIKBdlBHvs1vtz9ooiHup2ax0on8gZm4O5cEUEXXgTttnYBKfBNXYEiWtCFvqxub8w1smqu8YN1rKwxJPhTgzwXYZzVwPMDuyGlpb6l3Nv/SRF2u23fUqje08uEAXMd2CdZ5EfclMqhco3X5W/Xz1kd1tMxVXkittPZV+T4M1DUuGta5wUYXU/mG9qb6dWuugaa8b98JV7fVfisfBkBgL4vMKbNKj/f+YMhqtCZ/o240a3VsWqvRgrPc4E9S+VAD57BYROpZ3VT/mX+38n9pb6ibrbsNNLR/mHP9WsSNAyRPNPAML5WQPmcQRzt79m7lK/Jd9XpzrY6WVYvu5lYeHajyYQBqg7ZzsM5oCJk+rvy+9kZ0q7nYQEO7b852a8CjQySPByDwh+nQrZgzPBgygjX6u7wV/qL9YAMtqxbNF9cesobwUMmTDCBykJsxpzkknUE17VfBzdZyHS19zZgVa308HIzXQyVPBNjOIjVjGAzcle+Gv2xsNNGwl8OF0w8WWBxS+3AABrwSWV/R18VP/duNtSYaxj1jIXgQYA0gdUTJEw1EpPMfvB96D1vYsFeCef+hDwKoc4TJgbj9lcAo4zJS8IwVY773zwgEpqNNPZzNtWcGL2MH//o/TkufSuL/g/+JRzGKUYzi2OPfn7aonD2XYnwAAAAldEVYdGRhdGU6Y3JlYXRlADIwMTEtMDQtMjZUMDk6MzU6MzMtMDc6MDAPI665AAAAJXRFWHRkYXRlOm1vZGlmeQAyMDExLTA0LTI2VDA5OjM1OjMzLTA3OjAwfn4WBQAAABl0RVh0U29mdHdhcmUAQWRvYmUgSW1hZ2VSZWFkeXHJZTwAAAAASUVORK5CYII=";

    /**
     * Set as the send button's content description, which labels that icon for accessibility
     * services.
     */
    public static final String SEND_FEEDBACK_DESCRIPTION = "send feedback";

    private final ImageView sendButton;
    /**
     * Gates the send click handler; it is set false on a send click and set true only by enable().
     */
    private boolean enabled = true;

    public FeedbackView(Context context, final FeedbackActionListener listener) {
        super(context);

        BaseTranslations trans = TranslationFactory.create(context);

        // Converts 30 dp to pixels for the current display and truncates to int; at density 2.0
        // this gives 60 px. The value sizes both icons and the bar.
        final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

        setBackgroundColor(Color.rgb(105, 168, 241));

        // ///////////////////////////////////////////////////////////////////////
        // / button
        // //////////////////////////////////////////////////////////////////////

        ImageView btnPreviewFeedback = new ImageView(context);
        // The preview button needs an id because the label's RIGHT_OF rule refers to it; without
        // one, the label could not be placed relative to it.
        btnPreviewFeedback.setId(ViewUtils.generateViewId());
        btnPreviewFeedback.setImageDrawable(BitmapUtils.decodeBase64Drawable(getResources(), ICON_FEEDBACK));
        btnPreviewFeedback.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPreviewClick(v);
            }
        });

        RelativeLayout.LayoutParams lpBtnPreviewFeedback = new RelativeLayout.LayoutParams(height, height);
        // These margins are raw pixels, not dp, so their share of the bar changes with screen
        // density.
        lpBtnPreviewFeedback.setMargins(25, 25, 25, 25);
        lpBtnPreviewFeedback.addRule(CENTER_VERTICAL);
        addView(btnPreviewFeedback, lpBtnPreviewFeedback);

        TextView lblFeedback = new TextView(context);
        // setTextSize(float) reads its value as scaled pixels (sp).
        lblFeedback.setTextSize(resolveTextSize(getResources()));

        lblFeedback.setText(trans.translate("Feedback"));
        lblFeedback.setTextColor(Color.WHITE);

        RelativeLayout.LayoutParams lpLblFeedback = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpLblFeedback.addRule(CENTER_VERTICAL);
        lpLblFeedback.addRule(RelativeLayout.RIGHT_OF, btnPreviewFeedback.getId());
        // The label has no left margin because the preview icon's 25-pixel right margin already
        // separates the two.
        lpLblFeedback.setMargins(0, 25, 25, 25);
        addView(lblFeedback, lpLblFeedback);

        sendButton = new ImageView(context);
        sendButton.setContentDescription(SEND_FEEDBACK_DESCRIPTION);
        sendButton.setImageDrawable(BitmapUtils.decodeBase64Drawable(getResources(), ICON_FEEDBACK_ALT));
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps are ignored while a send is pending. disable() runs before the
                // listener so that a listener calling enable() synchronously, for example after a
                // failed send, leaves the button usable; in the reverse order disable() would
                // override that call.
                if (enabled) {
                    disable();
                    listener.onSendClick(v);
                }
            }
        });

        // enabled already starts true, so the visible effect here is that the send icon starts at
        // full alpha.
        enable();

        RelativeLayout.LayoutParams lpBtn = new RelativeLayout.LayoutParams(height, height);
        lpBtn.addRule(CENTER_VERTICAL);
        // Pins the send icon to the right edge, while the preview icon and label flow from the
        // left.
        lpBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpBtn.setMargins(25, 25, 25, 25);
        addView(sendButton, lpBtn);

        // ///////////////////////////////////////////////////////////////////////
        // / line
        // //////////////////////////////////////////////////////////////////////

        View line = new View(context);
        line.setBackgroundColor(Color.GRAY);

        // The line is 4 pixels tall and as wide as the bar. Because it is bottom-aligned, it sits
        // inside the 25-pixel bottom margin below the icons.
        RelativeLayout.LayoutParams lpLine = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 4);
        lpLine.addRule(ALIGN_PARENT_BOTTOM);
        addView(line, lpLine);

        // The bar's height is the icon height plus the 25-pixel top and bottom margins. With a 60
        // px icon, this gives 60 + 50 = 110 px.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, height + 50));
    }

    /**
     * Called only from the send click handler. Alpha 0.1 leaves the icon visible but faded,
     * showing that it will not respond.
     */
    private void disable() {
        enabled = false;
        sendButton.setAlpha(0.1f);
    }

    /**
     * Public so the owner can re-arm sending after a send completes or fails. It restores both the
     * flag and full opacity.
     */
    public void enable() {
        enabled = true;
        sendButton.setAlpha(1.0f);
    }

    /**
     * Both constants equal 18, so this returns 18 sp whichever branch isLargeScreen selects.
     */
    private float resolveTextSize(Resources resources) {
        if (isLargeScreen(resources)) {
            return TEXT_SIZE;
        } else {
            return TEXT_SIZE_DEFAULT;
        }
    }

    private boolean isLargeScreen(Resources resources) {
        // Masks out the screen-size bits of screenLayout and compares them with the size
        // constants. Small, normal and undefined sizes give false, while large and xlarge give
        // true.
        boolean large = (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
        boolean xLarge = (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;

        return large || xLarge;
    }

}
