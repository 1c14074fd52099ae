package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.models.other.DataSourcePath;

/**
 * Clears any previously set field filters. If no <b>field</b> is set then this will
 *  clear out all query field filters.
 * <SCRIPT type="db_filter_clear" feed="tutorials"  field="section"/>
 */
public class ClearFiltersScript extends Script {

	@Override
	public String getType() {
		return "db_filter_clear";
	}
	
	private DataSourcePath getFeed() {
		return new DataSourcePath(this.attributesMap.get("feed"));
	}
	
	private DataSourcePath getField() {
		return new DataSourcePath(this.attributesMap.get("field"));
	}
	
	
	/** {@inheritDoc} */
	@Override
	public boolean exec(Activity activity, View target) {
		return exec((Context)activity, target);
	}

	/** {@inheritDoc} */
	@Override
	public boolean exec(Context context, View target) {
		QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(this.getFeed());
		DataSourcePath field = this.getField();
		// An empty column clears every filter on the feed. A missing query
		// manager means there is nothing to clear.
		if(queryMgr == null) {
			return true;
		}
		if(TextUtils.isEmpty(field.getColumn())) {
			queryMgr.clearQueryFilters();
		}
		else {
			queryMgr.clearQueryFiltersForPath(field);
		}
		return true;
	}

}
