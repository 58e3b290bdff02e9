/*
 * Asks for camera and external storage write access before an effect opens, then passes the
 * EffectBundle from its intent to tttd_EffectBaseActivity and closes. Both permissions are
 * requested together half a second after creation, and each row can be tapped to request its own
 * permission alone. updatePermissionViews runs on create, on resume and after each request result.
 * It marks each row and ends the screen as soon as both are granted, including access granted in
 * system settings while away. A denied permission that the system still allows explaining brings
 * up a rationale dialog.
 */
package com.jaldanex.faceanimator.tttd_ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jaldanex.faceanimator.R;
import com.jaldanex.faceanimator.log.Logger;
import com.jaldanex.faceanimator.model.EffectBundle;
import com.jaldanex.faceanimator.permission.PermissionDialog;

public class tttd_PermissonsActivity extends BaseActivity implements View.OnClickListener {

    private ImageView cameraIcon;
    private ImageView photoIcon;
    private TextView cameraText;
    private TextView photoText;
    private EffectBundle resource;

    /**
     * Granted rows show their icon and grey text. Missing ones hide the icon with INVISIBLE, which
     * keeps its space in the layout, and switch to the highlight colour.
     */
    private void updatePermissionViews() {
        int cameraResult = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int storageResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Logger.logInfo(TAG, "camera: " + cameraResult + " photo " + storageResult);

        if (cameraResult == PackageManager.PERMISSION_GRANTED) {
            cameraIcon.setVisibility(View.VISIBLE);
            cameraText.setTextColor(Color.parseColor("#898586"));
        } else {
            cameraIcon.setVisibility(View.INVISIBLE);
            cameraText.setTextColor(Color.parseColor("#ffd300"));
        }

        if (storageResult == PackageManager.PERMISSION_GRANTED) {
            photoIcon.setVisibility(View.VISIBLE);
            photoText.setTextColor(Color.parseColor("#898586"));
        } else {
            photoIcon.setVisibility(View.INVISIBLE);
            photoText.setTextColor(Color.parseColor("#ffd300"));
        }

        if (cameraResult == PackageManager.PERMISSION_GRANTED && storageResult == PackageManager.PERMISSION_GRANTED) {
            finishWithResource();
        }
    }

    private void initViews() {
        cameraIcon = findViewById(R.id.pktu_permission_camera_icon);
        cameraText = findViewById(R.id.pktu_permission_camera_text);
        photoIcon = findViewById(R.id.pktu_permission_photo_icon);
        photoText = findViewById(R.id.pktu_permission_photo_text);

        findViewById(R.id.pktu_permission_back).setOnClickListener(this);
        findViewById(R.id.pktu_permission_camera_container).setOnClickListener(this);
        findViewById(R.id.pktu_permission_photo_container).setOnClickListener(this);
    }

    /**
     * Every request uses code 1001, the only code onRequestPermissionsResult acts on.
     */
    private void requestPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, 1001);
    }

    private void showRationale(String permission) {
        new PermissionDialog().show(this, permission);
    }

    public static void start(Context context, EffectBundle resource) {
        context.startActivity(new Intent(context, tttd_PermissonsActivity.class)
                .putExtra("bundle", resource));
    }

    private void finishWithResource() {
        tttd_EffectBaseActivity.launch(this, resource);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pktu_permission_back:
                finish();
                break;
            case R.id.pktu_permission_camera_container:
                requestPermissions(new String[]{Manifest.permission.CAMERA});
                break;
            case R.id.pktu_permission_photo_container:
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tttd_activity_permissions);
        // Read before updatePermissionViews, which may launch the effect at once when both
        // permissions are already granted.
        resource = (EffectBundle) getIntent().getSerializableExtra("bundle");
        initViews();
        updatePermissionViews();
        // If both were already granted the screen is finishing, so no request is scheduled.
        if (!isFinishing()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestPermissions(new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    });
                }
            }, 500L);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1001) {
            return;
        }

        // Refreshes first; if that completed the flow, the screen is finishing and no rationale is
        // shown.
        updatePermissionViews();
        if (isFinishing()) {
            return;
        }

        // Only the first denied permission that still allows a rationale gets the dialog. Denials
        // where the system reports no rationale, such as after the user chose not to be asked
        // again, show nothing.
        for (int i = 0; i < grantResults.length; i++) {
            int result = grantResults[i];
            String permission = permissions[i];
            if (result != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showRationale(permission);
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updatePermissionViews();
    }
}
