/*
 * Exposes a tab bar item's image, selected image and text label, each expanded from its own
 * attribute key without blank substitution.
 */
package com.zallelix.goggbridge.models.other.settings;

import java.util.HashMap;

public class TabBarSetting extends Setting {
	
	public TabBarSetting(HashMap<String, String> attributesMap) {
		super(attributesMap);
	}

	public String getImage() {
		return expandKey("image");
	}

	public String getSelectedImage() {
		return expandKey("selectedImage");
	}

	public String getTextLabel() {
		return expandKey("textLabel");
	}
}
