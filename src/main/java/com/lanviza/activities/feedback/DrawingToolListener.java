/*
 * Callbacks a drawing toolbar uses for done, colour change, clear and end of drawing.
 */
package com.lanviza.activities.feedback;

public interface DrawingToolListener {
    void onDone();
    void onColorChanged(int color);
    void onClearRequested();
    void onDrawingEnded();
}
