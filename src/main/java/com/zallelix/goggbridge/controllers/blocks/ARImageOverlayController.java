/*
 * A block controller that supplies no view. getViewLayout logs the block's name and ID at info
 * level and returns null, and refreshView and addARLayer do nothing.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.util.Log;
import android.view.View;

import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.blocks.Block;

public class ARImageOverlayController extends BlockViewController {

	private static final String CLASS_TAG = UnimplementedController.class.getSimpleName();

	public ARImageOverlayController(Block block) {
		super(block);
	}

	@Override
	public View getViewLayout(AppViewControllerActivity context) {
		if (LogMgr.isLoggable(Log.INFO)) {
			LogMgr.info(CLASS_TAG, "Block not implemented: " + block.getName() + " Block ID: " + block.getBlockID());
		}
		return null;
	}

	@Override
	public void refreshView() {

	}

	public void addARLayer() {

	}
}
