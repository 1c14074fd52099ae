/*
 * Adds row id access over the "rowid" key. setRowID puts the value directly, so, unlike setObject,
 * an empty id stays stored.
 */
package com.zallelix.goggbridge.datasource.local;

import com.zallelix.goggbridge.datasource.DataObject;

public class LocalDataObject extends DataObject
{
    public String getRowID()
    {
        return mProperties.get("rowid");
    }


    public void setRowID(String rowID)
    {
        mProperties.put("rowid", rowID);
    }
}
