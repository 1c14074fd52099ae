/*
 * Shows a message-only alert built from the expanded "prompt" attribute, with an OK button whose
 * null listener simply dismisses it.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.zallelix.goggbridge.util.Util;

public class ShowAlertScript extends Script
{
    private static final int DIALOG_ALERT = 200;
    
    @Override
    public String getType()
    {
        return "alert";
    }
    
    @Override
    public boolean exec(Activity activity, View caller)
    {
    	AlertDialog alert = new AlertDialog.Builder(activity)
    		.setMessage(getPrompt())
    		.setPositiveButton("OK", null)
    		.create();
        
        // The dialog goes through the inherited showDialog under the fixed id DIALOG_ALERT instead
        // of being shown directly.
        showDialog(activity, DIALOG_ALERT, alert);
        return true;
    }
    
    private String getPrompt()
    {
        return Util.blankIfNull(expandKey("prompt"));
    }
}
