// Stands in for the video composer library's overlay base class (served nowhere): a subclass draws
// in k(Canvas) onto a canvas of the output size, and e.a.a.f.g_2 lays that image over every frame.
package e.a.a.g;

import android.graphics.Canvas;

public abstract class b {

    protected abstract void k(Canvas canvas);

    /** Lets the composer, in another package, have the overlay drawn. */
    public final void drawOn(Canvas canvas) {
        k(canvas);
    }
}
