package com.zallelix.goggbridge.util;

import android.view.Gravity;

public class GraphicUtils {

    public enum RelativePosition {
        TOPLEFT, TOPRIGHT, BOTTOMLEFT, BOTTOMRIGHT, LEFT, RIGHT, TOP, BOTTOM, UNKNOWN
    };

    /**
     * Determines the gravity for an image from its anchors. An anchor of -1 or less counts as unset.
     *
     * @param left
     *        The left anchor
     * @param top
     *        The top anchor
     * @param right
     *        The right anchor
     * @param bottom
     *        The bottom anchor
     * @return Gravity constant, which is a combination of {@link Gravity#LEFT}, {@link Gravity#RIGHT}, {@link Gravity#CENTER_HORIZONTAL} and {@link Gravity#TOP},
     *         {@link Gravity#CENTER_VERTICAL}, {@link Gravity#BOTTOM}
     */
    public static int getGravity(int left, int top, int right, int bottom) {
        // Zero counts as set; only negative anchors mean absent.
        boolean isLeft = left > -1;
        boolean isTop = top > -1;
        boolean isRight = right > -1;
        boolean isBottom = bottom > -1;

        // Left wins over right when both are set, and top wins over bottom. With neither set, that
        // axis is centred.
        int rv = isLeft ? Gravity.LEFT : isRight ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL;
        rv |= isTop ? Gravity.TOP : isBottom ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL;

        return rv;
    }
}
