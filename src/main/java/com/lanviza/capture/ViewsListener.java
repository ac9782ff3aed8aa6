/*
 * Callback interface that receives an array of views when they are ready.
 */
package com.lanviza.capture;

import android.view.View;

public interface ViewsListener {
	void onViewsReady(View[] views);
}
