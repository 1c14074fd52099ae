/*
 * Pattern layout block model: getters turn attributes into layout choices. These cover direction
 * and centering, an empty-result message with its font, a trailing "more" image with its crop and
 * gravity, and the first block with its scaled extent. getSettingClass ties the block to
 * PatternLayoutSetting.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.models.other.settings.PatternLayoutSetting;
import com.zallelix.goggbridge.util.Util;

/**
 * Structure for the following block types within the BlockView
 *   Pattern Layout
 */
public class PatternLayoutBlock extends Block {

	@Override
	public String getType() {
		return "patternLayout";
	}

	@Override
	public Class getSettingClass() {
		return PatternLayoutSetting.class;
	}

    public DataSourcePath getDataSource() {
        return new DataSourcePath(expandKey("dataSource"));
    }

    /**
     * Returns the raw stored dataSource string, while getDataSource builds a DataSourcePath from
     * the expanded value.
     */
    public String getDataSourceString() {
        return mAttributesMap.get("dataSource");
    }

    /**
     * The match is case-insensitive, so "Vertical" and "VERTICAL" both count; an absent value is
     * blanked first and gives false.
     */
    public boolean isVerticalLayout() {
        return Util.blankIfNull(expandKey("layoutDirection")).equalsIgnoreCase("vertical");
    }

    public String getEmptyResultText() {
        return Util.blankIfNull(expandKey("emptyResultText"));
    }

    /**
     * Gives null when expandKey returns null, so callers must check before using the font.
     */
    public FontSpec getEmptyResultFontSpec() {
        String font = expandKey("emptyResultFont");
        return font != null ? new FontSpec(font) : null;
    }

    public String getMoreItemImage() {
        return expandKey("moreItemImage");
    }

    public String getMoreItemImageCrop() {
        return expandKey("moreItemImageCrop");
    }

    public String getMoreItemImageGravity() {
        return expandKey("moreItemImageGravity");
    }

    public String getFirstBlockID() {
        return expandKey("firstBlock");
    }

    public boolean isCentered() {
        return Util.getBool(expandKey("center"));
    }

    /**
     * The attribute is converted to an int first and only then scaled through AppResource.
     */
    public int getFirstBlockExtent() {
        return AppResource.getInstance().getScaledDimension(
            Util.zeroIfNotValid(expandKey("firstBlockExtent")));
    }

}
