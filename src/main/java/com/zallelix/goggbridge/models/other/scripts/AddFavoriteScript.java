/*
 * Saves the current row of a feed's query results as a Favorite. exec finds the QueryMgr for the
 * expanded feed path and takes the current row of its current results. It keys the favorite by
 * that row's value in the manager's primary key column. It returns false only when the manager or
 * its results are missing.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.datasource.DataObject;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.Favorite;

/**
 * Script for adding the data source row to the favorites list.
 */
public class AddFavoriteScript extends Script {

	private final static String CLASS = AddFavoriteScript.class.getSimpleName();
	
	/** {@inheritDoc} */
	@Override
	public String getType() {
		return "fave_add";
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean exec(Activity activity, View target) {
		boolean exec = false;
		DataSourcePath feed = this.getFeed();
		QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(feed);
		if(queryMgr == null) {
			LogMgr.warn(CLASS, "Query Mgr is null for " + feed.getDescription());
		}
		else {
			QueryResults results = queryMgr.getCurrentQueryResults();
			if(results == null) {
				LogMgr.error(CLASS, "Datasource Results for Adding to Favorites is empty");	
			}
			else {
				DataObject dsRow = results.getCurrentRow();
				// getPuk names the key column, and the row's value in that column identifies the
				// favorite.
				String rowkey = dsRow.getObjectForKey(queryMgr.getPuk());
				// A row with no key value is skipped but still counts as success.
				if(TextUtils.isEmpty(rowkey)) {
					exec = true;
				}
				else {
					Favorite favorite = new Favorite(feed, rowkey, dsRow.getDataObjectMap());
					// Saves only when no matching favorite exists, so repeated runs do not add
					// duplicates.
					if(favorite.getByExample() == null) {
						favorite.save();					
					}
					exec = true;
				}			
			}
		}
		return exec;
	}
	
	
	private DataSourcePath getFeed() {
		String feed = expandKey("feed");
		return new DataSourcePath(feed);
	}

}
