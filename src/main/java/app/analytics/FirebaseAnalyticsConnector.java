/*
 * Wraps a single app-wide measurement SDK object behind the connector interface and forwards
 * analytics events and user properties to it. getInstance builds the connector once, under a class
 * lock, from a context and a settings bundle. Every later call returns that same object and uses
 * its arguments only for their null checks. logEvent and setUserProperty first pass their
 * arguments through static checks and forward nothing when a check fails.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.measurement.zzef;
import com.google.android.gms.measurement.api.AppMeasurementSdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.events.EventSubscriber;

import app.firebase.AppLifecycle;
import app.firebase.LifecycleEvent;

public class FirebaseAnalyticsConnector implements AnalyticsConnector {
    /**
     * Volatile so the unlocked first check in getInstance sees a fully built connector that
     * another thread published.
     */
    private static volatile AnalyticsConnector instance = null;
    final AppMeasurementSdk measurementSdk;
    final Map listeners = new ConcurrentHashMap();

    FirebaseAnalyticsConnector(AppMeasurementSdk appMeasurementSdk) {
        Preconditions.checkNotNull(appMeasurementSdk);
        this.measurementSdk = appMeasurementSdk;
    }

    public static AnalyticsConnector getInstance(AppLifecycle appLifecycle, Context context, EventSubscriber eventSubscriber) {
        Preconditions.checkNotNull(appLifecycle);
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(eventSubscriber);
        Preconditions.checkNotNull(context.getApplicationContext());
        if (instance == null) {
            synchronized (FirebaseAnalyticsConnector.class) {
                // The second check inside the lock stops two racing threads from each building an
                // SDK object.
                if (instance == null) {
                    Bundle bundle = new Bundle(1);
                    // With data collection off, the bundle stays empty and no lifecycle
                    // subscription is made.
                    if (appLifecycle.isDataCollectionEnabled()) {
                        eventSubscriber.subscribe(LifecycleEvent.class, Runnable::run, exception -> {
                            throw null;
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", appLifecycle.isDataCollectionDefaultEnabled());
                    }
                    instance = new FirebaseAnalyticsConnector(zzef.s(context, null, null, null, bundle).p());
                }
            }
        }
        return instance;
    }

    @Override
    public void logEvent(String str, String str2, Bundle bundle) {
        // A missing bundle becomes an empty one, so the checks and the SDK always get a non-null
        // bundle.
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (!com.google.firebase.analytics.connector.internal.b_2.c(str)) {
            return;
        }
        if (!com.google.firebase.analytics.connector.internal.b_2.b(str2, bundle)) {
            return;
        }
        if (com.google.firebase.analytics.connector.internal.b_2.a(str, str2, bundle)) {
            // This writes into the caller's bundle: for origin "clx" and event "_ae", the bundle
            // gains the long 1 under "_r" before it is forwarded.
            if ("clx".equals(str) && "_ae".equals(str2)) {
                bundle.putLong("_r", 1L);
            }
            this.measurementSdk.logEvent(str, str2, bundle);
        }
    }

    @Override
    public void setUserProperty(String str, String str2, Object obj) {
        if (!com.google.firebase.analytics.connector.internal.b_2.c(str)) {
            return;
        }
        if (!com.google.firebase.analytics.connector.internal.b_2.d(str, str2)) {
            return;
        }
        this.measurementSdk.setUserProperty(str, str2, obj);
    }
}
