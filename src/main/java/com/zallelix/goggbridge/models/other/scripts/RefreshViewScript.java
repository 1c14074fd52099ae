package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.AppViewControllerActivity;

/**
 *	 A Script object that represents an action to refresh the current view
 */
public class RefreshViewScript extends Script {

    public String getType() {
        return "view_refresh";
    }

    @Override
    public boolean exec(Activity context, View view) {
        ((AppViewControllerActivity)context).refresh();
        return true;
    }
}
