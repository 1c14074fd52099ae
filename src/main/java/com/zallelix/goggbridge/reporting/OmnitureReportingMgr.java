/*
 * Reports views, layers, shares and video events through an AppMeasurement instance configured
 * from the attributes passed to the constructor. Reporting variables arrive one at a time through
 * addReportingData and are kept in order; each report builds a fresh dictionary from the variables
 * whose event is blank or equals the reported event, expanding their values at that moment. Event
 * names mentioned by any variable are collected in mEventList, which decides whether share and
 * video-start reports are sent at all. Variables therefore have to be added before logging for
 * their values to appear.
 */
package com.zallelix.goggbridge.reporting;

import android.text.TextUtils;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.models.other.ESView;
import com.zallelix.goggbridge.util.Util;
import com.omniture.android.AppMeasurement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class OmnitureReportingMgr 
	extends ReportingMgr 
{	
	private static final String DC = "dc";
	private static final String REPORTING_SUITE_ID = "reportingSuiteId";
	private static final String TRACKING_SERVER = "trackingServer";
	private static final String TRACKING_SERVER_SECURE = "trackingServerSecure";
	private static final String VISITOR_NAMESPACE = "visitorNamespace";
	private static final String SSL = "ssl";

	/**
	 * Shared instance obtained from AppMeasurement.getInstance and configured once in initialize.
	 */
	private AppMeasurement s;
	
	private ArrayList<ReportingVar> mReportingVars = new ArrayList<ReportingVar>(); // list of reporting variables to track
	/**
	 * Holds only non-blank event names, so a variable with no event never makes an event eligible
	 * here.
	 */
	private Set<String> mEventList = new HashSet<String>(); 
	
	public OmnitureReportingMgr(HashMap<String, String> attrs)
	{
		initialize(attrs);
	}
	
	public String getType() { return OMNITURE; }

	@Override
	public void addReportingData(HashMap<String, String> childDict) 
	{
		ReportingVar variable = new ReportingVar(childDict);
		mReportingVars.add(variable);
		if (!TextUtils.isEmpty(variable.getEvent())) mEventList.add(variable.getEvent());
	}
	
	@Override
	public void logView(ESView view)
	{
		s.track(getCurrentTrackingDictForEvent("view"));
	}
	
	@Override
	public void logLayer(ESView view)
	{
		// Layers are tracked only when the view asks for it, and then with the same "view"
		// dictionary as a full view.
		if (view.trackLayer())
		{
			s.track(getCurrentTrackingDictForEvent("view"));
		}
	}
	
	@Override
	public void logShare(String shareType, String contextData, ReportingLogResult result)
	{
		// A share is sent only when some variable names the "share" event, and only for Success or
		// Requested results; Failure, Cancel and Unknown are dropped.
		if (mEventList.contains(SHARE))
		{
		    if(result == ReportingLogResult.Success || result == ReportingLogResult.Requested)
		    {
		        s.trackLink(contextData, "o", shareType, getCurrentTrackingDictForEvent(SHARE));
		    }
		}
	}
	
	@Override
	public void logVideoStart(String url, String htmlName)
	{
	    if( mEventList.contains("videoStart"))
	    {
	        s.trackLink(url, "o", htmlName, getCurrentTrackingDictForEvent("videoStart"));
	    }
	}
	
	@Override
	public void logVideoEnd(String url, String htmlName, int secondsViewed)
	{
	    // Unlike video start, no mEventList check is made, so the end is always sent; if no
	    // variable names "videoEnd", the dictionary holds only the blank-event variables.
	    s.trackLink(url, "o", htmlName, getCurrentTrackingDictForEvent("videoEnd"));
	}

	/////////////////////////////////////////////
	// private helper functions
	////////////////////////////////////////////

	// create the tracking dictionary based on what we have for the event (or if no event was specified)
	private HashMap<String, String> getCurrentTrackingDictForEvent(String event)
	{
		HashMap<String, String> trackingDict = new HashMap<String, String>();
		for(ReportingVar var : mReportingVars)
		{
			// Example: variables a (event ""), b (event "share") and c (event "view") give {a, b}
			// for "share" and {a, c} for "view"; if two variables share a name, the later one in
			// the list overwrites the earlier.
			if(TextUtils.isEmpty(var.getEvent()) || var.getEvent().equals(event))
			{
				trackingDict.put(var.getName(), var.getValue());
			}
		}
		return trackingDict;
	}

	private void initialize(HashMap<String, String> attrs)
	{
		s = AppMeasurement.getInstance(AppResource.getInstance());
		s.dc = attrs.get(DC);
		s.account = attrs.get(REPORTING_SUITE_ID);
		s.trackingServer = attrs.get(TRACKING_SERVER);
		s.trackingServerSecure = attrs.get(TRACKING_SERVER_SECURE);
		s.visitorNamespace = attrs.get(VISITOR_NAMESPACE);
		s.ssl = Util.getBool(attrs.get(SSL));
		// Debug tracking follows the ad-hoc build flag, so other builds run with it off.
		s.debugTracking = AppResource.getInstance().isAdHocBuild(); // only turn on if in adhoc builds
	}
}
