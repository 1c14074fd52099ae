package com.zallelix.goggbridge.models.other.scripts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the lists of scripts registered for named events.
 */
public final class ESEventScripts
{
	static private Map<String, ArrayList<Script>> mEventScripts;

	private static final String TAG = ESEventScripts.class.getSimpleName();

	public static ArrayList<Script> getEventScript(String eventName) throws Exception
	{
		// If we currently have no saved scripts at all then return null
		if (mEventScripts != null) {
			return mEventScripts.get(eventName);
		} else {
			return null;
		}
	}

	public static void addEventScript(String eventName, List<Map<String,String>> ret)
	{
		// If we have none setup yet, then allocate a new map
		if (mEventScripts == null)
			mEventScripts = new HashMap<String, ArrayList<Script>>();

		ArrayList<Script> scripts = new ArrayList<Script>();

		for(Map<String, String> attrs : ret) {

			// Turn every non-empty attribute map into a Script object
			if (attrs.size() > 0) {

				try
				{
					final Script script = Script.getScriptWithDict(attrs);
					if (script != null) {
						scripts.add(script);
					}
				} catch (Exception e)
				{
					// Invalid script definitions are skipped
				}
			}
		}

		// Only save off the list if it had at least one valid script in it
		if (scripts.size() > 0) {

			mEventScripts.put(eventName, scripts);
		}
	}
}
