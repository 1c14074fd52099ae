/*
 * Clears the count of new results for the database and table named by the script's "feed" path,
 * using the query manager found for that path. Nothing happens when no manager is found, and the
 * script always reports success.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.models.other.DataSourcePath;

public class DBResetNewScript extends Script
{
	@Override
	public String getType()
	{
		return "db_reset_new";
	}

	@Override
	public boolean exec(Activity context, View view)
	{
		// Both overloads share one body, with the Activity passed on as a plain Context.
		return exec((Context) context, view);
	}

	@Override
	public boolean exec(Context context, View view)
	{
		DataSourcePath path = getFeed();
		QueryMgr mgr = AppResource.getQueryMgrWithDataSourcePath(path);
		if (mgr != null)
		{
			String dbName = path.getDatabase();
			// A numeric database value is a data source id; resolve it to the name
			if (TextUtils.isDigitsOnly(dbName))
				dbName = AppResource.getDataSourceByID(dbName).getName();

			mgr.clearNumNewResults(dbName, path.getTable());
		}
		return true;
	}

	private DataSourcePath getFeed()
	{
		return new DataSourcePath(expandKey("feed"));
	}
}
