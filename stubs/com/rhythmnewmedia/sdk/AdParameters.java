// Stand-in for the Rhythm ad SDK, which no registry serves: keeps the app id and test mode; no ad is ever served.
package com.rhythmnewmedia.sdk;

public class AdParameters {
	private static String sAppId;
	private static boolean sTestMode;

	public static void setAppId(String appId) {
		sAppId = appId;
	}

	public static String getAppId() {
		return sAppId;
	}

	public static void setTestMode(boolean testMode) {
		sTestMode = testMode;
	}
}
