/*
 * Logs the user out through the shared Facebook manager for the activity. A missing manager is
 * skipped, and the script always reports success.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.managers.FacebookMgr;

public class FacebookLogoutScript extends Script
{
	@Override
	public String getType()
	{
		return "facebook_logout";
	}

	@Override
	public boolean exec(Activity context, View view)
	{
		FacebookMgr mgr = FacebookMgr.getInstance(context);
		if (mgr != null)
			mgr.logout(context);
		return true;
	}
}
