/*
 * Adds a filter criterion on one field of a feed's query manager. feed and field are read as raw
 * attributes, while criteria and replacement are expanded. When replacement is true, the field's
 * existing filters are cleared first, so the new criterion replaces them rather than joining them.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.util.Util;

/**
 * Script for setting a filter for the feed
 *
 * <SCRIPTPARAM type="db_filter" feed="tutorials" field="section" criteria="dynamic_label string" />
 */
public class AddFilterScript extends Script {

	private static final String TAG = AddFilterScript.class.getSimpleName();
	
	
	/** {@inheritDoc} */
	@Override
	public String getType() {
		return "db_filter";
	}
	
	private DataSourcePath getFeed() {
		String path = getAttribute("feed");
		return new DataSourcePath(path);
	}
	
	private DataSourcePath getField() {
		String path = getAttribute("field");
		return new DataSourcePath(path);
	}
	
	private String getCriteria() {
		return expandKey("criteria");
	}
	
	private boolean isReplacement() {
		return Util.getBool(expandKey("replacement"));
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean exec(Activity activity, View target) {
		// Delegates to the Context overload, which holds the logic.
		return exec((Context)activity, target);
	}

	/** {@inheritDoc} */
	@Override
	public boolean exec(Context context, View target) {
		QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(getFeed());
		if(queryMgr != null) {
			if(this.isReplacement()) {
				// Without this clear, the new criterion is added alongside filters already set on
				// the field.
				queryMgr.clearQueryFiltersForPath(this.getField());
			}
			queryMgr.addQueryFilterWithPath(this.getField(), this.getCriteria());			
		}
		else {
			LogMgr.warn(TAG, String.format("Query Mgr[%s] Should not be empty!", getFeed()));
		}
		// Returns true even when no query manager was found.
		return true;
	}

	
}
