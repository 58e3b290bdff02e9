/*
 * Queues transient bars so at most one is current and one waits next, each held as a record with a
 * weak callback. show() either refreshes the current bar's timeout or stores the next one and asks
 * the current bar to dismiss. cancel() then promotes the waiting record. Timeouts are delayed
 * messages on a main-looper handler keyed by the record object, and all state changes run under
 * mLock.
 */
package com.jaldanex.faceanimator.tttd_ui.tttd_widgets.snackbar;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

class SnackbarManager {

    /**
     * Created lazily on first getInstance() call and shared by all bars.
     */
    private static SnackbarManager sInstance;

    interface Callback {
        void onShow();
        void onDismiss(int event);
    }

    private final Object mLock;
    private final Handler mHandler;

    private SnackbarRecord mCurrent;
    private SnackbarRecord mNext;

    private SnackbarManager() {
        mLock = new Object();
        // Message code 0 means a timeout, and its obj is the record that timed out.
        mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 0:
                        handleTimeout((SnackbarRecord) message.obj);
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    static SnackbarManager getInstance() {
        if (sInstance == null) {
            sInstance = new SnackbarManager();
        }
        return sInstance;
    }

    /**
     * Example: show(A) with nothing current makes A current and calls its onShow. show(B) while A
     * is current stores B as next and dismisses A with event 4. B is shown when cancel(A) runs.
     * Calling show(A) again only updates its duration and timeout.
     */
    public void show(int duration, Callback callback) {
        synchronized (mLock) {
            if (isCurrent(callback)) {

                mCurrent.duration = duration;

                mHandler.removeCallbacksAndMessages(mCurrent);
                scheduleTimeout(mCurrent);

                return;
            } else if (isNext(callback)) {
                mNext.duration = duration;
            } else {
                // Or we need to create a new record
                mNext = new SnackbarRecord(duration, callback);
            }

            // If the current callback was collected, dismissRecord returns false and the next
            // record is shown immediately.
            if (mCurrent != null && dismissRecord(mCurrent, 4)) {
                return;
            } else {
                // Otherwise, make it the current Snackbar and show it
                mCurrent = null;
                showNext();
            }
        }
    }

    private void showNext() {
        if (mNext != null) {
            mCurrent = mNext;
            mNext = null;

            // The callback may have been collected; then nothing is current.
            final Callback callback = mCurrent.callback.get();
            if (callback != null) {
                callback.onShow();
            } else {
                // This may be null if it has been garbage collected
                mCurrent = null;
            }
        }
    }

    void handleTimeout(SnackbarRecord record) {
        synchronized (mLock) {
            // A timeout for a record already replaced or cancelled is ignored.
            if (mCurrent == record || mNext == record) {
                dismissRecord(record, 2);
            }
        }
    }

    /**
     * Only tells the callback to dismiss and drops its timeouts; mCurrent stays set until cancel()
     * is called.
     */
    private boolean dismissRecord(SnackbarRecord record, int event) {
        final Callback callback = record.callback.get();
        if (callback != null) {
            // Make sure we remove any timeouts for the snackbar
            mHandler.removeCallbacksAndMessages(record);
            callback.onDismiss(event);
            return true;
        }
        return false;
    }

    public void dismiss(Callback callback, int event) {
        synchronized (mLock) {
            if (isCurrent(callback)) {
                dismissRecord(mCurrent, event);
            } else if (isNext(callback)) {
                dismissRecord(mNext, event);
            }
        }
    }

    public boolean isCurrentOrNext(Callback callback) {
        synchronized (mLock) {
            return isCurrent(callback) || isNext(callback);
        }
    }

    /**
     * Only the current record is cleared here; a matching next record stays queued.
     */
    public void cancel(Callback callback) {
        synchronized (mLock) {
            if (isCurrent(callback)) {
                mCurrent = null;
                // Update the current Snackbar to null, and then get the next before
                // showing it
                if (mNext != null) {
                    showNext();
                }
            }
        }
    }

    private boolean isNext(Callback callback) {
        return mNext != null && mNext.matchesCallback(callback);
    }

    private boolean isCurrent(Callback callback) {
        return mCurrent != null && mCurrent.matchesCallback(callback);
    }

    public void pauseTimeout(Callback callback) {
        synchronized (mLock) {
            if (isCurrent(callback) && !mCurrent.paused) {
                mCurrent.paused = true;
                // We want to make sure that any current timeout messages are removed
                mHandler.removeCallbacksAndMessages(mCurrent);
            }
        }
    }

    /**
     * Schedules a fresh timeout even when the record is paused.
     */
    public void restartTimeout(Callback callback) {
        synchronized (mLock) {
            if (isCurrent(callback)) {
                scheduleTimeout(mCurrent);
            }
        }
    }

    public void resumeTimeout(Callback callback) {
        synchronized (mLock) {
            if (isCurrent(callback) && mCurrent.paused) {
                mCurrent.paused = false;
                scheduleTimeout(mCurrent);
            }
        }
    }

    /**
     * Example: duration 4000 gives 4000ms, −1 gives 1500ms, 0 or −3 gives 2750ms.
     */
    private void scheduleTimeout(SnackbarRecord r) {
        // -2 never times out, -1 is the short duration, other non-positive values the long one
        if (r.duration == -2) {
            return;
        }
        int durationMs = 2750;
        if (r.duration > 0) {
            durationMs = r.duration;
        } else if (r.duration == -1) {
            durationMs = 1500;
        }
        // Any earlier timeout for the same record is removed, so only one is pending.
        mHandler.removeCallbacksAndMessages(r);
        mHandler.sendMessageDelayed(Message.obtain(mHandler, 0, r), durationMs);
    }

    private static class SnackbarRecord {
        /**
         * Weak, so a queued record does not keep its bar alive.
         */
        final WeakReference<Callback> callback;
        int duration;
        boolean paused;

        SnackbarRecord(int duration, Callback callback) {
            this.callback = new WeakReference<>(callback);
            this.duration = duration;
        }

        boolean matchesCallback(Callback callback) {
            // Compares by identity; a null callback never matches.
            return callback != null && this.callback.get() == callback;
        }
    }
}
