/*
 * Records a user object type and value through the tracking manager, taken from the type and value
 * keys with blank replacing missing ones. exec always returns true.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.util.Util;

public class LogUserEventScript extends Script {

    public String getType() {
        return "event_log";
    }

    public boolean exec(Activity context, View view) {
        TrackingMgr.getInstance().logUserObjectType(getObjectType(),getObjectValue());
        return true;
    }

    private String getObjectType() {
        return Util.blankIfNull(expandKey("type"));
    }

    private String getObjectValue() {
        return Util.blankIfNull(expandKey("value"));
    }

}
