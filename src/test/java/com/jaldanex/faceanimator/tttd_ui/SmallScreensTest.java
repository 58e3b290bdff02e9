/*
 * Robolectric tests for the smaller screens: settings, the network-lost screen, a screen's top
 * message bar and loading dialog, and the GL test renderer. Each test builds the activity, drives
 * it with clicks or direct calls, and checks the started intents, toasts, dialog state or view
 * visibility. The GL test hands the renderer a proxy GL10 that records each method name and
 * returns null, then counts the recorded calls.
 */
package com.jaldanex.faceanimator.tttd_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jaldanex.faceanimator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

    @Test
    public void settingsSendsItsIntentsAndShowsVersion() {
        tttd_SettingsActivity settings = Robolectric.buildActivity(tttd_SettingsActivity.class).setup().get();
        assertEquals("FaceAnimator V1.0.0", ((TextView) settings.findViewById(R.id.pktu_version)).getText().toString());
        settings.findViewById(R.id.pktu_share).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share goes through a chooser that wraps an ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        settings.findViewById(R.id.pktu_rate).performClick();
        // Rate opens the store page built from the app's own package name.
        assertEquals("market://details?id=" + settings.getPackageName(), shadowOf(settings).getNextStartedActivity().getDataString());
        settings.findViewById(R.id.pktu_restore).performClick();
        // The restore toast is posted, so the looper is idled before the toast text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Restore success", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.pktu_close).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void networkErrorOpensNetLostScreenWhoseBackCloses() {
        tttd_SettingsActivity host = Robolectric.buildActivity(tttd_SettingsActivity.class).setup().get();
        // Calling showNetworkError on the settings screen starts the network-lost screen, whose
        // back view finishes it.
        host.showNetworkError("Network Disconnected.");
        Intent intent = shadowOf(host).getNextStartedActivity();
        tttd_NetLostActivity netLost = Robolectric.buildActivity(tttd_NetLostActivity.class, intent).setup().get();
        View back = netLost.findViewById(R.id.pktu_demo_back);
        back.performClick();
        assertTrue(netLost.isFinishing());
        // The same intent with showBack set to false gives a screen whose back view is GONE.
        intent.putExtra("showBack", false);
        netLost = Robolectric.buildActivity(tttd_NetLostActivity.class, intent).setup().get();
        assertEquals(View.GONE, netLost.findViewById(R.id.pktu_demo_back).getVisibility());
    }

    @Test
    public void topMessageShowsThenTimesOut() {
        tttd_NetLostActivity screen = Robolectric.buildActivity(tttd_NetLostActivity.class).setup().get();
        screen.showMessage("Network Disconnected.");
        // A bar still shown by an earlier screen first hides, which takes its 180 ms animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(180));
        TextView text = screen.findViewById(R.id.snackbar_text);
        assertEquals("Network Disconnected.", text.getText().toString());
        // The bar stays for 1500 ms and then takes another 180 ms to hide, after which its text
        // view is no longer found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500 + 180));
        assertNull(screen.findViewById(R.id.snackbar_text));
    }

    @Test
    public void loadingDialogHidesFromAnotherThread() throws InterruptedException {
        tttd_NetLostActivity screen = Robolectric.buildActivity(tttd_NetLostActivity.class).setup().get();
        screen.showLoading("Loading resource", false);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // hideLoading is called from a worker thread. The dialog only closes after the main looper
        // is idled, so the hide runs on the main thread.
        Thread worker = new Thread(screen::hideLoading);
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());
    }

    @Test
    public void glTestScreenDrawsTheQuadEveryFrameAndLoadsTheTextureOncePerSurface() {
        tttd_TestGLActivity screen = Robolectric.buildActivity(tttd_TestGLActivity.class).setup().get();
        assertNotNull(screen.getWindow().getDecorView());
        List<String> calls = new ArrayList<>();
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            calls.add(method.getName());
            return null;
        });
        // An inner renderer bound to the screen, driven here by hand instead of through a GL
        // thread.
        GLSurfaceView.Renderer renderer = screen.new TextureRenderer();
        renderer.onSurfaceCreated(gl, null);
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        renderer.onSurfaceCreated(gl, null);
        renderer.onDrawFrame(gl);
        // Three frames give three glDrawArrays calls. The two onSurfaceCreated calls give two
        // glGenTextures, one per surface.
        assertEquals(3, Collections.frequency(calls, "glDrawArrays"));
        assertEquals(2, Collections.frequency(calls, "glGenTextures"));
    }
}
