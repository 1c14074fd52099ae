/*
 * Gives a vertical panel's block id and its height in pixels.
 */
package com.zallelix.goggbridge.models.other.settings;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.util.Util;

import java.math.BigDecimal;
import java.util.HashMap;

public class VerticalPanelSetting extends Setting {

	public VerticalPanelSetting(HashMap<String, String> attributesMap) {
		super(attributesMap);
	}

	public String getBlock() {
		return Util.blankIfNull(expandKey("block"));
	}
	
	public int getHeight() {
		String height = expandKey("blockHeight");
		int intValue;
		// A trailing % makes the value a share of AppResource's height: "25%" with a height of 800
		// gives 25 × 800 / 100 = 200. Any other value, including null, goes through zeroIfNotValid
		// and scaling, and a non-numeric prefix before % throws NumberFormatException.
		if (height != null && height.endsWith("%")) {
			BigDecimal percent = new BigDecimal(height.substring(0, height.length() - 1));
			intValue = percent.multiply(new BigDecimal(AppResource.getInstance().getHeight())).divide(new BigDecimal(100)).intValue();
		} else {
			intValue = AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(height));
		}
		return intValue;
	}
}
