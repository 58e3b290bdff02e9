/*
 * Process-wide singleton that holds the application context, a review-prompt flag and a
 * feature-enabled flag, and tells registered listeners when that flag changes. init stores the
 * context before getContext can return it, initialises billing, starts a restore request whose
 * callback may set the feature flag, and reloads bundles. The reviewed state is not kept in a
 * field but read from and written to preferences under the "reviewed" key.
 */
package com.jaldanex.faceanimator;

import android.content.Context;

import com.jaldanex.faceanimator.billing.Billing;
import com.jaldanex.faceanimator.cache.BundleDownloader;
import com.jaldanex.faceanimator.util.PrefsUtils;

import java.util.ArrayList;
import java.util.List;

public class AppState {
    private Context context;
    private boolean promptReview = false;
    private List<StateListener> listeners = new ArrayList<>();
    private boolean featureEnabled = false;

    private AppState() {
    }

    public static AppState getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Changes featureEnabled only when the first flag is true, and does not notify listeners,
     * unlike setFeatureEnabled.
     */
    private void onRemoteConfig(boolean subscribed, boolean success, String message) {
        if (subscribed) {
            featureEnabled = success;
        }
    }

    private void observeRemoteConfig() {
        Billing.getInstance().restore((done, subscribed, s) -> onRemoteConfig(done, subscribed, s));
    }

    public void addListener(StateListener listener) {
        // Duplicate registrations are ignored, so each listener is called at most once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void release() {
    }

    public Context getContext() {
        return this.context;
    }

    public void init(Context context) {
        this.context = context;
        Billing.getInstance().init(context);
        observeRemoteConfig();
        BundleDownloader.getInstance().reload();
    }

    public boolean getPromptReview() {
        return promptReview;
    }

    public boolean isReviewed() {
        return PrefsUtils.getBoolean("reviewed");
    }

    public boolean getFeatureEnabled() {
        return featureEnabled;
    }

    public void notifyFeatureEnabled(boolean enabled) {
        this.featureEnabled = enabled;
        // Listeners run synchronously on the caller's thread, in registration order.
        for (StateListener listener : listeners) {
            listener.onStateChanged(enabled);
        }
    }

    public void removeListener(StateListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void setPromptReview(boolean promptReview) {
        this.promptReview = promptReview;
    }

    public void setReviewed(boolean reviewed) {
        PrefsUtils.putBoolean("reviewed", reviewed);
    }

    public void setFeatureEnabled(boolean enabled) {
        this.featureEnabled = enabled;
        notifyFeatureEnabled(enabled);
    }

    /**
     * Holder idiom: the instance is created when getInstance first loads Holder, and class
     * initialisation makes that creation happen once.
     */
    private static class Holder {
        private static final AppState INSTANCE = new AppState();
    }

    public interface StateListener {
        void onStateChanged(boolean enabled);
    }
}
