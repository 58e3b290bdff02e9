/*
 * Draws a bitmap into a chosen corner of each canvas as a GlOverlayFilter for the mp4compose
 * library, with the Corner value set at construction deciding where it lands.
 */
package com.jaldanex.faceanimator.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.daasuu.mp4compose.filter.GlOverlayFilter;

public class CornerBitmapDrawable extends GlOverlayFilter {

    private Bitmap bitmap;
    public static enum Corner {
        LEFT_TOP,
        LEFT_BOTTOM,
        RIGHT_TOP,
        RIGHT_BOTTOM
    }

    /**
     * The default is replaced by the constructor's argument.
     */
    private Corner corner = Corner.LEFT_TOP;
    private int offsetX = 0;
    private int offsetY = 0;
    public CornerBitmapDrawable(Bitmap bitmap, Corner corner, int offsetX, int offsetY) {
        this.bitmap = bitmap;
        this.corner = corner;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    protected void drawCanvas(Canvas canvas) {
        // A null or recycled bitmap draws nothing.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // Right and bottom positions come from canvas size minus bitmap size. For example, a
        // 200x100 bitmap on a 1080x1920 canvas with RIGHT_BOTTOM is drawn at (880, 1820).
        switch (corner) {
            case LEFT_TOP:
                canvas.drawBitmap(bitmap, offsetX, offsetY, null);
                break;
            case LEFT_BOTTOM:
                canvas.drawBitmap(bitmap, offsetX, canvas.getHeight() - bitmap.getHeight(), null);
                break;
            case RIGHT_TOP:
                canvas.drawBitmap(bitmap, canvas.getWidth() - bitmap.getWidth(), 0, null);
                break;
            case RIGHT_BOTTOM:
                canvas.drawBitmap(bitmap, canvas.getWidth() - bitmap.getWidth(), canvas.getHeight() - bitmap.getHeight(), null);
                break;
        }
    }
}
