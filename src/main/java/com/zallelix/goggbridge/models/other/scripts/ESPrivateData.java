/*
 * Holds fixed values for the whole app: a boolean and a string constant, a set of key fields kept
 * as char arrays, and a lookup table from asset file names to the names of the files that hold
 * them. Every member is static final. The table is filled once, by the static initializer, when
 * the class is first initialized, so readers always see it complete.
 */
package com.zallelix.goggbridge.models.other.scripts;

import java.util.HashMap;

/**
 * Marked final, so no subclass can extend it, and every member is static, so no instance is needed
 * to read them.
 */
public final class ESPrivateData {
	/**
	 * A primitive compile-time constant, so the Java compiler copies its value into every class
	 * that reads it, and a change here only takes effect in classes that are recompiled.
	 */
	public static final boolean disableUpdatePrompt = false;
	
	/**
	 * Each key field below is a char array. The final keyword fixes only the array reference, so
	 * its elements can still be overwritten at run time, and every class that reads it shares that
	 * one array.
	 */
	public static final char[] ESTwitterConsumerKey = {};
	
	public static final char[] ESTwitterConsumerSecret = {};

	public static final char[] ESBitlyLogin = new char[] {};

	public static final char[] ESBitlyApiKey = new char[] {};

	public static final char[] ESTwitpicApiKey = new char[] {};

	public static final char[] ESAndroidMarketPublicKey = new char[] {};
	
	public static final char[] ESShazamAppId = new char[] {};

	public static final char[] ESShazamEncryptionKey = new char[] {};

	public static final char[] ESShazamEncryptionToken = new char[] {};
	
	public static final char[] ESFacebookAppId = {};
	
	public static final char[] ESComscoreAppId = {};

	public static final char[] ESComscoreAppSecret = {};
	
	public static final char[] ESMDialogApplicationKey = {};
	
	public static final char[] ESMDialogSubDomainName = {};
	
	public static final char[] ESFoursquareClientId = {};
	
	public static final char[] ESMetaioAdhocSignatureForAndroid = new char[] {};

	public static final char[] ESMetaioCommercialSignatureForAndroid = new char[] {};

	public static final char[] ESMetaioAdhocSignatureForIos = new char[] {};

	public static final char[] ESMetaioCommercialSignatureForIos = new char[] {};
	
	public static final char[] ESAndroidLicenseSalt = new char[] {};

	public static final char[] ESMDialogApiKey = new char[] {};


	/**
	 * Like the boolean above, a String constant that is inlined into reading classes at compile
	 * time.
	 */
	public static final String appUpdateToken = "";
	
	/**
	 * Lookups are exact and case-sensitive, so the extension and any spaces must match, and get
	 * returns null for a name that is not listed.
	 */
	public static final HashMap<String,String> ImageNameToFileNameMap = new HashMap<String,String>();
	static {
		// The map is an ordinary unsynchronized HashMap. Any later put from other code would
		// change it for every reader. Each stored name keeps the extension of its key, so
		// "antenna_logo.png" maps to a name ending in ".png".
		ImageNameToFileNameMap.put("antenna_logo.png", "mf_2568_65330.png");
		ImageNameToFileNameMap.put("big-arow.png", "mf_2568_65337.png");
		ImageNameToFileNameMap.put("black-main-off.png", "mf_2568_65339.png");
		// Some keys, such as this one and several media and script files below, are present with
		// an empty string as their value, so get returns "" for them rather than null. Telling the
		// two cases apart needs containsKey or an emptiness check.
		ImageNameToFileNameMap.put("blackie.mp4", "");
		ImageNameToFileNameMap.put("blue-main-off.jpg", "mf_2568_65345.jpg");
		ImageNameToFileNameMap.put("blue-pin-off.png", "mf_2568_65346.png");
		ImageNameToFileNameMap.put("blue-pin-on.png", "mf_2568_65347.png");
		ImageNameToFileNameMap.put("blue-popup.jpg", "mf_2568_65348.jpg");
		// This key contains a space and an "@2x" marker, and it only matches a lookup with exactly
		// that text.
		ImageNameToFileNameMap.put("blue-strip-check@2x copy.jpg", "mf_2568_65349.jpg");
		ImageNameToFileNameMap.put("blue-strip.jpg", "mf_2568_65350.jpg");
		ImageNameToFileNameMap.put("book.jpg", "mf_2568_65351.jpg");
		ImageNameToFileNameMap.put("bridge.jpg", "mf_2568_65353.jpg");
		ImageNameToFileNameMap.put("bridge_painted.jpg", "mf_2568_65354.jpg");
		ImageNameToFileNameMap.put("bridge_plaza_diagram_final.png", "mf_2568_65355.png");
		ImageNameToFileNameMap.put("button.png", "mf_2568_65357.png");
		ImageNameToFileNameMap.put("check-in.jpg", "mf_2568_65358.jpg");
		ImageNameToFileNameMap.put("check.png", "mf_2568_65359.png");
		ImageNameToFileNameMap.put("dark-orange-pin-off.png", "mf_2568_65363.png");
		ImageNameToFileNameMap.put("dark-orange-pin-on.png", "mf_2568_65364.png");
		ImageNameToFileNameMap.put("esmap.min.js", "");
		ImageNameToFileNameMap.put("foghorn.mp3", "");
		ImageNameToFileNameMap.put("get-direction-on.jpg", "mf_2568_65389.jpg");
		ImageNameToFileNameMap.put("get-direction.jpg", "mf_2568_65390.jpg");
		ImageNameToFileNameMap.put("grey-main-off.jpg", "mf_2568_65394.jpg");
		ImageNameToFileNameMap.put("grey-pin-off.png", "mf_2568_65395.png");
		ImageNameToFileNameMap.put("grey-pin-on.png", "mf_2568_65396.png");
		ImageNameToFileNameMap.put("ironworkers.mp4", "");
		ImageNameToFileNameMap.put("jquery-1.6.4.min.js", "");
		ImageNameToFileNameMap.put("jquery.mobile-1.0.min.js", "");
		ImageNameToFileNameMap.put("laneworker.mp4", "");
		ImageNameToFileNameMap.put("logos.jpg", "mf_2568_65417.jpg");
		ImageNameToFileNameMap.put("new_checkin.png", "mf_2568_65429.png");
		ImageNameToFileNameMap.put("new_tweet.png", "mf_2568_65430.png");
		ImageNameToFileNameMap.put("northofbridge_pins_fin.png", "mf_2568_65432.png");
		ImageNameToFileNameMap.put("orange-main-off.jpg", "mf_2568_65435.jpg");
		ImageNameToFileNameMap.put("orange-pin-off.png", "mf_2568_65436.png");
		ImageNameToFileNameMap.put("orange-pin-on.png", "mf_2568_65437.png");
		ImageNameToFileNameMap.put("orange-popup.jpg", "mf_2568_65438.jpg");
		ImageNameToFileNameMap.put("painters.mp4", "");
		ImageNameToFileNameMap.put("play_logo.jpg", "mf_2568_69072.jpg");
		ImageNameToFileNameMap.put("plaza_map_smaller.png", "mf_2568_65449.png");
		ImageNameToFileNameMap.put("poem-image.jpg", "mf_2568_65450.jpg");
		ImageNameToFileNameMap.put("purple-main-off.jpg", "mf_2568_65454.jpg");
		ImageNameToFileNameMap.put("purple-pin-off.png", "mf_2568_65455.png");
		ImageNameToFileNameMap.put("purple-pin-on.png", "mf_2568_65456.png");
		ImageNameToFileNameMap.put("purple-popup.jpg", "mf_2568_65457.jpg");
		ImageNameToFileNameMap.put("purple-strip.jpg", "mf_2568_65458.jpg");
		ImageNameToFileNameMap.put("ranger.mp3", "");
		ImageNameToFileNameMap.put("red-main-off.jpg", "mf_2568_65461.jpg");
		ImageNameToFileNameMap.put("red-pin-off.png", "mf_2568_65462.png");
		ImageNameToFileNameMap.put("red-pin-on.png", "mf_2568_65463.png");
		ImageNameToFileNameMap.put("red-popup.jpg", "mf_2568_65464.jpg");
		ImageNameToFileNameMap.put("red-strip.jpg", "mf_2568_65465.jpg");
		ImageNameToFileNameMap.put("reel.gif", "mf_2568_65466.gif");
		ImageNameToFileNameMap.put("reel_static.png", "mf_2568_65467.png");
		ImageNameToFileNameMap.put("rescue.png", "mf_2568_65469.png");
		ImageNameToFileNameMap.put("rivet-orange.jpg", "mf_2568_65470.jpg");
		ImageNameToFileNameMap.put("small-arrow.png", "mf_2568_65478.png");
		ImageNameToFileNameMap.put("southofbridge_pins_fin.png", "mf_2568_65481.png");
		ImageNameToFileNameMap.put("splash_w_music.mp4", "");
		ImageNameToFileNameMap.put("sunshine.png", "mf_2568_65485.png");
		ImageNameToFileNameMap.put("teal-main-off.jpg", "mf_2568_65493.jpg");
		ImageNameToFileNameMap.put("teal-pin-off.png", "mf_2568_65494.png");
		ImageNameToFileNameMap.put("teal-pin-on.png", "mf_2568_65495.png");
		ImageNameToFileNameMap.put("teal-popup.jpg", "mf_2568_65496.jpg");
		ImageNameToFileNameMap.put("teal-strip-check.jpg", "mf_2568_65497.jpg");
		ImageNameToFileNameMap.put("teal-strip.jpg", "mf_2568_65498.jpg");
		ImageNameToFileNameMap.put("text-logo-1.png", "mf_2568_65499.png");
		ImageNameToFileNameMap.put("text-logo-2.png", "mf_2568_65500.png");
		ImageNameToFileNameMap.put("twitter_spacer.png", "mf_2568_65513.png");
		ImageNameToFileNameMap.put("video-player-iron.png", "mf_2568_65516.png");
		ImageNameToFileNameMap.put("video-player-lane.png", "mf_2568_65517.png");
		ImageNameToFileNameMap.put("video-player-paint.png", "mf_2568_65518.png");
	}

}
