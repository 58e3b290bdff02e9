/*
 * Screen shown for a lost connection. Its back button closes it, and callers can hide that button
 * by passing false in the showBack extra, which defaults to true when absent.
 */
package com.jaldanex.faceanimator.tttd_ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.jaldanex.faceanimator.R;

public class tttd_NetLostActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private boolean showBack = true;

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.pktu_demo_back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tttd_activity_net_lost);
        showBack = getIntent().getBooleanExtra("showBack", true);

        backButton = findViewById(R.id.pktu_demo_back);
        backButton.setVisibility(showBack ? View.VISIBLE : View.GONE);
        backButton.setOnClickListener(this);
    }
}
