/*
 * Exposes an action sheet's expanded "caption" attribute, passed through without the blank
 * substitution that other getters apply.
 */
package com.zallelix.goggbridge.models.other.settings;

import java.util.HashMap;

public class ActionSheetSetting extends Setting
{
	public ActionSheetSetting(HashMap<String, String> attributesMap)
    {
        super(attributesMap);
    }
	
	public String getCaption()
    {
        return expandKey("caption");
    }
}
