// Stand-in for com.google.android.play.core.review.ReviewManager (Play Core in-app review, not on
// Maven Central). There is no Play Store here: requesting a flow succeeds, and launching it shows
// nothing and completes, which is what Play does when it decides not to show the review card.
// The activities flows were launched from are kept, oldest first.
package com.google.android.play.core.review;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
    /** The activities review flows were launched from, oldest first. */
    public static final List<Activity> launchedFrom = new CopyOnWriteArrayList<>();

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(true, new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        launchedFrom.add(activity);
        return new Task<>(true, null);
    }
}
