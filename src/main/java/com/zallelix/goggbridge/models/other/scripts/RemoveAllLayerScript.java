package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.AppViewControllerActivity;

/**
 *	 A Script object that represents an action to remove all layers
 */
public class RemoveAllLayerScript extends Script {

    public String getType() {
        return "layer_remove_all";
    }

    @Override
    public boolean exec(Activity context, View view) {
        ((AppViewControllerActivity)context).removeAllLayers();
        return true;
    }
}
