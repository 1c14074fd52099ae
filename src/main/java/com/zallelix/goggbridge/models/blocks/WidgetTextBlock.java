/*
 * A widget text block of type "androidWidgetText" whose only attribute is its text, read from the
 * text key.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.util.Util;

public class WidgetTextBlock extends Block {

	@Override
	public String getType() {
		return "androidWidgetText";
	}

	@Override
	public Class getSettingClass() {
		return null;
	}
	
	public String getText()
	{
		return Util.blankIfNull(expandKey("text"));
	}
}
