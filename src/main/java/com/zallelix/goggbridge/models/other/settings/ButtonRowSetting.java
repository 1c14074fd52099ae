/*
 * Wraps button row attributes; getImage yields the expanded "image" attribute, or a blank string
 * when it is absent.
 */
package com.zallelix.goggbridge.models.other.settings;

import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;

public class ButtonRowSetting extends Setting
{
	public ButtonRowSetting(HashMap<String, String> attributesMap)
    {
        super(attributesMap);
    }
	
	public String getImage()
    {
        return Util.blankIfNull(expandKey("image"));
    }
}
