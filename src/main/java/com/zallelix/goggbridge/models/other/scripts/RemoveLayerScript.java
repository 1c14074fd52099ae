package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.AppViewControllerActivity;

/**
 *	 A Script object that represents an action to remove a layer
 */
public class RemoveLayerScript extends Script {

    public String getType() {
        return "layer_remove";
    }

    @Override
    public boolean exec(Activity context, View view) {
        ((AppViewControllerActivity)context).removeLayer(getViewId());
        return true;
    }

    private String getViewId() {
        return expandKey("view");
    }
}
