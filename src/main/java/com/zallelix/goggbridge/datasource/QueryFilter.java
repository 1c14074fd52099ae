/*
 * Read-only pairing of a DataSourcePath with a criteria string, as returned by
 * QueryMgr.addQueryFilterWithPath; neither value is checked for null.
 */
package com.zallelix.goggbridge.datasource;

import com.zallelix.goggbridge.models.other.DataSourcePath;

public class QueryFilter
{
    private String mCriteria;
    private DataSourcePath mPath;
    

    public QueryFilter(DataSourcePath path, String criteria)
    {
        mPath = path;
        mCriteria = criteria;
    }


    public DataSourcePath getPath()
    {
        return mPath;
    }


    public String getCriteria()
    {
        return mCriteria;
    }
}
