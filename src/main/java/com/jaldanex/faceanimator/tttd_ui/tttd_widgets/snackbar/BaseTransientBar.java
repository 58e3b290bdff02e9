package com.jaldanex.faceanimator.tttd_ui.tttd_widgets.snackbar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jaldanex.faceanimator.R;

/**
 * A bar shown at the top of its parent. SnackbarManager decides when it shows and when it times
 * out; the bar adds its view, fades the content in and out, and removes the view again.
 */
public abstract class BaseTransientBar<B extends BaseTransientBar<B>> {

    public interface ContentViewCallback {
        void animateContentIn(int delay, int duration);

        void animateContentOut(int delay, int duration);
    }

    static final int ANIMATION_DURATION = 180;
    static final int ANIMATION_FADE_DELAY = 70;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final ViewGroup targetParent;
    private final ContentViewCallback contentViewCallback;
    protected final SnackbarBaseLayout view;
    private int duration;

    final SnackbarManager.Callback managerCallback = new SnackbarManager.Callback() {
        @Override
        public void onShow() {
            handler.post(() -> showView());
        }

        @Override
        public void onDismiss(int event) {
            handler.post(() -> hideView());
        }
    };

    protected BaseTransientBar(ViewGroup parent, View content, ContentViewCallback contentViewCallback) {
        this.targetParent = parent;
        this.contentViewCallback = contentViewCallback;
        view = (SnackbarBaseLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.design_layout_top_snackbar, parent, false);
        view.addView(content);
        // The attached view keeps this bar, and so the manager's weakly held callback, alive.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Removed with its screen while shown: let the manager move on.
                SnackbarManager.getInstance().cancel(managerCallback);
            }
        });
    }

    /**
     * -2 stays until replaced, -1 is short, 0 is long, a positive value is milliseconds.
     */
    @SuppressWarnings("unchecked")
    public B setDuration(int duration) {
        this.duration = duration;
        return (B) this;
    }

    public void show() {
        SnackbarManager.getInstance().show(duration, managerCallback);
    }

    private void showView() {
        if (view.getParent() == null) {
            targetParent.addView(view);
        }
        contentViewCallback.animateContentIn(ANIMATION_FADE_DELAY, ANIMATION_DURATION);
        SnackbarManager.getInstance().restartTimeout(managerCallback);
    }

    private void hideView() {
        contentViewCallback.animateContentOut(0, ANIMATION_DURATION);
        handler.postDelayed(() -> onViewHidden(), ANIMATION_DURATION);
    }

    private void onViewHidden() {
        SnackbarManager.getInstance().cancel(managerCallback);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    protected static class SnackbarBaseLayout extends FrameLayout {
        protected SnackbarBaseLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
