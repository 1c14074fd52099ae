package com.zallelix.goggbridge;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * Service that downloads the expansion file; ESDownloaderActivity and ESAlarmReceiver start it
 * through the downloader library.
 */
public class ESDownloaderService extends DownloaderService {
}
