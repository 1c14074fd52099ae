/*
 * Exposes a dialog's expanded "caption" attribute without substituting a blank for a missing
 * value.
 */
package com.zallelix.goggbridge.models.other.settings;

import java.util.HashMap;

public class DialogSetting extends Setting
{
	public DialogSetting(HashMap<String, String> attributesMap)
    {
        super(attributesMap);
    }
	
	public String getCaption()
    {
        return expandKey("caption");
    }
}
