/*
 * Dismisses the open popup of the hosting activity, which must be an AppViewControllerActivity or
 * a Settings. Any other activity makes the Settings cast throw ClassCastException.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.Settings;

/**
 *	 A Script object that represents an action to remove a popup view
 */
public class RemovePopupScript extends Script {

    public String getType() {
        return "block_remove_modal";
    }

    @Override
    public boolean exec(Activity context, View view) {
        if( context instanceof AppViewControllerActivity ) {
            ((AppViewControllerActivity)context).dismissPopup();
        } else {
            ((Settings)context).dismissPopup();
        }
        return true;
    }
}
