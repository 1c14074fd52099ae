/*
 * Shows the block named by the expanded "block" attribute. An ActionSheetBlock opens through
 * ActionSheetController and a DialogBlock through DialogController. Any other block type shows
 * nothing, and exec still returns true.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.controllers.other.ActionSheetController;
import com.zallelix.goggbridge.controllers.other.DialogController;
import com.zallelix.goggbridge.models.blocks.ActionSheetBlock;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.DialogBlock;

public class ShowActionSheetScript extends Script
{
    @Override
    public String getType()
    {
        return "action_sheet";
    }
    
    @Override
    public boolean exec(Activity activity, View caller)
    {
    	Block block = getBlock();
    	
    	// This is an exact class comparison, so a subclass of either block type matches neither
    	// branch.
    	if (block.getClass().equals(ActionSheetBlock.class))
    	{
    		final ActionSheetController c = new ActionSheetController((ActionSheetBlock)block);
        	// On Honeycomb and later, when a calling view is given, the sheet is anchored to that
        	// view; otherwise it is shown unanchored on the activity.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && caller != null)
        		c.showActionSheetAnchor(activity, caller);
        	else
        		c.showActionSheet(activity);
        }
    	else if (block.getClass().equals(DialogBlock.class))
    	{
    		final DialogController c = new DialogController((DialogBlock)block);
    		c.showDialog(activity);
    	}
    	
        return true;
    }
    
    private Block getBlock()
    {
    	AppResource res = AppResource.getInstance();
    	String blockID = expandKey("block");
    	return res.getBlockWithID(blockID);
    }
}
