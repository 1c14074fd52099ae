/*
 * Keeps one shared list of ReportingMgr instances and relays each tracking call to every one of
 * them, in the order they were added. Callers get the single instance from getInstance, register
 * reporters with addReportingMgr, and then call the log methods. With no reporters registered,
 * every log call does nothing. The Flurry flag is stored on its own and is never read by the relay
 * methods.
 */
package com.zallelix.goggbridge.managers;

import android.util.Log;

import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.TabBarBlock;
import com.zallelix.goggbridge.models.other.ESView;
import com.zallelix.goggbridge.reporting.ReportingMgr;
import com.zallelix.goggbridge.reporting.ReportingMgr.ReportingLogResult;

import java.util.ArrayList;

import org.json.JSONObject;

public class TrackingMgr {
	private static TrackingMgr sharedMgr;
	private final static String CLASS_TAG = TrackingMgr.class.getSimpleName();
	/**
	 * Only changed and read through setHasFlurry and hasFlurry; it does not decide which reporters
	 * get events.
	 */
	private boolean mHasFlurry;
	
	/**
	 * Order of addition is order of dispatch; the list is not synchronized, unlike getInstance, so
	 * adding while another thread logs is not guarded.
	 */
	private ArrayList<ReportingMgr> mReportingMgrs = new ArrayList<ReportingMgr>();
	
	/**
	 * Synchronized so that two threads making the first call at once still get one shared
	 * instance.
	 */
	public synchronized static TrackingMgr getInstance() {
		if (sharedMgr == null) {
			sharedMgr = new TrackingMgr();
		}
		return sharedMgr;
	}
	
	private TrackingMgr() {};

	/**
	 * Linear scan that returns the first reporter whose getType equals the argument, or null if
	 * none does; with two of the same type the earlier-added one wins.
	 */
	public ReportingMgr getReportingMgrByType(String type) {
		ReportingMgr result = null;
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			if (reportingMgr.getType().equals(type)) {
				result = reportingMgr;
				break;
			}
		}
		return result;
	}
	
	/**
	 * No duplicate check: adding the same reporter twice makes it receive every event twice.
	 */
	public void addReportingMgr(ReportingMgr reportingMgr) {
		if (LogMgr.isLoggable(Log.INFO)) {
			LogMgr.info(CLASS_TAG, String.format("enabled reporting of type %s",
					reportingMgr.getClass().getSimpleName()));
		}
		mReportingMgrs.add(reportingMgr);
	}

	/**
	 * Each log method passes its arguments unchanged to every reporter; if one reporter throws,
	 * the reporters after it miss that event.
	 */
	public void logEvent(String event, String objectType, String objectId) {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logEvent(event, objectType, objectId);
		}
	}

	public void logLaunch() {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logLaunch();
		}
	}

	public void logResume() {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logResume();
		}
	}

	public void logTerminate() {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logTerminate();
		}
	}

	public void logMemoryWarning() {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logMemoryWarning();
		}
	}

	public void logActivity(String id, String name) {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logActivity(id, name);
		}
	}
	
	public void logView(ESView view) {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logView(view);
		}
	}

	public void logBack(ESView view) {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logBack(view);
		}
	}

	public void logLayer(ESView view) {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logLayer(view);
		}
	}

	public void logShare(String type, String value, ReportingLogResult result) {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logShare(type, value, result);
		}
	}

	public void logNavigation(String name, int index) {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logNavigation(name, index);
		}
	}

	/**
	 * Java picks between this and the Block overload by the argument's static type at compile
	 * time, so a TabBarBlock held in a Block variable goes through the other one.
	 */
	public void logTab(TabBarBlock block, String viewName, int index) {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logTab(block, viewName, index);
		}
	}

	public void logTab(Block block, String viewName, int index) {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logTab(block, viewName, index);
		}
	}

	public void logVideoStart(String url, String value) {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logVideoStart(url, value);
		}
	}

	/**
	 * secondsViewed is passed as given, with no range check here.
	 */
	public void logVideoEnd(String url, String value, int secondsViewed) {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logVideoEnd(url, value,  secondsViewed);
		}
	}

	public void logVideoError(String url, String value, int secondsViewed) {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logVideoError(url, value,  secondsViewed);
		}
	}

	public void logVideoCancelled(String url, String value, int secondsViewed) {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logVideoCancelled(url, value,  secondsViewed);
		}
	}

	/**
	 * The targeting object is handed to every reporter as the same reference, so a reporter that
	 * changes it affects the reporters after it.
	 */
	public void logAdRequestError(String adNetwork, String adType, JSONObject targetting) {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logAdRequestError(adNetwork, adType, targetting);
		}
	}

	public void logAdRequestNoAd(String adNetwork, String adType, JSONObject targetting) {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logAdRequestNoAd(adNetwork, adType, targetting);
		}
	}

	public void logAdRequestServed(String adNetwork, String adType, JSONObject targetting) {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logAdRequestServed(adNetwork, adType, targetting);
		}
	}

	public void logAdTapped(String adNetwork, String adType, JSONObject targetting) {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logAdTapped(adNetwork, adType, targetting);
		}
	}

	public void logUserObjectType(String objectType, String objectId) {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logUserObjectType(objectType, objectId);
		}
	}
	
	public void logSession(String jsonSessionStr) {
		for (ReportingMgr reportingMgr : mReportingMgrs) {
			reportingMgr.logSession(jsonSessionStr);
		}
	}

	/**
	 * @param bool the enabled state of the flurry agent
	 */
	public void setHasFlurry(boolean bool) {
		mHasFlurry = bool;
	}
	
	/**
	 * @return true if the flurry agent is enabled
	 */
	public boolean hasFlurry() {
		return mHasFlurry;
	}
}
