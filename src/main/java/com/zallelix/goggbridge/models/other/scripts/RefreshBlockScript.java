package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.util.AnimUtils;
import com.zallelix.goggbridge.util.Util;

/**
 *	 A Script object that represents an action to refresh a block and rerun the queries
 */
public class RefreshBlockScript extends Script {

    public String getType() {
        return "block_refresh";
    }

    @Override
    public boolean exec(Activity context, View view) {
        Animation inAnimation = null;
        int id = getTransition();
        // A non-positive resource id means no animation, and the block refreshes without a
        // transition.
        if (id > 0) {
            inAnimation = AnimationUtils.loadAnimation(context, id);
            int duration = getDuration();
            // A duration of zero or less keeps the animation's own duration.
            if (duration > 0)
                inAnimation.setDuration(duration);
        }
        ((AppViewControllerActivity) context).refreshBlock(getBlockId(), inAnimation);
        return true;
    }

    private String getBlockId() {
        return Util.blankIfNull(expandKey("block"));
    }

    /** Returns the transition type for this script. Should match Widget type */
    private int getTransition() {
        // The value should match the transition names used by widgets.
        return AnimUtils.getWidgetTransitionResId(Util.blankIfNull(expandKey("transition")));
    }

    /** Returns the time duration for how long the transition should be */
    private int getDuration() {
        // Invalid or missing values become zero, which keeps the default duration.
        return Util.zeroIfNotValid(expandKey("duration"));
    }
}
