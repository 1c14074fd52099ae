package com.zallelix.goggbridge.controllers.blocks;

import android.util.Log;
import android.view.View;

import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.blocks.Block;

/**
 * <p>
 * <b>UnimplementedController</b><br/>
 * <p>
 * This is a controller for Blocks that have not been implemented. If
 * you catch this controller being used for any Block type this will be because you need to create a new Block type.
 */
public class UnimplementedController extends BlockViewController {
  private static final String CLASS_TAG = UnimplementedController.class.getSimpleName();

  public UnimplementedController(Block block) {
    super(block);
  }

  @Override
  public View getViewLayout(AppViewControllerActivity context) {
    // Logging is checked first so the message string is built only when INFO is loggable.
    if(LogMgr.isLoggable(Log.INFO)) {
      LogMgr.info(CLASS_TAG, "Block not implemented: "+ block.getName() + " Block ID: "+ block.getBlockID());
    }
    // A null view means this block adds nothing to the screen.
    return null;
  }

  @Override
  public void refreshView() {
    

  }

}
