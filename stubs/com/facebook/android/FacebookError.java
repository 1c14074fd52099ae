// Stand-in for the Facebook Android SDK, which no registry serves: an error reported by the service.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
