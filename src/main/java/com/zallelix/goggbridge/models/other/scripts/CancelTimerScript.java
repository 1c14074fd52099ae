/*
 * Cancels the view timer held by the AppResource singleton from either exec overload and always
 * reports success.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zallelix.goggbridge.AppResource;

public class CancelTimerScript extends Script {

	/** {@inheritDoc} */
	@Override
	public String getType() {
		return "view_timer_cancel";
	}

	/** {@inheritDoc} */
	@Override
	public boolean exec(Activity activity, View target) {
		// The Activity overload delegates to the Context one.
		return exec((Context)activity, target);
	}

	/** {@inheritDoc} */
	@Override
	public boolean exec(Context context, View target) {
		AppResource.getInstance().cancelViewTimer();
		return true;
	}
}
