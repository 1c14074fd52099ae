/*
 * Logs the view currently shown by an AppViewControllerActivity through the tracking manager. For
 * a null context or any other activity it does nothing, and it always returns true.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.managers.TrackingMgr;

public class LogCurrentViewEventScript extends Script {

    public String getType() {
        return "view_log";
    }

    public boolean exec(Activity context, View view) {
        if (context != null && context instanceof AppViewControllerActivity) {
            TrackingMgr.getInstance().logView(((AppViewControllerActivity) context).getCurrentESView());
        }
        return true;
    }
}
