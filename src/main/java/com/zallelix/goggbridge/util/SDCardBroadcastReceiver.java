package com.zallelix.goggbridge.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.managers.LogMgr;

/**
 * Follows SD card mount and eject: the app's mounted flag and the log file handler.
 */
public class SDCardBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
			AppResource.getInstance().setIsSDCardMounted(true);
			LogMgr.handleSDCardMount();
		} else if (Intent.ACTION_MEDIA_EJECT.equals(intent.getAction())) {
			AppResource.getInstance().setIsSDCardMounted(false);
			LogMgr.handleSDCardUnmount();
		}
	}
}
