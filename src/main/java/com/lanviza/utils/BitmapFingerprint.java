/*
 * Reduces a bitmap to one hash per pixel row, so a later bitmap can be checked for change without
 * keeping the old pixels. The constructor records the size and the row hashes, and hasChanged
 * rereads a candidate bitmap row by row against them.
 */
package com.lanviza.utils;

import android.graphics.Bitmap;

import java.util.Arrays;

public class BitmapFingerprint {
    private int width;
    private int height;
    private int[] rowHashes;

    public BitmapFingerprint(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        rowHashes = new int[height];

        int[] lineData = new int[width];

        for (int i = 0; i < height; i++) {
            bitmap.getPixels(lineData, 0, width, 0, i, width, 1);
            rowHashes[i] = Arrays.hashCode(lineData);
        }
    }

    /**
     * A null bitmap or a size mismatch counts as changed. Otherwise the first row whose hash
     * differs returns true, and rows with equal hashes count as unchanged.
     */
    public boolean hasChanged(Bitmap newBitmap) {
        if (newBitmap == null ||
            width != newBitmap.getWidth() ||
            height != newBitmap.getHeight()) {
            return true;
        }

        int[] lineData = new int[width];
        for (int i = 0; i < height; i++) {
            newBitmap.getPixels(lineData, 0, width, 0, i, width, 1);
            if (Arrays.hashCode(lineData) != rowHashes[i]) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(rowHashes);
    }
}
