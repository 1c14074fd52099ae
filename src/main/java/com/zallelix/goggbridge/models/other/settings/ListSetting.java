/*
 * Reads list display options from expanded attributes: the item, a FontSpec built from "font", a
 * line limit, and flags for creating links and enabling HTML.
 */
package com.zallelix.goggbridge.models.other.settings;

import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;

public class ListSetting extends Setting {
    public ListSetting(HashMap<String, String> attributesMap) {
        super(attributesMap);
    }

    public String getItem() {
        return Util.blankIfNull(expandKey("item"));
    }

    public FontSpec getFontSpec() {
        return new FontSpec(expandKey("font"));
    }

    public int getMaxLines() {
        // The limit never drops below 1, so a value of 0 or less gives one line.
        return Math.max(Util.zeroIfNotValid(expandKey("maxLines")), 1);
    }

    public boolean createLinks() {
        return Util.getBool(expandKey("createLinks"));
    }

    public boolean isHtmlEnabled() {
        return Util.getBool(expandKey("isHtmlEnabled"));
    }
}
