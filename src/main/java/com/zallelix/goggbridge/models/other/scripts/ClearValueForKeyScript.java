/*
 * Removes one entry from the DictMgr dictionary and always returns true.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.util.Util;

/**
 * Removes a value from the dictionary.
 * <SCRIPT type="dict_clear" key="dict_key"/>
 *
 */
public class ClearValueForKeyScript extends Script {
	
	
	/** {@inheritDoc} */
	@Override
	public String getType() {
		return "dict_clear";
	}
	
	private String getKey() {
		// The key attribute is used as written, without expansion, and a missing key becomes the
		// empty string.
		return Util.blankIfNull(this.getAttribute("key"));
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean exec(Activity activity, View target) {
		DictMgr.getInstance().removeDictValueForKey(this.getKey());
		return true;
	}

}
