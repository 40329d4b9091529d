// Stand-in for com.google.android.play.core.review.ReviewManagerFactory (Play Core in-app review,
// not on Maven Central).
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {
    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
