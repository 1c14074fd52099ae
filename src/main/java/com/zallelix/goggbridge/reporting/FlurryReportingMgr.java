/*
 * Sends analytics events to the Flurry agent: each log method fills a string-to-string parameter
 * map and passes it with a fixed event name to FlurryAgent.onEvent. The constructor sets the
 * reported version name and stores the API key in a static field that every instance shares. The
 * static session methods do nothing until some constructor has stored a key, so a manager has to
 * be built before sessions are started or ended. The three video-finish methods all go through
 * logVideo and differ only in the result string they send.
 */
package com.zallelix.goggbridge.reporting;

import android.content.Context;

import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.other.ESView;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryReportingMgr
	extends ReportingMgr
{
	/**
	 * Static, so the most recently built instance decides the key; it stays null until a
	 * constructor runs, or if the attributes have no "apiKey" entry.
	 */
	private static String mApiKey;
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String URL = "url";
	private static final String TYPE = "type";
	private static final String VALUE = "value";
	private static final String RESULT = "result";
	private static final String INDEX = "index";
	private static final String VIEW = "view";
	private static final String LAYER = "layer";
	private static final String NAVIGATION = "navigation";
	private static final String TAB = "tab";
	private static final String VIDEO = "video";

	public FlurryReportingMgr(HashMap<String, String> attrs)
	{
		FlurryAgent.setVersionName(attrs.get("appVersion"));
		mApiKey = attrs.get("apiKey");
	}

	public static final void onStartSession(Context context)
	{
		// Without a key no Flurry session is opened, and onEndSession skips its call the same way
		// so start and end stay paired.
		if(mApiKey != null) FlurryAgent.onStartSession(context, mApiKey);
	}

	public static final void onEndSession(Context context)
	{
		if(mApiKey != null)	FlurryAgent.onEndSession(context);
	}

	public String getType() { return FLURRY; }

	public void logActivity(String viewId, String viewName)
	{
		Map<String,String> params = new HashMap<String, String>();
		params.put(ID, viewId);
		params.put(NAME, viewName);
		// Activities and views share the VIEW event name and the same id/name parameters, so
		// Flurry cannot tell them apart by event alone.
		FlurryAgent.onEvent(VIEW, params);
	}
	
	public void logView(ESView view)
	{
		Map<String,String> params = new HashMap<String, String>();
		params.put(ID, view.getViewID());
		params.put(NAME, view.getReportingName());
		FlurryAgent.onEvent(VIEW, params);
		// Only logView also counts a page view; logLayer and logActivity do not.
		FlurryAgent.onPageView();
	}

	public void logLayer(ESView view)
	{
		Map<String,String> params = new HashMap<String, String>();
		params.put(ID, view.getViewID());
		params.put(NAME, view.getReportingName());
		FlurryAgent.onEvent(LAYER, params);
	}
	
	public void logShare(String type, String value, ReportingLogResult result) 
	{
		// cancelled shares are not reported; requested ones are reported as unknown
		if (result == ReportingLogResult.Cancel) return; 
		else if (result == ReportingLogResult.Requested) result = ReportingLogResult.Unknown;
		
		Map<String,String> params = new HashMap<String, String>();
		params.put(TYPE, type);
		params.put(VALUE, value);
		// result must not be null, because getReportingString is called on it; after the mapping
		// above, Requested is sent as "unknown", while Success stays "success".
		params.put(RESULT, result.getReportingString());
		FlurryAgent.onEvent(SHARE, params);
	}

	public void logTab(Block block, String viewName, int index)
	{
		Map<String,String> params = new HashMap<String, String>();
		params.put(ID, block.getBlockID());
		// Index is sent one-based, so a tab at index 0 is reported as "1".
		params.put(INDEX, Integer.toString(index + 1));
		params.put(NAME, block.getName());
		params.put(VIEW, viewName);
		FlurryAgent.onEvent(TAB, params);
	}

	public void logNavigation(String viewName, int index)
	{
		Map<String,String> params = new HashMap<String, String>();
		params.put(NAME, viewName);
		params.put(INDEX, Integer.toString(index + 1));
		FlurryAgent.onEvent(NAVIGATION, params);
	}

	@Override
	public void logVideoStart(String url, String name)
	{
		Map<String,String> params = new HashMap<String, String>();
		params.put(URL, url);
		params.put(VALUE, name);
		// The literal matches VIDEO_START, so start and finish reports share the VIDEO event and
		// differ only in RESULT.
		params.put(RESULT, "videoStart");
		FlurryAgent.onEvent(VIDEO, params);
	}
	
	public void logVideoEnd(String url, String name, int secondsViewed)
	{
		// Sends VIDEO_SUCCESS ("success") as the result; secondsViewed is not put in the
		// parameters.
		logVideo(url, name, VIDEO_SUCCESS);
	}

	public void logVideoCancelled(String url, String name, int secondsViewed)
	{
		logVideo(url, name, VIDEO_CANCEL);
	}

	public void logVideoError(String url, String name, int secondsViewed)
	{
		logVideo(url, name, VIDEO_FAILURE);
	}

	private void logVideo(String url, String name, String finishReason)
	{
		Map<String,String> params = new HashMap<String, String>();
		params.put(URL, url);
		params.put(VALUE, name);
		params.put(RESULT, finishReason);
		FlurryAgent.onEvent(VIDEO, params);
	}

	// Custom Events reporting
	public void logCustomEvent(String event, HashMap<String, String> params)
	{
		// The caller's map is handed to Flurry as is, with no keys added.
		FlurryAgent.onEvent(event, params);
	}

}
