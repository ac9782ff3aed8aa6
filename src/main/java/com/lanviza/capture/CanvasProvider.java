/*
 * Abstracts a Canvas source together with begin and finish hooks.
 */
package com.lanviza.capture;

import android.graphics.Canvas;

public interface CanvasProvider {
	Canvas getCanvas();

	void begin();

	void finish();
}
