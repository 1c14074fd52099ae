// Stand-in for the Rhythm ad SDK, which no registry serves: the reason given with every "no ad" answer.
package com.rhythmnewmedia.sdk;

public enum NoAdReason {
	noAdAvailable
}
