// Stands in for an anchored-popup library's base popup: a PopupWindow around a content view.
package com.zyyoona7.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class BasePopup {
    protected final Context context;
    protected PopupWindow window;
    private View contentView;
    private boolean focusAndOutsideEnable;

    protected BasePopup(Context context) {
        this.context = context;
    }

    /** Sets the content view. */
    public BasePopup setContentView(View contentView) {
        this.contentView = contentView;
        return this;
    }

    /** Lets the popup take focus and close on an outside touch. */
    public BasePopup setFocusAndOutsideEnable(boolean enable) {
        focusAndOutsideEnable = enable;
        return this;
    }

    /** Builds the window from the settings. */
    public BasePopup apply() {
        window = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setFocusable(focusAndOutsideEnable);
        window.setOutsideTouchable(focusAndOutsideEnable);
        window.setBackgroundDrawable(new ColorDrawable(0));
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return this;
    }
}
