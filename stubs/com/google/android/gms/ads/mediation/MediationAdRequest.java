// Stand-in for com.google.android.gms.ads.mediation.MediationAdRequest (Google Mobile Ads SDK, not
// on Maven Central): passed to custom events; the app reads nothing from it.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
