// Stand-in for com.google.android.gms.ads.mediation.VersionInfo (Google Mobile Ads SDK, not on
// Maven Central): a major.minor.micro version.
package com.google.android.gms.ads.mediation;

public class VersionInfo {
    private final int majorVersion;
    private final int minorVersion;
    private final int microVersion;

    public VersionInfo(int majorVersion, int minorVersion, int microVersion) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.microVersion = microVersion;
    }
}
