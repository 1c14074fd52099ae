/*
 * Saves a named location built from the expanded name, latitude and longitude attributes. Each
 * value becomes blank when missing and is trimmed. The coordinates are passed to ESLocation as
 * strings.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zallelix.goggbridge.models.other.ESLocation;
import com.zallelix.goggbridge.util.Util;

/**
 * Script for managing locations
 * <SCRIPTPARAM(OVERLAY) type="loc_add" name="@[location_name]" latitude="@[latitude]" longitude="@[longitude]" />
 * 
 *
 */
public class AddLocationScript extends Script {

	/** {@inheritDoc} */
	@Override
	public String getType() {
		return "loc_add";
	}

	/** {@inheritDoc} */
	@Override
	public boolean exec(Activity activity, View target) {
		// Delegates to the Context overload.
		return exec((Context)activity, target);
	}

	/** {@inheritDoc} */
	@Override
	public boolean exec(Context context, View target) {
		ESLocation loc = new ESLocation(this.getName(), this.getLatitude(), this.getLongitude());
		// Saves without checking the coordinates and always returns true.
		loc.save();
		return true;
	}
	
	private String getName() {
		return Util.blankIfNull(expandKey("name")).trim();
	}
	
	private String getLatitude() {
		return Util.blankIfNull(expandKey("latitude")).trim();
	}
	
	private String getLongitude() {
		return Util.blankIfNull(expandKey("longitude")).trim();
	}

}
