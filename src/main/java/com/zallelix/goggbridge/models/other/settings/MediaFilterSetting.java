/*
 * Names the column a media filter matches on and the variable holding the value to match, with the
 * variable blank when absent.
 */
package com.zallelix.goggbridge.models.other.settings;

import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;

public class MediaFilterSetting extends Setting
{
    public MediaFilterSetting(HashMap<String, String> attributesMap)
    {
        super(attributesMap);
    }
    
    public String getColumnName()
    {
        // Unlike the other getters, this reads "column" unexpanded and lets DataSourcePath pick
        // out the column part.
        String column = attributesMap.get("column");
        return new DataSourcePath(column).getColumn();
    }
    
    public String getColumnValueVariable()
    {
        return Util.blankIfNull(expandKey("variable"));
    }
}
