/*
 * Holds the state of one remote query: its filters, results, the time of those results, a set
 * offset, a status and the delegates that listen to it. A manager can save and restore this as one
 * unit. Changing the filters or the offset marks the state DIRTY. Filter changes also reset the
 * offset to 0, so the next fetch starts again. The copy constructor copies the filter list and
 * results into new containers but starts with no delegates.
 */
package com.zallelix.goggbridge.datasource.remote;

import com.zallelix.goggbridge.datasource.QueryDelegate;
import com.zallelix.goggbridge.datasource.QueryFilter;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.models.other.DataSourcePath;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Bundles together the query state so we can push and pop them.
 *
 */
public class RemoteQueryState {

	private List<QueryFilter> mQueryFilters;
	private RemoteQueryResults mQueryResults;
	private Map<Integer, QueryDelegate> mQueryDelegates;
	private QueryMgr.QueryStateStatus mStatus;
	private int mSetOffset;
	private long mQueryResultsTime;
	public RemoteQueryState() {
		// A CopyOnWriteArrayList lets clearQueryFiltersForPath remove items while it loops,
		// because the iterator walks a snapshot.
		mQueryFilters = new CopyOnWriteArrayList<QueryFilter>();
		setStatus(QueryMgr.QueryStateStatus.DIRTY);
		// Delegates are keyed by their delegate id, so adding a second delegate with the same id
		// replaces the first.
		mQueryDelegates = new ConcurrentHashMap<Integer, QueryDelegate>();
	}
	
	public RemoteQueryState(RemoteQueryState queryState) {
		// Uses a new list so that adding or clearing filters on the copy leaves the saved state's
		// list unchanged.
		mQueryFilters = new CopyOnWriteArrayList<QueryFilter>(queryState.getQueryFilters());
		if (queryState.getQueryResults() != null)
			mQueryResults = new RemoteQueryResults(queryState.getQueryResults());
		mQueryResultsTime = queryState.getQueryResultsTime();
		mStatus = queryState.getStatus();
		// Delegates are not carried into the copy; listeners must register again on the new state.
		mQueryDelegates = new ConcurrentHashMap<Integer, QueryDelegate>();
	}
	
	public List<QueryFilter> getQueryFilters() {
		return mQueryFilters;
	}
	public RemoteQueryResults getQueryResults() {
		return mQueryResults;
	}
	public void setQueryResults(RemoteQueryResults queryResults) {
		mQueryResults = queryResults;
	}
	public Collection<QueryDelegate> getQueryDelegates() {
		return mQueryDelegates.values();
	}
	public void addDelegate(QueryDelegate delegate) {
		mQueryDelegates.put(delegate.getDelegateId(), delegate);
	}
	
	public void removeDelegate(QueryDelegate delegate) {
		mQueryDelegates.remove(delegate.getDelegateId());
	}
	public QueryMgr.QueryStateStatus getStatus() {
		return mStatus;
	}
	public void setStatus(QueryMgr.QueryStateStatus status) {
		mStatus = status;
	}
	public int getSetOffset() {
		return mSetOffset;
	}
	
	public void addQueryFilter(QueryFilter queryFilter) {
		mQueryFilters.add(queryFilter);
		mSetOffset = 0;
		setStatus(QueryMgr.QueryStateStatus.DIRTY);
	}

	
	public void clearQueryFilters() {
		// Clearing an empty list does nothing, so a READY state is not made DIRTY.
		if (mQueryFilters.size() != 0) {
			mQueryFilters.clear();
			mSetOffset = 0;
			setStatus(QueryMgr.QueryStateStatus.DIRTY);
		}
	}
	
	public void clearQueryFiltersForPath(DataSourcePath path) {
		for (QueryFilter qf : mQueryFilters) {
			// Matches only on column, so every filter on that column is removed, whatever its
			// other path parts or criteria.
			if (qf.getPath().getColumn().equals(path.getColumn())) {
				mQueryFilters.remove(qf);
				mSetOffset = 0;
				setStatus(QueryMgr.QueryStateStatus.DIRTY);
			}
		}
	}


	public void setSetOffset(int setOffset) {
		// Only a real change marks the state DIRTY; setting the same offset again keeps a READY
		// state READY.
		if (mSetOffset != setOffset) {

			mSetOffset = setOffset;
			setStatus(QueryMgr.QueryStateStatus.DIRTY);
		}
	}

	public long getQueryResultsTime() {
		return mQueryResultsTime;
	}

	public void setQueryResultsTime(long queryResultsTime) {
		this.mQueryResultsTime = queryResultsTime;
	}
	
	
	
}
