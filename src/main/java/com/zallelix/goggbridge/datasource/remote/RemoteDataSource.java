/*
 * Configures a remote data source from an attribute map: request URL, GET or POST, JSON or not,
 * paging by set or by item with a start index and item count, and a refresh interval. It registers
 * primary and secondary tables by name and lazily creates one query manager per table on first
 * request, caching it so that later lookups return the same manager. getAllQueryMgrs lists only
 * the managers created so far.
 */
package com.zallelix.goggbridge.datasource.remote;

import com.zallelix.goggbridge.datasource.DataSource;
import com.zallelix.goggbridge.datasource.PrimaryTable;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.util.Util;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class RemoteDataSource extends DataSource {
	private static final String CLASSTAG = RemoteDataSource.class.getSimpleName();
	private static final String REFRESH_INTERVAL = "refreshInterval";

	public static Formatter DATE_FORMATTER;
	
	public static enum SetOffsetType {
		None,
		Set,
		Item
	}
	
	public static enum MethodType {
		GET,
		POST
	}
	
	private boolean mIsJson;
	private MethodType mMethodType;
	private String mUrl;
	private SetOffsetType mSetOffsetType;
	private int mSetStartIndex;
	private int mSetItemCount;
	
	private long mRefreshInterval;
	
	private HashMap<String, RemotePrimaryTable> mPrimaryTablesByName;
	private HashMap<String, RemoteSecondaryTable> mSecondaryTablesByName;
	private HashMap<String, RemoteQueryMgr> mQueryMgrsByPrimaryTableName;
	private HashMap<String, RemoteSecondaryQueryMgr> mQueryMgrsBySecondaryTableName;
	
	public RemoteDataSource(HashMap<String, String> attributesMap) {
		
		super(attributesMap);
		
		// The representation attribute must be present, since equals is called on it directly;
		// only the exact value json sets JSON mode.
		mIsJson = attributesMap.get("representation").equals("json");
		
		mUrl = Util.blankIfNull((attributesMap.get("url")));
		
		// Query the setOffset method
		String setOffset = Util.blankIfNull((attributesMap.get("setOffset")));
		// Offset values are compared case-sensitively, so only set and item turn paging on;
		// anything else, including blank, means None.
		if ("set".equals(setOffset)) {
			mSetOffsetType = SetOffsetType.Set;
		} else if ("item".equals(setOffset)) {
			mSetOffsetType = SetOffsetType.Item;
		} else {
			mSetOffsetType = SetOffsetType.None;
		}
		// Query the number of items to return for the set
		mSetItemCount = Util.zeroIfNotValid((attributesMap.get("setItemCount")));
		
		// Query the method type (either GET or POST)
		String methodType = Util.blankIfNull((attributesMap.get("method")));
		// The method comparison ignores case, so post, Post or POST selects POST, and any other
		// value, blank included, falls back to GET.
		if ("post".equalsIgnoreCase(methodType)) {
			mMethodType = MethodType.POST;
		} else {
			mMethodType = MethodType.GET;
		}
	
		// The start index is read only when paging is on; otherwise it keeps the int default of 0.
		if (mSetOffsetType != SetOffsetType.None) {
			mSetStartIndex = Util.zeroIfNotValid((attributesMap.get("setStartIndex")));
		}
		
		String refreshInterval = attributesMap.get(REFRESH_INTERVAL);
		// A missing or empty interval becomes Long.MAX_VALUE; a given value is multiplied by 1000,
		// so 60 becomes 60000.
		if (refreshInterval == null || refreshInterval.length() == 0) {
			mRefreshInterval = Long.MAX_VALUE;
		} else {
			mRefreshInterval = Util.zeroIfNotValid(refreshInterval)*1000;
		}
		
		mPrimaryTablesByName = new HashMap<String, RemotePrimaryTable>();
		mSecondaryTablesByName = new HashMap<String, RemoteSecondaryTable>();
		mQueryMgrsByPrimaryTableName = new HashMap<String, RemoteQueryMgr>();
		mQueryMgrsBySecondaryTableName = new HashMap<String, RemoteSecondaryQueryMgr>();
	}
	
	@Override
	public Set<String> getPrimaryTableNames() {
		return mPrimaryTablesByName.keySet();
	}
	
	public Set<String> getSecondaryTableNames() {
		return mSecondaryTablesByName.keySet();
	}

	@Override
	public void addPrimaryTable(PrimaryTable primaryTable) {
		// The table must be a RemotePrimaryTable or the cast throws ClassCastException; it is
		// keyed by its own name, unlike putPrimaryTableByName, which takes the key separately.
		mPrimaryTablesByName.put(primaryTable.getName(), (RemotePrimaryTable)(primaryTable));
	}
	
	public void addSecondaryTable(RemoteSecondaryTable secondaryTable) {
		mSecondaryTablesByName.put(secondaryTable.getName(), secondaryTable);
	}
	
	@Override
	public QueryMgr getQueryMgrWithTableName(String name) {
		
		QueryMgr mgr = null;
		
		// Primary tables are looked up before secondary ones, so a name in both maps gets a
		// primary manager; a name in neither returns null.
		if (mPrimaryTablesByName.containsKey(name)) {
			mgr = mQueryMgrsByPrimaryTableName.get(name);
			if (mgr == null) {
				RemotePrimaryTable table = mPrimaryTablesByName.get(name);
				// The key can be present with a null table, in which case no manager is made.
				if (table == null) {
					mgr = null;
				} else {
					mgr = new RemoteQueryMgr(this, table);
					mQueryMgrsByPrimaryTableName.put(table.getName(), (RemoteQueryMgr)mgr);
				}
			}
		} else if (mSecondaryTablesByName.containsKey(name)) {
			mgr = mQueryMgrsBySecondaryTableName.get(name);
			if (mgr == null) {
				RemoteSecondaryTable secondaryTable = mSecondaryTablesByName.get(name);
				mgr = new RemoteSecondaryQueryMgr(this, secondaryTable);
				mQueryMgrsBySecondaryTableName.put(secondaryTable.getName(), (RemoteSecondaryQueryMgr)mgr);
			} 
		}
		
		return mgr;
	}
	
	@Override
	public List<QueryMgr> getAllQueryMgrs() {
		List<QueryMgr> queryMgrs = new ArrayList<QueryMgr>(mQueryMgrsByPrimaryTableName.values());
		queryMgrs.addAll(mQueryMgrsBySecondaryTableName.values());
		return queryMgrs;
	}

	public void putPrimaryTableByName(String name, RemotePrimaryTable primaryTable) {
		mPrimaryTablesByName.put(name, primaryTable);
	}

	public void putSecondaryTableByName(String name, RemoteSecondaryTable secondaryTable) {
		mSecondaryTablesByName.put(name, secondaryTable);
	}

	public String getUrl() {
		return mUrl;
	}

	public SetOffsetType getSetOffsetType() {
		return mSetOffsetType;
	}

	public int getSetItemCount() {
		// Returns one less than the configured count, e.g. setItemCount 20 gives 19.
		return mSetItemCount - 1;
	}

	public int getSetStartIndex() {
		return mSetStartIndex;
	}

	public long getRefreshInterval() {
		return mRefreshInterval;
	}
	
	public boolean isJson() {
		return mIsJson;
	}
	
	public MethodType getMethodType() {
		return mMethodType;
	}
	public String getDescription() {
		return CLASSTAG + " id=\""+this.mDataSourceID+"\" name=\""+this.mName;
	}
	

}
