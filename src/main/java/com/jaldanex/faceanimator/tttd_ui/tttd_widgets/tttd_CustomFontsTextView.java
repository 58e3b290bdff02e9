/*
 * A text view that ignores the typeface passed to setTypeface and always loads fonts/app.ttf from
 * assets, creating a new Typeface on every call.
 */
package com.jaldanex.faceanimator.tttd_ui.tttd_widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class tttd_CustomFontsTextView extends AppCompatTextView {
    public tttd_CustomFontsTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public void setTypeface(final Typeface tf) {
        super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/app.ttf"));
    }
}
