/*
 * Reads a toolbar entry's icon from the image key and its caption, both expanded and passed
 * through Util.blankIfNull.
 */
package com.zallelix.goggbridge.models.other.settings;

import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;

public class ToolBarSetting extends Setting {

	public ToolBarSetting(HashMap<String, String> attributesMap) {
		super(attributesMap);
	}
	public String getIcon() {
		return Util.blankIfNull(expandKey("image"));
	}
	
	public String getCaption() {
		return Util.blankIfNull(expandKey("caption"));
	}
}
