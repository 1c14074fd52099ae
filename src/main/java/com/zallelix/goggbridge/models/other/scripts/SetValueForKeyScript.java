/*
 * Stores the expanded value attribute in the shared dictionary under the key attribute; the
 * Activity overload delegates to the Context one.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.util.Util;

public class SetValueForKeyScript extends Script {

	@Override
	public String getType() {
		return "dict_add";
	}

	private String getKey() {
		// The key is the literal attribute, blank when missing, while the value goes through
		// expandKey and may be null.
		return Util.blankIfNull( this.getAttribute("key") );
	}

	private String getValue() {
		return expandKey("value");
	}
	
	@Override
	public boolean exec(Activity context, View caller) {
		return exec( (Context)context, caller );
	}

	@Override
	public boolean exec(Context context, View caller) {
		DictMgr.getInstance().setDictValue( this.getKey(), this.getValue() );
		return true;
	}

}
