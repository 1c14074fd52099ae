/*
 * Lays the blocks named by a horizontal panel block's settings side by side in a LinearLayout.
 * initSettingsData resolves each setting's block ID to a controller and fills three parallel lists
 * that addSubControllerToLayout walks by index. refreshView skips the first call after the layout
 * is built. Later calls refresh the children in place when the settings still name the same block
 * IDs in order, and otherwise rebuild the lists and child views. getSubBlockControllers flattens
 * nested children.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.HorizontalPanelBlock;
import com.zallelix.goggbridge.models.other.settings.HorizontalPanelSetting;
import com.zallelix.goggbridge.models.other.settings.Setting;

import java.util.ArrayList;
import java.util.List;

public class HorizontalPanelController extends BlockViewController
{
	/**
	 * Controllers, widths and block IDs are parallel lists filled together, so index i in each
	 * refers to the same child.
	 */
	List<BlockViewController> mBlockControllers = new ArrayList<BlockViewController>();
	private HorizontalPanelBlock mBlock;
	private List<Integer> mWidths = new ArrayList<Integer>();
	private List<String> mCurrentBlockIds = new ArrayList<String>();
	private boolean isFirst;
	private boolean usedInListContainer;
	private LinearLayout layout;

	public HorizontalPanelController(Block aBlock)
	{
		super(aBlock);
		mBlock = (HorizontalPanelBlock)aBlock;
	}
	
	@Override
	protected View getViewLayout(AppViewControllerActivity aContext)
	{
		return getViewLayout(aContext, false);
	}

	@Override
	public View getViewLayout(AppViewControllerActivity aContext, boolean usedInListContainer)
	{
		// Kept so children rebuilt later by refreshView get the same list-container flag.
		this.usedInListContainer = usedInListContainer;
		List<Setting> list = ((HorizontalPanelBlock)block).getSettings();
		initSettingsData(list);
		// Null when no setting resolved to a controller, including an empty settings list.
		if (mBlockControllers.size() == 0)
			return null;
		
		// Flag to indicate first layout
		isFirst = true;

		layout = new LinearLayout(aContext);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setGravity(((HorizontalPanelBlock)block).getHorizontalAlignment());		
		layout.setOrientation(LinearLayout.HORIZONTAL);	    
	    addSubControllerToLayout();
		
	    setLayoutBackground(aContext, layout, mBlock);		

		return layout;
	}

	@Override
	public void refreshView()
	{
		if (!isFirst)
		{
			List<Setting> list = mBlock.getSettings();
			// Sizes match only when every setting resolved to a controller: settings [A, B] with B
			// unresolved give 2 against 1, so the panel is rebuilt on every refresh.
			boolean same = list.size() == mWidths.size();
			if (same)
			{
				for (int i = 0; i < list.size(); i++)
				{
					Setting onePSetting = list.get(i);
					String paramBlockId = ((HorizontalPanelSetting)onePSetting).getBlock();

					if (!mCurrentBlockIds.get(i).equals(paramBlockId))
					{
						same = false;
						break;
					}
				}
			}
		
			if (same)
			{
				// Same IDs in the same order, so existing child views are refreshed without being
				// re-created.
				for (BlockViewController bvc : mBlockControllers)
				{
					bvc.refresh();
				}
			}
			else
			{
				// Reset the current controllers
				mBlockControllers.clear();
				mCurrentBlockIds.clear();
				mWidths.clear();
				
				// Call init settings to init mBlockControllers & mWidths again
				List<Setting> newList = mBlock.getSettings();
				// Rebuilding goes through addSubControllerToLayout, which removes the old child
				// views first.
				initSettingsData(newList);
				addSubControllerToLayout();
			}
		}
		else
		{
			isFirst = false;
		}
	}
	
	
	@Override
	public ArrayList<BlockViewController> getSubBlockControllers()
	{
		ArrayList<BlockViewController> childBlockViewControllers = new ArrayList<BlockViewController>();
		
		// A child that returns its own sub-controller list is replaced by that list; otherwise the
		// child itself is added.
		for (BlockViewController vc : mBlockControllers)
		{
			List<BlockViewController> vcChildBlockViewControllers = vc.getSubBlockControllers();
			if (vcChildBlockViewControllers != null)
				childBlockViewControllers.addAll(vcChildBlockViewControllers);
			else
				childBlockViewControllers.add(vc);
		}
		
		return childBlockViewControllers;
	}
	

	
	private void initSettingsData(List<Setting> aMap)
	{
		for (Setting onePSetting: aMap)
		{
			String paramBlockId = ((HorizontalPanelSetting)onePSetting).getBlock();
			Block paramBlock = AppResource.getInstance().getBlockWithID(paramBlockId);
			BlockViewController paramBlockControler = BlockViewController.getControllerWithBlock(paramBlock);
				
			if (paramBlockControler != null)
			{
				mBlockControllers.add(paramBlockControler);
				
				int width = ((HorizontalPanelSetting)onePSetting).getWidth();
				mWidths.add(width);
				
				mCurrentBlockIds.add(paramBlockId);
			}
		}
	}

	private void addSubControllerToLayout()
	{
		// Cleared first so a rebuild replaces the old children instead of appending to them.
		layout.removeAllViews();
		
		int pos = 0;
		for (BlockViewController paramBlockControler : mBlockControllers)
		{
			// pos advances even when a child's view is null, keeping widths aligned with
			// controllers.
			int width = mWidths.get(pos++);
			paramBlockControler.setEventListener(mEventListener);
			View subView = paramBlockControler.getView(mContext, usedInListContainer);
			if (subView != null)
			{
				// A positive width is fixed pixels; any other value gets weight 1, so such
				// children share the leftover space equally: widths [100, 0, 0] in a 500-pixel row
				// give 100, 200, 200.
				if (width > 0)
					layout.addView(subView, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
				else
					layout.addView(subView, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
			}
		}
	}

}
