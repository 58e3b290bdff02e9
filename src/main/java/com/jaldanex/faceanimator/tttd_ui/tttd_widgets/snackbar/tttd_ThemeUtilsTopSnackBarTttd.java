package com.jaldanex.faceanimator.tttd_ui.tttd_widgets.snackbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.jaldanex.faceanimator.R;

public final class tttd_ThemeUtilsTopSnackBarTttd extends BaseTransientBar<tttd_ThemeUtilsTopSnackBarTttd> {

    private tttd_ThemeUtilsTopSnackBarTttd(ViewGroup parent, View content, ContentViewCallback callback) {
        super(parent, content, callback);
    }

    /**
     * Walks up from view and returns the first CoordinatorLayout or the android.R.id.content
     * FrameLayout. Otherwise it returns the last FrameLayout passed, which is the one nearest the
     * root. Returns null if there is neither, or if view is null.
     */
    private static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        do {
            if (view instanceof CoordinatorLayout) {
                // We've found a CoordinatorLayout, use it
                return (ViewGroup) view;
            } else if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    // If we've hit the decor content view, then we didn't find a CoL in the
                    // hierarchy, so use it.
                    return (ViewGroup) view;
                } else {
                    // It's not the content view but we'll use it as our fallback
                    fallback = (ViewGroup) view;
                }
            }

            // view is null here only when null was passed in. The loop then ends at once.
            if (view != null) {
                // Else, we will loop and crawl up the view hierarchy and try to find a parent
                final ViewParent parent = view.getParent();
                view = parent instanceof View ? (View) parent : null;
            }
        } while (view != null);

        // If we reach here then we didn't find a CoL or a suitable content view so we'll fallback
        return fallback;
    }

    public static tttd_ThemeUtilsTopSnackBarTttd make(View view,
                                              CharSequence text,
                                              int duration) {
        final ViewGroup parent = findSuitableParent(view);
        // A null parent is rejected here, so the bar always has a container.
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. "
                    + "Please provide a valid view.");
        }

        // Inflated with the parent only for its layout params, not attached. The same object is
        // passed as both content view and ContentViewCallback.
        final tttd_SnackbarContentLayout content =
                (tttd_SnackbarContentLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.design_layout_top_snackbar_include,
                                parent, false);
        final tttd_ThemeUtilsTopSnackBarTttd snackbar = new tttd_ThemeUtilsTopSnackBarTttd(parent, content, content);
        snackbar.setText(text);
        snackbar.setDuration(duration);
        return snackbar;
    }

    public tttd_ThemeUtilsTopSnackBarTttd setText(CharSequence message) {
        // Expects the content layout to be the first child of the bar's view.
        final tttd_SnackbarContentLayout contentLayout = (tttd_SnackbarContentLayout) view.getChildAt(0);
        final TextView tv = contentLayout.getMessageView();
        tv.setText(message);
        return this;
    }

    /**
     * Re-measures MATCH_PARENT children at exactly the padded width and keeps their measured
     * height. E.g. 1080 wide with 16 padding on each side gives 1048.
     */
    public static final class SnackBarLayout extends SnackbarBaseLayout {

        public SnackBarLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            final int childCount = getChildCount();
            final int availableWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                if (child.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) {
                    // If the view is set to match parent when horizontal, force it to use the
                    // available width
                    child.measure(
                            MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(),
                                    MeasureSpec.EXACTLY));
                }
            }
        }
    }
}
