package com.zallelix.goggbridge.datasource.local;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.zallelix.goggbridge.Database.Database;
import com.zallelix.goggbridge.controllers.blocks.ESMapController;
import com.zallelix.goggbridge.datasource.DataSource;
import com.zallelix.goggbridge.datasource.QueryDelegate;
import com.zallelix.goggbridge.datasource.QueryFilter;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.Favorite;
import com.zallelix.goggbridge.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;

/**
 * Keeps a stack of query states, each with its own filters, delegates, status and results. Only
 * one background query runs at a time; mQueryTask is non-null while one is in flight and is
 * cleared in queryExecutedWithResults.
 */
public class LocalQueryMgr extends QueryMgr {
    private static final String CLASSTAG = LocalQueryMgr.class.getSimpleName();

    // These are passed in at creation time
    private LocalDataSource mDataSource;
    private LocalPrimaryTable mPrimaryTable;

    // HashMap for containment of lat/longs to find the distances for sorting -- geo localized column fields
    private HashMap<Integer, QueryLatLong> mLatLongsByRowId;

    // Column names excluding tags.  Initialized once
    private ArrayList<String> mPrimaryColumnNames;

    // Everything about a query is kept in the queryState object
    private LocalQueryState mQueryState;

    // We push states down a query stack to allow recursing down the query column hierarchy
    // When a query state is popped and its update had been cancelled, the query is started again
    private Stack<LocalQueryState> mQueryStateStack;

    // A copy of a query state (without results) that can be restored later
    private LocalQueryState mSavedQueryState;

    // The query state the background query is running for
    private LocalQueryState mQueryThreadQueryState;

    // This AsyncQueryTask runs the query on a background thread
    private QueryTask mQueryTask;

    /**
     * loadTableInfo runs here, so a data source without a database leaves mPrimaryColumnNames and
     * mLatLongsByRowId null.
     */
    public LocalQueryMgr(LocalDataSource dataSource, LocalPrimaryTable primaryTable) {
        super();
        mDataSource = dataSource;
        mPrimaryTable = primaryTable;
        mQueryState = new LocalQueryState();
        mQueryStateStack = new Stack<LocalQueryState>();
        loadTableInfo();
    }

    public String getDatabaseName() {
        return mDataSource.getName();
    }

    /**
     * To Push the current query state
     * 1) Adds the current query state to the stack
     * 2) Creates a new query state with the same params
     */
    @Override
    public void pushQueryState() {
        // we were potentially doing a query for the query state on the top of the stack
        if (mQueryState.getStatus() == QueryMgr.QueryStateStatus.UPDATING)
            mQueryState.setStatus(QueryStateStatus.UPDATE_CANCELLED);

        // The pushed state keeps its UPDATE_CANCELLED status, so a later pop can restart its
        // query.
        mQueryStateStack.add(mQueryState);
        mQueryState = new LocalQueryState(mQueryState);
    }


    /**
     * To Pop the current Query State
     * 1) An updating current query state is marked as cancelled
     * 2) If the popped query state had its update cancelled and no query is running, the query is started again
     */
    @Override
    public void popQueryState() {
        // Empty Stack
        if (mQueryStateStack.size() == 0) {
            if (LogMgr.isLoggable(Log.INFO)) {
                LogMgr.info(CLASSTAG, "tried to pop empty query stack");
            }
        } else {
            // State During Pop:
            // 1) We know there are items on the stack
            // 2) The popped query state may be Completed (READY), Dirty (DIRTY), or Abandoned (CANCELLED)
            if (mQueryState.getStatus() == QueryStateStatus.UPDATING)
                mQueryState.setStatus(QueryStateStatus.UPDATE_CANCELLED);

            // Only a cancelled state is re-queried, and only when no task is running. If a task is
            // still running, a DIRTY or cancelled state waits until that task finishes.
            mQueryState = mQueryStateStack.pop();
            if (mQueryState.getStatus() == QueryStateStatus.UPDATE_CANCELLED && mQueryTask == null)
                startQueryThread();
        }
    }

    @Override
    public void clearQueryStateStack() {
        mQueryStateStack.clear();
    }

    /**
     * Save the current Query State
     */
    public void saveQueryState() {
        // This is intended as a way to store the last query
        // We will not save the resultList
        mSavedQueryState = new LocalQueryState(mQueryState);
        // Results are dropped so a restored state must query again before delegates get data.
        mSavedQueryState.setQueryResults(null);
    }


    /**
     * Restore the Query State
     * We can then call getqueryresults;
     */
    public void restoreQueryState() {
        //create a new queryState object from the savedQueryState
        if (mSavedQueryState == null) {
            if (LogMgr.isLoggable(Log.INFO)) {
                LogMgr.info(CLASSTAG, "tried to restore non-existent query params");
            }
        } else {
            mQueryState = new LocalQueryState(mSavedQueryState);
        }
    }

    @Override
    public QueryResults addDelegate(QueryDelegate queryDelegate) {
        return addDelegate(queryDelegate, false);
    }

    /**
     * Add a delegate to the query mgr
     * 1) Add the delegate to the list
     * 2) If the query state is ready with results and no refresh is wanted, return the queryResult object
     * 3) else if no query is running, start an async query in the Query Thread. The Query Thread will return the
     * Query Results to all of the Delegates in the list
     *
     * @return the "filtered" array of objects for the DataSourceMgr to use when binding to the CollectionView
     */

    @Override
    public QueryResults addDelegate(QueryDelegate queryDelegate, boolean refreshResults) {
        LocalQueryResults queryResults = null;

        // What to do when a QueryDelegate is currently Queued or Needs Refresh
        removeDelegate(queryDelegate); //First remove it from the list -- maybe overkill?
        // The delegate is removed before it is added, so adding it twice leaves a single entry.
        mQueryState.addDelegate(queryDelegate);

        // If we have a QueryResult and the queryState is ready handle this as a callback immediately
        if (mQueryState.getQueryResults() != null
                && mQueryState.getStatus() == QueryStateStatus.READY
                && !refreshResults) {

            // A non-null return means the caller has its results now and gets no
            // didFinishUpdateWithResults callback for this call. A null return means results
            // arrive later through the callback.
            queryResults = mQueryState.getQueryResults();
        } else {
            // Otherwise start a query unless one is already running
            if (mQueryTask == null) {
                startQueryThread();
            }
        }

        return queryResults;
    }

    /**
     * Removes the QueryDelegate from the List
     */
    @Override
    public void removeDelegate(QueryDelegate queryDelegate) {
        mQueryState.removeDelegate(queryDelegate);
    }

    /**
     * Returns the Current Query Results.  This could be null if there are no results
     */
    @Override
    public QueryResults getCurrentQueryResults() {
        return mQueryState.getQueryResults();
    }

    /**
     * Clear the current Query Filters
     */
    @Override
    public void clearQueryFilters() {
        mQueryState.clearQueryFilters();
    }

    /**
     * This clears the query filters
     */
    public void reset() {
        mQueryState.clearQueryFilters();
    }

    /**
     * Clears the query filters with the given path.
     * @param path
     */
    @Override
    public void clearQueryFiltersForPath(DataSourcePath path) {
        mQueryState.clearQueryFiltersForPath(path);
    }

    /**
     * @return QueryFilter for the table and column
     */
    @Override
    public QueryFilter addQueryFilterWithPath(DataSourcePath path, String criteria) {
        QueryFilter queryFilter = new QueryFilter(path, criteria);

        // A "_favorite" column goes to the separate favorites filter, not the ordinary filter
        // list, whatever table the path names.
        if (path.getColumn().equals("_favorite")) {
            mQueryState.setFavoritesFilter(queryFilter);
        } else {
            mQueryState.addQueryFilter(queryFilter);
        }

        return queryFilter;
    }

    public void removeQueryFilter(QueryFilter filter) {
        mQueryState.removeQueryFilter(filter);
    }

    @Override
    public boolean hasMoreResults() {
        return false;
    }

    @Override
    public void fetchMoreResults() {
    }

    @Override
    public void refresh() {
        // If there is no query thread, we may simply start a new one

        if (mQueryTask == null) {
            // Mark ready results as outdated
            if (mQueryState.getStatus() == QueryStateStatus.READY)
                mQueryState.setStatus(QueryStateStatus.DIRTY);

            // While a task is running this does nothing, so the refresh is not queued.
            startQueryThread();
        }
    }

    /**
     * All SQLite Full Text Matching goes through here
     */
    public String addMatchFilter(String criteria) {
        mQueryState.addMatchFilter(criteria);
        return criteria;
    }

    public void removeMatchFilter(String filter) {
        mQueryState.removeMatchFilter(filter);
    }


    //Favorites
    public void setFavoritesFilter(boolean value) {
        QueryFilter favoritesFilter = null;

        if (value) {
            DataSourcePath path = new DataSourcePath(mDataSource.getName(), mPrimaryTable.getName(), "_favorite");
            favoritesFilter = new QueryFilter(path, null);
        }

        mQueryState.setFavoritesFilter(favoritesFilter);
    }


    public void setSortField(DataSourcePath path, boolean descending) {
        mQueryState.setSortField(path, descending);
    }

    public void removeSortField() {
        mQueryState.removeSortField();
    }

    public DataSourcePath getSortField() {
        return mQueryState.getSortField();
    }

    public boolean isSortDescending() {
        return mQueryState.isSortDescending();
    }


    public void setGroupField(DataSourcePath path) {
        mQueryState.setGroupField(path);
    }


    public QueryStateStatus getQueryStateStatus() {
        return mQueryState.getStatus();
    }

    /**
     * Returns an array list with distinct categories from one field
     *
     * @param path Table and Column to return categories from
     */
    public ArrayList<String> getCategoriesWithPath(DataSourcePath path) {
        String query = getCategoryQueryWithPath(path);
        Cursor cursor = mDataSource.getDatabase().executeQuery(query);

        ArrayList<String> arrayList = new ArrayList<String>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                arrayList.add(cursor.getString(0));
            }
            cursor.close();
        }

        return arrayList;
    }

    public QueryLatLong getQueryLatLong(int rowId) {
        return mLatLongsByRowId.get(rowId);
    }

    // The point of this is to return a Geopoint for a given rowIndex in the queryResults
    @Override
    public Object getGeoPoint(QueryResults queryResults, int rowIndex) {
        int lat = 0, lng = 0;

        // Row ids not in the map, including -1 for a bad index, give a geopoint of 0,0.
        QueryLatLong latLong = mLatLongsByRowId.get(((LocalQueryResults) queryResults).getRowidAtIndex(rowIndex));
        if (latLong != null) {
            lat = Util.getMicroDegree(latLong.getLat());
            lng = Util.getMicroDegree(latLong.getLong());
        }

        return ESMapController.getGeopoint(lat, lng);
    }

    @Override
    public String getPuk() {
        return mPrimaryTable.getPuk();
    }

    public LocalDataObject getDataObjectWithRowId(Integer rowId) {

        LocalDataObject localDataObject = null;

        StringBuilder query = new StringBuilder();
        query.append("Select ");

        // Column order here must match the cursor index order used below, since values are read by
        // position.
        int columnCount = mPrimaryColumnNames.size();

        for (int i = 0; i < columnCount; i++) {
            if (i != 0) query.append(",");
            query.append("\"").append(mPrimaryColumnNames.get(i)).append("\"");
        }

        query.append(" from ").append(mPrimaryTable.getName())
                .append(" where rowid = ").append(rowId);

        Cursor cursor = mDataSource.getDatabase().executeQuery(query.toString());
        if (cursor != null) {
            if (!cursor.moveToNext()) {
                cursor.close();
            } else {
                localDataObject = new LocalDataObject();
                int index = 0;
                for (int i = 0; i < columnCount; i++) {
                    String columnName = mPrimaryColumnNames.get(i);
                    // Every value is read as a string, whatever the column type.
                    localDataObject.setObject(columnName, cursor.getString(index++));
                }
                cursor.close();
            }
        }

        return localDataObject;
    }

    @Override
    public DataSource getDatasource() {
        return mDataSource;
    }

    /**
     * Returns a description of this query manager for logging
     **/
    public String getDescription() {
        String description = " query primaryTable=" + mPrimaryTable.getName()
                + " puk=" + mPrimaryTable.getPuk();

        return description;
    }

    //Threading Specific Code
    private void startQueryThread() {

        // Delegates are told before the task starts, so they can show an updating state first.
        for (QueryDelegate queryDelegate : mQueryState.getQueryDelegates()) {
            queryDelegate.queryMgrDidBeginUpdate(this);
        }

        // Start an asyncTask to Query for new QueryResult
        mQueryThreadQueryState = mQueryState;
        mQueryThreadQueryState.setStatus(QueryStateStatus.UPDATING);
        mQueryTask = new QueryTask();
        mQueryTask.execute(this);
    }

    private QueryResults executeQuery() {
        QueryResults queryResults = null;

        // The local copy keeps the state fixed for the whole run even if mQueryThreadQueryState is
        // cleared.
        LocalQueryState threadQueryState = mQueryThreadQueryState;
        // Row ids of the matching rows, not the row contents
        ArrayList<Integer> rowIds = new ArrayList<Integer>();

        //Try to Query and Generate new QueryResults
        Date date1 = Calendar.getInstance().getTime();
        String query = queryForQueryState(threadQueryState);

        Database db = mDataSource.getDatabase();

        if (db == null) {
            LogMgr.error(CLASSTAG, "Database Empty For executeQuery: " + mDataSource.getDataSourceID());
            queryResults = new LocalQueryResults(this, rowIds);
        } else {
            Cursor cursor = db.executeQuery(query);

            // If the user wants to sort by distance we need to proceed differently
            if (threadQueryState.getSortField() != null && threadQueryState.getSortField().getColumn().equals("_distance")) {
                ArrayList<QueryLatLong> latlongs = new ArrayList<QueryLatLong>();

                int count = 0;
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        QueryLatLong latlong = mLatLongsByRowId.get(cursor.getInt(0));
                        // Rows with no entry in the lat/long map are dropped from distance-sorted
                        // results.
                        if (latlong != null)  //Add the latlong to the list, even though its distance is unknown
                            latlongs.add(latlong);

                        //Every 100 rows stop reading if the query state is no longer updating
                        if (count++ % 100 == 0 && threadQueryState.getStatus() != QueryStateStatus.UPDATING) {
                            break;
                        }
                    }
                    cursor.close();
                }

                //Only sort if the query state is still updating
                if (threadQueryState.getStatus() == QueryStateStatus.UPDATING)
                    rowIds = getRowIdsBySortingLatLongs(mLatLongsByRowId, latlongs, threadQueryState.isSortDescending());
            } else {
                if (cursor != null) {
                    int count = 0;

                    while (cursor.moveToNext()) {
                        rowIds.add(cursor.getInt(0));

                        //Every 100 rows stop reading if the query state is no longer updating
                        if (count++ % 100 == 0 && threadQueryState.getStatus() != QueryStateStatus.UPDATING) {
                            break;
                        }
                    }
                    cursor.close();
                }
            }

            if (LogMgr.isLoggable(Log.INFO)) {
                Date date2 = Calendar.getInstance().getTime();
                long timediff = date2.getTime() - date1.getTime();
                LogMgr.info(CLASSTAG, timediff + " ms for " + query);
            }

            //Only build results if the query state is still updating
            if (threadQueryState.getStatus() == QueryStateStatus.UPDATING)
                queryResults = new LocalQueryResults(this, rowIds);
        }

        return queryResults;
    }

    private void queryExecutedWithResults(LocalQueryResults results) {
        // Results are applied only if the state that started the query is still current and still
        // UPDATING. Otherwise they are thrown away; a current state that is DIRTY or
        // UPDATE_CANCELLED is queried again below, and a cancelled one still on the stack when it
        // is popped.
        if (mQueryState != null
                && mQueryThreadQueryState != null
                && mQueryState.equals(mQueryThreadQueryState)) {

            if (mQueryState.getStatus() == QueryStateStatus.UPDATING) {
                mQueryState.setQueryResults(results);
                mQueryState.setStatus(QueryStateStatus.READY);

                for (QueryDelegate queryDelegate : mQueryState.getQueryDelegates()) {
                    queryDelegate.didFinishUpdateWithResults(this, mQueryState.getQueryResults());
                }
            }
        }

        mQueryTask = null;
        mQueryThreadQueryState = null;

        // If the state became dirty or its update was cancelled while we were querying, query again
        if (mQueryState.getStatus() == QueryStateStatus.DIRTY
                || mQueryState.getStatus() == QueryStateStatus.UPDATE_CANCELLED) {
            startQueryThread();
        }
    }

    // This is expensive so we should only load the rowid, latitude and longitude fields if columns exist for them
    private void loadTableInfo() {
        Database database = mDataSource.getDatabase();
        if (database == null) {
            LogMgr.warn(CLASSTAG, "Database is null for database: " + mDataSource.getDataSourceID());
            return;
        }

        //Collect the names of the primary table columns
        mPrimaryColumnNames = new ArrayList<String>();

        for (LocalField field : mPrimaryTable.getFields()) {
            // Never include tag columns in our select statement
            if (field.isTag()) continue;
            mPrimaryColumnNames.add(field.getName());
        }

        // If we have both "latitude" and "longitude" columns go ahead and do this thing
        if (mPrimaryColumnNames.contains("latitude")
                && mPrimaryColumnNames.contains("longitude")) {

            // Below will initialize the lat longs by rowid since this will be used
            // to sort by distance
            mLatLongsByRowId = new HashMap<Integer, QueryLatLong>();
            // Each point gets distance -1 here; that value is what callers of getQueryLatLong see
            // until a distance sort sets it.
            String queryString = "Select rowid, latitude, longitude from " + mPrimaryTable.getName();
            Cursor cursor = database.executeQuery(queryString);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    QueryLatLong queryLatLong = new QueryLatLong();
                    queryLatLong.setRowId(cursor.getInt(0));
                    queryLatLong.setLatitude(cursor.getFloat(1));
                    queryLatLong.setLongitude(cursor.getFloat(2));
                    queryLatLong.setDistance(-1);
                    mLatLongsByRowId.put(queryLatLong.getRowId(), queryLatLong);
                }
                cursor.close();
            }
        }
    }

    private String queryForQueryState(LocalQueryState queryState) {
        StringBuilder query = new StringBuilder();
        QueryFilter favoritesFilter = queryState.getFavoritesFilter();

        // Selects only row ids; LocalQueryResults loads row contents lazily by rowid.
        query.append("Select distinct ").append(mPrimaryTable.getName()).append(".rowid");
        query.append(" from ").append(mPrimaryTable.getName());

        if (queryState.getQueryFilters().size() > 0) {
            for (QueryFilter filter : queryState.getQueryFilters()) {
                // If the filter table is the table being queried, then we don't include in
                // the additional ( , ) portion of the query
                if (!filter.getPath().getTable().equalsIgnoreCase(mPrimaryTable.getName())) {
                    // Each filter on another table adds a join table named primary_other, for
                    // example "places_tags" for a primary table "places" and filter table "tags".
                    query.append(", ").append(mPrimaryTable.getName()).append("_")
                            .append(filter.getPath().getTable());
                }
            }
        }

        if (queryState.getMatchFilters().size() != 0) {
            // The full text table is the primary table name with a leading underscore and is
            // joined through docid.
            query.append(", _").append(mPrimaryTable.getName());
        }

        // The word where is always appended; a fix-up below uses the marker to strip a leading "
        // and" or the unused where.
        query.append(" where");

        // Set a marker for the point which we shall remove the " and" after generating the query -- handle empty where clause
        int clauselength = query.length();

        if (queryState.getQueryFilters().size() > 0) {
            for (QueryFilter filter : queryState.getQueryFilters()) {
                if (filter.getPath().getTable().equals(mPrimaryTable.getName())) {
                    // A "_favorite" filter here is held back and applied as a puk list, not as a
                    // column condition.
                    if (filter.getPath().getColumn().equals("_favorite")) {
                        favoritesFilter = filter;
                        continue;
                    }

                    query.append(" and");
                    query.append(" (");
                    query.append(mPrimaryTable.getName());
                    query.append(".").append(filter.getPath().getColumn());
                    // Criteria text is appended as is and must already be a valid SQL condition,
                    // such as "= 3".
                    query.append(" ").append(filter.getCriteria());
                    query.append(")");

                } else {
                    String join_config_table_name = filter.getPath().getTable();

                    //Here we add a join to the join table on the primary table id
                    query.append(" and");

                    query.append(" ").append(mPrimaryTable.getName()).append("_").append(join_config_table_name).append(".");
                    query.append(mPrimaryTable.getName()).append("_id").append(" = ");
                    query.append(mPrimaryTable.getName()).append(".rowid");

                    //Here we restrict the join table to the rows of the filter table
                    query.append(" and");

                    query.append(" ").append(mPrimaryTable.getName()).append("_").append(join_config_table_name).append(".");
                    query.append(join_config_table_name).append("_id").append(" in");

                    //Here we specify the threshold criteria
                    query.append(" (Select rowid").append(" from ").append(join_config_table_name).append(" where ");
                    query.append(filter.getPath().getColumn()).append(" ").append(filter.getCriteria());
                    query.append(")");
                }
            }
        }

        if (queryState.getMatchFilters().size() != 0) {
            for (String filter : queryState.getMatchFilters()) {

                query.append(" and");

                query.append(" _").append(mPrimaryTable.getName()).append(".content match '");
                query.append(Util.sqlEncode(filter)).append("'");

                query.append(" and");
                query.append(" _").append(mPrimaryTable.getName()).append(".docid");
                query.append(" = ").append(mPrimaryTable.getName()).append(".rowid");
            }
        }

        if (favoritesFilter != null) {
            boolean skipComma = true;
            DataSourcePath datasourcePath = new DataSourcePath(mDataSource.getName(), mPrimaryTable.getName(), null);
            Favorite fav = new Favorite(datasourcePath, null, null);
            ArrayList<LocalDataObject> localDataObjects = fav.queryByExample();

            // If there are no favorites this produces "in ()", which matches no rows.
            query.append(" and").append(" ").append(mPrimaryTable.getName()).append(".").append(mPrimaryTable.getPuk()).append(" in (");

            for (LocalDataObject localDataObject : localDataObjects) {
                if (skipComma) {
                    skipComma = false;
                } else {
                    query.append(",");
                }
                query.append("'" + Util.sqlEncode(((Favorite) localDataObject).getPuk()) + "'");
            }
            query.append(")");
        }

        //Figure out if you have to remove and from the where clause or first where
        if (query.length() == clauselength) {
            //Here we remove the word where from the end of the query if the query length was the same
            query.delete(clauselength - 6, clauselength);
        } else {
            //Here we remove the word and from the second where clause
            query.delete(clauselength, clauselength + 4);
        }

        if (queryState.getGroupField() != null && queryState.getGroupField().getColumn().length() > 0) {
            query.append(" Group By ").append(mPrimaryTable.getName());
            query.append(".");
            query.append(queryState.getGroupField().getColumn());
        } else if (queryState.getFavoritesFilter() != null) {
            query.append(" Group By ").append(mPrimaryTable.getName());
            query.append(".");
            query.append(mPrimaryTable.getPuk());
        }

        //add the sort clause
        if (queryState.getSortField() != null
                && (queryState.getSortField().getColumn().length() > 0)
                && mPrimaryTable.getName().equalsIgnoreCase(queryState.getSortField().getTable())
                && !queryState.getSortField().getColumn().equals("_distance")) {


            if (queryState.getSortField().getColumn().equals("_random")) {
                query.append(" order by random()");
            } else {
                query.append(" order by ").append(mPrimaryTable.getName());
                query.append(".").append(queryState.getSortField().getColumn());
                query.append(" ").append(queryState.isSortDescending() ? "desc" : "asc");
            }
        }
        return query.toString();
    }

    private String getCategoryQueryWithPath(DataSourcePath path) {
        StringBuilder query = new StringBuilder();
        query.append("Select distinct ").append(path.getColumn());
        query.append(" from ").append(path.getTable());

        // Null values are excluded only for the primary table; other tables can return a null
        // category.
        if (path.getTable().equals(mPrimaryTable.getName())) {
            query.append(" where ").append(path.getColumn()).append(" not null");
        }

        query.append(" order by ").append(path.getColumn());

        return query.toString();
    }


    // Runs the query on a background thread and hands the results back to the query manager
    final class QueryTask extends AsyncTask<LocalQueryMgr, Void, LocalQueryResults> {

        private LocalQueryMgr localQueryMgr;

        /**
         * Runs off the main thread. onPostExecute runs on the main thread, so the state changes in
         * queryExecutedWithResults happen there.
         */
        protected LocalQueryResults doInBackground(LocalQueryMgr... params) {
            localQueryMgr = params[0];
            return (LocalQueryResults) localQueryMgr.executeQuery();
        }

        @Override
        protected void onPostExecute(LocalQueryResults result) {
            localQueryMgr.queryExecutedWithResults(result);
            localQueryMgr = null;
        }
    }
}
