/*
 * Sets the sort field and direction on the local query manager for the feed attribute, doing
 * nothing when no local manager matches.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.datasource.local.LocalQueryMgr;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.util.Util;

public class SetSortFieldScript extends Script {

	@Override
	public String getType() {
		return "db_sort";
	}

	@Override
	public boolean exec(Activity act, View caller) {
		return exec( (Context)act, caller );
	}

	@Override
	public boolean exec(Context act, View caller) {
		// Only a LocalQueryMgr is looked up here, unlike the cursor scripts, which use the general
		// QueryMgr.
		LocalQueryMgr queryMgr = AppResource.getLocalQueryMgrWithDataSourcePath( getFeed() );
		if ( queryMgr != null) {
			queryMgr.setSortField( getField(), isDescending() );
		}
		return true;
	}

	private DataSourcePath getFeed() {
		return new DataSourcePath(attributesMap.get("feed"));
	}

	/**
	 * Field and feed are built from the raw attribute values without expandKey, while desc_sort is
	 * expanded before it is read as a boolean.
	 */
	private DataSourcePath getField() {
		return new DataSourcePath(attributesMap.get("field"));	
	}

	private boolean isDescending() {
		return Util.getBool( this.expandKey("desc_sort") );
	}

}
