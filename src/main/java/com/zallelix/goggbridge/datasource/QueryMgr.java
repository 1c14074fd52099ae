/*
 * Base for per-table query managers: subclasses run queries and report to QueryDelegate objects.
 * This class keeps a count of new results, which is shown through AppResource's badge and
 * persisted through DictMgr under a key built from the data source and table names. It also sorts
 * rows by distance from the latitude and longitude stored in DictMgr, caching each row's distance
 * until that location changes.
 */
package com.zallelix.goggbridge.datasource;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.util.DistAngle;
import com.zallelix.goggbridge.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public abstract class QueryMgr
{
    /**
     * Null until clearNumNewResults or setNumNewResults assigns it.
     */
    private Integer mNumNewResults;
    /**
     * Location the cached distances were computed for; both fields start at 0.
     */
    private float mDistanceComparatorLatitude;
    private float mDistanceComparatorLongitude;

    /**
     * Marks a QueryLatLong whose distance the comparator must recompute.
     */
    protected static final int INVALID_DISTANCE = -1;


    public enum QueryStateStatus
    {
        READY,
        DIRTY,
        UPDATING,
        APPENDING,
        UPDATE_CANCELLED,
        APPENDING_CANCELLED
    }


    /* Public methods */

    public static final String generateNumResultsRetrieveKey(String dataSourceName, String primaryTableName)
    {
        // For data source "poi" and table "shops" the key is "_NumResultsRetrievedFor_poi/shops";
        // the same key is used for the badge and the stored count.
        return String.format("_NumResultsRetrievedFor_%s/%s", dataSourceName, primaryTableName);
    }


    public void clearNumNewResults(String dataSourceName, String primaryTableName)
    {
        // Resets only the in-memory count and the badge; a value stored with
        // setStoredNumNewResults stays in DictMgr.
        mNumNewResults = 0;
        
        AppResource.getInstance().setUpdatedBadge(QueryMgr.generateNumResultsRetrieveKey(dataSourceName, primaryTableName), mNumNewResults.intValue());
    }
    
    
    protected void setNumNewResults(String dataSourceName, String primaryTableName, String numNewResults)
    {
        // The field and the badge both get the value from Util.zeroIfNotValid; nothing is
        // persisted here.
        mNumNewResults = Util.zeroIfNotValid(numNewResults);

        AppResource.getInstance().setUpdatedBadge(QueryMgr.generateNumResultsRetrieveKey(dataSourceName, primaryTableName), Util.zeroIfNotValid(numNewResults));
    }
    
    
    protected void setStoredNumNewResults(String dataSourceName, String primaryTableName, int numNewResults)
    {
        String key = QueryMgr.generateNumResultsRetrieveKey(dataSourceName, primaryTableName);

        DictMgr.getInstance().setDictValue(key, String.valueOf(numNewResults));
        // The value is set in DictMgr and then saved for the same key; storedNumNewResults reads
        // it back through getDictValueForKey.
        DictMgr.getInstance().savePreferenceForKey(key);
    }


    protected int storedNumNewResults(String dataSourceName, String primaryTableName)
    {
        String key = QueryMgr.generateNumResultsRetrieveKey(dataSourceName, primaryTableName);
        String temp = DictMgr.getInstance().getDictValueForKey(key);
        return Util.zeroIfNotValid(temp);
    }
    
    
    /**
     * latLongs is sorted in place and returned as row ids in that order; latLongsByRowId is used
     * only to reset cached distances.
     */
    protected ArrayList<Integer> getRowIdsBySortingLatLongs(HashMap<Integer, QueryLatLong> latLongsByRowId, ArrayList<QueryLatLong> latLongs, boolean sortDescending)
    {
        // The current location comes from DictMgr's "latitude" and "longitude" entries through
        // Util.zeroFloatIfNotValid.
        float latitude = Util.zeroFloatIfNotValid(DictMgr.getInstance().getDictValueForKey("latitude"));
        float longitude = Util.zeroFloatIfNotValid(DictMgr.getInstance().getDictValueForKey("longitude"));

        /* Erase old distances if location changed */
        if (latitude != mDistanceComparatorLatitude || longitude != mDistanceComparatorLongitude)
        {
            mDistanceComparatorLatitude = latitude;
            mDistanceComparatorLongitude = longitude;

            for (QueryLatLong latLong : latLongsByRowId.values())
            {
                // Setting -1 makes the comparator recompute this distance against the new
                // location.
                latLong.setDistance(INVALID_DISTANCE);
            }
        }

        // Distances are filled in while sorting, and each one is computed once and reused until
        // the location changes.
        Collections.sort(latLongs, new DistanceComparator(sortDescending));

        ArrayList<Integer> rowIds = new ArrayList<Integer>();
        for (QueryLatLong latLong : latLongs)
        {
            rowIds.add(latLong.getRowId());
        }

        return rowIds;
    }
    

    /* Interface methods */
    public abstract DataSource getDatasource();
    
    public abstract String getPuk();
    
    public abstract QueryResults getCurrentQueryResults();
    
    public abstract void refresh();

    public abstract void fetchMoreResults();

    public abstract boolean hasMoreResults();

    public abstract Object getGeoPoint(QueryResults queryResults, int rowIndex);
    
    public abstract QueryResults addDelegate(QueryDelegate delegate, boolean fetchResultsIfAvailable);

    public abstract QueryResults addDelegate(QueryDelegate delegate);

    public abstract void removeDelegate(QueryDelegate delegate);


    /* Query criteria methods */
    public abstract QueryFilter addQueryFilterWithPath(DataSourcePath path, String criteria);
    
    public abstract void clearQueryFilters();
    
    public abstract void clearQueryFiltersForPath(DataSourcePath path);
    
    public abstract void pushQueryState();
    
    public abstract void popQueryState();
    
    public abstract void clearQueryStateStack();


    /* Inner classes */
    public final class QueryLatLong
    {
        int rowId;
        float latitude;
        float longitude;
        float distance;
        
        
        public float getLat()
        {
            return latitude;
        }

        
        public float getLong()
        {
            return longitude;
        }
        
        /* Getters */
        public int getRowId()
        {
            return rowId;
        }


        /* Setters */
        public void setRowId(int rowId)
        {
            this.rowId = rowId;
        }


        public float getLatitude()
        {
            return latitude;
        }


        public void setLatitude(float latitude)
        {
            this.latitude = latitude;
        }


        public float getLongitude()
        {
            return longitude;
        }


        public void setLongitude(float longitude)
        {
            this.longitude = longitude;
        }


        public float getDistance()
        {
            return distance;
        }


        public void setDistance(float distance)
        {
            this.distance = distance;
        }

    }

    /**
     * Orders QueryLatLong objects by distance from the enclosing manager's stored location;
     * passing any other type throws ClassCastException.
     */
    public final class DistanceComparator implements Comparator<Object>
    {
        private boolean sortDescending;


        public DistanceComparator(boolean sortDescending)
        {
            this.sortDescending = sortDescending;
        }


        public int compare(Object obj1, Object obj2)
        {
            QueryLatLong queryLatLong1 = (QueryLatLong) obj1;
            QueryLatLong queryLatLong2 = (QueryLatLong) obj2;
            
            // A distance is computed only when needed and written back onto the object, using the
            // location held in the manager's fields.
            if (queryLatLong1.getDistance() == INVALID_DISTANCE)
            {
                queryLatLong1.setDistance(DistAngle.impreciseDistangleFunc(mDistanceComparatorLatitude, mDistanceComparatorLongitude, queryLatLong1.getLatitude(), queryLatLong1.getLongitude()));
            }
            if (queryLatLong2.getDistance() == INVALID_DISTANCE)
            {
                queryLatLong2.setDistance(DistAngle.impreciseDistangleFunc(mDistanceComparatorLatitude, mDistanceComparatorLongitude, queryLatLong2.getLatitude(), queryLatLong2.getLongitude()));
            }

            float value1;
            float value2;

            // Swapping the operands reverses the order. For distances 5 and 2, ascending returns
            // 1, so 2 comes first; descending returns -1, so 5 comes first.
            if (sortDescending)
            {
                value1 = queryLatLong2.getDistance();
                value2 = queryLatLong1.getDistance();
            }
            else
            {
                value1 = queryLatLong1.getDistance();
                value2 = queryLatLong2.getDistance();
            }

            // Equal distances return 0, and because Collections.sort is stable, those rows keep
            // their input order.
            return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
        }
    }
}
