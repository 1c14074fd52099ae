package com.zallelix.goggbridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * This activity is responsible for running the home view always of Iris.
 *
 */
public class IrisHomeActivity extends AppViewControllerActivity {

	private Activity previousActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// clear all history
		AppResource.getInstance().clearHistory();
		// The home button view id replaces the view id chosen by the parent onCreate.
		if (app != null) // overwrite the view id
			viewId = app.getIrisHomeButtonViewId();
		previousActivity = AppResource.getInstance().getCurrentAppViewControllerActivity();
	}

	@Override
	protected void onResume() {
		// The flag is set before super.onResume so the parent already sees this as the home
		// activity.
		mIrisHomeActiviy = true;
		super.onResume(); // call super first
		// run home view
		Intent intent = new Intent(this, AppViewControllerActivity.class);
		intent.putExtra("view", viewId);
		startActivity(intent);
	}
	@Override
	protected void onPause() {
		// This activity only launches the home view, so it finishes itself and the activity that
		// was current at creation when it leaves the foreground.
		super.onPause();
		finish();
		if(previousActivity != null) {
			previousActivity.finish();		
		}
	}
}
