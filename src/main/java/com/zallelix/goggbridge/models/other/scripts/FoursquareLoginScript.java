/*
 * Starts a Foursquare login through the shared manager. The context is cast to
 * AppViewControllerActivity, so any other activity type throws, and the script always reports
 * success.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.managers.FoursquareMgr;

public class FoursquareLoginScript extends Script
{
	@Override
	public String getType()
	{
		return "foursquare_login";
	}

	@Override
	public boolean exec(Activity context, View view)
	{
		FoursquareMgr mgr = FoursquareMgr.getInstance(context);
		if (mgr != null)
			mgr.login((AppViewControllerActivity)context);
		return true;
	}
}
