/*
 * A ListSetting whose HTML flag is always on, whatever the "isHtmlEnabled" attribute says.
 */
package com.zallelix.goggbridge.models.other.settings;

import java.util.HashMap;

public class ListHtmlSetting extends ListSetting
{
	public ListHtmlSetting(HashMap<String, String> attributesMap)
    {
        super(attributesMap);
    }
	
	@Override
	public boolean isHtmlEnabled()
    {
        return true;
    }
}
