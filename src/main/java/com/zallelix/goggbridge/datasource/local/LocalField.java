package com.zallelix.goggbridge.datasource.local;

import com.zallelix.goggbridge.datasource.Field;

import java.util.HashMap;

/**
 * A Field that adds nothing; its name and tag flag come from Field's constructor.
 */
public class LocalField extends Field
{
    /* Constructors */
    public LocalField(HashMap<String, String> attributesMap)
    {
        super(attributesMap);
    }
}
