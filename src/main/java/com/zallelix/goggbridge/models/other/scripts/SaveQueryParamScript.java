/*
 * Handles the db_save action. It finds the LocalQueryMgr for the data source path in the "feed"
 * attribute and saves that manager's query state. It returns true even when no manager is found.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.datasource.local.LocalQueryMgr;
import com.zallelix.goggbridge.models.other.DataSourcePath;

public class SaveQueryParamScript extends Script {

	public String getType() {
		return Script.DB_SAVE;
	}

	/**
	 * Forwards to the Context overload, so execIfEnabled behaves the same whether it is given an
	 * Activity or another Context.
	 */
	@Override
	public boolean exec(Activity context, View sender) {
		return exec((Context) context, sender);
	}

	public boolean exec(Context context, View sender) {
		LocalQueryMgr localMgr = AppResource
				.getLocalQueryMgrWithDataSourcePath(getFeed());
		if (localMgr != null) {
			localMgr.saveQueryState();
		}
		return true;
	}

	/**
	 * The "feed" attribute is used raw, without Template expansion.
	 */
	private DataSourcePath getFeed() {
		return new DataSourcePath(attributesMap.get("feed"));
	}

}
