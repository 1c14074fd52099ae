/*
 * Places the cursor of the current query results for the feed attribute on a uniformly random row;
 * the Activity overload delegates to the Context one.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.models.other.DataSourcePath;

import java.util.Random;

public class SetCursorRandomScript extends Script {

	@Override
	public String getType() {
		return "db_goto_random";
	}
	
	@Override
	public boolean exec(Activity act, View caller) {
		return exec( (Context)act, caller );
	}

	@Override
	public boolean exec(Context act, View caller) {
		final QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath( getFeed() );
		final QueryResults queryResults = (queryMgr != null) ? queryMgr.getCurrentQueryResults() : null;
		// The count check matters because Random.nextInt throws when its bound is not positive.
		if ((queryResults != null) && queryResults.getCount() != 0) {
			// Picks an index from 0 to count minus one, e.g. 0 to 4 for 5 rows; it may be the
			// current row again.
			queryResults.setCursorIndex( new Random().nextInt(queryResults.getCount()) );
		}
		return true;
	}
	
	private DataSourcePath getFeed() {
		return new DataSourcePath(attributesMap.get("feed"));
	}
}
