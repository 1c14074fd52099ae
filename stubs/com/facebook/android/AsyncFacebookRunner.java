// Stand-in for the Facebook Android SDK, which no registry serves: runs Facebook.request (a plain local success) on a
// thread and hands the answer to onComplete.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	private final Facebook mFacebook;

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				// Failures never reach the error callbacks here, unlike the SDK, which reports
				// them there.
				listener.onComplete(mFacebook.request(graphPath, parameters, httpMethod), state);
			}
		}.start();
	}
}
