/*
 * Advances the cursor of the current query results for the feed attribute by one row, wrapping
 * from the last row back to the first; the Activity overload delegates to the Context one.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.models.other.DataSourcePath;

public class SetCursorNextScript extends Script {

	@Override
	public String getType() {
		return "db_goto_next";
	}

	@Override
	public boolean exec(Activity act, View caller) {
		return exec( (Context)act, caller );
	}

	@Override
	public boolean exec(Context act, View caller) {
		final QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath( getFeed() );
		final QueryResults queryResults = (queryMgr != null) ? queryMgr.getCurrentQueryResults() : null;
		// The count check keeps the modulo below from dividing by zero on empty results.
		if ((queryResults != null) && (queryResults.getCount() != 0)) {
			// Wraps with modulo: with 5 rows, index 2 moves to 3 and index 4 moves back to 0.
			queryResults.setCursorIndex( (queryResults.getCursorIndex() + 1) % queryResults.getCount() );
		}
		return true;
	}

	private DataSourcePath getFeed() {
		return new DataSourcePath(attributesMap.get("feed"));
	}
}
