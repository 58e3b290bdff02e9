/*
 * Robolectric tests of the three subscription screens. Each screen is built through its full
 * lifecycle with buildActivity(...).setup() and then driven by clicks and key events. The tests
 * read back toasts, started intents, view state and preferences. toastAfterClick and
 * assertBackSwallowed hold the checks the tests share. The paid test changes Qonversion's test
 * switch and the AppState feature flag, and it resets both in a finally block so that later tests
 * start unpaid whatever its outcome.
 */
package com.jaldanex.faceanimator.tttd_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.jaldanex.faceanimator.AppState;
import com.jaldanex.faceanimator.R;
import com.jaldanex.faceanimator.util.PrefsUtils;
import com.qonversion.android.sdk.Qonversion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SubscribeScreensTest {

    /**
     * Clicks the view, then idles the main looper so that work the click posted has run before the
     * latest toast text is read.
     */
    private static String toastAfterClick(BaseActivity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Back must be reported as handled, with onKeyDown returning true, and the screen must not be
     * finishing afterwards.
     */
    private static void assertBackSwallowed(BaseActivity screen) {
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void plainScreenBuysYearlyAndStaysOnRefusal() throws Exception {
        // Cleared first, so the check after setup proves that this screen set GUID_DISPLAYED and
        // not an earlier test.
        PrefsUtils.putBoolean("GUID_DISPLAYED", false);
        tttd_SubscribeActivity screen = Robolectric.buildActivity(tttd_SubscribeActivity.class).setup().get();
        assertTrue(PrefsUtils.getBoolean("GUID_DISPLAYED"));
        // The shadow reports the URI that the screen gave its video view. It must name the raw
        // subscribe resource, and reading one byte through the content resolver proves that the
        // resource opens and is not empty.
        Uri video = Uri.parse(shadowOf((VideoView) screen.findViewById(R.id.subscribe_videoview)).getVideoURIString());
        assertEquals("android.resource://" + screen.getPackageName() + "/" + R.raw.subscribe, video.toString());
        try (InputStream in = screen.getContentResolver().openInputStream(video)) {
            assertTrue(in.read() >= 0);
        }
        String toast = toastAfterClick(screen, R.id.pktu_continue);
        // The toast is the assertion message, so a mismatch shows what was displayed. Without a
        // paid purchase, continue must report a failure that names the yearly product id.
        assertTrue(toast, toast.startsWith("Purchase failed") && toast.contains("3d.yearly"));
        assertBackSwallowed(screen);
        screen.findViewById(R.id.pktu_privacy).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, and that intent's
        // data must point at the privacy policy.
        assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().contains("PRIVACY_POLICY"));
    }

    @Test
    public void paidPurchaseOpensMainAndClosesTheScreen() {
        // Makes the next purchase succeed. The finally block undoes this and clears the feature
        // flag that the purchase sets.
        Qonversion.setPaidForTest(true);
        try {
            tttd_SubscribeActivity screen = Robolectric.buildActivity(tttd_SubscribeActivity.class).setup().get();
            assertEquals("Purchase success", toastAfterClick(screen, R.id.pktu_continue));
            assertTrue(AppState.getInstance().getFeatureEnabled());
            // A successful purchase must both start the main screen and finish this one.
            assertEquals(tttd_MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        } finally {
            Qonversion.setPaidForTest(false);
            AppState.getInstance().setFeatureEnabled(false);
        }
    }

    @Test
    public void twoPlanScreenSwitchesPlanAndBuysIt() {
        tttd_SubscribeNewActivity screen = Robolectric.buildActivity(tttd_SubscribeNewActivity.class).setup().get();
        ImageView monthIcon = screen.findViewById(R.id.pktu_subscribe_month_icon);
        screen.findViewById(R.id.pktu_subscribe_month).performClick();
        // The shadow records the resource id that the icon's drawable came from, so this proves
        // the month row's icon switched to the selected image.
        assertEquals(R.drawable.tttd_icon_subscribe_selected, shadowOf(monthIcon.getDrawable()).getCreatedFromResId());
        String toast = toastAfterClick(screen, R.id.pktu_continue);
        // The product id in the toast is now the monthly one, so continue buys the plan that was
        // selected last.
        assertTrue(toast, toast.contains("0d.monthly"));
        // Opened without the main target, close only returns.
        screen.findViewById(R.id.pktu_subscribe_close).performClick();
        assertTrue(screen.isFinishing());
        // Null means that close started nothing at all.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void channelScreenShowsCloseAfterFiveSecondsAndCloseOpensMain() {
        Application app = RuntimeEnvironment.getApplication();
        Uri video = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.video2);
        // Registers a 1000 ms clip with no preparation delay for the channel video, because
        // Robolectric's media player shadow must have media info for a data source before it can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, video), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tttd_SubscribeChannelActivity screen = Robolectric.buildActivity(tttd_SubscribeChannelActivity.class).setup().get();
        View close = screen.findViewById(R.id.pktu_subscribe_close);
        assertEquals(View.GONE, close.getVisibility());
        // Moves the main looper's clock forward by exactly five seconds, which runs the delayed
        // task that makes close visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, close.getVisibility());
        // Back stays swallowed even while close is shown. Only the close button leaves, and it
        // opens the main screen.
        assertBackSwallowed(screen);
        close.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(tttd_MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
