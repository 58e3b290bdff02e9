/*
 * Checks how the AppState singleton's feature flag and review-prompt flag follow Billing purchase
 * and restore results and AppsFlyer conversion data. AppState and the billing SDK's paid switch
 * are process-wide, so each test leaves both unpaid and off. Listeners added to AppState receive
 * each feature-flag change in order.
 */
package com.jaldanex.faceanimator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;
import com.jaldanex.faceanimator.billing.Billing;
import com.qonversion.android.sdk.Qonversion;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The feature and review-prompt flags as billing and attribution set them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    private final AppState state = AppState.getInstance();
    private final List<String> results = new ArrayList<>();

    /**
     * Runs after every test so the next one starts unpaid with the feature off; otherwise a paid
     * state set here would carry into the other tests through the singleton.
     */
    @After
    public void unpaid() {
        Qonversion.setPaidForTest(false);
        state.setFeatureEnabled(false);
    }

    @Test
    public void purchaseErrorTurnsFeatureOffAndSuccessOn() {
        List<Boolean> notified = new ArrayList<>();
        AppState.StateListener listener = notified::add;
        state.addListener(listener);
        // Turning the flag on first lets the failed purchase visibly turn it off; the listener
        // records this change as true.
        state.setFeatureEnabled(true);
        Billing.getInstance().purchase(null, "plan.yearly", (success, msg) -> results.add(success + " " + msg));
        assertFalse(state.getFeatureEnabled());
        // The failure message carries "code: " with a one-word code, then "msgs: " and text that
        // names the product id.
        assertTrue(results.get(0), results.get(0).matches("false code: \\w+ msgs: .*plan\\.yearly.*"));

        Qonversion.setPaidForTest(true);
        Billing.getInstance().purchase(null, "plan.yearly", (success, msg) -> results.add(success + " " + msg));
        assertTrue(state.getFeatureEnabled());
        // A successful purchase passes an empty message, so the joined text is "true " with a
        // trailing space.
        assertEquals("true ", results.get(1));
        state.removeListener(listener);
        // Three changes reached the listener: on from setFeatureEnabled, off from the failed
        // purchase, on from the paid one.
        assertEquals(List.of(true, false, true), notified);
    }

    @Test
    public void restoreTurnsFeatureOnOnlyWithActivePro() {
        Billing.getInstance().restore((success, pro, msg) -> results.add(success + " " + pro));
        // A restore without pro still reports success but pro false, and it leaves the flag as it
        // was: off here, and still on after the next two lines.
        assertFalse(state.getFeatureEnabled());
        state.setFeatureEnabled(true);
        Billing.getInstance().restore((success, pro, msg) -> results.add(success + " " + pro));
        assertTrue("a restore without pro leaves the flag", state.getFeatureEnabled());

        state.setFeatureEnabled(false);
        Qonversion.setPaidForTest(true);
        Billing.getInstance().restore((success, pro, msg) -> results.add(success + " " + pro));
        assertTrue(state.getFeatureEnabled());
        assertEquals(List.of("true false", "true false", "true true"), results);
    }

    @Test
    public void onlyNonOrganicInstallsPromptReview() {
        // Starting from false shows that organic data leaves the prompt off and only a non-organic
        // status turns it on.
        state.setPromptReview(false);
        AppsFlyerLib.getInstance().deliverConversionData(Collections.singletonMap("af_status", "Organic"));
        assertFalse(state.getPromptReview());
        AppsFlyerLib.getInstance().deliverConversionData(Collections.singletonMap("af_status", "Non-organic"));
        assertTrue(state.getPromptReview());
    }
}
