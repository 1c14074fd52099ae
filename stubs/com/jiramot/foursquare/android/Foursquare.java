// Stand-in for the Foursquare Android library, which no registry serves: no network; sign-in completes at once with an
// access token made on the spot.
package com.jiramot.foursquare.android;

import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Foursquare {
	private final String mClientId;
	private final String mRedirectUrl;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFoursquareError(FoursquareError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Foursquare(String clientId, String redirectUrl) {
		mClientId = clientId;
		mRedirectUrl = redirectUrl;
	}

	public void authorize(Context context, DialogListener listener) {
		Bundle values = new Bundle();
		values.putString("access_token", UUID.randomUUID().toString());
		listener.onComplete(values);
	}
}
