/*
 * Base for a primary table. It reads its name and puk from the attribute map through
 * Util.blankIfNull and leaves field storage to subclasses through addField.
 */
package com.zallelix.goggbridge.datasource;

import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;

public abstract class PrimaryTable
{
    protected String mName;
    protected String mPuk;


    public PrimaryTable(HashMap<String, String> attributesMap)
    {
        mName = Util.blankIfNull(attributesMap.get("name"));
        mPuk = Util.blankIfNull(attributesMap.get("puk"));
    }


    /**
     * Subclasses choose the field storage and which Field types they accept.
     */
    public abstract void addField(Field field);


    public String getName()
    {
        return mName;
    }


    public String getPuk()
    {
        return mPuk;
    }

}
