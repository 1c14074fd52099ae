/*
 * Base for a data source built from an attribute map. Type, id and name are read from the "type",
 * "id" and "name" keys through Util.blankIfNull. Subclasses hold the primary tables and hand out
 * one query manager per table name. Callers register tables with addPrimaryTable before asking for
 * managers by name.
 */
package com.zallelix.goggbridge.datasource;

import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public abstract class DataSource
{
    protected String mType;
    protected String mDataSourceID;
    protected String mName;


    /* Constructors */
    public DataSource(HashMap<String, String> attributesMap)
    {
        mType = Util.blankIfNull(attributesMap.get("type"));
        mDataSourceID = Util.blankIfNull(attributesMap.get("id"));
        mName = Util.blankIfNull(attributesMap.get("name"));
    }


    /* Getters */
    public String getType()
    {
        return mType;
    }


    public String getDataSourceID()
    {
        return mDataSourceID;
    }


    public String getName()
    {
        return mName;
    }


    /* Public methods */
    public abstract void addPrimaryTable(PrimaryTable primaryTable);

    public abstract Set<String> getPrimaryTableNames();

    /**
     * Subclasses decide what an unregistered table name returns.
     */
    public abstract QueryMgr getQueryMgrWithTableName(String tableName);

    public abstract List<QueryMgr> getAllQueryMgrs();
}
