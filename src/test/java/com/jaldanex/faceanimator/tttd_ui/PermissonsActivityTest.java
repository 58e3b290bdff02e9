/*
 * A Robolectric walk-through of the permission screen. The screen is started with an empty
 * EffectBundle and, after a short delay, asks for camera and storage together with request code
 * 1001. It shows an icon for each permission as it is granted. A denied permission that has a
 * rationale is explained in a dialog that opens the app's settings. On resume with both
 * permissions held, the screen starts the effect screen and finishes.
 */
package com.jaldanex.faceanimator.tttd_ui;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.jaldanex.faceanimator.R;
import com.jaldanex.faceanimator.model.EffectBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PermissonsActivityTest {

    @Test
    public void requestsBothExplainsDenialAndFinishesIntoEffectOnceBothGranted() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<tttd_PermissonsActivity> controller = Robolectric.buildActivity(tttd_PermissonsActivity.class,
                new Intent(app, tttd_PermissonsActivity.class).putExtra("bundle", new EffectBundle())).setup();
        tttd_PermissonsActivity activity = controller.get();
        // Neither permission is held yet, so the screen stays open with the camera icon hidden.
        assertFalse(activity.isFinishing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pktu_permission_camera_icon).getVisibility());
        // The request is sent only after a delay, so the clock is moved 500 ms before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{CAMERA, WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        // Camera granted, storage denied with a rationale: the rationale dialog opens the settings.
        shadowOf(app).grantPermissions(CAMERA);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // The result is passed in directly, as the shadow activity does not answer the request by
        // itself.
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pktu_permission_camera_icon).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pktu_permission_photo_icon).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The rationale dialog's text names the denied storage permission.
        assertTrue(((TextView) dialog.findViewById(R.id.poie_permission_text)).getText().toString().contains("storage"));
        dialog.findViewById(R.id.poie_permission_go).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Granted in the settings: on return the effect opens and the screen finishes.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Resuming after the settings visit checks the permissions again. With both now held, the
        // effect opens and the screen finishes.
        controller.pause().resume();
        assertTrue(activity.isFinishing());
        assertEquals(tttd_EffectBaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
