/*
 * Lays out a bar's message and action button, capping its width and switching between a
 * side-by-side row and a stacked column. onMeasure measures once, applies the width cap, then
 * picks orientation and message padding from the message's line count and the action's width, and
 * measures again only if something changed. The animate methods fade the message, and the action
 * when visible, in or out.
 */
package com.jaldanex.faceanimator.tttd_ui.tttd_widgets.snackbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldanex.faceanimator.AttrIds;
import com.jaldanex.faceanimator.R;

import androidx.core.view.ViewCompat;

public class tttd_SnackbarContentLayout extends LinearLayout implements BaseTransientBar.ContentViewCallback {

    private TextView messageView;
    private Button actionView;

    /**
     * Width cap read from index 0 of AttrIds.viewStyleIds; −1 when unset disables the cap.
     */
    private int maxWidth;
    /**
     * Widest action, read from index 5, that may stay beside a multi-line message; −1 disables
     * stacking.
     */
    private int maxInlineActionWidth;

    public tttd_SnackbarContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a =
                context.obtainStyledAttributes(attrs, AttrIds.viewStyleIds);
        maxWidth = a.getDimensionPixelSize(0, -1);
        maxInlineActionWidth = a.getDimensionPixelSize(5, -1);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        messageView = findViewById(R.id.snackbar_text);
        actionView = findViewById(R.id.snackbar_action);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A bar wider than its cap is measured again at exactly the cap width.
        if (maxWidth > 0 && getMeasuredWidth() > maxWidth) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        final int multiLineVPadding = getResources().getDimensionPixelSize(
                R.dimen.design_snackbar_padding_vertical_2lines);
        final int singleLineVPadding = getResources().getDimensionPixelSize(
                R.dimen.design_snackbar_padding_vertical);
        // Needs the message's Layout from the first measure pass, so this runs after
        // super.onMeasure.
        final boolean isMultiLine = messageView.getLayout().getLineCount() > 1;

        boolean remeasure = false;
        if (isMultiLine && maxInlineActionWidth > 0
                && actionView.getMeasuredWidth() > maxInlineActionWidth) {
            // Stacked: the message gets the two-line padding on top and only the difference below.
            // With 24px and 14px, that is 24 top and 10 bottom.
            if (updateLayout(VERTICAL, multiLineVPadding,
                    multiLineVPadding - singleLineVPadding)) {
                remeasure = true;
            }
        } else {
            final int messagePadding = isMultiLine ? multiLineVPadding : singleLineVPadding;
            if (updateLayout(HORIZONTAL, messagePadding, messagePadding)) {
                remeasure = true;
            }
        }
        // Measured once more only when orientation or padding changed.
        if (remeasure) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Keeps the view's start/end or left/right padding as it is and replaces only top and bottom.
     */
    private static void updateTopBottomPadding(View view, int topPadding, int bottomPadding) {
        if (ViewCompat.isPaddingRelative(view)) {
            ViewCompat.setPaddingRelative(view,
                    ViewCompat.getPaddingStart(view),
                    topPadding,
                    ViewCompat.getPaddingEnd(view),
                    bottomPadding);
        } else {
            view.setPadding(view.getPaddingLeft(), topPadding,
                    view.getPaddingRight(), bottomPadding);
        }
    }

    /**
     * Reports whether anything changed, so onMeasure can skip a needless pass.
     */
    private boolean updateLayout(int orientation,
                                 int messagePadTop, int messagePadBottom) {
        boolean changed = false;
        if (orientation != getOrientation()) {
            setOrientation(orientation);
            changed = true;
        }
        if (messageView.getPaddingTop() != messagePadTop
                || messageView.getPaddingBottom() != messagePadBottom) {
            updateTopBottomPadding(messageView, messagePadTop, messagePadBottom);
            changed = true;
        }
        return changed;
    }

    @Override
    public void animateContentIn(int delay, int duration) {
        // Starts from fully transparent so the fade is visible even if the view was already shown.
        messageView.setAlpha(0f);
        messageView.animate()
                .alpha(1f)
                .setDuration(duration)
                .setStartDelay(delay)
                .start();

        // A hidden action button is left untouched.
        if (actionView.getVisibility() == VISIBLE) {
            actionView.setAlpha(0f);
            actionView.animate()
                    .alpha(1f)
                    .setDuration(duration)
                    .setStartDelay(delay)
                    .start();
        }
    }

    @Override
    public void animateContentOut(int delay, int duration) {
        messageView.setAlpha(1f);
        messageView.animate()
                .alpha(0f)
                .setDuration(duration)
                .setStartDelay(delay)
                .start();

        if (actionView.getVisibility() == VISIBLE) {
            actionView.setAlpha(1f);
            actionView.animate()
                    .alpha(0f)
                    .setDuration(duration)
                    .setStartDelay(delay)
                    .start();
        }
    }

    public Button getActionView() {
        return actionView;
    }

    public TextView getMessageView() {
        return messageView;
    }
}
