package com.jaldanex.faceanimator.tttd_ui.tttd_widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

/**
 * A click starts a recording and the next click stops it; the label shows the elapsed time. The
 * view is selected while recording.
 */
public class tttd_RecordButton extends AppCompatTextView {

    public interface OnRecordListener {
        void onRecordStart();

        void onRecordStop();
    }

    private OnRecordListener listener;
    private boolean recording;

    public tttd_RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setSecond(0);
    }

    public void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        recording = !recording;
        setSelected(recording);
        if (listener != null) {
            if (recording) {
                listener.onRecordStart();
            } else {
                listener.onRecordStop();
            }
        }
        return super.performClick();
    }

    /** Shows millis as m:ss. */
    public void setSecond(long millis) {
        long seconds = millis / 1000;
        setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
    }

    /** Back to idle without reporting a stop. */
    public void reset() {
        recording = false;
        setSelected(false);
        setSecond(0);
    }
}
