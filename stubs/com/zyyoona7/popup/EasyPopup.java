// Stands in for an anchored-popup library's popup shown by an anchor view.
package com.zyyoona7.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

public class EasyPopup extends BasePopup {

    private EasyPopup(Context context) {
        super(context);
    }

    public static EasyPopup create(Context context) {
        return new EasyPopup(context);
    }

    /**
     * Shows the popup by the anchor. vertical: 0 centre, 1 above, 2 below, 3 top edges aligned,
     * 4 bottom edges aligned; horizontal: 0 centre, 1 left of it, 2 right of it, 3 left edges
     * aligned, 4 right edges aligned; x and y are added to the position.
     */
    public void showAtAnchorView(View anchor, int vertical, int horizontal, int x, int y) {
        View content = window.getContentView();
        int w = content.getMeasuredWidth();
        int h = content.getMeasuredHeight();
        int aw = anchor.getWidth();
        int ah = anchor.getHeight();
        int dy = new int[]{-(ah + h) / 2, -(ah + h), 0, -ah, -h}[vertical];
        int dx = new int[]{(aw - w) / 2, -w, aw, 0, aw - w}[horizontal];
        window.showAsDropDown(anchor, dx + x, dy + y, Gravity.NO_GRAVITY);
    }
}
