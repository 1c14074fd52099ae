/*
 * Moves the cursor of the current query results for the feed attribute back one row, wrapping from
 * the first row to the last; missing managers, missing results and empty results are skipped.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.models.other.DataSourcePath;

public class SetCursorPreviousScript extends Script {

	@Override
	public String getType() {
		return "db_goto_previous";
	}

	@Override
	public boolean exec(Activity act, View caller) {
		return exec( (Context)act, caller );
	}

	@Override
	public boolean exec(Context act, View caller) {
		final QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath( getFeed() );
		if( queryMgr != null ) {
			final QueryResults queryResults = queryMgr.getCurrentQueryResults();
			if( queryResults != null ) {
				final int count = queryResults.getCount();
				// Empty results are skipped, since count minus one would give -1.
				if( count != 0 ) {
					if( queryResults != null ) {
						final int cursorIndex = queryResults.getCursorIndex();
						// Wraps backward: with 5 rows, index 0 goes to 4 and index 3 goes to 2.
						if( cursorIndex == 0 ) {
							queryResults.setCursorIndex( count-1 );
						} else {
							queryResults.setCursorIndex( queryResults.getCursorIndex()-1 );
						}
					}
				}
			}
		}
		return true;
	}

	private DataSourcePath getFeed() {
		return new DataSourcePath(attributesMap.get("feed"));
	}
}
