// Stand-in for the Play expansion-file downloader library, which no registry serves: the link
// between a download activity and the download service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public interface IStub {
	void connect(Context context);

	void disconnect(Context context);
}
