/*
 * Starts a phone call to the expanded number attribute with an ACTION_CALL intent.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zallelix.goggbridge.util.Util;

public class CallNumberScript extends Script {

	
	@Override
	public String getType() {
		return "call";
	}
	
	@Override
	public boolean exec(Activity activity, View target) {
		// ACTION_CALL dials directly rather than opening the dialer, which on Android needs the
		// CALL_PHONE permission. A missing number gives "tel:".
		Intent sendIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + getNumber()));
		activity.startActivity(sendIntent);		
		return true;
	}
	
	private String getNumber() {
		return Util.blankIfNull(expandKey("number"));
	}
}
