/*
 * Draws a WebView by calling its own onDraw through reflection with a ForwardingCanvas whose
 * drawBitmap lets only the first bitmap through. After that, hasDrawn stays true, so later onDraw
 * calls on the wrapper draw nothing.
 */
package com.lanviza.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.webkit.WebView;

import com.lanviza.LogTags;

import java.lang.reflect.Method;

/**
 * View that draws the wrapped WebView through its own onDraw method, keeping only the first
 * bitmap it draws.
 */
public class WebViewWrapper extends View {

    private WebView       webView;
    /**
     * Set by the forwarding canvas after its first drawBitmap; the wrapper does not clear it
     * afterwards.
     */
    private boolean       hasDrawn;

    public WebViewWrapper(Context context) {
        super(context);
        hasDrawn = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (webView != null && !hasDrawn) {
                // getDeclaredMethod looks only at the runtime class, so a WebView subclass that
                // does not declare onDraw throws NoSuchMethodException, which is logged below.
                Method onDrawMethod = webView.getClass().getDeclaredMethod("onDraw", Canvas.class);
                onDrawMethod.setAccessible(true);
                Canvas forwardingCanvas = new ForwardingCanvas(canvas) {
                    @Override
                    public void drawBitmap(Bitmap bitmap, float x, float y, Paint paint) {
                        if (!hasDrawn) {
                            super.drawBitmap(bitmap, x, y, paint);
                            hasDrawn = true;
                        }
                    }

                    @Override
                    public boolean isHardwareAccelerated() {
                        // Reports whether the real canvas is hardware-accelerated, not whatever
                        // the forwarding canvas would report.
                        return canvas.isHardwareAccelerated();
                    }
                };
                onDrawMethod.invoke(webView, forwardingCanvas);
            }
        } catch (OutOfMemoryError e) {
            android.util.Log.e(LogTags.TAG, "WebViewWrapper onDraw: OutOfMemoryError ", e);
        } catch (Exception e) {
            android.util.Log.e(LogTags.TAG, "WebViewWrapper onDraw: Exception ", e);
        }
    }

    void setWebView(WebView webView) {
        this.webView = webView;
    }
}
