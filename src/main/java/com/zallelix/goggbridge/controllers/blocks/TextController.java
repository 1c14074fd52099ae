/*
 * Builds a TextView for a TextBlock, applying its alignment, optional scrolling, line limits,
 * font, padding and background, plus a tap handler for standalone use. The text itself is filled
 * in later by refreshView, from the block at the current event position. refreshView does nothing
 * until the label has been built.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.graphics.Color;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.TextBlock;
import com.zallelix.goggbridge.models.other.FontSpec;

public class TextController extends BlockViewController
{
	TextView mLabel;

	public TextController(Block block)
	{
		super(block);
	}

	@Override
	public View getViewLayout(AppViewControllerActivity context)
	{
		// Passing false means a standalone label gets the tap listener when the block handles
		// "tap".
		return getViewLayout(context, false);
	}

	@Override
	public View getViewLayout(final AppViewControllerActivity context, boolean isBeingCreatedForListContainerBlock)
	{
		mLabel = new TextView(context);
		final TextBlock block = (TextBlock) this.block;
		mLabel.setGravity(block.getAlignment());
		if(block.isScrollEnabled())
			mLabel.setMovementMethod(ScrollingMovementMethod.getInstance());
		// Labels built for a list container get no click listener of their own.
		if(!isBeingCreatedForListContainerBlock && block.handlesEvent("tap"))
			mLabel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					TextController.this.eventTriggered();
					block.handleEvent(context, "tap", v);
				}
			});
		// Use setSingleLine to be able to control max number of lines
		int maxLines = block.getMaxLines();
		// A max of 0 or less leaves the TextView's defaults; 1 gives a single line with an end
		// ellipsis; 2 gives two lines with an ellipsis; more sets only the line limit.
		if(maxLines > 0)
		{
			if(maxLines == 1)
			{
				mLabel.setSingleLine();
				mLabel.setEllipsize(TextUtils.TruncateAt.END);
			}
			else
			{
				if(maxLines == 2)
				{
					mLabel.setEllipsize(TextUtils.TruncateAt.END);
				}
				mLabel.setSingleLine(false);
				mLabel.setMaxLines(maxLines);
			}
		}
		FontSpec fontSpec = block.getFontSpec();
		if(fontSpec != null)
		{
			mLabel.setTextSize(fontSpec.getPointSize());
			mLabel.setTypeface(fontSpec.getTypeface(), fontSpec.getStyle());
			// A transparent font color is replaced by white.
			mLabel.setTextColor(fontSpec.getColor() == Color.TRANSPARENT ? Color.WHITE : fontSpec.getColor());
		}

		mLabel.setPadding(block.getPaddingLeft(), block.getPaddingTop(),
				block.getPaddingRight(), block.getPaddingBottom());
		
		setLayoutBackground(context, mLabel, block);
		
		return mLabel;
	}

	@Override
	public void refreshView()
	{
		if(mLabel != null)
			mLabel.setText(((TextBlock) block).getText(getCurrentPositionFromEventListener()));
	}
}
