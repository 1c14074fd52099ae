/*
 * Restores the saved query state of the local query manager found for the feed key's data source
 * path. It does nothing when no local manager matches, and exec always returns true.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.datasource.local.LocalQueryMgr;
import com.zallelix.goggbridge.models.other.DataSourcePath;

/**
 *	 A Script object that restores the query state of a local data source
 */
public class RestoreQueryParamScript extends Script {

    public String getType() {
        return "db_restore";
    }

    @Override
    public boolean exec(Activity context, View view) {
        LocalQueryMgr queryMgr = AppResource.getLocalQueryMgrWithDataSourcePath(getFeed());
        if (queryMgr != null) {
            queryMgr.restoreQueryState();
        }
        return true;
    }

    private DataSourcePath getFeed() {
        // The raw feed attribute is read without expandKey or blank substitution, so a missing
        // feed passes null to DataSourcePath.
        return new DataSourcePath(attributesMap.get("feed"));
    }

}
