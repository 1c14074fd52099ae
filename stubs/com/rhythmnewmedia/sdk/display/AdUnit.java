// Stand-in for the Rhythm ad SDK, which no registry serves: the ad units the callers ask for.
package com.rhythmnewmedia.sdk.display;

public enum AdUnit {
	interstitial,
	fullPageGlossy
}
