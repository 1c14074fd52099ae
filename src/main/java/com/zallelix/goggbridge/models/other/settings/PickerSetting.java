/*
 * Gives a picker's title, blank when absent, and the data field it lists, parsed from the expanded
 * "field" attribute into a DataSourcePath.
 */
package com.zallelix.goggbridge.models.other.settings;

import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;

public class PickerSetting extends Setting
{
	public PickerSetting(HashMap<String, String> attributesMap)
    {
        super(attributesMap);
    }
	
	public String getTitle()
    {
        return Util.blankIfNull(expandKey("title"));
    }
	
	public DataSourcePath getField()
	{
	    String field = expandKey("field");
        return new DataSourcePath(field);
	}
}
