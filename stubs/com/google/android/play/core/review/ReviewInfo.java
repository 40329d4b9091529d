// Stand-in for com.google.android.play.core.review.ReviewInfo (Play Core in-app review, not on
// Maven Central): the token for one review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
    ReviewInfo() {
    }
}
