/*
 * Holds a captured bitmap together with its ViewNode metadata. Only the constructor sets the
 * fields, and either one may be null.
 */
package com.lanviza.capture;

import android.graphics.Bitmap;

import com.lanviza.utils.ViewNode;

public class CaptureResult {

    private Bitmap bitmap = null;
    private ViewNode metadata = null;

    public CaptureResult(Bitmap bitmap, ViewNode metadata) {
        this.bitmap = bitmap;
        this.metadata = metadata;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public ViewNode getMetadata() {
        return metadata;
    }
}
