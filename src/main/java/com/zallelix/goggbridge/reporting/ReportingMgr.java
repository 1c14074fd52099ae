/*
 * Base type for analytics back ends, together with the factory that picks one. getReportingMgr
 * reads the "type" attribute and builds the matching subclass, passing it the whole attribute map
 * for its own configuration. Every logging hook has an empty default body, so a subclass overrides
 * only the events its service reports and all others are silently ignored; getType is the only
 * method a subclass must supply. The shared event and video-result constants keep subclasses
 * sending the same strings.
 */
package com.zallelix.goggbridge.reporting;

import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.other.ESView;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class ReportingMgr
{
    /**
     * Outcome of a user action, each carrying the lowercase string sent to the analytics service.
     */
    public enum ReportingLogResult
    {
        Success("success"),
        Failure("failure"),
        Cancel("cancel"),
        Unknown("unknown"),
        Requested("requested");
        
        private final String reportingString;
        
        private ReportingLogResult(String strResult)
        {
            reportingString = strResult;
        }
    
        /**
         * Package-private, so only the reporting classes read the string.
         */
        String getReportingString()
        {
            return reportingString;
        }
    }

	public static final String EACHSCAPE = "eachscape";
	public static final String FLURRY = "flurry";
	public static final String OMNITURE = "omniture";

	protected static final String SHARE = "share";
	/**
	 * These values equal the Success, Failure and Cancel reporting strings, so video and share
	 * outcomes read the same in reports.
	 */
	public static final String VIDEO_SUCCESS = "success";
	public static final String VIDEO_FAILURE = "failure";
	public static final String VIDEO_CANCEL = "cancel";
	protected static final String VIDEO_END = "videoEnd";
	protected static final String VIDEO_START = "videoStart";

	/**
	 * The map must contain "type", since equals is called on it directly; an unrecognised type
	 * returns null, which callers have to handle.
	 */
	public static ReportingMgr getReportingMgr(HashMap<String, String> attributesMap) 
	{
		ReportingMgr service = null;
		String type = attributesMap.get("type");
		if(type.equals(EACHSCAPE))
		{
			service = new EachscapeReportingMgr(attributesMap);
		}
		else if(type.equals(FLURRY))
		{
			service = new FlurryReportingMgr(attributesMap);
			// Only the Flurry branch sets this flag on the tracking manager.
			TrackingMgr.getInstance().setHasFlurry(true);
		}
		else if(type.equals(OMNITURE))
		{
			service = new OmnitureReportingMgr(attributesMap);
		}
		return service;
	}
	
	// Custom events reporting
	public void logEvent(String event, String objectType, String objectId){}
	public void logLaunch() {}
	public void logResume() {}
	public void logTerminate() {}
	public void logMemoryWarning() {}
	public void logActivity(String viewId, String viewName) {}
	public void logView(ESView view) {}
	public void logBack(ESView view) {}
	public void logLayer(ESView view) {}
	public void logShare(String shareType, String contextData, ReportingLogResult result) {}
	public void logNavigation(String viewName, int index) {}
	public void logTab(Block block, String viewName, int index) {}
	public void logVideoStart(String url, String htmlName){}
	public void logVideoCancelled(String url, String htmlName, int secondsViewed){}
	public void logVideoEnd(String url, String htmlName, int secondsViewed){}
	public void logVideoError(String url, String htmlName, int secondsViewed){}
	public void logUserObjectType(String objectType, String objectID) {}

	// Ads reporting
	public void logAdRequestError(String adNetwork, String networkObjectId, JSONObject jsonData) {}
	public void logAdRequestNoAd(String adNetwork, String networkObjectId, JSONObject jsonData) {}
	public void logAdRequestServed(String adNetwork, String networkObjectId, JSONObject jsonData) {}
	public void logAdTapped(String adNetwork, String networkObjectId, JSONObject jsonData) {}
	
	public void logSession(String jsonSession){}

	/**
	 * Returns one of the EACHSCAPE, FLURRY or OMNITURE constants in the subclasses built by
	 * getReportingMgr.
	 */
	public abstract String getType();
	/**
	 * Ignored by default; OmnitureReportingMgr overrides it to collect its variables.
	 */
	public void addReportingData(HashMap<String, String> attributesMap) {}
}
