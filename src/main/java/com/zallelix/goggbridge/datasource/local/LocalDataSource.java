/*
 * Local data source backed by a database file named after the data source id. Tables are
 * registered by name, and getQueryMgrWithTableName creates and caches one LocalQueryMgr per
 * registered table. openDatabase must run before the metadata or database getters are useful: it
 * opens the database, copies the __meta_data key/value rows into mMetadata, then runs any launch
 * SQL stored there. The date getters derive deadlines from those metadata values, and callers set
 * and read the two status fields.
 */
package com.zallelix.goggbridge.datasource.local;

import android.database.Cursor;
import android.util.Log;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.Database.Database;
import com.zallelix.goggbridge.datasource.DataSource;
import com.zallelix.goggbridge.datasource.PrimaryTable;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.util.Constants;
import com.zallelix.goggbridge.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.impl.cookie.DateUtils;

public class LocalDataSource extends DataSource
{
    private static final String CLASSTAG = LocalDataSource.class.getSimpleName();


    public static Formatter DATE_FORMATTER;


    private HashMap<String, LocalPrimaryTable> mPrimaryTablesByName;
    /**
     * Filled only for table names found in mPrimaryTablesByName; getAllQueryMgrs returns just
     * these.
     */
    private HashMap<String, LocalQueryMgr> mQueryMgrsByPrimaryTableName;

    private Database mDatabase;
    private String mMetaUrl;
    /**
     * Copy of the __meta_data table, rebuilt by loadMetadata on every openDatabase.
     */
    private HashMap<String, String> mMetadata;
    private DataSourceUpdateStatus mUpdateStatus;
    private DataSourceUpdateStatus mSqlUpdateStatus;


    /* Constructors */
    public LocalDataSource(HashMap<String, String> attributeMap)
    {
        super(attributeMap);

        mPrimaryTablesByName = new HashMap<String, LocalPrimaryTable>();
        mMetaUrl = attributeMap.get("metaUrl");
        mMetadata = new HashMap<String, String>();
        mQueryMgrsByPrimaryTableName = new HashMap<String, LocalQueryMgr>();
        mUpdateStatus = DataSourceUpdateStatus.NONE;
        mSqlUpdateStatus = DataSourceUpdateStatus.NONE;
    }


    /* Database methods */
    public void openDatabase()
    {
        // The first call creates the Database. Later calls close it and reopen the same object, so
        // metadata is reloaded and launch SQL runs again.
        if (mDatabase == null)
        {
            mDatabase = new Database(getDatabasePath());
            if (LogMgr.isLoggable(Log.DEBUG))
                LogMgr.debug(CLASSTAG, "Database created: " + getName());
        }
        else
        {
            mDatabase.close();
        }

        mDatabase.open();

        // Metadata must load first, because executeLaunchSql reads its launchSql entry.
        loadMetadata();
        executeLaunchSql();
    }


    public void closeDatabase()
    {
        if (mDatabase != null)
            mDatabase.close();

        // Nulling the field makes the next openDatabase build a new Database instead of reopening
        // this one.
        mDatabase = null;
    }


    public String getDatabasePath()
    {
        // For id "abc" the file is abc.db under the documents app path.
        return AppResource.getDocumentsAppPathForFile(mDataSourceID + ".db");
    }


    /* Getters */
    public Set<String> getPrimaryTableNames()
    {
        return this.mPrimaryTablesByName.keySet();
    }

    
    /* Public methods */
    public void addPrimaryTable(PrimaryTable primaryTable)
    {
        // The cast throws ClassCastException for a non-local table. A table with the same name
        // replaces the earlier one, but an already cached query manager for that name is kept.
        this.mPrimaryTablesByName.put(primaryTable.getName(), (LocalPrimaryTable) primaryTable);
    }

    
    public QueryMgr getQueryMgrWithTableName(String tableName)
    {
        LocalQueryMgr queryMgr = mQueryMgrsByPrimaryTableName.get(tableName);
        if (queryMgr == null)
        {
            // Cache
            LocalPrimaryTable primaryTable = mPrimaryTablesByName.get(tableName);
            // An unknown name is logged and gets a new manager over an empty LocalDataSource and
            // LocalPrimaryTable. That manager is not cached, so every such call builds another.
            if (primaryTable == null)
            {
                LogMgr.error(CLASSTAG, "Primary Table not valid: Table: " + tableName + " Datasource ID: " + mDataSourceID);
                queryMgr = new LocalQueryMgr(new LocalDataSource(new HashMap<String, String>()), new LocalPrimaryTable(new HashMap<String, String>()));
            }
            else
            {
                queryMgr = new LocalQueryMgr(this, primaryTable);
                // The manager is cached under the table's own name, so later calls with that name
                // return it.
                mQueryMgrsByPrimaryTableName.put(primaryTable.getName(), queryMgr);
            }
        }

        return queryMgr;
    }


    public List<QueryMgr> getAllQueryMgrs()
    {
        return new ArrayList<QueryMgr>(this.mQueryMgrsByPrimaryTableName.values());
    }


    public String getUpdateUrl()
    {
        return Util.blankIfNull(mMetadata.get("updateUrl"));
    }


    public Date getCreatedAtDate()
    {
        String str = mMetadata.get("createdAt");
        // A missing key gives null; otherwise the string is passed to Util.parseDate.
        return str == null ? null : Util.parseDate(str);
    }


    public Date getUpdatedAtDate()
    {
        String str = mMetadata.get("updatedAt");
        return str == null ? null : Util.parseDate(str);
    }


    /**
     * Adds the checkAfter hour count to createdAt; created at 10:00 with "6" gives 16:00, and "30"
     * rolls into the next day. It returns null if either value is missing, and a non-integer
     * string throws NumberFormatException.
     */
    public Date getCheckAfterDate()
    {
        Date updateTs = this.getCreatedAtDate();
        String hoursStr = this.mMetadata.get("checkAfter");

        Date retDate = null;

        if (updateTs != null && hoursStr != null)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(updateTs);
            calendar.add(Calendar.HOUR, Integer.parseInt(hoursStr));
            retDate = calendar.getTime();
        }

        return retDate;
    }


    /**
     * Same arithmetic with the refuseAfter hours, also counted from createdAt.
     */
    public Date getRefuseAfterDate()
    {
        Date updateTs = this.getCreatedAtDate();
        String hoursStr = this.mMetadata.get("refuseAfter");

        Date retDate = null;

        if (updateTs != null && hoursStr != null)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(updateTs);
            calendar.add(Calendar.HOUR, Integer.parseInt(hoursStr));
            retDate = calendar.getTime();
        }

        return retDate;
    }


    /**
     * Counts updateAfter hours from updatedAt instead, so updateUpdatedAtDate pushes this deadline
     * forward.
     */
    public Date getUpdateAfterDate()
    {
        Date updateTs = this.getUpdatedAtDate();
        String hoursStr = this.mMetadata.get("updateAfter");

        Date retDate = null;

        if (updateTs != null && hoursStr != null)
        {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(updateTs);
            calendar.add(Calendar.HOUR, Integer.parseInt(hoursStr));
            retDate = calendar.getTime();
        }

        return retDate;
    }


    public void updateUpdatedAtDate()
    {
        // Writes the current time to the stored row and to the in-memory copy, so the date getters
        // see it without a reload. mDatabase must be open, or this throws NullPointerException.
        String updateDate = DateUtils.formatDate(Calendar.getInstance().getTime(), Constants.METADATA_DATE_FORMATS[0]);
        String sql = "update __meta_data set value = '" + updateDate + "' where key = 'updatedAt'";
        mDatabase.executeSQL(sql);
        mMetadata.put("updatedAt", updateDate);
    }


    private void loadMetadata()
    {
        // Clearing first drops keys no longer in the table; if the query returns null, the map
        // stays empty.
        this.mMetadata.clear();

        String sql = "Select key, value From __meta_data";
        Cursor cursor = this.mDatabase.executeQuery(sql);

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String key = cursor.getString(0);
                String value = cursor.getString(1);
                mMetadata.put(key, value);
            }
            cursor.close();
        }
    }


    private void executeLaunchSql()
    {
        String launchSqlKey = "launchSql";
        String launchSql = this.mMetadata.get(launchSqlKey);

        if (launchSql != null && launchSql.length() > 0)
        {
            // $DBDIR$ becomes the documents directory, and each line is executed as a separate
            // statement, so no statement may span lines.
            String modifiedSql = launchSql.replace("$DBDIR$", AppResource.getDocumentsAppDir());
            String[] statements = modifiedSql.split("\n");

            for (String sql : statements)
            {
                mDatabase.executeSQL(sql);
            }

            // Only the in-memory entry is blanked; the next openDatabase reloads it from
            // __meta_data and runs it again.
            mMetadata.put(launchSqlKey, "");
        }
    }


    /* Setters */
    public void putPrimaryTableByName(String name, LocalPrimaryTable localPrimaryTable)
    {
        // Unlike addPrimaryTable, the key is the given name rather than the table's own name, and
        // no cast is needed.
        mPrimaryTablesByName.put(name, localPrimaryTable);
    }


    /* Getters */
    public String getMetaUrl()
    {
        return Util.blankIfNull(mMetaUrl);
    }
    
    
    public Database getDatabase()
    {
        return mDatabase;
    }
    
    
    public DataSourceUpdateStatus getUpdateStatus()
    {
        return mUpdateStatus;
    }
    
    
    public void setUpdateStatus(DataSourceUpdateStatus updateStatus)
    {
        mUpdateStatus = updateStatus;
    }
    
    
    public DataSourceUpdateStatus getSqlUpdateStatus()
    {
        return mSqlUpdateStatus;
    }
    
    
    public void setSqlUpdateStatus(DataSourceUpdateStatus sqlUpdateStatus)
    {
        mSqlUpdateStatus = sqlUpdateStatus;
    }
    
    
    /* Public methods */
    public String getDescription()
    {
        return CLASSTAG + " id=\"" + mDataSourceID + "\" name=\"" + mName;
    }


    /* Enums */
    public enum DataSourceUpdateStatus
    {
        NONE,
        FAILED,
        UNCHAGED,
        SUCEEDED,
        OUTOFSPACE
    }
}
