package com.zallelix.goggbridge.other;

import android.os.StrictMode;

public class WrapStrictMode {
	
	/**
	 * Fails class loading if StrictMode is absent, so callers can catch the error instead of
	 * failing later.
	 */
	static 
	{
		// try to load the android class here, if it is present
    	try {
    	    Class.forName("android.os.StrictMode");
    	} 
    	catch (Exception ex) 
    	{
    		throw new RuntimeException(ex);
    	}
	}
	
	/**
	 * Empty on purpose: its first call triggers class loading and the static check.
	 */
	public static void checkAvailable(){
		// calling this runs the static check above
	}
	
	public static void setThreadPolicyPermitAll(){
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}

}
