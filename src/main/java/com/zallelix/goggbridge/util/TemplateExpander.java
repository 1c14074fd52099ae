package com.zallelix.goggbridge.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.datasource.DataObject;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.managers.FacebookMgr;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.managers.TwitterMgr;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.Favorite;
import com.google.android.c2dm.C2DMessaging;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/** An expander class that takes template paths that get expanded immediately prior
 * 	to rendering. Static system values are cached in a {@link HashMap}; other paths
 * 	are resolved each time they are requested.
 */
public final class TemplateExpander {

    private static final String CLASS_TAG = TemplateExpander.class.getSimpleName();
	/**
	 * Built lazily on the first sys() call and never rebuilt, so values in it are fixed for the
	 * life of the process. Creation is unsynchronized.
	 */
	private static HashMap<String, String> SYS_HASH;
	public static final String VERSION_CODE = "manifestVersionCode";

	/** Returns the value of a dictionary path
	 * @param text: the dictionary key to look up
	 * @return: {@link String} the dictionary value for the given dictionary key
	 */
	public static String dict(String text) {
		// An empty or missing dictionary value becomes "" and, when INFO logging is on, is logged
		// as a failed expansion of the key.
		return blankIfNull(DictMgr.getInstance().getDictValueForKey(text),text);
	}
	/** Returns the value for the given variable path
	 * @param text: the variable name to look up in the dictionary
	 * @return: {@link String} the dictionary value for the given variable path
	 */
	public static String var(String text) {
		return blankIfNull(DictMgr.getInstance().getDictValueForKey(text),text);
	}

	/**	Removes the dictionary value for the given key and returns it.
	 * @param text: The key of the dictionary value to remove
	 * @return: {@link String} the removed value for the dictionary with the corresponding key
	 */
	public static String dictRemove(String text) {
		// The removed value is returned, so a key that held "" or nothing also yields "" and logs
		// a failed expansion.
		return blankIfNull(DictMgr.getInstance().removeDictValueForKey(text),text);
	}
	/** Returns the value from the {@link HashMap} provided by a data source query results
	 * 	that matches the column name.
	 * @param text: The path to the data source value
	 * @return: {@link String} value from the data source result
	 */
	public static String ds(String text, String index)
	{

		// The column part of the path picks the field; "_count" and "_index" are reserved names
		// rather than row keys.
		DataSourcePath path = new DataSourcePath(text);
		QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(path);
		String value = null;
		if (queryMgr != null) {
			QueryResults queryResults = queryMgr.getCurrentQueryResults();
			if (queryResults != null) {
				DataObject row;
				// A non-null index must parse as an int or this throws NumberFormatException; null
				// means the cursor's current row.
				if(index !=null)
					row = queryResults.getRowAtIndex(Integer.parseInt(index));
				else
					row = queryResults.getCurrentRow();
				if (row != null)
				{
					if(path.getColumn().equals("_count")) { //get the hidden field used to populate against data sources
						value = Integer.toString(queryResults.getCount());
					} else if (path.getColumn().equals("_index")) {
						// "_index" is 1-based for display: a cursor at 0 gives "1", and an empty
						// result gives "0".
						int count = queryResults.getCount();
						if (count == 0) {
							value = "0";
						} else {
							int currentIndex = queryResults.getCursorIndex();
							currentIndex++; //plus 1 due to 0-index
							value = Integer.toString(currentIndex);
						}
					}
					else {
						value = row.getObjectForKey(path.getColumn());
					}
				}
				else if (path.getColumn().equals("_count")) {
					//get the hidden field used to populate against data sources
					value = "0";
				}
			} else {
				// No results loaded yet: "_count" reads "0", anything else expands to "".
				if (path.getColumn().equals("_count")) {
					//get the hidden field used to populate against data sources
					value = "0";
				}
			}
		}
		// A missing query manager, row or column all end up as "".
		return blankIfNull(value,text);
	}

	public static String ds(String text)
	{
		return ds(text,null);
	}
	
	public static String nds(String text)
	{
		// nds is resolved exactly like ds with no index.
		return ds(text); //same implementation for nds and ds
	}

	/** Returns the value from the {@link HashMap} provided by a favorite results
	 * 	that matches the column name.
	 * @param text: The path to the data source value
	 * @return: {@link String} value from the data source result
	 */
	public static String fave(String text)
	{
		DataSourcePath path = new DataSourcePath(text);
		String value = null;
		Favorite favorite = Favorite.getCurrentFavoriteForDataSourcePath(path);
		if (favorite != null) {
			// The cast assumes the favorite's stored value is a String; another type throws
			// ClassCastException.
			value = (String)favorite.getDataObjectDict().get(path.getColumn());
		}
		return blankIfNull(value,text);
	}

	/** Used to retrieve system values, either from the cached {@link HashMap} or computed on request.
	 * @param text: The key to use to retrieve the value.
	 * @return: The {@link String} value for the given key
	 */
	public static String sys(String text)
	{
		String value = null;
		//handle the static system values
		if(SYS_HASH == null)
		{
			SYS_HASH = new HashMap<String, String>();
			// For example version "2.1" with build "45" on an ad hoc build gives "2.1.45_adhoc";
			// versionClean drops the suffix.
			SYS_HASH.put("version", String.format("%s.%s%s", AppResource.getInstance().getAppVersion(),
														AppResource.getInstance().getAppBuild(),
														AppResource.getInstance().isAdHocBuild() ? "_adhoc" : "") );
			SYS_HASH.put("versionClean", String.format("%s.%s", AppResource.getInstance().getAppVersion(),
														        AppResource.getInstance().getAppBuild()	) );
			SYS_HASH.put("osVersion", Build.VERSION.RELEASE);
			SYS_HASH.put("osVersionInt", ""+Build.VERSION.SDK_INT);
			SYS_HASH.put("country", Locale.getDefault().getCountry());
			SYS_HASH.put("appID", AppResource.getInstance().getAppID());
			SYS_HASH.put("bundleIdentifier", "com.zallelix.goggbridge");		
			SYS_HASH.put("os", "android");
			
			// Get the MSISDN
			TelephonyManager tMgr =(TelephonyManager)AppResource.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			// May be null or empty when the SIM does not expose a number; stored as "".
			String msisdn = tMgr.getLine1Number();
			SYS_HASH.put("msisdn", Util.blankIfNull(msisdn));
			
			try {
				PackageInfo pinfo =
						AppResource.getInstance().getPackageManager().getPackageInfo(AppResource.getInstance().getPackageName(), 0);
				// If the package lookup fails, manifestVersionCode is never cached and later
				// requests fall through to "".
				SYS_HASH.put(VERSION_CODE, String.valueOf(pinfo.versionCode));
			} catch(PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			SYS_HASH.put("devicePixelDensity", getPixelDensity());
			
			String deviceClass;
			//determine if a tablet or tv
			if(Util.isGoogleTV()) {
				deviceClass = "tv";
			} else if(Util.isTablet()) {
				deviceClass = "tablet";
			} else {
				deviceClass = "handheld";
			}
			
			SYS_HASH.put("deviceClass", deviceClass);
			
			boolean flashInstalled = false;
			try {
				ApplicationInfo info = AppResource.getInstance().getPackageManager().getApplicationInfo(
						"com.adobe.flashplayer", 0 );
				// A lookup that does not throw means the package is installed; absence is
				// signalled by the exception caught below.
				if( info != null ) {
					flashInstalled = true;
				}
			} catch( PackageManager.NameNotFoundException e ) {}
			SYS_HASH.put("supportsFlash", flashInstalled ? "yes" : "no");
		}

		// Cached keys match case-sensitively, while most computed keys below match ignoring case;
		// "carrier", "battery" and "facebookAccessToken" are case-sensitive.
		if (SYS_HASH.containsKey(text)) { //handle searching for common values
			value = SYS_HASH.get(text);
		} else if(text.equalsIgnoreCase("deviceWidth")) {
			value = String.valueOf(AppResource.getWidth());
		} else if (text.equalsIgnoreCase("localTime")) {
			Calendar now = Calendar.getInstance();
			long millis = now.getTimeInMillis();
			// Both time keys give seconds since the epoch; the time zone does not change the
			// instant, so localTime and gmtTime return the same number.
			long seconds = millis / 1000;
			value = String.valueOf(seconds);
		} else if (text.equalsIgnoreCase("gmtTime")) {
			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			long millis = now.getTimeInMillis();
			long seconds = millis / 1000;
			value = String.valueOf(seconds);
		} else if (text.equalsIgnoreCase("viewReportingName")) {
			value = AppResource.getInstance().getCurrentViewReportingName();
		} else if (text.equalsIgnoreCase("layerOrViewReportingName")) {
			value = AppResource.getInstance().getCurrentLayerOrViewReportingName();
		} else if (text.equalsIgnoreCase("facebookUsername")) {
			value = FacebookMgr.getInstance(null).getUserName();
		} else if (text.equalsIgnoreCase("facebookPicture")) {
			value = FacebookMgr.getInstance(null).getUserPictureUrl();
		} else if (text.equalsIgnoreCase("twitterUsername")) {
			value = TwitterMgr.mScreenName;
		} else if (text.equalsIgnoreCase("twitterPicture")) {
			value = TwitterMgr.mPictureUrl;
		} else if (text.equalsIgnoreCase("networkStatus")) {
			value = ConnectionChangeReceiver.getConnectivityTypeText();
		} else if (text.equalsIgnoreCase("pushNotificationDeviceToken")) {
			value = C2DMessaging.getRegistrationId(AppResource.getInstance());
		} else if (text.equalsIgnoreCase("pushAlert")) {
			value = Util.blankIfNull(DictMgr.getInstance().getDictValueForKey("_pushNotificationMsg"));
		}else if (text.equals("carrier")){
			TelephonyManager telephonyManager =(TelephonyManager)AppResource.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			value=telephonyManager.getNetworkOperatorName();
		}else if (text.equals("battery")){
			// Passing a null receiver only reads the sticky battery broadcast without registering
			// anything.
			Intent batteryStatus = AppResource.getInstance().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// Scaled to a percentage: level 45 of scale 50 gives "90". Integer division truncates.
			value = Integer.toString(level * 100 / scale);
			
		}else if (text.equals("facebookAccessToken")){
     	   value = DictMgr.getInstance().getDictValueForKey("_facebookAccessToken");
        }
		return blankIfNull(value,text);
	}


	/** Continues to pass along the value from an outer template to an inner template.
	 */
	public static String text(String text)
	{
		// A null expander string suppresses the failure log, so blank text passes through silently
		// as "".
		return blankIfNull(text, null);
	}
	
	/** Determines if the text is an empty String or null. If it is,
	 *	an empty String will return; otherwise the text string will return.
	 */
	private static String blankIfNull(String text,String expanderString)
	{
		String returnString = text;
		// Null and "" are treated alike.
		if (TextUtils.isEmpty(returnString))
		{
			returnString = "";
			if(expanderString != null && LogMgr.isLoggable(Log.INFO)) {
				LogMgr.info(CLASS_TAG, String.format("failed to expand template %s", expanderString ));
			}
		}
		return returnString;
	}

	/**
	 * Get a pixel density string based on DisplayMetrics.density
	 *  - 160 for density of 1.0
	 *  - 240 for density of 1.5
	 *  - 320 for density of 2.0
	 *  - 120 for density of 0.75
	 *
	 *  NOTE: this does not handle all of the different possible densities
	 */
	private static String getPixelDensity() {
		String density = "DENSITY_NOT_AVAILABLE";

		final float scale = AppResource.getInstance().getResources().getDisplayMetrics().density;

		// Exact float comparison only matches the listed bucket densities; any other density
		// reports "DENSITY_NOT_AVAILABLE".
		if( scale == 2.0 ) {
			density = "320";
		} else if( scale == 1.5 ) {
			density = "240";
		} else if( scale == 1.0 ) {
			density = "160";
		} else if( scale == 0.75 ) {
			density = "120";
		}
		return density;
	}
}
