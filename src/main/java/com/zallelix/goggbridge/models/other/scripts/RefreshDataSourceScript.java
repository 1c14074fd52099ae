/*
 * Refreshes the query manager found for the data source path in the feed key. Both exec overloads
 * end in the Context one. It passes the immediate flag to the two remote manager kinds and calls
 * the plain refresh on any other manager. It does nothing when no manager matches the path, and it
 * always returns true.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.remote.RemoteQueryMgr;
import com.zallelix.goggbridge.datasource.remote.RemoteSecondaryQueryMgr;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.util.Util;

public class RefreshDataSourceScript extends Script {

    public String getType() {
        return "db_refresh";
    }

    public boolean exec(Activity context, View view) {
        return exec( (Context)context,view);
    }

    @Override
    public boolean exec(Context context, View view) {
        QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(getFeed());
        if (queryMgr != null) {
            // Only these two classes receive the immediate flag, and any other manager gets
            // refresh() with no argument.
            if (queryMgr instanceof RemoteQueryMgr) {
                ((RemoteQueryMgr) queryMgr).refresh(refreshImmediately());
            } else if (queryMgr instanceof RemoteSecondaryQueryMgr) {
                ((RemoteSecondaryQueryMgr) queryMgr).refresh(refreshImmediately());
            } else {
                queryMgr.refresh();
            }
        }
        return true;
    }

    private DataSourcePath getFeed() {
        return new DataSourcePath(Util.blankIfNull( expandKey("feed")));
    }

    private boolean refreshImmediately() {
        return Util.getBool( expandKey("immediate"));
    }
}
