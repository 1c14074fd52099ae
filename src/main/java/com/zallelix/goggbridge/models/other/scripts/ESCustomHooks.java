package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.util.Log;

import com.zallelix.goggbridge.managers.LogMgr;

import java.util.HashMap;

/**
 * Static hooks for running a script built from an attribute dictionary.
 */
public final class ESCustomHooks
{
	static public void runScript(Activity activity, HashMap<String, String> attrs)
	{
		// The script is run without a view, so null is passed for it.
		try
		{
			final Script script = Script.getScriptWithDict(attrs);
			script.exec(activity, null);
		}
		catch (Exception e)
		{
			LogMgr.error(ESCustomHooks.class.getSimpleName(), Log.getStackTraceString(e));
		}
	}

	static public final class TemplateFormatter {
	}

	static public final class TemplateExpander {
	}
}
