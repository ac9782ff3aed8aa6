/*
 * Redraws a TextureView's current frame as ordinary view drawing by reading it through getBitmap
 * on each onDraw.
 */
package com.lanviza.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.TextureView;
import android.view.View;

public class TextureSnapshotView extends View {

	private TextureView texture;

	public TextureSnapshotView(Context context) {
		super(context);
	}

	public void setTexture(TextureView texture) {
		this.texture = texture;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Any failure while reading or drawing the frame, including running out of memory, is
		// swallowed, so the capture shows nothing here instead of crashing.
		try {
			if (texture != null) {
				Bitmap bitmap = texture.getBitmap();
				if (bitmap != null) {
					Matrix matrix = new Matrix();
					Paint paint = new Paint();
					// The identity matrix draws the frame unscaled at this view's own origin.
					canvas.drawBitmap(bitmap, matrix, paint);
				}
			}
		} catch (OutOfMemoryError ex) {
			// ignore
		} catch (Exception ex) {
			// ignore
		}
	}
}
