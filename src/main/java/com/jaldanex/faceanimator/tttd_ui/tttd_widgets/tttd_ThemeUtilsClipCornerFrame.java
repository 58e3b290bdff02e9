/*
 * A FrameLayout that clips its own drawing to the canvas clip bounds with 10dp rounded corners,
 * rebuilding the path on every onDraw.
 */
package com.jaldanex.faceanimator.tttd_ui.tttd_widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class tttd_ThemeUtilsClipCornerFrame extends FrameLayout {
    public tttd_ThemeUtilsClipCornerFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int dpToPx(float dp) {
        // Rounds to the nearest pixel: 10dp at density 2.625 is 26.25, plus 0.5 gives 26.75, which
        // truncates to 26.
        return (int) ((dp * getContext().getResources().getDisplayMetrics().density) + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path path = new Path();
        path.addRoundRect(new RectF(canvas.getClipBounds()), dpToPx(10), dpToPx(10), Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
