// Stand-in for the Facebook Android SDK, which no registry serves: an error of the sign-in or publish dialog.
package com.facebook.android;

public class DialogError extends RuntimeException {
	public DialogError(String message) {
		super(message);
	}
}
