/*
 * Robolectric tests that check which screen the launcher opens for each mix of feature flag,
 * review prompt, guide-shown preference and intro playability. The route helper stores the flags
 * in AppState and preferences. If asked, it registers the intro with the shadow media player so
 * the intro can play for 1000 ms. It then builds the launcher, lets the intro finish and returns
 * the intent the launcher started, which assertOpens checks by component class name.
 */
package com.jaldanex.faceanimator.tttd_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.jaldanex.faceanimator.AppState;
import com.jaldanex.faceanimator.R;
import com.jaldanex.faceanimator.util.PrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /** Runs the launcher with the given flags and returns the screen it opened. */
    private Intent route(boolean feature, boolean promptReview, boolean guideShown, boolean playable) {
        // Runs tasks already queued on the main looper before the flags change, so those tasks see
        // the old state rather than the new one.
        shadowOf(Looper.getMainLooper()).idle();
        AppState.getInstance().setFeatureEnabled(feature);
        AppState.getInstance().setPromptReview(promptReview);
        PrefsUtils.putBoolean("GUID_DISPLAYED", guideShown);
        Application app = RuntimeEnvironment.getApplication();
        // An intro left unregistered cannot be played by the shadow player, which is how the
        // unplayable cases are produced.
        if (playable) {
            Uri intro = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.launch);
            // MediaInfo takes a 1000 ms duration and no preparation delay, so the player is
            // prepared at once and completes after exactly one second of looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, intro), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        tttd_LauncherActivity launcher = Robolectric.buildActivity(tttd_LauncherActivity.class).setup().get();
        if (playable) {
            // Nothing opens while the intro plays.
            assertNull(shadowOf(launcher).peekNextStartedActivity());
            // Moves the paused main clock past the intro's 1000 ms so its completion runs and the
            // launcher routes on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        // Every route, played or skipped, ends with the launcher finishing itself.
        assertTrue(launcher.isFinishing());
        // Unlike the peek above, this call removes the intent from the started queue.
        return shadowOf(launcher).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void featureOnOpensMain() {
        // The feature flag wins even though a review prompt is pending and the guide has not been
        // shown.
        assertOpens(tttd_MainActivity.class, route(true, true, false, true));
    }

    @Test
    public void reviewPromptBeforeGuideOpensChannelScreen() {
        assertOpens(tttd_SubscribeChannelActivity.class, route(false, true, false, true));
    }

    @Test
    public void unplayableIntroSkipsToPlainSubscription() {
        assertOpens(tttd_SubscribeActivity.class, route(false, false, false, false));
    }

    /**
     * With the guide already shown, the two-plan screen opens even though a review prompt is set.
     * Because the extra defaults to false, the assertion only passes if targetToMain was set to
     * true.
     */
    @Test
    public void guideShownOpensTwoPlanScreenTargetingMain() {
        Intent intent = route(false, true, true, false);
        assertOpens(tttd_SubscribeNewActivity.class, intent);
        assertTrue(intent.getBooleanExtra("targetToMain", false));
    }
}
