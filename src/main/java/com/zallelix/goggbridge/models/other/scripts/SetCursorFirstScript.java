/*
 * Moves the cursor of the current query results for the feed attribute to the first row, doing
 * nothing when no query manager or results exist.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.models.other.DataSourcePath;

public class SetCursorFirstScript extends Script {

	@Override
	public String getType() {
		return "db_goto_first";
	}

	@Override
	public boolean exec(Activity act, View caller) {
		// The Activity overload delegates to the Context one so both entry points share one
		// implementation.
		return exec( (Context)act, caller );
	}

	@Override
	public boolean exec(Context act, View caller) {
		final QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath( getFeed() );
		if( queryMgr != null ) {
			final QueryResults queryResults = queryMgr.getCurrentQueryResults();
			if( queryResults != null ) {
				// Row 0 is set even when the results are empty.
				queryResults.setCursorIndex( 0 );
			}
		}
		return true;
	}
	
	private DataSourcePath getFeed() {
		return new DataSourcePath(attributesMap.get("feed"));
	}
}
