/*
 * Lists music tracks and previews one at a time through a single shared MediaPlayer. A row tap
 * goes to togglePlayback, which stops the playing track or switches to another. requestPlayback
 * either plays a cached file at once or downloads it on the BackgroundExecutor and returns to the
 * UI thread through onResourceLoaded. startPlayback records the track and its row, then resets,
 * loads and prepares the player. onPrepared starts it and rebinds the list so bindView can mark
 * the current row. The host calls pausePlayback, resumePlayback and release to follow its own
 * lifecycle.
 */
package com.jaldanex.faceanimator.tttd_ui.listitems;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jaldanex.faceanimator.R;
import com.jaldanex.faceanimator.cache.BundleDownloader;
import com.jaldanex.faceanimator.log.Logger;
import com.jaldanex.faceanimator.model.Music;
import com.jaldanex.faceanimator.tttd_ui.BaseActivity;
import com.jaldanex.faceanimator.tttd_ui.listitems.base.BaseListAdapter;
import com.jaldanex.faceanimator.util.AnimationFactory;
import com.jaldanex.faceanimator.util.BackgroundExecutor;
import com.jaldanex.faceanimator.util.FileUtils;
import com.jaldanex.faceanimator.util.ScreenUtils;
import com.jaldanex.faceanimator.util.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MusicAdapter extends BaseListAdapter<Music, MusicAdapter.ViewHolder > implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = MusicAdapter.class.getSimpleName();

    /**
     * Receives the track whose "use" label was tapped; onUseButtonClick calls it only while that
     * label is visible.
     */
    public interface OnPlayClickListener {
        void onMusicSelected(Music item);
    }

    private MediaPlayer mPlayer;
    /**
     * True only between onPrepared and the next stopCurrent or release; togglePlayback,
     * resumePlayback and the icon rotation in bindView all depend on it.
     */
    private boolean mIsPrepared = false;

    /**
     * Tracks are matched by getName(), not by identity. The constructor's value makes that row
     * show its use label before anything plays; startPlayback replaces it before preparing, and
     * stopCurrent clears it.
     */
    private Music mCurrentMusic;
    /**
     * Row view of the current track, kept so stopCurrent can stop its animation and hide its label
     * even after the list has scrolled.
     */
    private View mContainerView;
    private OnPlayClickListener mListener;

    public MusicAdapter(Context context, List<Music> data, Music current, OnPlayClickListener listener) {
        super(context, data);
        mCurrentMusic = current;
        mListener = listener;

        // The same player is reused for every track. It is reset before the next data source is
        // set.
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnErrorListener(this);
    }

    /**
     * Example: with track A current and prepared, tapping A stops it and returns. Tapping B stops
     * A and requests B. Tapping A while A is not yet prepared falls through and requests A again.
     */
    private void togglePlayback(Music music, View container) {
        if (mCurrentMusic != null) {
            if (mCurrentMusic.getName().equals(music.getName()) ) {
                if (mIsPrepared) {
                    stopCurrent();
                    return;
                }
            } else {
                stopCurrent();
            }
        }

        requestPlayback(music, container);
    }

    /**
     * Cached tracks play at once unless BundleDownloader still reports them locked. Uncached ones
     * show a non-cancelable loading dialog and are downloaded off the UI thread.
     */
    private void requestPlayback(final Music music, final View container) {
        Logger.logInfo(TAG,"playVideo " + music.getName());
        final BaseActivity context = (BaseActivity) container.getContext();
        if (BundleDownloader.getInstance().isMusicCached(music)) {
            if (BundleDownloader.getInstance().isMusicLocked(music)) {
                ToastUtils.showToastOnMainThread("Resource is downloading, please try later.");
                return;
            }
            startPlayback(music, container);
        } else {
            context.showLoading("Loading resource",false);
            // downloadMusic blocks, so it must not run on the UI thread.
            BackgroundExecutor.getInstance().execute(() -> loadResource(music, context, container));
        }
    }

    private void startPlayback(Music music, View container) {
        Logger.logInfo(TAG, "doPlayVideo " + music.getName());
        BaseActivity context = (BaseActivity) container.getContext();

        // Both fields are set before prepare, so a later tap on the same name is treated as the
        // current track even if preparing fails.
        mContainerView = container;
        mCurrentMusic = music;
        container.findViewById(R.id.music_icon).startAnimation(AnimationFactory.createRotateAnimation());
        mContainerView.findViewById(R.id.music_use).setVisibility(View.VISIBLE);

        String path = music.getPath();
        // Without a stored path, the file name is taken from the URL inside the directory returned
        // by app.digest.storage.StorageDirs.getMusicDir(context).
        if (TextUtils.isEmpty(path)) {
            path = new File(app.digest.storage.StorageDirs.getMusicDir(context), FileUtils.getFileNameFromUrl(music.getUrl())).getAbsolutePath();
        }

        Logger.logInfo(TAG, "path " + path);

        // mIsPrepared is set only in onPrepared, which also starts playback. Looping keeps the
        // preview running until stopped. The player is reset first, since a track that failed to
        // prepare, or one tapped while this one was downloading, may still be set on it.
        try {
            mPlayer.reset();
            mPlayer.setDataSource(path);
            mPlayer.setLooping(true);
            mPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.logWarning(TAG, "Play music failed " + music.toString() + " " + e.toString());
            ToastUtils.showToastOnMainThread("Failed to play this music ");
        }
    }

    /**
     * Runs on the background thread; the boolean from downloadMusic decides whether playback
     * starts.
     */
    private void loadResource(final Music music, final BaseActivity activity, View container) {
        boolean ok = BundleDownloader.getInstance().downloadMusic(music);
        activity.hideLoading();
        // Views and the player are touched in onResourceLoaded, so the result is posted back to
        // the UI thread.
        activity.runOnUiThread(() -> onResourceLoaded(ok, activity, music, container));
    }

    /**
     * A failed download is reported as a network message when there is no connection, and
     * otherwise as a generic toast.
     */
    private void onResourceLoaded(boolean ok, BaseActivity activity, Music music, View container) {
        if (!ok) {
            if (!ScreenUtils.isNetworkConnected(activity)) {
                activity.showMessage("Network Disconnected.");
            } else {
                ToastUtils.showToastOnMainThread("Load resource failed");
            }
        } else {
            startPlayback(music, container);
        }
    }

    /**
     * Frees the native player and nulls it; the adapter cannot play again afterwards, and
     * pausePlayback and resumePlayback become no-ops.
     */
    public void release() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
            mIsPrepared = false;
        }
    }

    /**
     * Restarts only a prepared player that still has a current track; IllegalStateException from
     * an unexpected player state is swallowed.
     */
    public void resumePlayback() {
        try {
            if (mPlayer != null && mCurrentMusic != null && mIsPrepared) {
                mPlayer.start();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void pausePlayback() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        }
    }

    /**
     * Clears the row UI first, then stops and resets the player and forgets the current track and
     * row, so bindView marks no row afterwards.
     */
    private void stopCurrent() {
        Logger.logInfo(TAG, "stopCurrent");
        try {
            if (mContainerView != null) {
                mContainerView.findViewById(R.id.music_icon).clearAnimation();
                mContainerView.findViewById(R.id.music_use).setVisibility(View.INVISIBLE);
            }
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.stop();
            }

            mPlayer.reset();
            mIsPrepared = false;
            mCurrentMusic = null;
            mContainerView = null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void onItemClick(Music music, ViewHolder holder, View view) {
        togglePlayback(music, holder.itemView);
    }

    /**
     * The label is INVISIBLE on rows other than the current one but can still receive the click,
     * so the visibility check filters those taps.
     */
    private void onUseButtonClick(Music music, View useView) {
        if (useView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (mListener != null) {
            mListener.onMusicSelected(music);
        }
    }



    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.logInfo(TAG, "onCompletion");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        ToastUtils.showToastOnMainThread("Failed to play this music ");
        // Returning false tells MediaPlayer the error was not handled here.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mIsPrepared = true;
        mp.start();
        // Rebinding lets bindView start the rotation on the current row now that mIsPrepared is
        // true.
        notifyDataSetChanged();
    }

    @Override
    public void bindView(ViewHolder viewHolder, Music item, int position) {
        viewHolder.nameView.setText(item.getName());
        // Rows are recycled, so the label and animation are reset on each bind before being set
        // again for the current track.
        viewHolder.useView.setVisibility(View.INVISIBLE);
        if (mCurrentMusic != null && item.getName().equals(mCurrentMusic.getName())) {
            viewHolder.useView.setVisibility(View.VISIBLE);
        }
        viewHolder.itemView.findViewById(R.id.music_icon).clearAnimation();
        // The use label follows mCurrentMusic alone, but the icon rotates only once the player is
        // prepared.
        if (mCurrentMusic != null && mCurrentMusic.getName().equals(item.getName()) && mIsPrepared) {
            viewHolder.itemView.findViewById(R.id.music_icon).startAnimation(AnimationFactory.createRotateAnimation());
        }
        viewHolder.itemView.setOnClickListener(v -> onItemClick(item, viewHolder, v));
        viewHolder.useView.setOnClickListener((v) -> onUseButtonClick(item, v));
    }

    @Override
    public View createView(LayoutInflater inflater, Music item, int position) {
        // Inflated without a parent, so the row's root layout parameters from XML are not applied
        // here.
        return inflater.inflate(R.layout.layout_item_musics, null);
    }

    @Override
    public ViewHolder createViewHolder(View view, Music item, int position) {
        ViewHolder holder = new ViewHolder();
        holder.itemView = view;
        holder.nameView = view.findViewById(R.id.music_name);
        holder.useView = view.findViewById(R.id.music_use);
        return holder;
    }

    class ViewHolder {
        View itemView;
        TextView nameView;
        TextView useView;
    }
}
