/*
 * Runs a registered custom script by name. The script key is turned into an event name, and that
 * event's script list is looked up in ESEventScripts and handed to EventHandler.runScripts with
 * the same context and view. A blank name does nothing, an unknown name or any exception is only
 * logged, and exec always returns true.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.other.EventHandler;

import java.util.ArrayList;

/**
 *	 A Script object that represents an action to run a custom script by name
 */
public class RunAfterScript extends Script {

    private static final String TAG = RunAfterScript.class.getSimpleName();

    public String getType() {
        return "script_run_after";
    }

    @Override
    public boolean exec(Activity context, View view) {
        String scriptName = getCustomScript();
        if( !TextUtils.isEmpty(scriptName)) {
            // Custom scripts are registered as "custom" + capitalized name
            String eventName = "custom"+scriptName.substring(0,1).toUpperCase() +
                    scriptName.substring(1,scriptName.length()).toLowerCase();
            // Example: the name myFLOW builds customMyflow because the tail is lower-cased, and
            // the one-letter name x builds customX.
            try {
                ArrayList<Script> scripts = ESEventScripts.getEventScript(eventName);
                if (scripts != null) {
                    EventHandler.runScripts(context, scripts, view);
                } else {
                    LogMgr.error(TAG,"CUSTOM SCRIPT DOES NOT EXIST: " + eventName);
                }
            } catch (Exception e) {
                LogMgr.error(TAG,"CUSTOM SCRIPT ERROR: "+e.getLocalizedMessage());
            }
        }
        return true;
    }

    private String getCustomScript() {
        return expandKey("script");
    }

}
