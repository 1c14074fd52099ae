// Stand-in for the Play expansion-file downloader library, which no registry serves. Its licence
// check always refuses: a download start never starts the service and ends in
// STATE_FAILED_UNLICENSED, which a connected client is told.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.Looper;

public class DownloaderClientMarshaller {
	private static volatile int sState;

	/**
	 * Returns nothing, unlike the library, which tells whether a download was started.
	 */
	public static void startDownloadServiceIfRequired(Context context, Intent notificationIntent, Class<?> serviceClass)
			throws NameNotFoundException {
		context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		sState = IDownloaderClient.STATE_FAILED_UNLICENSED;
	}

	public static IStub CreateStub(final IDownloaderClient client, Class<?> serviceClass) {
		return new IStub() {
			public void connect(Context context) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (sState != 0) {
							client.onDownloadStateChanged(sState);
						}
					}
				});
			}

			public void disconnect(Context context) {
			}
		};
	}
}
