/*
 * Reads a tabbed container's block id and label from expanded attributes; only the block id goes
 * through Util.blankIfNull.
 */
package com.zallelix.goggbridge.models.other.settings;

import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;

public class TabbedContainerSetting extends Setting {

	public TabbedContainerSetting(HashMap<String, String> attributesMap) {
		super(attributesMap);
	}
	
	public String getBlockID() {
		return Util.blankIfNull(expandKey("block"));
	}
	
	public String getLabel() {
		return expandKey("label");
	}
}
