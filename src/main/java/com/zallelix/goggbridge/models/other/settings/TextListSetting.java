/*
 * Gives a text list's item plus optional left and right images from expanded attributes; only the
 * item goes through Util.blankIfNull.
 */
package com.zallelix.goggbridge.models.other.settings;

import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;

public class TextListSetting extends Setting {

	public TextListSetting(HashMap<String, String> attributesMap) {
		super(attributesMap);
	}
	
	public String getItem() {
		return Util.blankIfNull(expandKey("item"));
	}
	
	public String getLeftImage() {
		return expandKey("leftImage");
	}
		
	public String getRightImage() {
		return expandKey("rightImage");
	}
	
}
