/*
 * Shows a TextListBlock as a ListView, with one row for each of the block's settings, each of
 * which is cast to a TextListSetting. An inner ESArrayListAdapter subclass reads labels, images
 * and the settings list from the controller's mSettingsList field, so when refreshView replaces
 * that field and notifies the adapter, the rows show the new settings. Tapping a row forwards a
 * "tap" event to the setting at that position. refreshView only updates the list once
 * getViewLayout has created it.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.TextListBlock;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.models.other.settings.Setting;
import com.zallelix.goggbridge.models.other.settings.TextListSetting;
import com.zallelix.goggbridge.views.ESArrayListAdapter;

import java.util.List;

/* IMPLEMENTATION NOTES
 * To render the individual cellRows in a ListBlock, we use our own custom ESArrayListAdapter.
 * A TextListAdapter (extends ESArrayListAdapter) is defined locally. Each cellRow is defined via a TextListSetting obtained from the list of settings of the ListBlock.
 */
public class TextListController extends BlockViewController
{
	private ListView mListView;
	private AppViewControllerActivity mContext;
	/**
	 * Shared with the adapter, and the adapter reads it again on each call, so list positions
	 * index directly into it.
	 */
	private List<Setting> mSettingsList;
	/**
	 * Font is read once in the constructor. Later changes to the block's font spec are not picked
	 * up by the adapter.
	 */
	private FontSpec mFontSpec;
	
    public TextListController(Block block) 
    {
        super(block);
        mSettingsList = block.getSettings();
        mFontSpec = getBlock().getFontSpec();
    }

    // This is the type of block that this class can handle
    @Override
    public Class getBlockClass() 
    {
        return TextListBlock.class;
    }
    
    @Override
    public TextListBlock getBlock()
    {
        return (TextListBlock)block;
    }

	@Override
	public View getViewLayout(AppViewControllerActivity context) 
	{
		// Must be set before the adapter is built, because the TextListAdapter constructor passes
		// mContext to its superclass.
		mContext = context;
		mListView = new ListView(context);
		mListView.setAdapter(new TextListAdapter());
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
	    	@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) 
	    	{
	    		// The list has no header views, so the click position matches the index in
	    		// mSettingsList.
	    		Setting setting = (Setting) mSettingsList.get(position);
	    		setting.handleEvent(mContext, "tap", v);
	    	}
		});
		
		TextListBlock block = getBlock();
		Drawable colorDrawable = new ColorDrawable(block.getRowSeparatorColor());
		mListView.setDivider(colorDrawable);
		
		// A cache color hint of 0 (transparent) lets a background image show through while
		// scrolling. Without an image, the solid fill color is used.
		if (block.getBackgroundImage() != null)
		{
			mListView.setCacheColorHint(0);
		}
		else
		{
			mListView.setCacheColorHint(block.getFillColor());
		}
		
		Drawable divider = new ColorDrawable(block.getRowSeparatorColor());
		mListView.setDivider(divider);
		// Row separators are one pixel high and use the block's separator color.
		mListView.setDividerHeight(1);
		
		// setOverscrollFooter may be missing on older platforms
		try
		{
			mListView.setOverscrollFooter(null);
		}
		catch(NoSuchMethodError e)
		{
			
		}
		catch(Exception e)
		{
			
		}
		catch(Error e)
		{
			
		}
		
		setLayoutBackground(context, mListView, block);
		 
		return mListView;
	}
	
	public void refreshView()
	{
		// Refresh the data in the settings list from the block
		mSettingsList = block.getSettings();
		// Nothing to update before getViewLayout has run. The new settings are still picked up
		// when the adapter is created.
		if (mListView != null)
		{
			TextListAdapter listAdapter = (TextListAdapter)mListView.getAdapter();
			listAdapter.notifyDataSetChanged();
			// After new data arrives, the selection goes back to the first row.
			mListView.setSelectionAfterHeaderView(); 
		}
	}
	
	private class TextListAdapter extends ESArrayListAdapter
	{
		public TextListAdapter() 
		{
			super(mContext, getBlock()); 			
		}	

		@Override
		protected String getDisclosureIndicatorImage() 
		{
			return getBlock().getDisclosureIndicatorImage();
		}
		
		@Override
		protected FontSpec getFontSpec()
		{
			return mFontSpec;
		}

		@Override
		protected String getLabelText(int position) 
		{
			TextListSetting textListSetting = (TextListSetting) mSettingsList.get(position);
			return textListSetting.getItem();
		}
		
		@Override
		protected List getList()
		{
			return mSettingsList;
		}

		@Override
		protected boolean hasDisclosureIndicators() 
		{
			return getBlock().hasDisclosureIndicators();
		}

		@Override
		protected String getLeftImg(int position)
		{
			return ((TextListSetting)mSettingsList.get(position)).getLeftImage();
		}

		@Override
		protected String getRightImg(int position) 
		{
			return ((TextListSetting)mSettingsList.get(position)).getRightImage();
		}

		@Override
		protected List<Setting> getSettings()
		{
			return mSettingsList;
		}

		@Override
		protected int getMaxLines()
		{
			return getBlock().getMaxLines();
		}
	}
}
