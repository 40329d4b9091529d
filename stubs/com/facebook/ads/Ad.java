// Stand-in for com.facebook.ads.Ad (Meta Audience Network SDK, not on Maven Central): the ad a
// listener callback is about.
package com.facebook.ads;

public interface Ad {
}
