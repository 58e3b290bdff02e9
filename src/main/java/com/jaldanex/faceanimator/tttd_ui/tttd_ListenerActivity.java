/*
 * An activity whose only addition is startTask, which hands a product id and a purchase callback
 * to the shared Billing instance, with this activity as host.
 */
package com.jaldanex.faceanimator.tttd_ui;

import android.os.Bundle;

import com.jaldanex.faceanimator.billing.Billing;

public class tttd_ListenerActivity extends BaseActivity {

    public void startTask(String newProductId, Billing.PurchaseCallback callback) {
        Billing.getInstance().purchase(this, newProductId, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
