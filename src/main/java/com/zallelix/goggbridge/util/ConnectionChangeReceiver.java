/*
 * Keeps connectivity information in static fields shared across the process. It refreshes them on
 * each broadcast or when setConnectivityType is called directly, and the getters only read the
 * last snapshot.
 */
package com.zallelix.goggbridge.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Keeps the current connectivity type, updated on each connectivity change.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	/**
	 * -1 together with "none" marks that no connected network was seen at the last refresh; these
	 * defaults also hold before the first refresh.
	 */
	private static int mType = -1;
	private static int mSubtype = TelephonyManager.NETWORK_TYPE_UNKNOWN;
	private static String mTypeText = "none";

	@Override
	public void onReceive(Context context, Intent intent) {
		setConnectivityType(context);
	}

	public static void setConnectivityType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that is active but not connected counts as none.
		if (info != null && info.isConnected()) {
			mType = info.getType();
			mSubtype = info.getSubtype();
			mTypeText = info.getTypeName();
		} else {
			mType = -1;
			mSubtype = TelephonyManager.NETWORK_TYPE_UNKNOWN;
			mTypeText = "none";
		}
	}

	/** @return the ConnectivityManager type of the active network, -1 when none */
	public static int getConnectivityType() {
		return mType;
	}

	public static String getConnectivityTypeText() {
		return mTypeText;
	}

	/**
	 * Wi-Fi, WiMAX and Ethernet always count as fast, mobile depends on its subtype, and every
	 * other type, including -1, counts as slow.
	 */
	public static boolean isHighSpeedConnection() {
		switch (mType) {
		case ConnectivityManager.TYPE_WIFI:
		case ConnectivityManager.TYPE_WIMAX:
		case ConnectivityManager.TYPE_ETHERNET:
			return true;
		case ConnectivityManager.TYPE_MOBILE:
			switch (mSubtype) {
			// Unknown and these 2G subtypes count as slow; any other mobile subtype, such as LTE,
			// counts as fast.
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GSM:
				return false;
			default:
				return true;
			}
		default:
			return false;
		}
	}
}
