// Stands in for the video composer library's overlay base class (served nowhere): a subclass draws
// in drawCanvas(Canvas) onto a canvas of the output size, and Mp4Composer lays that image over every frame.
package com.daasuu.mp4compose.filter;

import android.graphics.Canvas;

public abstract class GlOverlayFilter {

    protected abstract void drawCanvas(Canvas canvas);

    /** Lets the composer, in another package, have the overlay drawn. */
    public final void drawOn(Canvas canvas) {
        drawCanvas(canvas);
    }
}
