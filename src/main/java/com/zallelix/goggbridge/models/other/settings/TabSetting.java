/*
 * Keeps the TabBarSetting getters but reads them from icon, iconSelected and caption, so code
 * holding a TabBarSetting receives these values.
 */
package com.zallelix.goggbridge.models.other.settings;

import java.util.HashMap;

public class TabSetting extends TabBarSetting {
	
	public TabSetting(HashMap<String, String> attributesMap) {
		super(attributesMap);
	}

	@Override
	public String getImage() {
		return expandKey("icon");
	}

	@Override
	public String getSelectedImage() {
		return expandKey("iconSelected");
	}

	@Override
	public String getTextLabel() {
		return expandKey("caption");
	}
}
