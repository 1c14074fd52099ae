/*
 * Toggles the layer named by the expanded "view" attribute on the current screen. The activity
 * must be an AppViewControllerActivity, since the cast fails for any other type.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.AppViewControllerActivity;

public class ToggleLayerScript extends Script
{
    @Override
    public String getType()
    {
        return "layer_toggle";
    }
    
    @Override
    public boolean exec(Activity activity, View caller)
    {
        ((AppViewControllerActivity) activity).toggleLayer(getViewId());
        return true;
    }
    
    private String getViewId()
    {
        return expandKey("view");
    }
}
