/*
 * A widget image block exposing a single image source.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.util.Util;

public class WidgetImageBlock extends Block{

	@Override
	public String getType() {
		return "androidWidgetImage";
	}

	@Override
	public Class getSettingClass() {
		return null;
	}
	
	public String getImageSource()
	{
		// Trims the source and turns each remaining space into %20, so " my pic.png " becomes
		// "my%20pic.png"; other characters are left as they are.
		return Util.blankIfNull(expandKey("imageSource")).trim().replace(" ", "%20");
	}
}
