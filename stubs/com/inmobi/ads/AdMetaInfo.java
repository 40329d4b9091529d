// Stand-in for com.inmobi.ads.AdMetaInfo (InMobi SDK, not on Maven Central): facts about a fetched
// ad; the app only logs it.
package com.inmobi.ads;

public class AdMetaInfo {
}
