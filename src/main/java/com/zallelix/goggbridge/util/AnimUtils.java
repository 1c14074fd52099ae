/*
 * Maps a transition type string to an animation resource id, with -1 meaning no animation. The
 * one-argument widget method takes the direction from whether the type ends with "Left" and passes
 * it to the two-argument overload, which picks the animation from the type's prefix.
 */
package com.zallelix.goggbridge.util;

import com.zallelix.goggbridge.R;

/**
 * A utility class for handling animation based on the transition type.
 */
public class AnimUtils {

  public static final String TRANSITION_NONE = "none";

  public static final String TRANSITION_SLIDE = "slide";

  public static final String TRANSITION_PUSH = "push";

  public static final String TRANSITION_REVEAL = "reveal";

  public static final String TRANSITION_FADE = "fade";

  public static final String TRANSITION_LEFT = "Left";

  public static final String TRANSITION_RIGHT = "Right";

  public static final String TRANSITION_TOP = "Top";

  public static final String TRANSITION_BOTTOM = "Bottom";

  /**
   * Returns -1 for null or "none" and 0 for every other type.
   */
  public static int getTransitionResId(String transitionType) {
    int animResId = 0;
    if (transitionType == null || TRANSITION_NONE.equals(transitionType))
      animResId = -1;
    return animResId;
  }

  public static int getWidgetTransitionResId(String transitionType) {
    if (transitionType == null || TRANSITION_NONE.equals(transitionType)) {
      return -1;
    }
    // For example, "slideLeft" ends with "Left" and gives slide_in_left, while "slideRight" gives
    // slide_in_right.
    return transitionType.endsWith(TRANSITION_LEFT) ? getWidgetTransitionResId(transitionType, true) : getWidgetTransitionResId(
        transitionType, false);
  }

  /**
   * Prefixes are tested in order, and a type matching none of them returns 0. Reveal and fade give
   * fade_out when isFromLeft is true and fade_in otherwise.
   */
  public static int getWidgetTransitionResId(String transitionType, boolean isFromLeft) {
    int animResId = 0;
    if (transitionType == null || TRANSITION_NONE.equals(transitionType)) {
      animResId = -1;
    } else if (transitionType.startsWith(TRANSITION_SLIDE)) {
      animResId = isFromLeft ? R.anim.slide_in_left : R.anim.slide_in_right;
    } else if (transitionType.startsWith(TRANSITION_PUSH)) {
      animResId = isFromLeft ? R.anim.slide_in_left : R.anim.slide_in_right;
    } else if (transitionType.startsWith(TRANSITION_REVEAL)) {
      animResId = isFromLeft ? android.R.anim.fade_out : android.R.anim.fade_in;
    } else if (transitionType.startsWith(TRANSITION_FADE)) {
      animResId = isFromLeft ? android.R.anim.fade_out : android.R.anim.fade_in;
    }
    return animResId;
  }

}
