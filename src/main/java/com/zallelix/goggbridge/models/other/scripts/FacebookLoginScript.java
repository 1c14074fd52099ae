/*
 * Starts a Facebook login through the shared manager for the given activity. Nothing happens when
 * no manager is returned, and the script always reports success.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.managers.FacebookMgr;

public class FacebookLoginScript extends Script
{
	@Override
	public String getType()
	{
		return "facebook_login";
	}

	@Override
	public boolean exec(Activity context, View view)
	{
		FacebookMgr mgr = FacebookMgr.getInstance(context);
		if (mgr != null)
			mgr.login(context);
		return true;
	}
}
