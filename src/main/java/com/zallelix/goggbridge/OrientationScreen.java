package com.zallelix.goggbridge;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * 
 * This is the first Activity to be called after the application is launched. This Activity determines the orientation for an android app and 
 * then it changes orientation of current and subsequent activities of the app based on the determined orientation.
 *
 */
public class OrientationScreen extends Activity{
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		// Rotate the screen.
		initOrientation(); 
		// Animations are turned off so this pass-through screen is not seen before the splash
		// screen.
		getWindow().setWindowAnimations(0);
		startActivity(new Intent(this, SplashScreenNew.class).putExtras(getIntent()));
		finish();
	}

	/**
	 * Method to initialize the Default orientation of an app
	 */
	private void initOrientation()
	{
		// With the hardware keyboard hidden, the current orientation decides: portrait is kept,
		// anything else stores 0; with a keyboard exposed, portrait is always stored.
		if(getResources().getConfiguration().hardKeyboardHidden==Configuration.HARDKEYBOARDHIDDEN_YES)  
		{
			if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
			{
				AppResource.DEFAULT_ORIENTATION = Configuration.ORIENTATION_PORTRAIT;
			}
			else
			{
				AppResource.DEFAULT_ORIENTATION = 0;

			}

		}
		else
		{
			AppResource.DEFAULT_ORIENTATION = Configuration.ORIENTATION_PORTRAIT;

		}	
	}


}
