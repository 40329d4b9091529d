// Stand-in for com.github.amlcurran.showcaseview.OnShowcaseEventListener (ShowcaseView library, not
// on Maven Central): told when a tip is shown and hidden, and of touches it blocks.
package com.github.amlcurran.showcaseview;

import android.view.MotionEvent;

public interface OnShowcaseEventListener {
    void onShowcaseViewHide(ShowcaseView showcaseView);

    void onShowcaseViewDidHide(ShowcaseView showcaseView);

    void onShowcaseViewShow(ShowcaseView showcaseView);

    void onShowcaseViewTouchBlocked(MotionEvent motionEvent);
}
