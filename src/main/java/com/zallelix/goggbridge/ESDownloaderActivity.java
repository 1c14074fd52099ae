/*
 * Activity that starts the expansion-file download service if required, connects to it for state
 * updates and finishes with a result code for its caller. onCreate starts the service and creates
 * the client stub, and onResume and onStop connect and disconnect that stub.
 * onDownloadStateChanged ends the activity with EXPANSION_SUCCESS on completion or
 * EXPANSION_FAILED when the app is unlicensed. A failure to start the service also ends the
 * activity with EXPANSION_FAILED.
 */
package com.zallelix.goggbridge;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.zallelix.goggbridge.managers.LogMgr;

/**
 * Downloads the expansion file through ESDownloaderService and answers SplashScreenNew with
 * EXPANSION_SUCCESS or EXPANSION_FAILED.
 */
public class ESDownloaderActivity extends Activity implements IDownloaderClient {
	private static final String CLASS_TAG = ESDownloaderActivity.class.getSimpleName();
	private IStub mDownloaderClientStub;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloader);
		try {
			// Asks the downloader library to start ESDownloaderService if it finds the download is
			// still required.
			DownloaderClientMarshaller.startDownloadServiceIfRequired(this, getIntent(), ESDownloaderService.class);
		} catch (NameNotFoundException e) {
			LogMgr.error(CLASS_TAG, e);
			// Returns before the stub is created, which is why onResume and onStop check the stub
			// for null.
			finishWithResult(SplashScreenNew.EXPANSION_FAILED);
			return;
		}
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ESDownloaderService.class);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mDownloaderClientStub != null) {
			// Connected on each resume and disconnected in onStop, so state callbacks arrive only
			// between those two calls.
			mDownloaderClientStub.connect(this);
		}
	}

	@Override
	protected void onStop() {
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	public void onDownloadStateChanged(int newState) {
		// Any other state leaves the activity waiting; only completion and the unlicensed failure
		// end it.
		if (newState == STATE_COMPLETED) {
			((TextView) findViewById(R.id.statusText)).setText(R.string.state_completed);
			finishWithResult(SplashScreenNew.EXPANSION_SUCCESS);
		} else if (newState == STATE_FAILED_UNLICENSED) {
			((TextView) findViewById(R.id.statusText)).setText(R.string.state_failed_unlicensed);
			Toast.makeText(this, R.string.state_failed_unlicensed, Toast.LENGTH_LONG).show();
			finishWithResult(SplashScreenNew.EXPANSION_FAILED);
		}
	}

	private void finishWithResult(int resultCode) {
		// The result is set before finish so the caller receives this code.
		setResult(resultCode);
		finish();
	}
}
