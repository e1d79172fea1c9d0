/*
 * Stand-in for PunchHoleCoachMarkBuilder (com.swiftkey.touchtype, the app's own variant of
 * the coach-mark library): the settings of a PunchHoleCoachMark. The callers set them
 * either through the public fields or through the chained setters of the same names.
 */
package com.swiftkey.touchtype;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PunchHoleCoachMarkBuilder {
    public final Activity activity;
    public final RelativeLayout anchor;//the coach mark is drawn inside this layout
    public final TextView content;//text shown beside the hole
    public View targetView;//view seen through the hole
    public long timeout;//ms until the coach mark hides itself, 0 = until dismissed
    public int punchHolePadding;//px between the target view and the edge of the hole
    public int animationStyle;//style with android:windowEnterAnimation, 0 = none

    public PunchHoleCoachMarkBuilder(Activity activity, RelativeLayout anchor, TextView content) {
        this.activity = activity;
        this.anchor = anchor;
        this.content = content;
    }

    public PunchHoleCoachMarkBuilder targetView(View targetView) {
        this.targetView = targetView;
        return this;
    }

    public PunchHoleCoachMarkBuilder timeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public PunchHoleCoachMarkBuilder punchHolePadding(int punchHolePadding) {
        this.punchHolePadding = punchHolePadding;
        return this;
    }

    public PunchHoleCoachMarkBuilder animationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
        return this;
    }
}
