/*
 * Application subclass that sets up process-wide services in onCreate. These are logcat and file
 * logging, AppsFlyer attribution, AppState, the crash handler, background asset copying, the
 * FFmpeg log level, Flurry analytics and a memory monitor. Logging is set up first so later steps
 * can log. A counter of started activities detects foreground and background transitions.
 * onTerminate pauses the monitor, unregisters both callback objects and releases AppState.
 */
package com.jaldanex.faceanimator;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.Level;
import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.LogLevel;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.PatternFlattener;
import com.elvishew.xlog.formatter.message.json.DefaultJsonFormatter;
import com.elvishew.xlog.formatter.message.throwable.DefaultThrowableFormatter;
import com.elvishew.xlog.formatter.message.xml.DefaultXmlFormatter;
import com.elvishew.xlog.formatter.stacktrace.DefaultStackTraceFormatter;
import com.elvishew.xlog.formatter.thread.DefaultThreadFormatter;
import com.elvishew.xlog.printer.AndroidPrinter;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.backup.FileSizeBackupStrategy;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import com.elvishew.xlog.printer.file.naming.DateFileNameGenerator;
import com.jaldanex.faceanimator.cache.MemoryMonitor;
import com.jaldanex.faceanimator.log.Logger;
import com.jaldanex.faceanimator.util.BackgroundExecutor;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;

import java.util.Map;

public class tttd_App extends Application {
    private static final String TAG = tttd_App.class.getSimpleName();
    /**
     * Number of activities between onStart and onStop; 0 means no activity is visible.
     */
    private int startedActivities;
    private ActivityLifecycleCallbacks activityCallbacks;
    private AppComponentCallbacks componentCallbacks;

    private void initAppsFlyer() {
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Logs each attribute until a non-organic af_status is found, then stops; e.g.
                // af_status=Non-organic sets the review prompt and skips the remaining keys.
                for (String attrName : conversionData.keySet()) {
                    Logger.logInfo(TAG, "onAppOpenAttribution attribute: " + attrName + " = " + conversionData.get(attrName));
                    if (attrName.equals("af_status") && !conversionData.get(attrName).toString().equals("Organic")) {
                        AppState.getInstance().setPromptReview(true);
                        break;
                    }
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Logger.logInfo(TAG, "onConversionDataFail getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {

            }

            @Override
            public void onAttributionFailure(String s) {
                Logger.logInfo(TAG, "onAttributionFailure onAttributionFailure : " + s);
            }
        };
        // init registers the conversion listener with the dev key; start then begins tracking for
        // this application.
        AppsFlyerLib.getInstance().init(ConfigKeys.appsFlyerKey, conversionListener, this);
        AppsFlyerLib.getInstance().enableFacebookDeferredApplinks(true);
        AppsFlyerLib.getInstance().start(this);
    }

    private void initFaceunity() {
        Logger.logInfo(TAG, "initFaceunity");
        // Runs the copy on a background executor so onCreate does not wait for it.
        BackgroundExecutor.getInstance().execute(() -> {
            copyAssets();
        });
    }

    private void initFlurry() {
        final FlurryAgent.Builder builder = new FlurryAgent.Builder();
        builder.withDataSaleOptOut(false);
        builder.withCaptureUncaughtExceptions(true);
        builder.withIncludeBackgroundSessionsInMetrics(true);
        builder.withLogLevel(Log.WARN);
        builder.withPerformanceMetrics(FlurryPerformance.ALL);
        builder.build(this, "YOUR_FLURRY_API_KEY");
    }

    private void initLogger(Context context) {
        final LogConfiguration.Builder logBuilder = new LogConfiguration.Builder();
        // WARN drops anything below warning, so XLog.d calls such as the foreground and background
        // messages, and XLog.i lines, are filtered out.
        logBuilder.logLevel(LogLevel.WARN);
        logBuilder.tag("FaceAnimator");
        logBuilder.enableStackTrace(1);
        logBuilder.jsonFormatter(new DefaultJsonFormatter());
        logBuilder.xmlFormatter(new DefaultXmlFormatter());
        logBuilder.throwableFormatter(new DefaultThrowableFormatter());
        logBuilder.threadFormatter(new DefaultThreadFormatter());
        logBuilder.stackTraceFormatter(new DefaultStackTraceFormatter());
        final LogConfiguration config = logBuilder.build();
        final AndroidPrinter printer = new AndroidPrinter();
        // May be empty when the log directory cannot be created, and FilePrinter then receives
        // that empty folder path.
        final String logDirPath = ConfigKeys.LogPaths.logDirPath(context);
        final FilePrinter.Builder fileStrategy = new FilePrinter.Builder(logDirPath);
        fileStrategy.fileNameGenerator(new DateFileNameGenerator());
        // Rolls a log file over once it reaches 1024*1024*1024 = 1,073,741,824 bytes (1 GiB).
        fileStrategy.backupStrategy(new FileSizeBackupStrategy(1024 * 1024 * 1024));
        // Deletes log files last modified more than 120*60*1000 = 7,200,000 ms (two hours) ago.
        fileStrategy.cleanStrategy(new FileLastModifiedCleanStrategy(120 * 60 * 1000));
        // Each file line holds a two-digit-year date and time, the level, the tag and the message.
        fileStrategy.logFlattener(new PatternFlattener("{d yy/MM/dd HH:mm:ss} {l}|{t}: {m}"));
        XLog.init(config, printer, fileStrategy.build());
    }

    private void copyAssets() {
        Logger.logInfo(TAG, "copy assets");
        e.c.f.b.a(getApplicationContext());
    }

    private void onAppBackground() {
        XLog.d("app become back");
    }

    private void onAppForeground() {
        XLog.d("app become font");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run here, before onCreate uses classes that live in secondary dex
        // files.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initLogger(getApplicationContext());
        // The reference is kept so onTerminate can unregister this same instance.
        registerComponentCallbacks(componentCallbacks = new AppComponentCallbacks());
        initAppsFlyer();
        AppState.getInstance().init(getApplicationContext());
        CrashHandler.getInstance().install();
        initFaceunity();
        Config.setLogLevel(Level.AV_LOG_VERBOSE);
        initFlurry();
        registerActivityLifecycleCallbacks(activityCallbacks = new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
                // Only the 0-to-1 transition counts, e.g. opening a second activity goes 1→2→1 as
                // the new one starts before the old one stops, so no extra foreground event fires.
                if (startedActivities == 1) {
                    onAppForeground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
                // Reaches 0 only when the last started activity stops, which relies on onStart and
                // onStop being paired for each activity.
                if (startedActivities == 0) {
                    onAppBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
        // init must come before start; onTerminate later pauses this same singleton.
        MemoryMonitor.getInstance().init(this, 1000);
        MemoryMonitor.getInstance().start();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.logInfo(TAG, "onLowMemory");
    }

    @Override
    public void onTerminate() {
        // Teardown undoes onCreate's registrations before calling the superclass, and
        // AppState.release runs after.
        MemoryMonitor.getInstance().pause();
        unregisterComponentCallbacks(componentCallbacks);
        unregisterActivityLifecycleCallbacks(activityCallbacks);
        super.onTerminate();
        AppState.getInstance().release();
    }

    /**
     * Inner class so it can use the outer TAG; it logs configuration and trim-memory events and
     * requests a GC on low memory.
     */
    class AppComponentCallbacks implements ComponentCallbacks2 {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            Logger.logInfo(TAG, "onConfigurationChanged " + newConfig.toString());
        }

        @Override
        public void onTrimMemory(int level) {
            Logger.logInfo(TAG, "onTrimMemory " + level);
        }

        @Override
        public void onLowMemory() {
            Logger.logInfo(TAG, "onLowMemory2 ");
            // System.gc is only a request, and the VM may ignore it.
            System.gc();
        }
    }
}
