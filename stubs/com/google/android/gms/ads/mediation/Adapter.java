// Stand-in for com.google.android.gms.ads.mediation.Adapter (Google Mobile Ads SDK, not on Maven
// Central): the base of a mediation adapter, as the app's MPCustomEvent extends it.
package com.google.android.gms.ads.mediation;

import android.content.Context;

import java.util.List;

public abstract class Adapter {
    public abstract void initialize(Context context, InitializationCompleteCallback callback,
            List<MediationConfiguration> configurations);

    public abstract VersionInfo getVersionInfo();

    public abstract VersionInfo getSDKVersionInfo();
}
