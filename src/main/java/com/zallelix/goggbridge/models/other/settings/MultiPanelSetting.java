/*
 * Gives the panel id and the pixel width for one panel of a multi-panel layout.
 */
package com.zallelix.goggbridge.models.other.settings;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.util.Util;

import java.math.BigDecimal;
import java.util.HashMap;

public class MultiPanelSetting extends Setting
{
	public MultiPanelSetting(HashMap<String, String> attributesMap)
    {
        super(attributesMap);
    }
	
	public int getWidth()
    {
		String width = expandKey("width");
		int scaledWidth = 0;
		// A value ending in "%" is taken as a share of AppResource's width and truncated; for
		// example, "33.3%" of 1080 gives 359.64, returned as 359. Any other value is taken as a
		// number and passed through getScaledDimension.
		if (width != null && width.endsWith("%"))
		{
			String percent = width.substring(0, width.length() - 1);
			BigDecimal percentWidth = new BigDecimal(percent);
			
			BigDecimal screenWidth = new BigDecimal(AppResource.getInstance().getWidth());
			
			scaledWidth = percentWidth.multiply(screenWidth).divide(new BigDecimal(100)).intValue();
		}
		else
		{
			scaledWidth = AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(width));
		}
		
        return scaledWidth;
    }
	
	public String getPanelId()
    {
        return Util.blankIfNull(expandKey("panel"));
    }
}
