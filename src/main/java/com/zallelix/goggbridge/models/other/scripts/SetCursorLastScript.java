/*
 * Moves the cursor of the current query results for the feed attribute to the last row; the
 * Activity overload delegates to the Context one, and missing managers or results are skipped.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.models.other.DataSourcePath;

public class SetCursorLastScript extends Script {

	@Override
	public String getType() {
		return "db_goto_last";
	}

	@Override
	public boolean exec(Activity act, View caller) {
		return exec( (Context)act, caller );
	}

	@Override
	public boolean exec(Context act, View caller) {
		final QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath( getFeed() );
		// As in the first-row script, the query manager here is null-checked.
		final QueryResults queryResults = queryMgr != null ? queryMgr.getCurrentQueryResults() : null;
		if( queryResults != null ) {
			// The last row is count minus one, e.g. 10 rows put the cursor on index 9.
			queryResults.setCursorIndex( queryResults.getCount()-1 );
		}
		return true;
	}
	
	private DataSourcePath getFeed() {
		return new DataSourcePath(attributesMap.get("feed"));
	}


}
