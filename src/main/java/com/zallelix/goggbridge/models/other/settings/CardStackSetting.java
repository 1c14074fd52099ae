/*
 * Holds card stack attributes and adds no accessors beyond those of Setting.
 */
package com.zallelix.goggbridge.models.other.settings;

import java.util.HashMap;

public class CardStackSetting extends Setting
{
    public CardStackSetting(HashMap<String, String> attributesMap)
    {
        super(attributesMap);
    }    
}
