package com.lanviza.capture;

import android.graphics.Canvas;

/**
 * Custom painting onto a canvas.
 */
public interface CanvasPainter {

    /**
     * Implementations receive a second painter alongside the canvas to draw on.
     */
    void paint(Canvas canvas, CanvasPainter painter);

}
