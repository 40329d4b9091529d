// Stand-in for com.github.amlcurran.showcaseview.targets.Target (ShowcaseView library, not on Maven
// Central): the point on screen a tip points at.
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

public interface Target {
    Point getPoint();
}
