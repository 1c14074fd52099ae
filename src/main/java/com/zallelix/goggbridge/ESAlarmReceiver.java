/*
 * Handles an alarm broadcast by asking the expansion-file downloader library to start
 * ESDownloaderService if a download is still required; a NameNotFoundException is only printed, so
 * the broadcast ends without a started service.
 */
package com.zallelix.goggbridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class ESAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Start the download service if it is required
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, ESDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
