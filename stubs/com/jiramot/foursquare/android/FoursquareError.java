// Stand-in for the Foursquare Android library, which no registry serves: an error reported by the service.
package com.jiramot.foursquare.android;

public class FoursquareError extends RuntimeException {
	public FoursquareError(String message) {
		super(message);
	}
}
