/*
 * Holds the results, status and delegates for one secondary query, so a manager can push and pop
 * them on a stack. A new state starts DIRTY. The copy constructor wraps the source's results in a
 * new results object and starts with an empty delegate map.
 */
package com.zallelix.goggbridge.datasource.remote;

import com.zallelix.goggbridge.datasource.QueryDelegate;
import com.zallelix.goggbridge.datasource.QueryMgr;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteSecondaryQueryState {
	private RemoteSecondaryQueryResults mQueryResults;
	private Map<Integer, QueryDelegate> mQueryDelegates;
	private QueryMgr.QueryStateStatus mStatus;

	public RemoteSecondaryQueryState() {
		mQueryDelegates = new ConcurrentHashMap<Integer, QueryDelegate>();
		setStatus(QueryMgr.QueryStateStatus.DIRTY);
	}

	public RemoteSecondaryQueryState(RemoteSecondaryQueryState queryState) {
		// If the source has no results, null is passed in, which gives a results object with no
		// document and a count of 0.
		mQueryResults = new RemoteSecondaryQueryResults(queryState.getQueryResults());
		mQueryDelegates = new ConcurrentHashMap<Integer, QueryDelegate>();
	}

	public RemoteSecondaryQueryResults getQueryResults() {
		return mQueryResults;
	}
	public void setQueryResults(RemoteSecondaryQueryResults queryResults) {
		mQueryResults = queryResults;
	}
	public Collection<QueryDelegate> getQueryDelegates() {
		return mQueryDelegates.values();
	}
	/**
	 * Keyed by delegate id; a repeated id replaces the earlier delegate.
	 */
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

}
