// Stand-in for the Rhythm ad SDK, which no registry serves: an interstitial that never gets an ad, so it never takes over.
package com.rhythmnewmedia.sdk.display;

import android.content.Context;

public class InterstitialAdView extends AdView {
	public InterstitialAdView(Context context) {
		super(context);
	}

	public InterstitialAdView(Context context, AdUnit adUnit) {
		super(context);
	}

	public void showAsTakeover() {
	}
}
