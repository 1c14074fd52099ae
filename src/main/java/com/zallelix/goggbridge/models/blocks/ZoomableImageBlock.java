/*
 * Describes a zoomable image: its source, maximum zoom, top alignment and whether zoom controls
 * are hidden.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.util.Util;

public class ZoomableImageBlock extends Block {

	@Override
	public String getType() {
		return "zoomableImage";
	}

	@Override
	public Class getSettingClass() {
		return null;
	}
	
	public String getImageSource()
	{
		return Util.blankIfNull(expandKey("imageSource"));
	}
	
	public int getMaximumScale()
	{
		int value = Util.zeroIfNotValid(expandKey("maximumScale"));
		// A maximum scale read as zero falls back to 5, while "3" gives 3.
		return (value == 0) ? 5 : value;
	}
	
	public boolean isAlignTop()
	{
		// The match ignores case, so "TOP" also aligns to the top; any other value does not.
		return Util.blankIfNull(expandKey("alignment")).equalsIgnoreCase("top");
	}
	
	public boolean hideZoomControls()
	{
		return Util.getBool(expandKey("hideZoomControls"));
	}
}
