package com.fennevel;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.google.firebase.messaging.FirebaseMessaging;

import app.billing.PlayBillingProGate;
import app.billing.ProGateManager;
import app.data2.SymbolListQuoteFetcher;
import app.feed.AppProperties;

/**
 * The Application: one instance, reached by getInstance() (Java) and instance (Kotlin). Background
 * work the main thread starts runs on one worker, in the order given (settings are saved that way).
 * Work that any other thread hands on (a background task, an HTTP callback) runs beside it on a
 * pool, so the worker's task may wait for it (SymbolQuoteSync fetches quotes and names side by side
 * that way; PolyChartDataLoader waits for the bars its HTTP callback parses).
 */
public class StockSpyApp extends Application {
    public static StockSpyApp instance;

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> daemon(r, "StockSpyApp-worker"));
    private final ExecutorService handedOn = Executors.newCachedThreadPool(r -> daemon(r, "StockSpyApp-pool"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "StockSpyApp-timer"));
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SymbolListQuoteFetcher settings;
    private PlaybackController services;
    private boolean fcmRegistered;
    private volatile String fcmToken;
    private boolean initStarted;

    public static StockSpyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppProperties.loadProperties();
        ProGateManager.getInstance().setGate(new PlayBillingProGate());
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> fcmToken = token);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    public void executeAsync(Runnable task) {
        if (Looper.getMainLooper().isCurrentThread()) worker.execute(task);
        else handedOn.execute(task);
    }

    public void runInBackground(Runnable task) {
        executeAsync(task);
    }

    public void scheduleDelayed(Runnable task, long delay, TimeUnit unit) {
        timer.schedule(() -> worker.execute(task), delay, unit);
    }

    /** The quote updater of the symbol list, made on first use. */
    public synchronized SymbolListQuoteFetcher getSettings() {
        if (settings == null) settings = new SymbolListQuoteFetcher();
        return settings;
    }

    /** The read-aloud player, made on first use. */
    public synchronized PlaybackController getServices() {
        if (services == null) services = new PlaybackController();
        return services;
    }

    /** Runs the callback on the main thread once the app is ready to show its screens and ads. */
    public void onAppReady(Activity activity, Runnable callback) {
        mainHandler.post(callback);
    }

    /** The push-messaging token Firebase handed out at start; null until it has. */
    public String getFcmToken() {
        return fcmToken;
    }

    /** Whether the floating chart holds the quote updates on. */
    public boolean isFcmRegistered() {
        return fcmRegistered;
    }

    public void setFcmRegistered(boolean registered) {
        fcmRegistered = registered;
    }

    /** Marks that the user reached a symbol's details; returns true. */
    public boolean markInitStarted() {
        initStarted = true;
        return initStarted;
    }

    public boolean isInitStarted() {
        return initStarted;
    }
}
