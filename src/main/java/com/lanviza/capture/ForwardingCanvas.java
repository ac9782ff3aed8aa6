/*
 * Wraps another Canvas and passes every overridden drawing, clipping, transform and save/restore
 * call straight to it, returning its result unchanged. All matrix, clip, save-stack, density and
 * target state lives in the wrapped canvas. Changes made through the wrapper therefore stay on
 * that canvas after the wrapper is dropped. The wrapper's own Canvas state comes from the implicit
 * no-argument super constructor. It is reached only by Canvas methods that have no override here.
 * Subclasses must supply isHardwareAccelerated, the one behaviour not forwarded.
 */
package com.lanviza.capture;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RenderNode;
import android.graphics.text.MeasuredText;

/**
 * Base canvas that forwards all calls to the delegate canvas. Subclasses decide whether they are
 * hardware accelerated.
 */
public abstract class ForwardingCanvas extends Canvas {

    /**
     * The wrapped canvas that receives every forwarded call. It is set once and never replaced,
     * though setBitmap can change what it draws into.
     */
    private final Canvas canvas;

    /**
     * No null check is made, so a null canvas fails only at the first forwarded call, with a
     * NullPointerException.
     */
    public ForwardingCanvas(Canvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Left abstract so each subclass reports acceleration on its own. The wrapped canvas is never
     * asked.
     */
    @Override
    public abstract boolean isHardwareAccelerated();

    /**
     * Deprecated Region.Op overload. The op is passed as given, so the wrapped canvas's handling
     * of that op applies unchanged.
     */
    @Override
    @Deprecated
    public boolean clipPath(Path path, Region.Op op) {
        return canvas.clipPath(path, op);
    }

    @Override
    @Deprecated
    public boolean clipRect(RectF rect, Region.Op op) {
        return canvas.clipRect(rect, op);
    }

    /**
     * Multiplies the wrapped canvas's current matrix. The effect lasts until a restore on that
     * canvas pops it.
     */
    @Override
    public void concat(Matrix matrix) {
        canvas.concat(matrix);
    }

    /**
     * NewApi lint is suppressed on this and the other newer-API overrides. The forwarded call
     * assumes the running platform's Canvas has the method.
     */
    @SuppressLint("NewApi")
    @Override
    public void disableZ() {
        canvas.disableZ();
    }

    /**
     * Colour components are forwarded without clamping or validation.
     */
    @Override
    public void drawARGB(int a, int r, int g, int b) {
        canvas.drawARGB(a, r, g, b);
    }

    /**
     * Angles are in degrees, as the wrapped canvas expects, and are forwarded as given.
     */
    @Override
    public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
        canvas.drawArc(oval, startAngle, sweepAngle, useCenter, paint);
    }

    @Override
    public void drawArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
        canvas.drawArc(left, top, right, bottom, startAngle, sweepAngle, useCenter, paint);
    }

    /**
     * Coordinates are in the wrapped canvas's current transformed space, as with every draw call
     * here.
     */
    @Override
    public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
        canvas.drawBitmap(bitmap, left, top, paint);
    }

    /**
     * Mesh sizes and array offsets go through unchecked, so any bounds error surfaces from the
     * wrapped canvas.
     */
    @Override
    public void drawBitmapMesh(Bitmap bitmap, int meshWidth, int meshHeight, float[] verts, int vertOffset, int[] colors, int colorOffset, Paint paint) {
        canvas.drawBitmapMesh(bitmap, meshWidth, meshHeight, verts, vertOffset, colors, colorOffset, paint);
    }

    @Override
    public void drawCircle(float cx, float cy, float radius, Paint paint) {
        canvas.drawCircle(cx, cy, radius, paint);
    }

    @Override
    public void drawColor(int color) {
        canvas.drawColor(color);
    }

    /**
     * Outer and inner radii are forwarded as given; the wrapped canvas draws the area between the
     * two rounded rectangles.
     */
    @SuppressLint("NewApi")
    @Override
    public void drawDoubleRoundRect(RectF outer, float outerRx, float outerRy, RectF inner, float innerRx, float innerRy, Paint paint) {
        canvas.drawDoubleRoundRect(outer, outerRx, outerRy, inner, innerRx, innerRy, paint);
    }

    @Override
    public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
        canvas.drawLine(startX, startY, stopX, stopY, paint);
    }

    /**
     * Points are read from pts starting at offset, for count values; nothing is validated here.
     */
    @Override
    public void drawLines(float[] pts, int offset, int count, Paint paint) {
        canvas.drawLines(pts, offset, count, paint);
    }

    @Override
    public void drawOval(RectF oval, Paint paint) {
        canvas.drawOval(oval, paint);
    }

    @Override
    public void drawOval(float left, float top, float right, float bottom, Paint paint) {
        canvas.drawOval(left, top, right, bottom, paint);
    }

    @Override
    public void drawPaint(Paint paint) {
        canvas.drawPaint(paint);
    }

    /**
     * The path is drawn in the wrapped canvas's current matrix and clip.
     */
    @Override
    public void drawPath(Path path, Paint paint) {
        canvas.drawPath(path, paint);
    }

    /**
     * Picture playback runs against the wrapped canvas, so the picture's own save and restore
     * calls act on that canvas's stack.
     */
    @Override
    public void drawPicture(Picture picture) {
        canvas.drawPicture(picture);
    }

    @Override
    public void drawPoint(float x, float y, Paint paint) {
        canvas.drawPoint(x, y, paint);
    }

    @Override
    public void drawPoints(float[] pts, int offset, int count, Paint paint) {
        canvas.drawPoints(pts, offset, count, paint);
    }

    /**
     * Deprecated positioned-text overload, forwarded unchanged.
     */
    @Override
    @Deprecated
    public void drawPosText(char[] text, int index, int count, float[] pos, Paint paint) {
        canvas.drawPosText(text, index, count, pos, paint);
    }

    @Override
    public void drawRGB(int r, int g, int b) {
        canvas.drawRGB(r, g, b);
    }

    @Override
    public void drawRect(RectF rect, Paint paint) {
        canvas.drawRect(rect, paint);
    }

    /**
     * Render nodes are drawn by the wrapped canvas, so whether this works depends on that canvas,
     * not on isHardwareAccelerated here.
     */
    @SuppressLint("NewApi")
    @Override
    public void drawRenderNode(RenderNode renderNode) {
        canvas.drawRenderNode(renderNode);
    }

    @Override
    public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
        canvas.drawRoundRect(rect, rx, ry, paint);
    }

    @Override
    public void drawRoundRect(float left, float top, float right, float bottom, float rx, float ry, Paint paint) {
        canvas.drawRoundRect(left, top, right, bottom, rx, ry, paint);
    }

    /**
     * Index and count select characters from text and are not checked here.
     */
    @Override
    public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
        canvas.drawText(text, index, count, x, y, paint);
    }

    @Override
    public void drawTextOnPath(char[] text, int index, int count, Path path, float hOffset, float vOffset, Paint paint) {
        canvas.drawTextOnPath(text, index, count, path, hOffset, vOffset, paint);
    }

    /**
     * Run and context bounds, together with isRtl, go to the wrapped canvas unchanged.
     */
    @SuppressLint("NewApi")
    @Override
    public void drawTextRun(MeasuredText text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
        canvas.drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
    }

    /**
     * All twelve arguments are forwarded in order; array offsets and counts are checked only by
     * the wrapped canvas.
     */
    @Override
    public void drawVertices(VertexMode mode, int vertexCount, float[] verts, int vertOffset, float[] texs, int texOffset, int[] colors, int colorOffset, short[] indices, int indexOffset, int indexCount, Paint paint) {
        canvas.drawVertices(mode, vertexCount, verts, vertOffset, texs, texOffset, colors, colorOffset, indices, indexOffset, indexCount, paint);
    }

    @SuppressLint("NewApi")
    @Override
    public void enableZ() {
        canvas.enableZ();
    }

    /**
     * Fills bounds from the wrapped canvas's clip and returns its answer, which is false when that
     * clip is empty.
     */
    @Override
    public boolean getClipBounds(Rect bounds) {
        return canvas.getClipBounds(bounds);
    }

    /**
     * Density and maximum bitmap sizes are those of the wrapped canvas, not of the base Canvas
     * this class extends.
     */
    @Override
    public int getDensity() {
        return canvas.getDensity();
    }

    @Override
    public DrawFilter getDrawFilter() {
        return canvas.getDrawFilter();
    }

    /**
     * Width and height follow the wrapped canvas's current target, so they change after setBitmap.
     */
    @Override
    public int getHeight() {
        return canvas.getHeight();
    }

    /**
     * Deprecated. Copies the wrapped canvas's current matrix into ctm, which belongs to the
     * caller.
     */
    @Override
    @Deprecated
    public void getMatrix(Matrix ctm) {
        canvas.getMatrix(ctm);
    }

    @Override
    public int getMaximumBitmapHeight() {
        return canvas.getMaximumBitmapHeight();
    }

    @Override
    public int getMaximumBitmapWidth() {
        return canvas.getMaximumBitmapWidth();
    }

    /**
     * The save count is the wrapped canvas's, so values returned by save and saveLayer here can be
     * passed to restoreToCount on either object.
     */
    @Override
    public int getSaveCount() {
        return canvas.getSaveCount();
    }

    @Override
    public int getWidth() {
        return canvas.getWidth();
    }

    @Override
    public boolean isOpaque() {
        return canvas.isOpaque();
    }

    /**
     * Rejection is judged against the wrapped canvas's clip and matrix.
     */
    @Override
    public boolean quickReject(RectF rect, EdgeType type) {
        return canvas.quickReject(rect, type);
    }

    /**
     * Pops the wrapped canvas's stack, so an unbalanced restore fails there.
     */
    @Override
    public void restore() {
        canvas.restore();
    }

    @Override
    public void restoreToCount(int saveCount) {
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void rotate(float degrees) {
        canvas.rotate(degrees);
    }

    @Override
    public int save() {
        return canvas.save();
    }

    /**
     * Deprecated saveLayer with flags. The flags reach the wrapped canvas unchanged.
     */
    @Override
    @Deprecated
    public int saveLayer(RectF bounds, Paint paint, int saveFlags) {
        return canvas.saveLayer(bounds, paint, saveFlags);
    }

    @Override
    @Deprecated
    public int saveLayerAlpha(RectF bounds, int alpha, int saveFlags) {
        return canvas.saveLayerAlpha(bounds, alpha, saveFlags);
    }

    @Override
    public void scale(float sx, float sy) {
        canvas.scale(sx, sy);
    }

    /**
     * Retargets the wrapped canvas itself, so anyone else holding that canvas draws into the new
     * bitmap too.
     */
    @Override
    public void setBitmap(Bitmap bitmap) {
        canvas.setBitmap(bitmap);
    }

    @Override
    public void setDensity(int density) {
        canvas.setDensity(density);
    }

    /**
     * The filter is stored on the wrapped canvas and read back by getDrawFilter.
     */
    @Override
    public void setDrawFilter(DrawFilter filter) {
        canvas.setDrawFilter(filter);
    }

    /**
     * Replaces the wrapped canvas's matrix rather than multiplying it, unlike concat.
     */
    @Override
    public void setMatrix(Matrix matrix) {
        canvas.setMatrix(matrix);
    }

    /**
     * Skew, translate, rotate and scale all change the wrapped canvas's matrix, not this object's.
     */
    @Override
    public void skew(float kx, float ky) {
        canvas.skew(kx, ky);
    }

    @Override
    public void translate(float dx, float dy) {
        canvas.translate(dx, dy);
    }

    /**
     * Intersects the wrapped canvas's clip with the path until a restore.
     */
    @Override
    public boolean clipPath(Path path) {
        return canvas.clipPath(path);
    }

    @Override
    @Deprecated
    public boolean clipRect(Rect rect, Region.Op op) {
        return canvas.clipRect(rect, op);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
        canvas.drawBitmap(bitmap, src, dst, paint);
    }

    /**
     * The long colour form carries a colour space with the channels, and the wrapped canvas
     * interprets it.
     */
    @SuppressLint("NewApi")
    @Override
    public void drawColor(long color) {
        canvas.drawColor(color);
    }

    /**
     * Radii arrays are passed through without checking their length.
     */
    @SuppressLint("NewApi")
    @Override
    public void drawDoubleRoundRect(RectF outer, float[] outerRadii, RectF inner, float[] innerRadii, Paint paint) {
        canvas.drawDoubleRoundRect(outer, outerRadii, inner, innerRadii, paint);
    }

    @Override
    public void drawLines(float[] pts, Paint paint) {
        canvas.drawLines(pts, paint);
    }

    @Override
    public void drawPicture(Picture picture, RectF dst) {
        canvas.drawPicture(picture, dst);
    }

    @Override
    public void drawPoints(float[] pts, Paint paint) {
        canvas.drawPoints(pts, paint);
    }

    /**
     * Deprecated String overload of positioned text, forwarded unchanged.
     */
    @Override
    @Deprecated
    public void drawPosText(String text, float[] pos, Paint paint) {
        canvas.drawPosText(text, pos, paint);
    }

    @Override
    public void drawRect(Rect r, Paint paint) {
        canvas.drawRect(r, paint);
    }

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
        canvas.drawText(text, x, y, paint);
    }

    @Override
    public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
        canvas.drawTextOnPath(text, path, hOffset, vOffset, paint);
    }

    /**
     * Path-based rejection, judged by the wrapped canvas like the other quickReject overloads.
     */
    @Override
    public boolean quickReject(Path path, EdgeType type) {
        return canvas.quickReject(path, type);
    }

    /**
     * Deprecated float-bounds saveLayer. Its return value is the wrapped canvas's save count.
     */
    @Override
    @Deprecated
    public int saveLayer(float left, float top, float right, float bottom, Paint paint, int saveFlags) {
        return canvas.saveLayer(left, top, right, bottom, paint, saveFlags);
    }

    @Override
    @Deprecated
    public int saveLayerAlpha(float left, float top, float right, float bottom, int alpha, int saveFlags) {
        return canvas.saveLayerAlpha(left, top, right, bottom, alpha, saveFlags);
    }


    @Override
    public boolean clipRect(RectF rect) {
        return canvas.clipRect(rect);
    }

    @Override
    public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
        canvas.drawBitmap(bitmap, src, dst, paint);
    }

    /**
     * The mode decides how the colour combines with pixels already on the wrapped target.
     */
    @Override
    public void drawColor(int color, PorterDuff.Mode mode) {
        canvas.drawColor(color, mode);
    }

    @Override
    public void drawPicture(Picture picture, Rect dst) {
        canvas.drawPicture(picture, dst);
    }

    @Override
    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * Start and end index into text and are not validated here.
     */
    @Override
    public void drawText(String text, int start, int end, float x, float y, Paint paint) {
        canvas.drawText(text, start, end, x, y, paint);
    }

    @Override
    public boolean quickReject(float left, float top, float right, float bottom, EdgeType type) {
        return canvas.quickReject(left, top, right, bottom, type);
    }

    @Override
    public boolean clipRect(Rect rect) {
        return canvas.clipRect(rect);
    }

    @Override
    @Deprecated
    public void drawBitmap(int[] colors, int offset, int stride, float x, float y, int width, int height, boolean hasAlpha, Paint paint) {
        canvas.drawBitmap(colors, offset, stride, x, y, width, height, hasAlpha, paint);
    }

    /**
     * BlendMode overload, newer than the PorterDuff.Mode one above. Both forward as is.
     */
    @SuppressLint("NewApi")
    @Override
    public void drawColor(int color, BlendMode mode) {
        canvas.drawColor(color, mode);
    }

    /**
     * CharSequence overload; start and end are checked only by the wrapped canvas.
     */
    @Override
    public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
        canvas.drawText(text, start, end, x, y, paint);
    }

    @Override
    @Deprecated
    public boolean clipRect(float left, float top, float right, float bottom, Region.Op op) {
        return canvas.clipRect(left, top, right, bottom, op);
    }

    @Override
    @Deprecated
    public void drawBitmap(int[] colors, int offset, int stride, int x, int y, int width, int height, boolean hasAlpha, Paint paint) {
        canvas.drawBitmap(colors, offset, stride, x, y, width, height, hasAlpha, paint);
    }

    @SuppressLint("NewApi")
    @Override
    public void drawColor(long color, BlendMode mode) {
        canvas.drawColor(color, mode);
    }

    @Override
    public boolean clipRect(float left, float top, float right, float bottom) {
        return canvas.clipRect(left, top, right, bottom);
    }

    /**
     * The matrix is applied on top of the wrapped canvas's own transform.
     */
    @Override
    public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
        canvas.drawBitmap(bitmap, matrix, paint);
    }

    /**
     * Int-rectangle overload. The forwarded call resolves to the same int overload on the wrapped
     * canvas.
     */
    @Override
    public boolean clipRect(int left, int top, int right, int bottom) {
        return canvas.clipRect(left, top, right, bottom);
    }

    /**
     * The clipOut variants subtract their shape from the wrapped canvas's clip, which stays
     * reduced until a restore.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean clipOutRect(RectF rect) {
        return canvas.clipOutRect(rect);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean clipOutRect(Rect rect) {
        return canvas.clipOutRect(rect);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean clipOutRect(float left, float top, float right, float bottom) {
        return canvas.clipOutRect(left, top, right, bottom);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean clipOutRect(int left, int top, int right, int bottom) {
        return canvas.clipOutRect(left, top, right, bottom);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean clipOutPath(Path path) {
        return canvas.clipOutPath(path);
    }

}
