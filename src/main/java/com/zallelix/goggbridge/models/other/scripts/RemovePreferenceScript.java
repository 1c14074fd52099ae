package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.util.Util;

/**
 *	 A Script object that represents an action to clear a value from a preference
 */
public class RemovePreferenceScript extends Script {

    public String getType() {
        return "pref_clear";
    }

    @Override
    public boolean exec(Activity context, View view) {
        DictMgr.getInstance().removePreferenceForKey(getKey());
        return true;
    }

    private String getKey() {
        // Reads the raw attribute without expandKey, so the key is used literally.
        return Util.blankIfNull(attributesMap.get("key"));
    }
}
