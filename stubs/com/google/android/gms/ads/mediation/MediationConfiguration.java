// Stand-in for com.google.android.gms.ads.mediation.MediationConfiguration (Google Mobile Ads SDK,
// not on Maven Central): handed to Adapter.initialize; the app reads nothing from it.
package com.google.android.gms.ads.mediation;

public class MediationConfiguration {
}
