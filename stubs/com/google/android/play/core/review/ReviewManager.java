// Stand-in for com.google.android.play.core.review.ReviewManager (Play Core in-app review, not on
// Maven Central). There is no Play Store here: requesting a flow succeeds, and launching it shows
// nothing and completes, which is what Play does when it decides not to show the review card.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(true, new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return new Task<>(true, null);
    }
}
