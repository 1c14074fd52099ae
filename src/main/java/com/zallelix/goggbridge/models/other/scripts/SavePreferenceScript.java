/*
 * Handles the pref_save action by asking DictMgr to save the preference named by the "key"
 * attribute, and always returns true.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.util.Util;

public class SavePreferenceScript extends Script {

	public String getType() {
		return Script.PREF_SAVE;
	}

	public boolean exec(Activity context, View sender) {
		DictMgr.getInstance().savePreferenceForKey(getKey());
		return true;
	}

	/**
	 * The key is read raw, without Template expansion; a missing attribute is passed through
	 * blankIfNull.
	 */
	private String getKey() {
		return Util.blankIfNull(attributesMap.get("key"));
	}

}
