/*
 * Shows a block, looked up by the expanded block attribute, as a popup anchored to the target
 * view. exec gets the block's view controller, sizes its view from the block height and the width
 * attribute, and hands it to the activity's showPopup. getWidth turns a percentage or a plain
 * number into pixels. When the block ID or the controller is missing, exec only logs.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.controllers.blocks.BlockViewController;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.util.Util;

import java.math.BigDecimal;

/**
 * Script to layout and render a popup
 */
public class AddBlockAsPopupScript extends Script {

	private final static String TAG = AddBlockAsPopupScript.class.getSimpleName();
	
	
	/** {@inheritDoc} */
	@Override
	public String getType() {
		return "block_add_modal";
	}

	/** {@inheritDoc} */
	@Override
	public boolean exec(Activity activity, View view) {
		String blockID = this.getBlockId();
		if(blockID == null) {
			LogMgr.warn(TAG, String.format("Popup Block Id is not set: %s", blockID));
		}
		
		Block block = AppResource.getInstance().getBlockWithID(getBlockId());
		BlockViewController vc = BlockViewController.getControllerWithBlock(block);
		
		// Both checks are needed: a null ID is only warned about above, and a block with no
		// controller has nothing to show. The activity must be an AppViewControllerActivity.
		if(blockID != null && vc != null) {
			AppViewControllerActivity	mActivity = (AppViewControllerActivity)activity;
			View v = vc.getView(mActivity);
			// A block height of 0 means the popup wraps its content.
			int height = block.getHeight() != 0 ? block.getHeight() : ViewGroup.LayoutParams.WRAP_CONTENT;
			v.setLayoutParams(new ViewGroup.LayoutParams(this.getWidth(), height));
			((AppViewControllerActivity)activity).showPopup(view, v, false);
			return true;			
		}
		else {
			if(LogMgr.isLoggable(Log.DEBUG)) LogMgr.debug(TAG, "No View to Anchor Popup to");
			// Returns true even when nothing was shown.
			return true;
		}
	}
	
	private String getBlockId() {
		return expandKey("block");
	}
	
	/**
	 * Returns the popup width, either a percentage of the screen width or a scaled dimension
	 * @return	width
	 */
	public int getWidth() {
		int width = 0;
		String widthString = expandKey("width");
		// A trailing percent sign means a share of the screen width. "50%" on a width of 1080
		// gives 50 × 1080 / 100 = 540, and intValue drops any fraction, so "33%" gives 356.
		if (widthString != null && widthString.endsWith("%")) {
			String percentString = widthString.substring(0, widthString.length()-1);
			BigDecimal scale = new BigDecimal(percentString);
			width = scale.multiply(new BigDecimal(AppResource.getInstance().getWidth())).divide(new BigDecimal(100)).intValue();
		}
		else {
			// Otherwise the result of zeroIfNotValid is passed through getScaledDimension.
			width = AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(widthString));
		}
		//default width is 1/3 of the screen
		if(width == 0) {
			// With a 0 result and a screen width of 1080, this gives 1080 / 3 = 360.
			width = AppResource.getInstance().getWidth() / 3;
		}
		return width;
	}

}
