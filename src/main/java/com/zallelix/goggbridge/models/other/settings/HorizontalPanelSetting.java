/*
 * Gives a horizontal panel's expanded "block" id, blank when absent, and its width as
 * Util.getWidth derives it from the expanded "width" attribute.
 */
package com.zallelix.goggbridge.models.other.settings;

import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;

public class HorizontalPanelSetting extends Setting {
    public HorizontalPanelSetting(HashMap<String, String> attributesMap) {
        super(attributesMap);
    }

    public String getBlock() {
        return Util.blankIfNull(expandKey("block"));
    }

    public int getWidth() {
        return Util.getWidth(expandKey("width"));
    }
}
