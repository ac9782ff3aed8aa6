package com.lanviza.capture;

/**
 * Raw RGBA pixels read back from a GL surface, rows bottom-up. ScreenshotTask replaces pixels with
 * the flipped rows.
 */
public class PixelBuffer {
    int[] pixels;
    private final int width;
    private final int height;

    public PixelBuffer(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    public int[] getPixels() {
        return pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
