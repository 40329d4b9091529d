// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK, not on Maven
// Central): a request that carries the keywords the app adds.
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {
    private final Set<String> keywords;

    private AdRequest(Set<String> keywords) {
        this.keywords = Collections.unmodifiableSet(keywords);
    }

    public static class Builder {
        private final Set<String> keywords = new LinkedHashSet<>();

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new LinkedHashSet<>(keywords));
        }
    }
}
