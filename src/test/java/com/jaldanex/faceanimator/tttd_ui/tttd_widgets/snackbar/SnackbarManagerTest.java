/*
 * Tests of SnackbarManager's queueing and timeouts. Each callback logs its shows and dismissals as
 * text, so the assertions compare the event list in order. The manager is a static singleton.
 * freshManager clears its sInstance field by reflection before and after every test, and
 * getInstance then builds a new manager, so bars left by one test cannot affect another. Time
 * advances only through idle, which moves the main looper's clock forward.
 */
package com.jaldanex.faceanimator.tttd_ui.tttd_widgets.snackbar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SnackbarManagerTest {

    private final List<String> events = new ArrayList<>();
    private SnackbarManager manager;

    /**
     * Logs entries such as "a shown" or "a dismissed 4".
     */
    private SnackbarManager.Callback bar(String name) {
        return new SnackbarManager.Callback() {
            @Override
            public void onShow() {
                events.add(name + " shown");
            }

            @Override
            public void onDismiss(int event) {
                events.add(name + " dismissed " + event);
            }
        };
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Each test starts with its own manager and leaves none of its bars behind for others. */
    @Before
    @After
    public void freshManager() throws Exception {
        java.lang.reflect.Field instance = SnackbarManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = SnackbarManager.getInstance();
    }

    @Test
    public void secondBarWaitsUntilFirstIsCancelled() {
        SnackbarManager.Callback a = bar("a");
        SnackbarManager.Callback b = bar("b");
        manager.show(-2, a);
        manager.show(-1, b);
        // Showing b dismisses a with event 4, but b is not shown yet. Cancelling the waiting b
        // adds nothing, and only cancelling a lets b appear.
        assertEquals(List.of("a shown", "a dismissed 4"), events);
        manager.cancel(b);
        assertEquals(2, events.size());
        manager.cancel(a);
        assertEquals("b shown", events.get(2));
    }

    /**
     * Shows the bar, then calls restartTimeout on it, so its timeout counts from this moment.
     */
    private SnackbarManager.Callback showTimed(String name, int duration) {
        SnackbarManager.Callback callback = bar(name);
        manager.show(duration, callback);
        manager.restartTimeout(callback);
        return callback;
    }

    @Test
    public void timeoutsFollowTheDuration() {
        SnackbarManager.Callback shortBar = showTimed("short", -1);
        idle(1499);
        assertEquals(1, events.size());
        idle(1);
        // Duration -1 times out at exactly 1500 ms: nothing has happened at 1499, and dismiss
        // event 2 arrives one millisecond later.
        assertEquals("short dismissed 2", events.get(1));
        manager.cancel(shortBar);

        SnackbarManager.Callback longBar = showTimed("long", 0);
        idle(2000);
        // Showing it again restarts its timer.
        manager.show(0, longBar);
        idle(2000);
        assertEquals(3, events.size());
        idle(750);
        // Duration 0 times out after more than 2000 ms and no later than 2750 ms, counted from the
        // reshow.
        assertEquals("long dismissed 2", events.get(3));
        manager.cancel(longBar);

        showTimed("indefinite", -2);
        idle(60000);
        // Duration -2 sets no timeout: a minute later, the last event is still the show.
        assertEquals("indefinite shown", events.get(events.size() - 1));
    }
}
