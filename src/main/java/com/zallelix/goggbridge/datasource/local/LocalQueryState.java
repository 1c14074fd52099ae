/*
 * Holds the criteria of one local query (plain filters, match strings, a favorites filter, a sort
 * path with direction and a group path) together with its latest results, a status and the
 * delegates registered for it. The mutating methods set the status to DIRTY when they change the
 * criteria, and the conditional ones skip this when nothing changes, so the status shows whether
 * the stored results still fit the criteria. The plain setters for match filters, sort field, sort
 * direction, results and status leave the status as it is. Delegates are kept by id in a
 * concurrent map.
 */
package com.zallelix.goggbridge.datasource.local;

import com.zallelix.goggbridge.datasource.QueryDelegate;
import com.zallelix.goggbridge.datasource.QueryFilter;
import com.zallelix.goggbridge.datasource.QueryMgr.QueryStateStatus;
import com.zallelix.goggbridge.models.other.DataSourcePath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalQueryState {

	/**
	 * Copy-on-write lists let clearQueryFiltersForPath remove entries while it iterates, since the
	 * loop walks a snapshot.
	 */
	private List<QueryFilter> mQueryFilters;
	private List<String> mMatchFilters;
	private QueryFilter mFavoritesFilter;
	private DataSourcePath mSortField;
	private boolean mSortDescending;
	private DataSourcePath mGroupField;
	private LocalQueryResults mQueryResults;
	private QueryStateStatus mStatus;
	/**
	 * Keyed by getDelegateId(), so a second delegate with the same id replaces the first.
	 */
	private Map<Integer, QueryDelegate> mQueryDelegates;
	
	public LocalQueryState() {
		mQueryFilters = new CopyOnWriteArrayList<QueryFilter>();
		mMatchFilters = new CopyOnWriteArrayList<String>();
		mStatus = QueryStateStatus.DIRTY;
		mQueryDelegates = new ConcurrentHashMap<Integer, QueryDelegate>();
	}
	
	/**
	 * Copies the filter lists, the sort and group paths, the results and the status; the favorites
	 * filter is shared by reference and the copy starts with no delegates.
	 */
	public LocalQueryState(LocalQueryState queryState) {
		
		mQueryFilters = new CopyOnWriteArrayList<QueryFilter>(queryState.getQueryFilters());
		mMatchFilters = new CopyOnWriteArrayList<String>(queryState.getMatchFilters());
		mFavoritesFilter = queryState.getFavoritesFilter();
		if (queryState.getSortField() != null) {
			mSortField = new DataSourcePath(queryState.getSortField());
		}
		mSortDescending = queryState.isSortDescending();
		if (queryState.getGroupField() != null) {
			mGroupField = new DataSourcePath(queryState.getGroupField());
		}
		if (queryState.getQueryResults() != null) {
			mQueryResults = new LocalQueryResults(queryState.getQueryResults());
		}
		mStatus = queryState.getStatus();
		mQueryDelegates = new ConcurrentHashMap<Integer, QueryDelegate>();
	}
	
	public void clearQueryFilters() {
		
		// Marks DIRTY only if there was something to clear, so clearing an already empty state
		// keeps the current status.
		if (mQueryFilters.size() != 0 || mMatchFilters.size() != 0 || mFavoritesFilter != null) {
			mQueryFilters.clear();
			mMatchFilters.clear();
			mFavoritesFilter = null;
			mStatus = QueryStateStatus.DIRTY;
		}
	}
	
	public void addQueryFilter (QueryFilter queryFilter) {
		
		mQueryFilters.add(queryFilter);
		mStatus = QueryStateStatus.DIRTY;
	}
	
	public void clearQueryFiltersForPath (DataSourcePath path) {
		
		for (QueryFilter filter : mQueryFilters) {
			// Matches on table and column only, so every filter on that path is removed whatever
			// its other settings.
			if (filter.getPath().getTable().equals(path.getTable()) && filter.getPath().getColumn().equals(path.getColumn())) {
				mQueryFilters.remove(filter);
				mStatus = QueryStateStatus.DIRTY;
			}
		}
	}
	
	public void removeQueryFilter (QueryFilter filter) {
		
		// The favorites filter is checked first; a filter equal to it is cleared there and is not
		// also searched for in the plain list.
		if (mFavoritesFilter != null && mFavoritesFilter.equals(filter)) {
			mFavoritesFilter = null;
			mStatus = QueryStateStatus.DIRTY;
		} else if (mQueryFilters.contains(filter)) {
			mQueryFilters.remove(filter);
			mStatus = QueryStateStatus.DIRTY;
		}
	}
	
	public String addMatchFilter (String filter) {
		
		mMatchFilters.add(filter);
		mStatus = QueryStateStatus.DIRTY;
		return filter;
	}
	
	public void removeMatchFilter (String filter) {
		
		if (mMatchFilters.remove(filter)) {
			mStatus = QueryStateStatus.DIRTY;
		}
	}
	
	public void setFavoritesFilter (QueryFilter filter) {
		
		if (mFavoritesFilter == null || !mFavoritesFilter.equals(filter)) {
			mFavoritesFilter = filter;
			mStatus = QueryStateStatus.DIRTY;
		}
	}
	
	public void setSortField (DataSourcePath field, boolean descending) {
		
		// A sort on _distance or _random marks DIRTY on every call, even with the same field and
		// direction, so such sorts are redone each time; any other field marks DIRTY only when the
		// field or the direction changes.
		if (mSortField == null || !mSortField.equals(field) || 
				mSortField.getColumn().equals("_distance") || 
				mSortField.getColumn().equals("_random") || 
				mSortDescending != descending) {
			mSortField = field;
			mSortDescending = descending;
			mStatus = QueryStateStatus.DIRTY;
		}
	}
	
	public void removeSortField() {
		
		if (mSortField != null) {
			mSortField = null;
			mSortDescending = false;
			mStatus = QueryStateStatus.DIRTY;
		}
	}
	
	public void setGroupField (DataSourcePath field) {
		
		if (!field.equals(mGroupField)) {
			mGroupField = field;
			mStatus = QueryStateStatus.DIRTY;
		}
	}

	/**
	 * Returns the live list, so changes made through it do not mark the state DIRTY.
	 */
	public List<QueryFilter> getQueryFilters() {
		return mQueryFilters;
	}

	public List<String> getMatchFilters() {
		return mMatchFilters;
	}
	
	public void setMatchFilters(ArrayList<String> matchFilters) {
		mMatchFilters = matchFilters;
	}
	
	public QueryFilter getFavoritesFilter() {
		return mFavoritesFilter;
	}
	
	public DataSourcePath getSortField() {
		return mSortField;
	}
	
	public void setSortField(DataSourcePath sortField) {
		mSortField = sortField;
	}
	
	public boolean isSortDescending() {
		return mSortDescending;
	}
	
	public void setSortDescending(boolean sortDescending) {
		mSortDescending = sortDescending;
	}
	
	public DataSourcePath getGroupField() {
		return mGroupField;
	}


	public LocalQueryResults getQueryResults() {
		return mQueryResults;
	}


	public void setQueryResults(LocalQueryResults queryResults) {
		mQueryResults = queryResults;
	}


	public QueryStateStatus getStatus() {
		return mStatus;
	}

	public void setStatus(QueryStateStatus status) {
		mStatus = status;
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

}
