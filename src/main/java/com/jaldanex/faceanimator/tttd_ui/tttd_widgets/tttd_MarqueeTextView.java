/*
 * A text view that always reports itself as focused, which lets marquee ellipsizing scroll without
 * the view holding focus.
 */
package com.jaldanex.faceanimator.tttd_ui.tttd_widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class tttd_MarqueeTextView extends AppCompatTextView {
    public tttd_MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

}
