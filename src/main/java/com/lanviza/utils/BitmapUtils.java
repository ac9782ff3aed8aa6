/*
 * Static helpers that build Android Bitmaps from GL pixels or drawables and turn bitmaps into JPEG
 * files or PNG and JPEG byte arrays. The GL path runs readBitmapFromGl, then flipVertically, then
 * convertPixelOrder. It reorders the framebuffer's bottom-up RGBA rows into the top-down ARGB ints
 * that Bitmap expects. Several helpers catch OutOfMemoryError, log it and return null or false
 * instead of throwing. saveScreenshot uses isBlack to skip empty captures.
 */
package com.lanviza.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLException;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import com.lanviza.LogTags;

public class BitmapUtils {


    /**
     * Quality on Bitmap.compress's 0 to 100 scale, used by saveJpeg.
     */
    public static final int JPEG_QUALITY = 80;

    /**
     * screenX and screenY name the lower-left corner in GL window coordinates. The result is null
     * after a GLException, an OutOfMemoryError or a failed flip.
     */
    public static Bitmap readBitmapFromGl(int screenX, int screenY, int screenWidth, int screenHeight, GL10 gl) {
        Bitmap bitmap = null;
        OutOfMemoryError outOfMemoryError = null;
        try {
            // Read RGBA pixels from the GL framebuffer, then flip them into bitmap order
            int b[] = new int[screenWidth * screenHeight];
            // One int holds one 4-byte RGBA pixel. A 1080 by 1920 read needs 2,073,600 ints, about
            // 8 MB, which is where the OutOfMemoryError can arise.
            IntBuffer ib = IntBuffer.wrap(b);
            ib.position(0);
            try {
                gl.glReadPixels(screenX, screenY, screenWidth, screenHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);
                int flipped[] = flipVertically(b, screenWidth, screenHeight);
                // createBitmap reads each int as 0xAARRGGBB, which is the order convertPixelOrder
                // produced inside flipVertically.
                bitmap = (flipped == null) ? null : Bitmap.createBitmap(flipped, screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
            } catch (GLException e) {

            }
        } catch (OutOfMemoryError e) {
            outOfMemoryError = e;
        }

        if (outOfMemoryError != null)
            Log.w(LogTags.TAG, "Out of memory, ignoring bitmap", outOfMemoryError);

        return bitmap;
    }


    /**
     * Checks the centre pixel first as a cheap rejection, and scans every row only when that pixel
     * is black. The 0x00ffffff mask ignores alpha, so transparent black counts as black. The
     * method returns false at the first coloured pixel, and also after an OutOfMemoryError.
     */
    public static boolean isBlack(Bitmap bitmap) {
        boolean ret = false;

        OutOfMemoryError outOfMemoryError = null;
        try {
            ret = false;
            if ((bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0x00ffffff) == 0) {
                // Reads one row at a time into a buffer the width of the bitmap rather than
                // copying the whole bitmap.
                int pixelsBuffer[] = new int[bitmap.getWidth()];
                for (int y = 0; y < bitmap.getHeight(); ++y) {
                    bitmap.getPixels(pixelsBuffer, 0, pixelsBuffer.length, 0, y, bitmap.getWidth(), 1);

                    for (int x = 0; x < bitmap.getWidth(); ++x)
                        if ((pixelsBuffer[x] & 0x00ffffff) != 0)
                            return false;
                }

                Log.d(LogTags.TAG, "All pixels are black");
                ret = true;
            }
        } catch (OutOfMemoryError e) {
            outOfMemoryError = e;
        }

        if (outOfMemoryError != null)
            Log.w(LogTags.TAG, "Out of memory, ignoring bitmap", outOfMemoryError);

        return ret;
    }

    public static void saveScreenshot(Bitmap bitmap) {
        if (bitmap == null || isBlack(bitmap)) {
            Log.d(LogTags.TAG, "The bitmap is null or black");
            return;
        } else {
            // The file name takes the current time in milliseconds, and the file goes under the
            // external storage root.
            File outputFile = new File(Environment.getExternalStorageDirectory(), "/images/image-" + System.currentTimeMillis() + ".jpg");
            saveJpeg(bitmap, outputFile.getAbsolutePath());
            // File.length reports 0 when saveJpeg wrote nothing, because saveJpeg swallows its
            // errors.
            Log.d(LogTags.TAG, outputFile.getAbsolutePath() + " size: " + outputFile.length());
        }
    }


    /**
     * Works in place and returns the same array. On little-endian hardware, RGBA bytes read as an
     * int look like 0xAABBGGRR, so swapping the low and third bytes gives ARGB. For example,
     * 0xFF0000FF becomes 0xFFFF0000, opaque red. The & 0x000000FF after the shift removes
     * sign-extension bits. On big-endian hardware the array is left unchanged.
     */
    public static int[] convertPixelOrder(int Pixels[]) {
        if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
            int pixel, i = 0, l = Pixels.length;
            for (; i < l; ++i) {
                pixel = Pixels[i];
                Pixels[i] = ((pixel << 16) & 0x00FF0000) |
                        ((pixel >> 16) & 0x000000FF) |
                        ((pixel & 0xFF00FF00));
            }
        }
        return Pixels;
    }

    /**
     * Changes the caller's array in place, first through convertPixelOrder and then by swapping
     * row y with row height-1-y through a single row buffer. With a height of 5, rows 0 and 4
     * swap, rows 1 and 3 swap, and row 2 stays. The method returns that same array, or null after
     * an OutOfMemoryError.
     */
    public static int[] flipVertically(int b[], int width, int height) {
        int[] flipped = null;

        OutOfMemoryError outOfMemoryError = null;
        try {

            b = convertPixelOrder(b);
            if (b != null) {

                int array[] = new int[width];
                for (int i = 0; i < width; ++i)
                    array[i] = 0xFFFF00FF; // just something to fill up

                for (int y = 0, yl = height >> 1; y < yl; ++y) {
                    System.arraycopy(b, y * width, array, 0, width);
                    System.arraycopy(b, (height - 1 - y) * width, b, y * width, width);
                    System.arraycopy(array, 0, b, (height - 1 - y) * width, width);
                }

                flipped = b;
            }
        } catch (OutOfMemoryError e) {
            outOfMemoryError = e;
        }

        if (outOfMemoryError != null)
            Log.w(LogTags.TAG, "Out of memory, ignoring bitmap", outOfMemoryError);

        return flipped;
    }

    public static void saveJpeg(Bitmap bitmap, String result) {
        saveJpegWithQuality(bitmap, result, JPEG_QUALITY);
    }

    /**
     * try-with-resources closes the stream even if compress throws. Any exception ends here and is
     * not reported to the caller.
     */
    public static void saveJpegWithQuality(Bitmap bitmap, String result, int quality) {
        try (FileOutputStream out = new FileOutputStream(result)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (Exception ex) {
        }
    }

    /**
     * PNG is lossless, so compress ignores the 0 quality. Any Throwable leaves the result null.
     * Closing a ByteArrayOutputStream has no effect, but the array is already taken.
     */
    public static byte[] toPngBytes(Bitmap bp) {
        ByteArrayOutputStream bos = null;
        byte[] bb = null;
        try {
            bos = new ByteArrayOutputStream();
            bp.compress(Bitmap.CompressFormat.PNG, 0, bos);
            bb = bos.toByteArray();
        } catch (Throwable ignored) {
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bb;
    }

    public static byte[] toJpegBytes(final Bitmap bp, final int quality) {
        ByteArrayOutputStream bos = null;
        byte[] bb = null;
        try {
            bos = new ByteArrayOutputStream();
            bp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            bb = bos.toByteArray();
        } catch (Throwable ignored) {
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bb;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap ret = null;

        OutOfMemoryError outOfMemoryError = null;
        try {
            // A drawable with no intrinsic size reports -1. createBitmap then throws
            // IllegalArgumentException, which is not caught here.
            ret = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(ret);
            // Setting the bounds to the canvas size makes the drawing fill the whole new bitmap.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (OutOfMemoryError e) {
            outOfMemoryError = e;
            ret = null;
        }

        if (outOfMemoryError != null)
            Log.w(LogTags.TAG, "Out of memory, ignoring bitmap", outOfMemoryError);

        return ret;
    }

    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Bitmap ret = null;

        OutOfMemoryError outOfMemoryError = null;
        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            // Rotation by 90 degrees turns a 100 by 200 source into 200 by 100. Other angles
            // enlarge the result to the rotated bounding box, and true turns on filtering.
            ret = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                    matrix, true);
        } catch (OutOfMemoryError e) {
            outOfMemoryError = e;
        }

        if (outOfMemoryError != null)
            Log.w(LogTags.TAG, "Out of memory, ignoring bitmap", outOfMemoryError);

        return ret;
    }

    public static Drawable decodeBase64Drawable(final Resources resources, final String encodedDrawable) {
        Drawable drawable = null;
        OutOfMemoryError outOfMemoryError = null;
        try {

            // Base64.DEFAULT accepts line breaks in the input. Malformed Base64 throws
            // IllegalArgumentException, which is not caught here.
            byte[] decodedString = Base64.decode(encodedDrawable, Base64.DEFAULT);
            ByteArrayInputStream bis = new ByteArrayInputStream(decodedString);
            drawable = new BitmapDrawable(resources, bis);
        } catch (OutOfMemoryError e) {
            outOfMemoryError = e;
        }

        if (outOfMemoryError != null) {
            Log.w(LogTags.TAG, "Out of memory, ignoring bitmap", outOfMemoryError);
        }

        return drawable;
    }
}
