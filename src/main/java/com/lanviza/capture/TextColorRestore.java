/*
 * Remembers a text view's whole ColorStateList at construction, so restore() resets every state's
 * color after masking made the text transparent.
 */
package com.lanviza.capture;

import android.content.res.ColorStateList;
import android.widget.TextView;

public class TextColorRestore implements Restorable {

	private TextView textView;
	private ColorStateList originalColors;

	public TextColorRestore(TextView textView) {
		this.textView = textView;
		this.originalColors = textView.getTextColors();
	}

	@Override
	public void restore() {
		textView.setTextColor(originalColors);
	}
}
