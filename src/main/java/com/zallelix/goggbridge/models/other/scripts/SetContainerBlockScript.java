/*
 * Asks the hosting activity to show the block named by the block attribute inside the container
 * named by the container attribute.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.AppViewControllerActivity;

public class SetContainerBlockScript extends Script {

	@Override
	public String getType() {
		return "container_set_block";
	}

	@Override
	public boolean exec(Activity context, View caller) {
		// The cast assumes the activity is an AppViewControllerActivity; any other Activity makes
		// it throw ClassCastException.
		final AppViewControllerActivity acontext = (AppViewControllerActivity)context;
		acontext.replaceBlockInContainer( this.getContainerId(), this.getBlockId() );
		return true;
	}

	private String getContainerId() {
		return this.expandKey("container");
	}
	
	private String getBlockId() {
		return this.expandKey("block");
	}
}
