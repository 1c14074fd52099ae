package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.AppViewControllerActivity;

/**
 * Script for adding a layer to the current view controller.
 * <SCRIPTPARAM(OVERLAY) type="layer_add" view="accepted_layer"/>
 *
 */
public class AddLayerScript extends Script {

	/** {@inheritDoc} */
	@Override
	public String getType() {
		return "layer_add";
	}

	/** {@inheritDoc} */
	@Override
	public boolean exec(Activity activity, View view) {
		((AppViewControllerActivity)activity).addLayer(getViewId());
		return true;
	}
	
	private String getViewId() {
		return expandKey("view");
	}

}
