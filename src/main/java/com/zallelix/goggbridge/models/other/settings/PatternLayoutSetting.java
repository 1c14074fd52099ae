/*
 * Gives the block id for a pattern layout, along with its top and left offsets and its cell width
 * and height. Each of these four dimensions is read from an expanded attribute and converted
 * through AppResource's getScaledDimension.
 */
package com.zallelix.goggbridge.models.other.settings;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;

public class PatternLayoutSetting extends Setting
{
	public PatternLayoutSetting(HashMap<String, String> attributesMap)
    {
        super(attributesMap);
    }
	
	public String getBlock()
    {
        return Util.blankIfNull(expandKey("block"));
    }
	
	public int getTopOffset()
    {
		int scaledDimension = 0;
		String offset = Util.blankIfNull(expandKey("topOffset"));
		
		// A blank value gives 0 without scaling. A non-blank value must be an integer, since
		// Integer.parseInt throws on text such as "12.5" or "10px".
		if (offset.length() != 0)
			scaledDimension = AppResource.getInstance().getScaledDimension(Integer.parseInt(offset));
		
        return scaledDimension;
    }
	
	public int getLeftOffset()
    {
		int scaledDimension = 0;
		String offset = Util.blankIfNull(expandKey("leftOffset"));
		
		if (offset.length() != 0)
			scaledDimension = AppResource.getInstance().getScaledDimension(Integer.parseInt(offset));
		
        return scaledDimension;
    }
	
	public int getWidth()
    {
		int scaledDimension = 0;
		String width = Util.blankIfNull(expandKey("cellWidth"));
		
		// Cell width and height follow the same blank-is-zero rule, reading "cellWidth" and
		// "cellHeight".
		if (width.length() != 0)
			scaledDimension = AppResource.getInstance().getScaledDimension(Integer.parseInt(width));
		
        return scaledDimension;
    }
	
	public int getHeight()
    {
		int scaledDimension = 0;
		String height = Util.blankIfNull(expandKey("cellHeight"));
		
		if (height.length() != 0)
			scaledDimension = AppResource.getInstance().getScaledDimension(Integer.parseInt(height));
		
        return scaledDimension;
    }
}
