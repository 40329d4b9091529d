// Stand-in for com.smaato.sdk.banner.ad.AutoReloadInterval (Smaato SDK, not on Maven Central): the
// app only turns auto reload off.
package com.smaato.sdk.banner.ad;

public enum AutoReloadInterval {
    DISABLED
}
