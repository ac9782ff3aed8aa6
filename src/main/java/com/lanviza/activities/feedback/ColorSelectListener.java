/*
 * Callback through which a colour button reports itself and its colour when pressed.
 */
package com.lanviza.activities.feedback;

import android.view.View;

public interface ColorSelectListener {
    void onButtonPressed(View view, int color);
}
