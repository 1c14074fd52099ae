/*
 * Holds a field's name and tag flag, both read from an attribute map at construction, for
 * subclasses to build on.
 */
package com.zallelix.goggbridge.datasource;

import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;

public abstract class Field
{
    /**
     * Attribute key whose value Util.getBool turns into mIsTag.
     */
    protected static final String TAG = "tag";


    protected boolean mIsTag;
    protected String mName;


    public Field(HashMap<String, String> attributesMap)
    {
        // Unlike the other base classes, the name is not passed through Util.blankIfNull, so a
        // missing "name" stays null.
        mName = attributesMap.get("name");
        mIsTag = Util.getBool(attributesMap.get(TAG));

    }


    public String getName()
    {
        return mName;
    }


    public boolean isTag()
    {
        return mIsTag;
    }
}
