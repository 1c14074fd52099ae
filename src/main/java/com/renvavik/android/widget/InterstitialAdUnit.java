/*
 * Counts the items viewed since the last ad and reports an ad as due once that count reaches the
 * spacing given at construction; resetViews and sessionEnded set the count back to zero.
 */
package com.renvavik.android.widget;

public class InterstitialAdUnit {

	private int spacing;
	private boolean hasBeenShown;
	private int viewsShownSinceLastAd = 0;
	
	public InterstitialAdUnit(int frequency) {
				
		spacing = frequency;
	}
	
	public void setHasBeenShown() {
		hasBeenShown = true;
	}

	public int getCurrentSpacing() {
		return spacing;
	}
	
	public void sessionEnded() {
		hasBeenShown = false;
		resetViews();
	}

	public boolean shouldShow() {
		// With a spacing of 3, this becomes true after the third increment following a reset.
		return viewsShownSinceLastAd >= getCurrentSpacing();
	}
	
	public void resetViews() {
		viewsShownSinceLastAd = 0;
	}

	public void incrementViewsSinceLastAd() {
		viewsShownSinceLastAd++;
	}
}
