/*
 * Describes a sizer that names its parent block by id and supplies a width.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.util.Util;

public class VerticalSizerBlock extends Block {

	@Override
	public String getType() {
		return "verticalSizer";
	}

	@Override
	public Class getSettingClass() {
		return null;
	}
	
	public String getParentBlockId()
	{
		return Util.blankIfNull(expandKey("parentBlock"));
	}
	
	public int getWidth()
	{
		// The width attribute is read as an integer and scaled through AppResource, the same
		// scaling the title bar uses for its height.
		return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("width")));
	}

}
