package com.zallelix.goggbridge.datasource.remote;

import com.zallelix.goggbridge.controllers.blocks.ESMapController;
import com.zallelix.goggbridge.datasource.DataObject;
import com.zallelix.goggbridge.datasource.DataSource;
import com.zallelix.goggbridge.datasource.QueryDelegate;
import com.zallelix.goggbridge.datasource.QueryFilter;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.util.Util;

import java.util.Collection;
import java.util.Stack;

/**
 * This class is used with RemoteDataSource to provide query
 * management for secondary tables.
 *
 */
public class RemoteSecondaryQueryMgr extends QueryMgr implements QueryDelegate {

	private static final String CLASSTAG = RemoteSecondaryQueryMgr.class.getSimpleName();

	private RemoteDataSource mDataSource;
	private RemoteSecondaryTable mSecondaryTable;
	private RemoteSecondaryQueryState mQueryState;
	private Stack<RemoteSecondaryQueryState> mQueryStateStack;

	public RemoteSecondaryQueryMgr(RemoteDataSource dataSource, RemoteSecondaryTable secondaryTable) {
		mDataSource = dataSource;
		mSecondaryTable = secondaryTable;
		mQueryState = new RemoteSecondaryQueryState();
		mQueryStateStack = new Stack<RemoteSecondaryQueryState>();
	}

	@Override
	public Object getGeoPoint(QueryResults queryResults, int rowIndex) {
		DataObject dataObject = queryResults.getRowAtIndex(rowIndex);

		int latInt, lngInt;
		latInt = Util.getMicroDegree(Util.zeroFloatIfNotValid(dataObject.getObjectForKey("latitude")));
		lngInt = Util.getMicroDegree(Util.zeroFloatIfNotValid(dataObject.getObjectForKey("longitude")));

		return ESMapController.getGeopoint(latInt, lngInt);
	}

	@Override
	public QueryResults addDelegate(QueryDelegate delegate) {
		return addDelegate(delegate, false);
	}

	/**
	 * Marks the state dirty if there are no delegates yet.
	 * Removes the delegate if already added, then adds it.
	 * If dirty or new data is requested, takes the primary table's document
	 * and rebuilds the query results unless the document is unchanged.
	 */
	@Override
	public QueryResults addDelegate(QueryDelegate delegate, boolean getNewData) {

		// With no listeners left, cached results may be stale, so the first delegate forces a
		// rebuild.
		if (mQueryState.getQueryDelegates().size() == 0) {
            mQueryState.setStatus(QueryStateStatus.DIRTY);
		}

		// Removing first keeps one entry per delegate id; a null delegate only triggers the
		// refresh check.
		if (delegate != null) {
			removeDelegate(delegate);
            mQueryState.addDelegate(delegate);
		}

		if (mQueryState.getStatus() == QueryStateStatus.DIRTY || getNewData) {
			// results come from the primary table's query manager
			QueryResults data = mDataSource.getQueryMgrWithTableName(mSecondaryTable.getPrimaryTable()).addDelegate(this);
            if (data == null) return null; // primary results not available yet
            // Only the first primary document is used; secondary rows are read from it.
            RemoteQueryXmlDocument doc = (RemoteQueryXmlDocument) ((RemoteQueryResults)data).getDocuments().get(0);
            RemoteSecondaryQueryResults results = mQueryState.getQueryResults();
            if (results != null) {
                RemoteQueryXmlDocument docOld = results.getDocument();
                // When the primary document is unchanged, the existing results are reused and
                // delegates are not notified again.
                if (doc.equals(docOld)) {
                    // no need to update query results, move to READY and done.
                    mQueryState.setStatus(QueryStateStatus.READY);
                    return mQueryState.getQueryResults();
                }
            }
            updateQueryResultsWithDocument(doc);
		}

        return mQueryState.getQueryResults();
	}

    @Override
	public void removeDelegate(QueryDelegate delegate) {
        mQueryState.removeDelegate(delegate);
	}

    @Override
	public QueryResults getCurrentQueryResults() {
		return mQueryState.getQueryResults();
	}

    @Override
	public void pushQueryState() {
		// The saved state stays live on the stack; the working copy has no delegates and a null
		// status.
		mQueryStateStack.add(mQueryState);
		mQueryState = new RemoteSecondaryQueryState(mQueryState);
	}
		
    @Override
	public void popQueryState() {
		// Popping an empty stack keeps the current state and only logs.
		if (mQueryStateStack.isEmpty()) {
			if (LogMgr.isLoggable(4))
				LogMgr.info(CLASSTAG, "tried to pop empty query stack");
		} else
            mQueryState = mQueryStateStack.pop();
	}

	@Override
	public void clearQueryStateStack() {
		mQueryStateStack.clear();
	}

	@Override
	public void clearQueryFilters() {
	}

	@Override
	public void clearQueryFiltersForPath(DataSourcePath path) {
	}

	@Override
	public QueryFilter addQueryFilterWithPath(DataSourcePath path, String criteria) {
		return null;
	}

	@Override
	public String getPuk() {
		return null;
	}

	@Override
	public boolean hasMoreResults() {
		return false;
	}

	@Override
	public void fetchMoreResults() {
	}

    @Override
	public void refresh()   {
		refresh(true);
	}

	/**
	 * @param refreshImmediate if true, refresh immediately; otherwise, mark as dirty and update at next add delegate
	 */
	public void refresh(boolean refreshImmediate) {
		if (refreshImmediate) {
			// rebuild the results from the current document, or fetch them if there are none
			RemoteSecondaryQueryResults r = mQueryState.getQueryResults();
			if (r != null) {
				RemoteQueryXmlDocument d = r.getDocument();
				if (d != null) {
					updateQueryResultsWithDocument(d);
				}
			} else {
				// With no results yet, addDelegate(null) fetches from the primary table without
				// adding a listener.
				addDelegate(null);
			}
		} else {
            mQueryState.setStatus(QueryStateStatus.DIRTY);
		}
	}
		
	public RemoteSecondaryTable getSecondaryTable() {
		return mSecondaryTable;
	}

	@Override
	public void didFinishAppendWithResults(QueryMgr queryMgr,
			QueryResults queryResults) {
	}

	@Override
	public void queryMgrDidBeginAppend(QueryMgr queryMgr) {
	}

	@Override
	public void didFailAppendWithError(QueryMgr queryMgr, String error) {
	}

	@Override
	public void didFailUpdateWithError(QueryMgr queryMgr, Exception exception) {
		// set to dirty, notify delegates of error
        mQueryState.setStatus(QueryStateStatus.DIRTY);
        Collection<QueryDelegate> delegates = mQueryState.getQueryDelegates();
		for (QueryDelegate delegate : delegates) {
			delegate.didFailUpdateWithError(this, exception);
		}
	}

	@Override
	public void didFinishUpdateWithResults(QueryMgr queryMgr, QueryResults queryResults) {
        RemoteQueryXmlDocument doc = (RemoteQueryXmlDocument) ((RemoteQueryResults)queryResults).getDocuments().get(0);
        updateQueryResultsWithDocument(doc);
	}

    /**
     * create or update query results with document
     */
    private void updateQueryResultsWithDocument(RemoteQueryXmlDocument document) {
        // Status and results are set before notifying, so delegates see a READY state with the new
        // results.
        mQueryState.setStatus(QueryStateStatus.READY);
        mQueryState.setQueryResults(new RemoteSecondaryQueryResults(mSecondaryTable, document));
        // now that we have query results, tell the delegates
        Collection<QueryDelegate> delegates = mQueryState.getQueryDelegates();
        for (QueryDelegate delegate : delegates) {
            delegate.didFinishUpdateWithResults(this, mQueryState.getQueryResults());
        }
    }

	@Override
	public int getDelegateId() {
		// The delegate id is the data source id parsed as an int; a non-numeric id throws
		// NumberFormatException.
		return Integer.parseInt(mDataSource.getDataSourceID());
	}

	@Override
	public void queryMgrDidBeginUpdate(QueryMgr queryMgr) {
        // The primary is refetching, so cached secondary results count as stale until the update
        // arrives.
        mQueryState.setStatus(QueryStateStatus.DIRTY);
	}

	@Override
	public DataSource getDatasource() {
		return mDataSource;
	}

}
