/*
 * Bottom-navigation version of the tab bar: setting isTabsController makes the parent build
 * labelled, evenly sized nav tabs in a lite app. refreshView selects the tab from the app-wide nav
 * index, falling back to the block's selected button. A tab change stores the nav index, logs it,
 * clears the history and fires the setting's "tap" event, then finishes the activity when that
 * event reports a loaded view.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.widget.TabHost;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.TabsBlock;
import com.zallelix.goggbridge.models.other.settings.TabSetting;

public class TabsController extends TabBarController
{
	public TabsController(Block block)
	{
		super(block);
		isTabsController = true;
	}

	@Override
	public TabsBlock getBlock()
	{
		return (TabsBlock) block;
	}

	@Override
	public void refreshView()
	{
		TabsBlock tabsBlock = getBlock();
		
		boolean setNav = false;
		// The stored nav index is zero-based, so a stored 2 selects tab 3, which is index 2; a
		// stored -1 gives 0, which falls back to the block's selected button and is then saved.
		int tabToSelect = AppResource.getInstance().getCurrentSelectedNav() + 1;
		if(tabToSelect == 0)
		{
			tabToSelect = tabsBlock.getSelectedButton();
			setNav = true;
		}
		if(tabToSelect != 0)
		{
			mInitialTabChange = true; 
			mCurrentSelectedTab = tabToSelect - 1;
		}
		else
			mCurrentSelectedTab = 0;

		tabHost.setCurrentTab(mCurrentSelectedTab);

		// This clears the flag in case setCurrentTab made no callback.
		mInitialTabChange = false;

		if(setNav)
			AppResource.getInstance().setCurrentSelectedNav(mCurrentSelectedTab);
		TabSetting tabSetting = (TabSetting) block.getSettings().get(mCurrentSelectedTab);
		TrackingMgr.getInstance().logNavigation(tabSetting.getTextLabel(), mCurrentSelectedTab);
	}

	@Override
	protected TabHost.OnTabChangeListener getTabChangeListener()
	{
		if(tabChangeListener == null)
		  tabChangeListener = new TabHost.OnTabChangeListener()
		  {
			  @Override
			  public void onTabChanged(String tabId)
			  {
				if(mInitialTabChange)
			    {
					mInitialTabChange = false;
					return;
			    }

				boolean viewLoaded = false;
				final int position = Integer.parseInt(tabId);
					AppResource.getInstance().setCurrentSelectedNav(position);
					TabSetting tabSetting = (TabSetting) getBlock().getSettings().get(position);
					TrackingMgr.getInstance().logNavigation(tabSetting.getTextLabel(), position);
					// History is cleared before the tap handler runs.
					AppResource.getInstance().clearHistory();
					viewLoaded = tabSetting.handleEvent(mContext, "tap", tabHost.getCurrentTabView());
			    
			    // The activity finishes only when handleEvent returns true and the activity is not
			    // already finishing.
			    if(viewLoaded && !mContext.isFinishing())
			    {
			    	mContext.finish();
				}
			  }
		  };
		  return tabChangeListener;
	}
}
