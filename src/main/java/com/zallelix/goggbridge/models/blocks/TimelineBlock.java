/*
 * Timeline block model: getters give scaled inner margins, a data source, and event marker images
 * with crop and gravity. They also give a start and end year, a major tick interval and colour,
 * and the time label font and position as strings. Only the inner margins are scaled through
 * AppResource; years and tick interval stay plain ints.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.settings.TimelineSetting;
import com.zallelix.goggbridge.util.Util;

/**
 * Structure for the following block types within the BlockView
 *   Timeline
 */
public class TimelineBlock extends Block {

    @Override
    public String getType() {
        return "timeline";
    }

    @Override
    public Class getSettingClass() {
        return TimelineSetting.class;
    }

	public int getInnerMarginLeft() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("innerMarginLeft")));
	}
	
	public int getInnerMarginRight() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("innerMarginRight")));
	}
	
	public DataSourcePath getDataSource() {
		return new DataSourcePath(expandKey("dataSource"));
	}
	
	public String getEventMarker() {
		return Util.blankIfNull(expandKey("eventMarker"));
	}
	
	public String getEventRangeMarkerGravity() {
        return Util.blankIfNull(expandKey("eventRangeMarkerGravity"));
	}
	
	/**
	 * Reads the eventRangeMarkerCrop attribute, the same key family as getEventRangeMarkerGravity.
	 */
	public String getEventMarkerCrop() {
        return Util.blankIfNull(expandKey("eventRangeMarkerCrop"));
	}
	
	public String getEventRangeMarker() {
		return Util.blankIfNull(expandKey("eventRangeMarker"));
	}
	
	public int getStartYear() {
		return Util.zeroIfNotValid(Util.blankIfNull(expandKey("startYear")));
	}
	
	public int getEndYear() {
		return Util.zeroIfNotValid(Util.blankIfNull(expandKey("endYear")));
	}
	
	public int getMajorTickInterval() {
		return Util.zeroIfNotValid(expandKey("majorTickInterval"));
	}
	
	public int getMajorTickColor() {
		return Util.parseColor(expandKey("majorTickColor"));
	}
	
	/**
	 * The label font is returned as a plain string, not as the FontSpec the text blocks build.
	 */
	public String getTimeLabelFont() {
		return Util.blankIfNull(expandKey("timeLabelFont"));
	}
	
	public String getTimeLabelPosition() {
		return Util.blankIfNull(expandKey("timeLabelPosition"));
	}
	
}
