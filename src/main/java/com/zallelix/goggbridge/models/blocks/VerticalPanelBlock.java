/*
 * Describes a vertical panel of type "blockList", configured through VerticalPanelSetting, that
 * reports how many child blocks it holds and whether it scrolls.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.models.other.settings.VerticalPanelSetting;
import com.zallelix.goggbridge.util.Util;

public class VerticalPanelBlock extends Block {

    @Override
    public String getType() {
        return "blockList";
    }

    @Override
    public Class getSettingClass() {
        return VerticalPanelSetting.class;
    }

    public int getBlockCount() {
        // The count comes from the numeric blocks attribute rather than from counting child
        // objects.
        return Util.zeroIfNotValid(expandKey("blocks"));
    }

    public boolean isScrollable() {
        return Util.getBool(expandKey("scrollEnabled"));
    }
}
