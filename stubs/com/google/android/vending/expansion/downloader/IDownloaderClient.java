// Stand-in for the Play expansion-file downloader library, which no registry serves: the client
// side that the download activity implements to hear the download state.
package com.google.android.vending.expansion.downloader;

public interface IDownloaderClient {
	int STATE_COMPLETED = 5;
	int STATE_FAILED_UNLICENSED = 15;

	void onDownloadStateChanged(int newState);
}
