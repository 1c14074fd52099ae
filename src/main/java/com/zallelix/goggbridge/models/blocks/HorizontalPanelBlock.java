/*
 * Describes a horizontal panel block: how many child blocks it holds, and how they are aligned,
 * expressed as Android Gravity flags.
 */
package com.zallelix.goggbridge.models.blocks;

import android.view.Gravity;

import com.zallelix.goggbridge.models.other.settings.HorizontalPanelSetting;
import com.zallelix.goggbridge.util.Util;

public class HorizontalPanelBlock extends Block {

    @Override
    public String getType() {
        return "horizontalPanel";
    }

    @Override
    public Class getSettingClass() {
        return HorizontalPanelSetting.class;
    }

    public int getBlockCount() {
        return Util.zeroIfNotValid(expandKey("blocks"));
    }

    public int getHorizontalAlignment() {
        String gravity = expandKey("alignment");
        // Matching is case-sensitive: null or "Center" gives center-top and "Left" gives top-left.
        // Any other text, even "center" or "left", falls through to top-right.
        if (gravity == null || gravity.equals("Center")) {
            return Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        } else if (gravity.equals("Left")) {
            return Gravity.TOP | Gravity.LEFT;
        } else {
            return Gravity.RIGHT | Gravity.TOP;
        }
    }

}
