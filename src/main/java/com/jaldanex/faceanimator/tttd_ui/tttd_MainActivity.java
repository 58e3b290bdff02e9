/*
 * Shows the home screen: a header of demo videos above a two-column staggered grid of effect
 * bundles, with a rate card in the second slot. Taps are routed to subscription, review prompts,
 * downloads or the effect screen. Grid data comes from the BundleDownloader singleton; its load
 * callbacks toggle a loading indicator and the offline view, then rebuild the rows on the UI
 * thread, while AppState callbacks toggle the subscribe button. A tapped bundle passes through
 * openResource, which may redirect, download on a background executor, or hand it to openEffect,
 * where missing camera or storage access detours through the permissions screen.
 */
package com.jaldanex.faceanimator.tttd_ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.jaldanex.faceanimator.AppState;
import com.jaldanex.faceanimator.R;
import com.jaldanex.faceanimator.analytics.Analytics;
import com.jaldanex.faceanimator.billing.Billing;
import com.jaldanex.faceanimator.cache.BundleDownloader;
import com.jaldanex.faceanimator.cache.CategoryAdapter;
import com.jaldanex.faceanimator.log.Logger;
import com.jaldanex.faceanimator.model.EffectBundle;
import com.jaldanex.faceanimator.model.BundleEntry;
import com.jaldanex.faceanimator.model.DemoVideo;
import com.jaldanex.faceanimator.model.Music;
import com.jaldanex.faceanimator.tttd_ui.dialog.ChannelReviewDialog;
import com.jaldanex.faceanimator.tttd_ui.dialog.ReviewDialog;
import com.jaldanex.faceanimator.tttd_ui.dialog.StoreReviewDialog;
import com.jaldanex.faceanimator.tttd_ui.listitems.RateItemProvider;
import com.jaldanex.faceanimator.tttd_ui.listitems.TemplateItemProvider;
import com.jaldanex.faceanimator.util.BackgroundExecutor;
import com.jaldanex.faceanimator.util.ScreenUtils;
import com.jaldanex.faceanimator.util.ToastUtils;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;

import java.util.ArrayList;
import java.util.List;

public class tttd_MainActivity extends BaseActivity
        implements View.OnClickListener, MultiItemTypeAdapter.OnItemClickListener,
        BundleDownloader.StateListener, AppState.StateListener {

    /**
     * Inner adapter over items; every setupRecycler call replaces it, so any older reference goes
     * stale after a rebuild.
     */
    private MultiItemTypeAdapter adapter;
    private RecyclerView recyclerView;
    private View headerView;
    private CategoryAdapter categoryAdapter;
    private List<DemoVideo> demoVideos;
    /**
     * Grid rows in display order: type 0 wraps an EffectBundle, type 1 is the rate card with a
     * null bundle. Each adapter built in setupRecycler shares this list by reference.
     */
    private List<BundleEntry> items;
    private HeaderAndFooterWrapper headerAdapter;
    /**
     * Time of the last accepted item tap; onItemClick drops taps that come within one second of
     * it.
     */
    private long lastClickTime = 0L;
    /**
     * Set when the user leaves for the review page from the channel prompt; onResume consumes it
     * to rebuild the grid once.
     */
    private boolean returnedFromReview = false;

    /**
     * Rebuilds the grid adapters, then shows the subscribe button only while the feature flag is
     * off.
     */
    private void updateSubscribeButton() {
        setupRecycler();
        findViewById(R.id.pktu_subscribe)
                .setVisibility(AppState.getInstance().getFeatureEnabled() ? View.GONE : View.VISIBLE);
    }

    /**
     * Both outcomes touch views, so each is posted with runOnUiThread: a failure shows the billing
     * message, a success refreshes the grid and the subscribe button.
     */
    private void handleSubscribeResult(boolean success, String message) {
        Runnable runnable;
        if (!success) {
            runnable = () -> showPurchaseError(message);
        } else {
            Analytics.logEvent("y_3d_5999_s0_review_success");
            runnable = () -> updateSubscribeButton();
        }
        runOnUiThread(runnable);
    }

    /**
     * Confirm action of the review dialog; starts the yearly subscription purchase and hands the
     * outcome to handleSubscribeResult.
     */
    private void purchaseYearlySubscription() {
        Analytics.logEvent("y_3d_5999_s0_review_continue");
        Billing.getInstance().purchase(
                this,
                "faceanimator.subscription.3d.yearly.20210325",
                this::handleSubscribeResult
        );
    }

    /**
     * Marks the user as reviewed before opening the review page, so the next rate card tap goes to
     * the subscription offer instead of this prompt. Also flags the return for onResume.
     */
    private void onChannelReviewConfirmed() {
        Analytics.logEvent("channel_review_popup_tap");
        AppState.getInstance().setReviewed(true);
        returnedFromReview = true;
        openReviewPage();
    }

    /**
     * Called through onStateChanged; notifyDataSetChanged redraws the current rows without
     * rebuilding adapters, and is skipped before any adapter exists.
     */
    private void setSubscribeVisibility(boolean subscribed) {
        findViewById(R.id.pktu_subscribe).setVisibility(subscribed ? View.GONE : View.VISIBLE);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds header videos and grid rows from the downloader's current data, then recreates the
     * adapters. Rows are the first bundle, the rate card, then the rest: for bundles A, B, C the
     * loop runs i = 0..3 and yields A, rate, B, C, one more row than bundles. With no bundles only
     * the rate card remains, unlike initViews, which falls back to dummy items.
     */
    private void loadItems() {
        demoVideos = BundleDownloader.getInstance().getDemoVideos();
        categoryAdapter.setItems(demoVideos);

        items.clear();
        List<EffectBundle> bundleItems = BundleDownloader.getInstance().getItems();
        if (bundleItems.isEmpty()) {
            BundleEntry rateEntry = new BundleEntry(1, null);
            items.add(rateEntry);
        } else {
            // The rate entry is placed second in the list
            for (int i = 0; i <= bundleItems.size(); i++) {
                BundleEntry entry;
                if (i == 0) {
                    entry = new BundleEntry(0, bundleItems.get(0));
                } else if (i == 1) {
                    entry = new BundleEntry(1, null);
                } else {
                    entry = new BundleEntry(0, bundleItems.get(i - 1));
                }
                items.add(entry);
            }
        }
        setupRecycler();
    }

    /**
     * Picks the rate card's prompt. When the review prompt flag is on and the feature is off,
     * reviewed users get the subscription offer and the rest get the channel review prompt. In
     * every other case the store review prompt is shown.
     */
    private void showReviewDialog() {
        AppState state = AppState.getInstance();
        if (state.getPromptReview() && !state.getFeatureEnabled()) {
            if (state.isReviewed()) {
                Analytics.logEvent("y_3d_5999_s0_review_show");
                new ReviewDialog().show(this, this::purchaseYearlySubscription);
            } else {
                Analytics.logEvent("channel_review_tap");
                new ChannelReviewDialog().show(this, this::onChannelReviewConfirmed);
            }
        } else {
            Analytics.logEvent("store_review_tap");
            new StoreReviewDialog().show(this, this::onStoreReviewConfirmed);
        }
    }

    /**
     * Driven by downloader callbacks, so the rebuild is posted to the UI thread.
     */
    private void refreshData() {
        Logger.logInfo(TAG, "refreshData");
        runOnUiThread(this::loadItems);
    }

    /**
     * Creates a new adapter over the shared items list, with one delegate per row type, and wraps
     * it so headerView sits at adapter position 0. Both are installed with a fresh two-column
     * layout manager. Each call discards the previous adapters, which is why the click listener is
     * attached again every time.
     */
    private void setupRecycler() {
        adapter = new MultiItemTypeAdapter<>(this, items);
        adapter.addItemViewDelegate(new TemplateItemProvider());
        adapter.addItemViewDelegate(new RateItemProvider());

        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        headerAdapter = new HeaderAndFooterWrapper(adapter);
        headerAdapter.addHeaderView(headerView);
        recyclerView.setAdapter(headerAdapter);
        adapter.setOnItemClickListener(this);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, tttd_MainActivity.class));
    }

    /**
     * True only when both camera and external storage write access are granted, the same pair
     * tttd_PermissonsActivity waits for.
     */
    private boolean hasPermissions() {
        int cameraResult = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int storageResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return cameraResult == PackageManager.PERMISSION_GRANTED
                && storageResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Gate sequence for a tapped bundle. Locked bundles go to the subscribe screen unless the
     * feature is enabled, and a bundle without a named track gets the default music. Uncached
     * bundles are fetched behind a loading indicator; cached ones open unless the downloader still
     * reports them as downloading.
     */
    private void openResource(EffectBundle resource) {
        if (!AppState.getInstance().getFeatureEnabled() && resource.isLocked()) {
            tttd_SubscribeNewActivity.start(this);
            return;
        }

        Music music = resource.getMusic();
        if (music == null || TextUtils.isEmpty(music.getName())) {
            resource.setMusic(ScreenUtils.getDefaultMusic());
        }

        Logger.logInfo(TAG, "checkResource " + resource.toString());

        if (!BundleDownloader.getInstance().isBundleCached(resource)) {
            showLoading("Loading resource", false);
            // The caching call runs off the UI thread; loadResource posts its outcome back.
            BackgroundExecutor.getInstance().execute(() -> loadResource(resource));
        } else {
            if (BundleDownloader.getInstance().isDownloading(resource)) {
                ToastUtils.showToastOnMainThread("Resource is downloading, please try later.");
            } else {
                openEffect(resource);
            }
        }
    }

    /**
     * Without both permissions the permissions screen is shown instead, and it launches the effect
     * itself once access is granted.
     */
    private void openEffect(EffectBundle resource) {
        boolean allPermissionGranted = hasPermissions();
        Logger.logInfo(TAG, "allPermissionGranted： " + allPermissionGranted);
        if (!allPermissionGranted) {
            tttd_PermissonsActivity.start(this, resource);
        } else {
            tttd_EffectBaseActivity.launch(this, resource);
        }
    }

    /**
     * Wires the toolbar buttons, inflates the header that hosts the demo video list and builds the
     * first grid, using the same row order as loadItems.
     */
    private void initViews() {
        findViewById(R.id.pktu_settings).setOnClickListener(this);
        findViewById(R.id.pktu_subscribe).setOnClickListener(this);
        findViewById(R.id.pktu_main_refresh).setOnClickListener(this);
        findViewById(R.id.pktu_subscribe).setVisibility(
                AppState.getInstance().getFeatureEnabled() ? View.GONE : View.VISIBLE);

        recyclerView = findViewById(R.id.pktu_recycler);
        headerView = LayoutInflater.from(this).inflate(R.layout.tttd_layout_main_header, null);

        // Dummy demo videos and items keep the first screen filled before any download finishes.
        demoVideos = BundleDownloader.getInstance().getDemoVideos();
        if (demoVideos == null || demoVideos.isEmpty()) {
            demoVideos = BundleDownloader.getInstance().createDummyDemoVideos();
        }

        categoryAdapter = new CategoryAdapter(headerView, demoVideos);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        items = new ArrayList<>();
        List<EffectBundle> bundleItems = BundleDownloader.getInstance().getItems();
        // Falls back to dummy bundles here, while loadItems leaves only the rate card when the
        // list is empty.
        if (bundleItems.isEmpty()) {
            bundleItems = BundleDownloader.getInstance().createDummyItems();
        }

        for (int i = 0; i <= bundleItems.size(); i++) {
            BundleEntry entry;
            if (i == 0) {
                entry = new BundleEntry(0, bundleItems.get(0));
            } else if (i == 1) {
                entry = new BundleEntry(1, null);
            } else {
                entry = new BundleEntry(0, bundleItems.get(i - 1));
            }
            items.add(entry);
        }

        setupRecycler();
    }

    /**
     * Runs on the UI thread after a download attempt; a failure is reported as a network error
     * when the device is offline and as a toast otherwise.
     */
    private void onResourceLoaded(boolean loaded, EffectBundle resource) {
        if (!loaded) {
            if (!ScreenUtils.isNetworkConnected(this)) {
                showNetworkError("Network Disconnected.");
            } else {
                ToastUtils.showToastOnMainThread("Load resource failed");
            }
        } else {
            openEffect(resource);
        }
    }

    /**
     * Runs on the background executor; the loading indicator is dismissed whether or not caching
     * succeeded.
     */
    private void loadResource(EffectBundle resource) {
        boolean success = BundleDownloader.getInstance().ensureCached(resource);
        hideLoading();
        runOnUiThread(() -> onResourceLoaded(success, resource));
    }

    /**
     * Replaces the grid with the connection lost view only when offline; showContent reverses that
     * after a later successful load.
     */
    private void showLoadError(String message) {
        ToastUtils.showToastOnMainThread(message);
        if (!ScreenUtils.isNetworkConnected(this)) {
            findViewById(R.id.pktu_connection_lost).setVisibility(View.VISIBLE);
            findViewById(R.id.pktu_recycler).setVisibility(View.GONE);
        }
    }

    private void showContent() {
        findViewById(R.id.pktu_connection_lost).setVisibility(View.GONE);
        findViewById(R.id.pktu_recycler).setVisibility(View.VISIBLE);
    }

    private void onStoreReviewConfirmed() {
        Analytics.logEvent("store_review_popup_tap");
        openReviewPage();
    }

    private void showPurchaseError(String message) {
        showMessage(message);
    }

    @Override
    public void onStateChanged(boolean enabled) {
        // Views may only change on the UI thread; enabled hides the subscribe button.
        runOnUiThread(() -> setSubscribeVisibility(enabled));
    }

    @Override
    public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
        long now = System.currentTimeMillis();
        // Debounce: with a tap accepted at 5000 ms, a tap at 5600 is dropped (gap 600) and one at
        // 6100 is accepted (gap 1100). Dropped taps do not move lastClickTime.
        if (now - lastClickTime < 1000L) {
            return;
        }
        lastClickTime = now;

        // Position 0 is the header view
        if (position <= 0) {
            return;
        }

        // Adapter positions count the header, so position 1 maps to items index 0. Rate card rows
        // open the review flow; bundle rows open only when they carry a non-empty bundle URL.
        BundleEntry entry = items.get(position - 1);
        if (entry.getItemType() == 1) {
            showReviewDialog();
        } else if (!TextUtils.isEmpty(entry.getBundle().getBundleUrl())) {
            openResource(entry.getBundle());
        }
    }

    @Override
    public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
        return false;
    }

    @Override
    public void onClick(View view) {
        Logger.logInfo(TAG, "onClick " + view.getId() + " 2131231027 2131231030");
        int id = view.getId();
        if (id == R.id.pktu_settings) {
            tttd_SettingsActivity.start(this);
        } else if (id == R.id.pktu_subscribe) {
            tttd_SubscribeNewActivity.start(this);
        } else if (id == R.id.pktu_main_refresh) {
            // Nothing in this branch touches the grid; it is rebuilt only when onSuccess arrives.
            BundleDownloader.getInstance().reload();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tttd_activity_main);
        initViews();
        e.c.a.G(this);
        // Registered after initViews, so callbacks find the views and adapters already built;
        // onDestroy removes both listeners so the singletons stop holding this activity.
        BundleDownloader.getInstance().addListener(this);
        AppState.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        BundleDownloader.getInstance().removeListener(this);
        AppState.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds once after returning from the review page; the adapter check skips the case
        // where no grid exists yet.
        if (returnedFromReview && adapter != null) {
            returnedFromReview = false;
            setupRecycler();
        }
    }

    /**
     * Downloader finished loading: hide the spinner, bring back the grid if the offline view was
     * showing, and rebuild the rows from the new data.
     */
    @Override
    public void onSuccess() {
        hideLoading();
        runOnUiThread(this::showContent);
        refreshData();
    }

    @Override
    public void onLoadStart() {
        showLoading("", false);
    }

    @Override
    public void onError(String error) {
        // The error view swaps views, so it is posted to the UI thread after the spinner is
        // hidden.
        hideLoading();
        runOnUiThread(() -> showLoadError(error));
    }
}
