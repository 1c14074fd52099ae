/*
 * A video block of type "video2" that, unlike its parent, reads maximize button visibility,
 * controls background colour and full screen height from attributes.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.util.Util;

public class VideoEmbeddedBlock extends VideoBlock {

    @Override
    public String getType() {
        return "video2";
    }

    @Override
    public boolean hideMaximizeButton() {
        return Util.getBool(expandKey("hideMaximizeButton"));
    }

    public int getControlsBackgroundColor() {
        return Util.parseColor(expandKey("controlsBackgroundColor"));
    }

    public int getFullScreenVideoHeight() {
        return Util.zeroIfNotValid(expandKey("fullScreenVideoHeight"));
    }
}
