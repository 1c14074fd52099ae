/*
 * Lays out a block's child blocks at fixed offsets taken from its pattern settings. With no data
 * source it builds one static, non-scrolling layout. Otherwise it builds a ListView in which every
 * row repeats the pattern for the next group of query results. Before each child builds or
 * refreshes, the adapter moves the shared QueryResults cursor to that child's item index, so each
 * child reads its own item. refreshView picks the path, sets the adapter once and pulls results
 * from the data source's QueryMgr, and it relies on getViewLayout having created the layouts
 * first. Scrolling and footer taps ask for more pages, and didFinishAppendWithResults swaps in the
 * grown results and redraws.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.PatternLayoutBlock;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.models.other.settings.PatternLayoutSetting;
import com.zallelix.goggbridge.models.other.settings.Setting;
import com.zallelix.goggbridge.util.AppImage;
import com.zallelix.goggbridge.util.Util;
import com.zallelix.goggbridge.views.AnimatedImageView;

public class PatternLayoutController extends BlockViewController {
	
	protected static final String TAG = PatternLayoutController.class.getSimpleName();
	/**
	 * Becomes true when the footer is built. It is cleared when a fetch fails or no pages remain,
	 * and the scroll listener only fetches more while it is true.
	 */
	protected boolean mDisplayPaginationLoading = false;
	/**
	 * The footer is inflated once by initializePaginationLoader; it stays null until the data
	 * source first reports more results.
	 */
	protected RelativeLayout mPaginationItemActivityIndicatorView;
	
	protected QueryMgr mQueryMgr;
	/**
	 * Holds the last results seen. refreshView only replaces it with a non-empty set, while an
	 * append replaces it outright.
	 */
	protected QueryResults mResults;
	/**
	 * The number of settings, which is also the number of slots in each row. With 3 settings, row
	 * 0 shows items 0-2 and row 1 shows items 3-5.
	 */
	protected int mItemsPerPattern;
	/**
	 * Written by the scroll listener and the refresh paths, and read by the adapter to choose
	 * between blankDataOnScroll and refresh on recycled rows.
	 */
	protected boolean mBlankDataOnScroll;
	
	protected ListView mListLayout;
	/**
	 * mLayout is set only when the block is centered. mLayoutStatic is set only when there is no
	 * data source, and a non-null value selects the static refresh path.
	 */
	protected RelativeLayout mLayout, mLayoutStatic;
	/**
	 * Makes sure the adapter is set once; later refreshes only notify it.
	 */
	private boolean mInitializedAdapter;
	
	public PatternLayoutController(Block block) {
		super(block);
		mItemsPerPattern = getBlock().getSettings().size();
	}

	@Override
	public PatternLayoutBlock getBlock() {
		return (PatternLayoutBlock)block;
	}
	
	@Override
	public View getViewLayout(final AppViewControllerActivity context) {
		// An empty data source string means there is nothing to page through, so the settings are
		// laid out a single time.
		if (TextUtils.isEmpty(getBlock().getDataSourceString())) {
			mLayoutStatic = getStaticLayout();
			return centerIfNeeded(mLayoutStatic);
		}
		
		mListLayout = new ListView(context);
		// Any Exception or Error from removing the overscroll footer is swallowed, so the list is
		// still built.
		try {
			mListLayout.setOverscrollFooter(null);
		} catch (Exception e) {
		} catch (Error e) {
		}
		
		setOnScrollListener();
		mListLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mListLayout.setDividerHeight(0);
		
		// The first block becomes a list header that scrolls with the rows. Adding it makes the
		// ListView wrap its adapter, which refreshListDataset unwraps.
		String topBlock = getBlock().getFirstBlockID();
		if (topBlock != null) {
			Block block = (AppResource.getInstance().getBlockWithID(topBlock));
			if (block != null) {
				BlockViewController controller = BlockViewController.getControllerWithBlock(block);
				if (controller != null) {
					View topView = controller.getView(mContext);
					
					mListLayout.addHeaderView(topView); // With the header view retrieved, present the view.
				}
			}
		}
		
		setListViewHintColor(mListLayout);
		
			
		return centerIfNeeded(mListLayout);
	}
	
	@Override
	public boolean hasAllQueryResultsGetView() {
		// Once the base class has all query results, it waits 500 ms, then hides the busy view and
		// redraws whichever layout exists. It always reports false to the caller.
		if (super.hasAllQueryResultsGetView()) {
			View v = (mLayoutStatic != null) ? mLayoutStatic : mListLayout;
			v.postDelayed(new Runnable() {
				
				@Override public void run() {
					showBusyView(false);
					refreshView();
				}
			}, 500);
		}
		return false;
	}
	
	/**
	 * When the block is centered, the layout is wrapped in a RelativeLayout that is as wide as the
	 * pattern and centered horizontally. The block background goes on whichever view is returned.
	 */
	private View centerIfNeeded(View layout) {
		View finalLayout = layout;
		if (getBlock().isCentered())
		{
			mLayout = new RelativeLayout(mContext);
			RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(getPatternLayoutWidth(),RelativeLayout.LayoutParams.MATCH_PARENT);
			lParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mLayout.addView(layout,lParams);
			finalLayout = mLayout;

		}
		
		setLayoutBackground(mContext, finalLayout, block);
		
		return finalLayout;
	}
	
	private RelativeLayout getStaticLayout() {
		RelativeLayout layout = new RelativeLayout(mContext);
		
		
		layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		
		//Adds each block to the relativelayout at its configured offset.
		//	This static layout does not provide any scrolling
		for (Setting s: getBlock().getSettings()){
			PatternLayoutSetting pls = (PatternLayoutSetting)s;
			Block b = (AppResource.getInstance().getBlockWithID(pls.getBlock()));
			// Settings whose block or controller cannot be resolved add no child, so the child
			// count can be lower than the settings count.
			if (b == null) continue;
			BlockViewController controller = BlockViewController.getControllerWithBlock(b);
			if (controller == null) continue;
			View v = controller.getView(mContext);
			// The controller is stored in the tag so refreshStaticLayout can find it again. A
			// placeholder view has no tag and is skipped there.
			if (v != null)
				v.setTag(controller);
			else
				v = new View(mContext); // Empty view, will prevent the layout from failing if a child is empty.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pls.getWidth(), pls.getHeight());
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.leftMargin = pls.getLeftOffset();
			params.topMargin = pls.getTopOffset();
			layout.addView(v, params);
		}
		
		return layout;
	}
	
	/**
	 * Each tagged child gets its child index as its position and is then refreshed; untagged
	 * placeholders are passed over.
	 */
	private void refreshStaticLayout() {
		
		int count = mLayoutStatic.getChildCount();
		
		// Loop through all of the children and send in a refresh command, 
		//	which will act on each child as its defined.
		for(int i = 0; i < count; ++i) {
			View v = mLayoutStatic.getChildAt(i);
			
			if (v == null) continue;
			
			Object obj = v.getTag();
			BlockViewController controller = (BlockViewController)obj;
			
			if (controller == null) continue;
			
			// Set the position to the current position index,
			//  these index positions are used when advancing the results set.
			BlockViewController.EventListener eventListener = controller.getEventListener();
			if (eventListener != null)
				eventListener.setCurrentPosition(i);			
			controller.refresh();
		}
		
	}
	
	/**
	 * The result is the furthest right edge plus the smallest left offset, so the space on the
	 * right equals the space on the left. For example, settings (left 10, width 100) and (left
	 * 120, width 50) give 170 + 10 = 180, which is even; 181 would become 182.
	 */
	private int getPatternLayoutWidth()
	{
		int maxWidth = 0;
		int minWidth = 10000;
		for (Setting s: getBlock().getSettings())
		{
			PatternLayoutSetting tmpSettings = (PatternLayoutSetting)s;
			
			int tmpWidth = tmpSettings.getLeftOffset() + tmpSettings.getWidth();
			
			
			if (maxWidth < tmpWidth)
				maxWidth = tmpWidth;
			
			tmpWidth = tmpSettings.getLeftOffset();
			
			if (minWidth > tmpWidth)
				minWidth = tmpWidth;
		}
		maxWidth += minWidth;
		
		// Round up the width so it is not odd
		if (maxWidth%2 == 1) maxWidth++;

		return maxWidth;
	}

	protected void setListViewHintColor(ListView listView) {
		// The cache hint is transparent when a background image or alpha fill shows through and no
		// row color is set. Otherwise it is the row color, or failing that the fill color.
		if ((block.getBackgroundImage() != null || block.hasAlphaFillColor()) && block.getRowBackgroundColor() == 0)
			listView.setCacheColorHint(Color.TRANSPARENT);
		else if (block.getRowBackgroundColor() != 0)
			listView.setCacheColorHint(block.getRowBackgroundColor());
		else
			listView.setCacheColorHint(block.getFillColor());
	}
	
	@Override
	public void blankDataOnScroll() {
		// Refresh the view to make sure all paths are followed
		refreshView(true); 
	}
	
    @Override
    public void refreshView() {
    	// Refresh the view to make sure all paths are followed
        refreshView(false);
    }
	
	public void refreshView(boolean blankDataOnScroll) 
	{
		mBlankDataOnScroll = blankDataOnScroll;
		
		// Nothing is refreshed while any existing layout is GONE; layouts that are null do not
		// block it.
		if ((mLayout == null || mLayout.getVisibility() != View.GONE) && (mLayoutStatic == null || mLayoutStatic.getVisibility() != View.GONE) && (mListLayout == null || mListLayout.getVisibility() != View.GONE)) 
		{
			if (mLayoutStatic != null)
				refreshStaticLayout();
			else
			{
				QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(getBlock().getDataSource());
				if (queryMgr != null) 
				{
					mQueryMgr = queryMgr;
					// The footer is created the first time the data source says more pages exist.
					if (mPaginationItemActivityIndicatorView == null && mQueryMgr.hasMoreResults())
						initializePaginationLoader();
					
					QueryResults results = mQueryMgr.getCurrentQueryResults();
					// An empty or null result set leaves the previous results in place, so the
					// rows already shown are not cleared.
					if (results != null && results.getCount() > 0)
						mResults = results; 
				}
				
				if (!mInitializedAdapter) {
					// Initial adapter set.
					mInitializedAdapter = true;
					mListLayout.setAdapter(new PatternListAdapter());
				}
				
				refreshListDataset(blankDataOnScroll);
			}
		}
	}
	
	/**
	 * Only runs with a data source. It adds the loading footer with its image and font, a click
	 * handler to retry, and a text view the list uses as its empty view.
	 */
	protected void initializePaginationLoader() {
		if (!TextUtils.isEmpty(getBlock().getDataSourceString())) {

			mPaginationItemActivityIndicatorView = (RelativeLayout)LayoutInflater.from(mContext).inflate(R.layout.pagination_loading, null);
			
			mListLayout.addFooterView(mPaginationItemActivityIndicatorView);
			
			String moreLoader = getBlock().getMoreItemImage();
			if (moreLoader != null)
			{
				AnimatedImageView view = (AnimatedImageView)mPaginationItemActivityIndicatorView.findViewById(R.id.splash_loading_img);
				AppImage.setCropGravity(view, moreLoader, getBlock().getMoreItemImageCrop(),getBlock().getMoreItemImageGravity());
			}
			
			FontSpec fontSpec = getBlock().getEmptyResultFontSpec();
			TextView text = ((TextView)mPaginationItemActivityIndicatorView.findViewById(R.id.splash_loading_msg));
			if(fontSpec != null)
			{
				text.setTextSize(fontSpec.getPointSize());
				text.setTypeface(fontSpec.getTypeface(), fontSpec.getStyle());
				// A font color of 0 falls back to white.
				text.setTextColor((fontSpec.getColor() == 0) ? Color.WHITE : fontSpec.getColor());
			}

			mDisplayPaginationLoading = true;

			// A tap on the footer starts another fetch when more pages remain and otherwise hides
			// the footer. After a failed fetch this serves as the retry.
			mPaginationItemActivityIndicatorView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (mQueryMgr != null && mQueryMgr.hasMoreResults()) {
						mPaginationItemActivityIndicatorView.setVisibility(View.VISIBLE);
						setPaginationLoading();
						mQueryMgr.fetchMoreResults();
					} else
						mPaginationItemActivityIndicatorView.setVisibility(View.GONE);
				}
			});	
			
			TextView tv = new TextView(mContext);
			setLayoutBackground(mContext, tv, block);
			tv.setText(Util.blankIfNull(getBlock().getEmptyResultText()));
			
			if(fontSpec != null) {
				tv.setTextSize(fontSpec.getPointSize());
				tv.setTypeface(fontSpec.getTypeface(), fontSpec.getStyle());
				tv.setTextColor((fontSpec.getColor() == 0) ? Color.WHITE : fontSpec.getColor());
			} else {
				tv.setTextAppearance(mContext, R.style.Theme_ListBlockDefault);
			}
			
			
			mListLayout.setEmptyView(tv);
		}
	}
	
	protected void setOnScrollListener() {
		mListLayout.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Every scroll event sets the flag, so rows that recycle mid-scroll are blanked
				// instead of fully refreshed. refreshView() on idle resets it to false and redraws
				// real data.
				mBlankDataOnScroll = true; // Set flag for scroll, will allow refresh to be called
				if (scrollState == SCROLL_STATE_IDLE) //Stopped
					refreshView();
				
				// Fires when the last item, the footer, is the last visible position and
				// pagination is active.
				if (mDisplayPaginationLoading && view.getCount() - 1 == view.getLastVisiblePosition()) {
					
					//Check to see if there are more pages, if false: hide pagination loader
					if (mQueryMgr.hasMoreResults()) {
						setPaginationLoading();
						mQueryMgr.fetchMoreResults();
					} else
						mPaginationItemActivityIndicatorView.setVisibility(View.GONE);
				}
			}
			
			@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				mBlankDataOnScroll = true; // Set flag for scroll, will allow refresh to be called
			}
		});
	}
	
	/**
	 * Adding a header or footer wraps the adapter in a HeaderViewListAdapter, so the inner
	 * BaseAdapter is taken out before it is notified. The flag is set before notifying because
	 * getView reads it for every visible row.
	 */
	protected void refreshListDataset(boolean blankDataOnScroll) {
		BaseAdapter adapter;
		
		if (mListLayout.getAdapter() instanceof HeaderViewListAdapter) {
			HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter)mListLayout.getAdapter(); 
			adapter = (BaseAdapter)headerViewListAdapter.getWrappedAdapter();
		} else 
			adapter = (BaseAdapter)mListLayout.getAdapter();
		
		mBlankDataOnScroll = blankDataOnScroll;
		adapter.notifyDataSetChanged();
	}
	
    @Override 
    public void didFinishAppendWithResults(final QueryMgr queryMgr, final QueryResults queryResults) {
        // The work is moved to the UI thread because it updates the list and the footer views.
        mContext.runOnUiThread(new Runnable() {
			@Override public void run() {
	            mResults = queryResults;
				
	            refreshListDataset(false); //Do not blank
	            
	            if (mPaginationItemActivityIndicatorView != null) {
					// Pagination and the footer stay active only while the query manager still has
					// more results.
					mDisplayPaginationLoading = queryMgr.hasMoreResults();
					if (queryMgr.hasMoreResults())
						mPaginationItemActivityIndicatorView.setVisibility(View.VISIBLE);
					else
						mPaginationItemActivityIndicatorView.setVisibility(View.GONE);
	            }
			}
		});
    }
    
    @Override 
    public void didFailAppendWithError(QueryMgr queryMgr, String error) {
    	if (mPaginationItemActivityIndicatorView != null) {
    		mContext.runOnUiThread(new Runnable() {
				@Override public void run() {
					setPostPaginationRetrieval();
				}
			});
    	}
    }
    
    private void setPostPaginationRetrieval() {
    	
    	if (mPaginationItemActivityIndicatorView != null)
    	{
	    	mDisplayPaginationLoading = false;
			((ImageView)mPaginationItemActivityIndicatorView.findViewById(R.id.splash_loading_img)).setVisibility(View.GONE);
			((TextView)mPaginationItemActivityIndicatorView.findViewById(R.id.splash_loading_msg)).setText(R.string.paginationTapMsg);
    	}
    }
    
    /**
     * Shows the footer and its image, starts the image animation when it is frame-based, and
     * switches the text to the loading message.
     */
    private void setPaginationLoading() {
    	mPaginationItemActivityIndicatorView.setVisibility(View.VISIBLE);
    	ImageView img = ((ImageView)mPaginationItemActivityIndicatorView.findViewById(R.id.splash_loading_img));
    	img.setVisibility(View.VISIBLE);
    	Drawable drawable = img.getDrawable();
    	if (drawable instanceof AnimationDrawable) {
    		AnimationDrawable frameAnimation = (AnimationDrawable) drawable;
			frameAnimation.start();
    	}
		((TextView)mPaginationItemActivityIndicatorView.findViewById(R.id.splash_loading_msg)).setText(R.string.paginationLoading);
    }
    
    //////////////////////////////
    
    protected class PatternListAdapter extends BaseAdapter {
    	@Override
    	public int getCount() { 
    		// For example, 7 items with 3 per pattern give 2 full rows plus 1 partial row, so 3
    		// rows. With no results or no settings, a single row is reported.
    		if (mResults != null && mItemsPerPattern > 0) {
    			int tmpCount = mResults.getCount();
    			// One row per pattern, plus one for a partially filled pattern
    			int totalCount = tmpCount / mItemsPerPattern + ((tmpCount % mItemsPerPattern > 0)? 1 : 0);
    			
    			return totalCount;
    		}
    		return 1;
    	}
    	@Override
    	public Object getItem(int pos) { return null; }
    	@Override
    	public long getItemId(int index) { return 0; }
    	/**
    	 * Rows are not selectable list items; taps are left to the child views.
    	 */
    	@Override
    	public boolean isEnabled(int index) { return false; }
    	
		@Override
		public View getView(final int pattern, View convertView, ViewGroup parent) {
			
			if (convertView == null) //Creating a view for the first time
			{
				// Iterate through the settings,
				RelativeLayout layout = new RelativeLayout(mContext);
				layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
				int i = 0, currentPos=0;
				for (Setting s: getBlock().getSettings())
				{
					// Row 2 with 3 settings covers items 6, 7 and 8. The cursor is moved before
					// the child's getView so that the child reads that item.
					currentPos = mItemsPerPattern * pattern + i;
					++i;
					
					// Point the cursor to the index we want to render.
					if (mResults != null)
						mResults.setCursorIndex(currentPos);
					
					// Setup positioning and orientation of the cell
					PatternLayoutSetting pls = (PatternLayoutSetting)s;
					Block b = (AppResource.getInstance().getBlockWithID(pls.getBlock()));
					if (b == null) continue;
					BlockViewController controller = BlockViewController.getControllerWithBlock(b);
					if (controller == null) continue;
					if (mResults != null) {
						
						// The cursor ends on the last item rendered, so each child keeps its own
						// position. When the child fires an event, the listener moves the shared
						// cursor back to that position first.
						BlockViewController.EventListener listener = new BlockViewController.EventListener() {
							
							protected int pos;
							@Override public void eventTriggered() {
								//Here we set the cursor to the position of this current block.
								mResults.setCursorIndex(pos);
							}
							
							@Override public String getCurrentPosition() { return String.valueOf(pos); }
							@Override public void setCurrentPosition(int position) {
								pos = position;
							}
						};
						listener.setCurrentPosition(currentPos);
						controller.setEventListener(listener);
					}
					View v = controller.getView(mContext);
					if (v != null)
						v.setTag(controller);
					else
						v = new View(mContext); // Empty view, will prevent the layout from failing if a child is empty.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(pls.getWidth(), pls.getHeight());
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					params.leftMargin = pls.getLeftOffset();
					params.topMargin = pls.getTopOffset();
					layout.addView(v, params);
				}
				
				// With all blocks added, now hide the views that are past the end of the results.
				if (mResults != null) {
					// This counts the slots past the last item. For 7 items, row 2 ends at
					// position 8, so the count is 9 - 7 = 2 and the children at indexes 1 and 2
					// are hidden.
					int count = (currentPos + 1) - mResults.getCount();
					while (count > 0) {
						// Child order is assumed to match the setting order. A skipped setting
						// adds no child, which shifts this index and can point past the last
						// child, so a missing child is passed over.
						View v = layout.getChildAt(mItemsPerPattern - count--);
						if (v != null)
							v.setVisibility(View.GONE);
					}
				}
				
				// Return the very first render
				convertView = layout;
			} else {
				
				// The existing children are reused. For each one, its item position is worked out
				// again from the row and the child index, and the child is shown or hidden against
				// the result count.
				RelativeLayout layout = (RelativeLayout)convertView;
				int count = layout.getChildCount();
			
				int totalCount = 0;
				if (mResults != null)
					totalCount = mResults.getCount();
				
				// Iterate through all of the view's sub views,
				//	if the current position is more out of bounds than there is results,
				//	then hide this cell.
				for(int i = 0; i < count; ++i) {
					
					int currentPos = mItemsPerPattern * pattern + i;
					
					// For example, with 7 results in row 2, child 0 (item 6) stays visible and
					// child 1 (item 7) becomes GONE. Without results, every child is shown.
					int visibility = (mResults == null || totalCount > currentPos) ? View.VISIBLE : View.GONE; 
					
					if (mResults != null) // Set cursor to the index we want to render.
						mResults.setCursorIndex(currentPos);

					View v = layout.getChildAt(i);
					
					if (v != null)
					{
						v.setVisibility(visibility);
						
						if (visibility == View.VISIBLE)
						{
							Object obj = v.getTag();
							BlockViewController controller = (BlockViewController)obj;
							
							// A placeholder view has no controller, so it is skipped.
							if (controller == null) continue;
							
							// Set the position to the current position index,
							//  these index positions are used when advancing the results set.
							BlockViewController.EventListener eventListener = controller.getEventListener();
							if (eventListener != null)
								eventListener.setCurrentPosition(currentPos);
							
							// Either blank the sub-controller's data while scrolling or refresh it.
							if (mBlankDataOnScroll) 
								controller.blankDataOnScroll();
							else
								controller.refresh();
						}
					}
				}
			}
						
			return convertView;
		}
	}
}
