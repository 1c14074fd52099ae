// Stand-in for the Play expansion-file downloader library, which no registry serves: the base of
// the app's download service. Its licence check always refuses, so it never downloads anything.
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DownloaderService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
