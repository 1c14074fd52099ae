/*
 * Tells the hosting activity that the property named by prop_name changed to the integer form of
 * the value attribute.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.util.Util;

public class SetPropertyScript extends Script {

	@Override
	public String getType() {
		return "prop_set";
	}

	@Override
	public boolean exec(Activity context, View caller) {
		// Non-AppViewControllerActivity contexts are skipped silently, and the script still
		// reports true.
		if( context instanceof AppViewControllerActivity ) {
			final AppViewControllerActivity acontext = (AppViewControllerActivity)context;
			final String name = getPropName();
			final int val = getPropValue();
			acontext.notifyKeyChanged( name, val );
		}
		return true;
	}

	private String getPropName() {
		return Util.blankIfNull( this.expandKey("prop_name") );
	}
	
	private int getPropValue() {
		final String value = this.expandKey("value");
		// The value goes through Util.zeroFloatIfNotValid and is then cast to int, truncating
		// toward zero, e.g. "2.9" gives 2 and "-1.5" gives -1.
		return (int)Util.zeroFloatIfNotValid( value );
	}
}
