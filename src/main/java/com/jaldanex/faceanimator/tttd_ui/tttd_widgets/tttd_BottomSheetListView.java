/*
 * A ListView that, whenever it is scrolled away from its top, asks its parent not to intercept
 * touches. Drags then scroll the list instead of the container. At the very top, the parent may
 * still take the gesture.
 */
package com.jaldanex.faceanimator.tttd_ui.tttd_widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class tttd_BottomSheetListView extends ListView {
    public tttd_BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public boolean isAtTopOrBottom(AbsListView absListView) {
        if (absListView != null && absListView.getChildCount() > 0) {
            boolean notAtTop = absListView.getFirstVisiblePosition() != 0 || absListView.getChildAt(0).getTop() != 0;
            boolean atBottom = notAtTop && absListView.getLastVisiblePosition() == absListView.getChildCount();
            // The result equals notAtTop, because atBottom can only be true when notAtTop is; for
            // example, a first visible position of 0 with a child top of -12 returns true.
            if (notAtTop || atBottom) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        if (isAtTopOrBottom(this)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(motionEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (isAtTopOrBottom(this)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(motionEvent);
    }
}
