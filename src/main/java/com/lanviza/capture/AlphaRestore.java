/*
 * Saves a view's alpha when it is constructed, so restore() can put that value back after a
 * capture has made the view transparent.
 */
package com.lanviza.capture;

import android.view.View;

public class AlphaRestore implements Restorable {

	private View view;

	private float originalAlpha;

	public AlphaRestore(View view) {
		this.view = view;
		originalAlpha = view.getAlpha();
	}

	@Override
	public void restore() {
		view.setAlpha(originalAlpha);
	}
}
