// Stand-in for the Foursquare Android library, which no registry serves: an error of the sign-in dialog.
package com.jiramot.foursquare.android;

public class DialogError extends RuntimeException {
	public DialogError(String message) {
		super(message);
	}
}
