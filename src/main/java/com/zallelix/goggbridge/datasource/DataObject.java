package com.zallelix.goggbridge.datasource;

import android.text.TextUtils;

import java.util.HashMap;

/**
 * Row of string properties keyed by name; empty values are never stored, so a lookup returns null
 * for both missing and empty.
 */
public class DataObject
{
    protected HashMap<String, String> mProperties;


    public DataObject()
    {
        mProperties = new HashMap<String, String>();
    }


    public String getObjectForKey(String key)
    {
        return mProperties.get(key);
    }


    /* Blow away key if value is empty.  If we have key <value> entries, we should drop empty values */
    public void setObject(String key, String value)
    {
        if (TextUtils.isEmpty(value))
            mProperties.remove(key);
        else
            mProperties.put(key, value);
    }


    /**
     * Returns the live map, not a copy, so callers' edits change this object.
     */
    public HashMap<String, String> getDataObjectMap()
    {
        return mProperties;
    }

}
