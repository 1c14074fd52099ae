/*
 * Shows a block as a plain View carrying only the block's background. It responds to clicks only
 * when the block handles "tap", and refreshView does nothing.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.view.View;

import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.models.blocks.Block;

public class EmptyController extends BlockViewController
{
	public EmptyController(Block aBlock)
	{
		super(aBlock);
	}

	@Override
	public View getViewLayout(final AppViewControllerActivity aContext)
	{
		View view = new View(aContext);
		
		setLayoutBackground(aContext, view, block);
		// Without a "tap" handler the view is neither focusable nor clickable, so it takes no
		// input.
		if (!block.handlesEvent("tap"))
		{
			view.setFocusable(false);
			view.setClickable(false);
		}
		else
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View aV)
				{
					block.handleEvent(aContext, "tap", aV);
				}
			});
		}
		
		return view;
	}


	@Override
	public void refreshView()
	{
		
	}
	
}
