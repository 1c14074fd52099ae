/*
 * Shows a layer, named by the expanded view attribute, as a popup anchored to the target view.
 * exec asks the activity for the layer's layout, sets its width from getWidth() with a wrapped
 * height, and passes it to showPopup. getWidth turns a percentage or a number into pixels and
 * defaults to a scaled 160.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.util.Util;

import java.math.BigDecimal;

/**
 * Script to layout and render a popup
 */
public class AddLayerAsPopupScript extends Script {

	private final static String TAG = AddLayerAsPopupScript.class.getSimpleName();
	
	
	/** {@inheritDoc} */
	@Override
	public String getType() {
		return "layer_add_modal";
	}

	/** {@inheritDoc} */
	@Override
	public boolean exec(Activity activity, View view) {
		String viewID = this.getViewId();
		if(viewID == null) {
			LogMgr.warn(TAG, String.format("Popup Layer Id is not set: %s", viewID));
		}
		
		// The activity must be an AppViewControllerActivity. exec returns true whether or not a
		// popup was shown.
		if(viewID != null) {
			View v = ((AppViewControllerActivity)activity).getLayerLayout(null, viewID, false);
			v.setLayoutParams(new ViewGroup.LayoutParams(this.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
			((AppViewControllerActivity)activity).showPopup(view, v, false);
		}
		else {
			if(LogMgr.isLoggable(Log.DEBUG)) LogMgr.debug(TAG, "No View to Anchor Popup to");
		}
		return true;
	}
	
	private String getViewId() {
		return expandKey("view");
	}
	
	/**
	 * Returns the popup width, either a percentage of the screen width or a scaled dimension
	 * @return	width
	 */
	public int getWidth() {
		int width = 0;
		String widthString = expandKey("width");
		// "25%" on a width of 1080 gives 25 × 1080 / 100 = 270, and intValue drops any fraction.
		if (widthString != null && widthString.endsWith("%")) {
			String percentString = widthString.substring(0, widthString.length()-1);
			BigDecimal scale = new BigDecimal(percentString);
			width = scale.multiply(new BigDecimal(AppResource.getInstance().getWidth())).divide(new BigDecimal(100)).intValue();
		}
		else {
			// The result of zeroIfNotValid is scaled here, and a result of 0 falls through to the
			// default below.
			width = AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(widthString));
		}
		if(width == 0) {
			// A zero width, from an unset or zero attribute, falls back to a scaled 160.
			width = AppResource.getInstance().getScaledDimension(160);
		}
		return width;
	}

}
