/*
 * Callback interface through which a finished capture result is handed over.
 */
package com.lanviza.capture;

public interface CaptureListener {
    void onCaptured(CaptureResult result);
}
