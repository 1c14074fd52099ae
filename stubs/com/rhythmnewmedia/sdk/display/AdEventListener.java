// Stand-in for the Rhythm ad SDK, which no registry serves: ad callbacks; only onWillRequestAd and onNoAdReceived are ever called.
package com.rhythmnewmedia.sdk.display;

import com.rhythmnewmedia.sdk.NoAdReason;

public interface AdEventListener<T extends AdView> {
	void onAdReady(T adView);

	void onAdReceived(T adView);

	void onNoAdReceived(T adView, NoAdReason reason);

	void onWillRequestAd(T adView);
}
