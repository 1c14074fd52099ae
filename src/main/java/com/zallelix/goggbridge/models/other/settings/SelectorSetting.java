/*
 * Gives a selector's expanded "matchValue" and "block" attributes, each blank when absent.
 */
package com.zallelix.goggbridge.models.other.settings;

import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;

public class SelectorSetting extends Setting
{
	public SelectorSetting(HashMap<String, String> attributesMap)
    {
        super(attributesMap);
    }
	
	public String getMatchValue()
    {
        return Util.blankIfNull(expandKey("matchValue"));
    }
	
	public String getBlockID()
    {
        return Util.blankIfNull(expandKey("block"));
    }
}
