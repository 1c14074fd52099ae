/*
 * Shows a list block whose rows come from the QueryMgr registered for the block's feed path,
 * wrapping an ESListAdapter that the ListView may place inside a HeaderViewListAdapter.
 * refreshResults must set mQueryMgr and mQueryResults before getListAdapter or refreshAdapter run,
 * because both read them without null checks. Further pages are fetched when scrolling stops at
 * the last row or when the pagination row is tapped; didFinishAppendWithResults and
 * didFailAppendWithError then update the adapter on the UI thread. The mUpdateImages flag holds
 * back image loading after content changes until the next scroll event, and visible cell images
 * are requested once scrolling is idle.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.datasource.remote.RemoteQueryMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.ListBlock;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.util.AppImage;
import com.zallelix.goggbridge.views.ESImageView;
import com.zallelix.goggbridge.views.ESListAdapter;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;

public class ListController extends AbstractListController 
{
	/**
	 * True while a top item row is part of the adapter; click positions are then shifted down by
	 * one more row.
	 */
	protected boolean mDisplayTopItemController;
	/**
	 * Allows the scroll listener to fetch the next page when the bottom is reached; cleared after
	 * a failed append and set again after a successful one while more pages exist.
	 */
	protected boolean mDisplayPaginationLoading;
	protected boolean mPullDownToRefreshEnabled;
	/**
	 * Set true whenever adapter content changes or the screen pauses; the next scroll state change
	 * clears it and passes false to the adapter.
	 */
	protected boolean mUpdateImages;
	
	protected BlockViewController mTopItemController;
	protected BlockViewController mBottomItemController;
	
	/**
	 * Footer row that shows the loading spinner or the tap-to-retry message; it is inflated once
	 * and reused across adapter refreshes.
	 */
	protected RelativeLayout mPaginationItemActivityIndicatorView;
	
	protected ImageView mMoreItemImageView;

	/**
	 * Assigned only in refreshResults, and only when a manager exists for the feed path.
	 */
	private QueryMgr mQueryMgr;
	private QueryResults mQueryResults;
	
	protected ListBlock mBlock;
	
	public ListController(Block block) {
		super(block);
		// The block must be a ListBlock, or this cast throws ClassCastException.
		mBlock = (ListBlock)block;
	}
	
	@Override
	public void onPause()
	{
		// A ListView wraps its adapter in a HeaderViewListAdapter when header or footer views
		// exist, so the ESListAdapter is unwrapped before the flag is passed on.
		if(mListView != null){
			mUpdateImages = true;
			ListAdapter listAdap = mListView.getAdapter();
			if (listAdap != null) {
				if(listAdap instanceof HeaderViewListAdapter) {
					 listAdap = ((HeaderViewListAdapter)listAdap).getWrappedAdapter();
				} 
				((ESListAdapter)listAdap).setUpdateImages(mUpdateImages);
			}
		}
	}
	
	@Override
	public void onResume()
	{
		// With pull-to-refresh, position 0 holds the refresh header, so a selection at 1 is moved
		// to the first row after the header.
		if (mPullDownToRefreshEnabled && mListView != null && mListView.getSelectedItemPosition() == 1) {
				mListView.setSelectionAfterHeaderView();
		}
	}
	
	@Override
	public View getViewLayout(AppViewControllerActivity context)
	{
		View v = super.getViewLayout(context);
		// After the superclass builds the layout, the view is refreshed once more when a top or
		// bottom item block id is configured.
		if(mBlock.getTopItemBlockId() != null || mBlock.getBottomItemBlockId() != null) {
			this.refreshView(true);
		}
		
		return v;
	}
	
	@Override
	protected ImageView getMoreItemImageView() {
		// Returns null when no more-item image is configured; otherwise each call builds a new
		// hidden view and replaces mMoreItemImageView.
		ImageView imageView = null;
		String image = mBlock.getMoreItemImage();
		if (image != null) {
			mMoreItemImageView = new ImageView(mContext);
			mMoreItemImageView.setVisibility(View.GONE);
			mMoreItemImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			AppImage.setCropGravity(mMoreItemImageView, image,
					mBlock.getMoreItemImageCrop(), 
					mBlock.getMoreItemImageGravity());
			imageView = mMoreItemImageView;
		}
		return imageView;
	}
	
	@Override
	protected void setMoreItemImageVisibility(int visible) {
		// Does nothing until getMoreItemImageView has created an image view.
		if (mMoreItemImageView != null) {
			mMoreItemImageView.setVisibility(visible);
		}
	}
	
	@Override
	public void didFinishAppendWithResults(final QueryMgr queryMgr, QueryResults results)
	{
		// Callbacks from any manager other than the current one are ignored.
		if (queryMgr.equals(mQueryMgr)) {
			// Views and the adapter are changed only inside a Runnable posted to the UI thread,
			// since the callback may arrive on another thread.
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mUpdateImages = true;
					ESListAdapter adap = null;
					if(mListView.getAdapter() instanceof HeaderViewListAdapter) {
						adap = (ESListAdapter)(((HeaderViewListAdapter)mListView.getAdapter()).getWrappedAdapter());
					} else {
						adap = (ESListAdapter)mListView.getAdapter();
					}
					// The adapter is refreshed from the stored mQueryResults field; the results
					// argument is not read here.
					adap.refresh(mQueryResults);
					adap.setUpdateImages(mUpdateImages);
					
					// The pagination row stays only while the manager reports more pages; passing
					// null removes it. A page that came after a failed one lets scrolling fetch again.
					mDisplayPaginationLoading = mPaginationItemActivityIndicatorView != null && queryMgr.hasMoreResults();
					if(queryMgr.hasMoreResults()) {
						adap.setPaginationLoadingView(mPaginationItemActivityIndicatorView);
					} else {
						adap.setPaginationLoadingView(null);
					}
					adap.notifyDataSetChanged();
				}
			});
		}
	}
	
	@Override
	public void didFailAppendWithError(QueryMgr queryMgr, String error) {
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				setPostPaginationRetrieval();
			}
		});
	}
	
	/**
	 * Casts the manager to RemoteQueryMgr and marks it dirty before refresh() runs, then sends a
	 * refreshRequested event with the list view.
	 */
	protected void refreshContent() {
		((RemoteQueryMgr)mQueryMgr).setDirty();
		refresh();
		block.handleEvent(mContext, "refreshRequested", mListView);
	}
		
	@Override
	public void refreshView() {
		super.refreshView();
		// Only pull-to-refresh lists reset the header and select row 1, so the header at row 0 is
		// hidden, then show a last-updated stamp.
		if (mListView instanceof PullToRefreshListView) {
			PullToRefreshListView l = (PullToRefreshListView)mListView;
			l.resetHeader();
			l.requestFocusFromTouch();
			l.setSelection(1);
			Calendar date = Calendar.getInstance();
			String hours, minutes;
			// HOUR is the 12-hour field, 0 through 11. Single digits get a leading zero, so hour 3
			// and minute 7 print as 03:07, and AM_PM 1 prints PM.
			if(date.get(Calendar.HOUR) < 10)
				hours = String.format("0%d", date.get(Calendar.HOUR));
			else
				hours = String.valueOf(date.get(Calendar.HOUR));
			
			if(date.get(Calendar.MINUTE) < 10)
				minutes = String.format("0%d", date.get(Calendar.MINUTE));
			else
				minutes = String.valueOf(date.get(Calendar.MINUTE));
			
			String amPm = (date.get(Calendar.AM_PM) == 0) ? "AM" : "PM";
			// Calendar.MONTH is zero-based
			l.setLastUpdated(String.format("Last Updated: %d/%d/%d %s:%s%s", 
					date.get(Calendar.MONTH) + 1, 
					date.get(Calendar.DATE), 
					date.get(Calendar.YEAR), 
					hours, 
					minutes, 
					amPm));
		}
	}
	
	@Override
	protected ListView getListView() {
		// A configured reload image selects a PullToRefreshListView; otherwise the superclass
		// builds a plain list.
		ListView listView;
		if(mBlock.getReloadImage() != null) {
			// This flag also drives the position shift in the click listener and the selection fix
			// in onResume.
			mPullDownToRefreshEnabled = true;
			listView = new PullToRefreshListView(mContext);
			setListViewHintColor(listView);
			((PullToRefreshListView)listView).setRefreshFontColor(mBlock.getReloadTextColor());
			((PullToRefreshListView)listView).setRefreshImage(mBlock.getReloadImage());
			((PullToRefreshListView)listView).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				
				@Override
				public void onRefresh(){
					refreshContent();
				}
			});
		} else {
			listView = super.getListView();
		}
			
		listView.setOnItemClickListener(onItemClickededListener);
		listView.setDivider(new ColorDrawable(mBlock.getRowSeparatorColor()));
		// Rows are separated by a one-pixel line in the block's row separator color.
		listView.setDividerHeight(1);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			public void onScrollStateChanged(AbsListView localList, int state) {
				// The first state change after a content update turns image updating off in the
				// adapter.
				if (mUpdateImages) {
					mUpdateImages = false;
					ESListAdapter adap = null;
					ListAdapter listAdap = localList.getAdapter();
					if(listAdap instanceof HeaderViewListAdapter) {
						 adap = (ESListAdapter)((HeaderViewListAdapter)listAdap).getWrappedAdapter();
					} else {
						 adap = (ESListAdapter)listAdap;
					}
					adap.setUpdateImages(mUpdateImages);
				}
				
				// The bottom is reached when the last visible position is count - 1, and count
				// includes header and footer rows. For example, 20 rows plus a refresh header give
				// a count of 21, so a last visible position of 20 triggers this.
				if(mDisplayPaginationLoading && localList.getCount() - 1 == localList.getLastVisiblePosition()) {
					// With no more pages, the pagination row is removed instead of a fetch being
					// started.
					if(mQueryMgr.hasMoreResults()) {
						setPaginationLoading();
						mQueryMgr.fetchMoreResults();
					} else {
						ListAdapter listAdap = localList.getAdapter();
						ESListAdapter adapter  = null;
						if(listAdap instanceof HeaderViewListAdapter) {
							 adapter = (ESListAdapter)((HeaderViewListAdapter)listAdap).getWrappedAdapter();
						} else {
							 adapter = (ESListAdapter)listAdap;
						}
						adapter.setPaginationLoadingView(null);
					}
				}
				
				// Images are requested only once scrolling stops, so rows that merely pass by do
				// not start downloads.
				if (state == SCROLL_STATE_IDLE) {
					int first = localList.getFirstVisiblePosition();
					int last = localList.getLastVisiblePosition();
					
					ListAdapter listAdap = localList.getAdapter();
					ESListAdapter adap;
					if(listAdap instanceof HeaderViewListAdapter) {
						adap = (ESListAdapter) ((HeaderViewListAdapter)listAdap).getWrappedAdapter();
					} else {
						adap = (ESListAdapter) listAdap;
					}
					// getChildAt counts from the first visible child, so this loop covers last -
					// first + 1 children.
					for (int i = 0; i <= (last - first); ++i){
						View v = localList.getChildAt(i);
						// The class must match exactly, so header and footer rows and any ListCell
						// subclass are skipped.
						if(v.getClass().equals(ESListAdapter.ListCell.class)){
							ESListAdapter.ListCell listCell = (ESListAdapter.ListCell)v;
							ESImageView iv = listCell.getLeftImage();
							if(iv != null && listCell.getLeftImageUrl() != null) {
								// The image level is reset to 0 only when the URL is not yet in
								// the shared cache, before the download is queued with scale mode.
								if(!AppResource.getInstance().getCache().containsKey(listCell.getLeftImageUrl())) {
									iv.setLevel(0);
								}
								adap.setImageDownload(iv, listCell.getLeftImageUrl(), "scale", null);
							}
							
							iv = listCell.getRightImage();
							if(iv != null && listCell.getRightImageUrl() != null) {
								if(!AppResource.getInstance().getCache().containsKey(listCell.getRightImageUrl())) {
									iv.setLevel(0);
								}
								adap.setImageDownload(iv, listCell.getRightImageUrl(), "scale", null);
							}
						}
						
					}
				}
			}

			public void onScroll(AbsListView localList, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		return listView;
	}
	
	/**
	 * Positions from the ListView count header rows, so one is subtracted for the refresh header
	 * and one for the top item row. With both present, a tap at position 4 selects result 2.
	 */
	private AdapterView.OnItemClickListener onItemClickededListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			if(mPullDownToRefreshEnabled)
				position--;
			if(mDisplayTopItemController)
				position--;
			// The cursor is moved before the tap event fires, so handlers read the tapped result.
			mQueryResults.setCursorIndex(position);
			mBlock.handleEvent(mContext, "tap", v);
		}
	};
	
	@Override
	public void onDestroy() {
		if (mListView != null) {
			ListAdapter listAdap = mListView.getAdapter();
			if (listAdap != null) {
				 ESListAdapter adap = null;
				if(listAdap instanceof HeaderViewListAdapter) {
					 adap = (ESListAdapter)((HeaderViewListAdapter)listAdap).getWrappedAdapter();
				} else {
					 adap = (ESListAdapter)listAdap;
				}
				// Closes the unwrapped ESListAdapter when the controller is destroyed.
				adap.close();
			}
		}
		
	}
	
	@Override
	public ArrayList<BlockViewController> getSubBlockControllers() {
		ArrayList<BlockViewController> subBlocks;
		// When a top or bottom controller exists, only those are returned, top first, and the
		// superclass list is not used.
		if (mTopItemController != null || mBottomItemController != null) {
			subBlocks = new ArrayList<BlockViewController>();
			if (mTopItemController != null) {
				subBlocks.add(mTopItemController);
			}
			if (mBottomItemController != null) {
				subBlocks.add(mBottomItemController);
			}
		}
		else {
			subBlocks = super.getSubBlockControllers();
		}
		return subBlocks;
	}
	
	@Override
	protected ListAdapter getListAdapter() {
		// Builds a new adapter on each call. The pagination row is inflated, styled and given a
		// click listener only on the first call that finds more results.
		mUpdateImages = true;
		ESListAdapter adap = new ESListAdapter(mContext, mBlock, mQueryResults, mBlock.handlesEvent("tap"));
		if(mQueryMgr.hasMoreResults()) {
			if(mPaginationItemActivityIndicatorView == null) {
				LayoutInflater inflater =  LayoutInflater.from(mContext);
				mPaginationItemActivityIndicatorView = (RelativeLayout) inflater.inflate(R.layout.pagination_loading, null);
				adap.setPaginationLoadingView(mPaginationItemActivityIndicatorView);
				
				FontSpec fontSpec = getEmptyResultFontSpec();
				TextView textView = (TextView)mPaginationItemActivityIndicatorView.findViewById(R.id.splash_loading_msg);
				if (fontSpec != null) {
					textView.setTextSize(fontSpec.getPointSize());
					textView.setTypeface(fontSpec.getTypeface(), fontSpec.getStyle());
					// A font color of 0 falls back to white.
					textView.setTextColor(fontSpec.getColor() == 0 ? Color.WHITE : fontSpec.getColor());
				}
				
				mDisplayPaginationLoading = true;
				// Tapping the row fetches the next page if one exists, which also serves as a
				// retry after a failure; otherwise the row is removed.
				mPaginationItemActivityIndicatorView.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						if(mQueryMgr.hasMoreResults()) {
							setPaginationLoading();
							mQueryMgr.fetchMoreResults();
						} else {
							ListAdapter listAdap = mListView.getAdapter();
							ESListAdapter adapter  = null;
							if(listAdap instanceof HeaderViewListAdapter) {
								 adapter = (ESListAdapter)((HeaderViewListAdapter)listAdap).getWrappedAdapter();
							} else {
								 adapter = (ESListAdapter)listAdap;
							}
							adapter.setPaginationLoadingView(null);
						}
					}
				});
			}
		}
		return adap;		
	}
	
	@Override
	protected void refreshAdapter(ListAdapter listAdap)
	{
		// Repeats the adapter update done after an append, but runs synchronously on the calling
		// thread.
		mUpdateImages = true;
		ESListAdapter adap = null;
		if(listAdap instanceof HeaderViewListAdapter) {
			adap = (ESListAdapter)((HeaderViewListAdapter)listAdap).getWrappedAdapter();
		} else {
			adap = (ESListAdapter)listAdap;
		}
		adap.refresh(mQueryResults);
		if(mQueryMgr.hasMoreResults()) {
			adap.setPaginationLoadingView(mPaginationItemActivityIndicatorView);
		} else {
			adap.setPaginationLoadingView(null);
		}
		adap.notifyDataSetChanged();
		adap.setUpdateImages(mUpdateImages);
	}
	
	@Override
	protected FontSpec getEmptyResultFontSpec() {
		return mBlock.getEmptyResultFontSpec();
	}
	
	@Override
	protected String getEmptyResultText() {
		return mBlock.getEmptyResultText();
	}

	@Override
	protected boolean isEmptyList() {
		// Empty when no results are loaded, or when there are zero rows and neither a top nor a
		// bottom controller.
		return (mQueryResults == null || 
				(mQueryResults.getCount() == 0 && 
						mTopItemController == null && 
						mBottomItemController == null));
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.zallelix.goggbridge.controllers.blocks.AbstractListController#refreshResults()
	 */
	@Override
	protected void refreshResults() {
		// Query results are set only when a manager exists for the feed path; otherwise the
		// earlier manager and results are kept.
		QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(mBlock.getFeed());
		if(queryMgr != null) {
			mQueryMgr = queryMgr;
			mQueryResults = mQueryMgr.getCurrentQueryResults();
		}
	}
	
	@Override
	protected void setTopBottomItemControllers() {
		// Does nothing until the list view exists.
		if (mListView != null) {
			BlockViewController topItemController, bottomItemController;
			ListAdapter adap = null;
			// The first top controller created is kept. Later calls discard the new one and reuse
			// the stored one, and a null result hides the top row.
			if (mBlock.topItemBlockExists()) {
				topItemController = createTopItemController();
				if (mTopItemController == null && topItemController != null) {
					mTopItemController = topItemController;
					mDisplayTopItemController = true;
				}
				else if (topItemController != null){
					topItemController = mTopItemController;
					mDisplayTopItemController = true;
				}
				else {
					mDisplayTopItemController = false;
				}

				// The unwrapped adapter kept here is reused by the bottom branch below.
				adap = mListView.getAdapter();
				if(adap != null) {
					if(adap instanceof HeaderViewListAdapter) {
						adap = ((HeaderViewListAdapter)adap).getWrappedAdapter();
					} 
					((ESListAdapter)adap).setTopItemController(topItemController);
				}
			}
			if (mBlock.bottomItemBlockExists()) {
				bottomItemController = createBottomItemController();
				// The first result is stored even if it is null. After that, the stored controller
				// is reused and refreshed whenever a new one was created.
				if (mBottomItemController == null) {
					mBottomItemController = bottomItemController;
				}
				else if (bottomItemController != null){
					bottomItemController = mBottomItemController;
					bottomItemController.refresh();
				}
				// Looks the adapter up again only if the top branch did not already find it. An
				// adapter that is already unwrapped fails the instanceof check and is left as it
				// is.
				if (adap == null) {
					adap = mListView.getAdapter();
					}
					if(adap != null) {
						if(adap instanceof HeaderViewListAdapter) {
							adap = ((HeaderViewListAdapter)adap).getWrappedAdapter();
					} 
					((ESListAdapter)adap).setBottomItemController(bottomItemController);
				}
			}
		}
	}
	
	private BlockViewController createTopItemController() {
		return createItemController(mBlock.getTopItemBlockId());
	}
	
	private BlockViewController createBottomItemController() {
		return createItemController(mBlock.getBottomItemBlockId());
	}
	
	private BlockViewController createItemController(String blockId) {
		BlockViewController itemController;
		// A null or empty id yields null without any block lookup.
		if (TextUtils.isEmpty(blockId)) {
			itemController = null;
		}
		else {
			AppResource appResource = AppResource.getInstance();
			Block itemBlock = appResource.getBlockWithID(blockId);
			// The block is fetched by id from AppResource, and BlockViewController chooses the
			// controller for it.
			itemController = BlockViewController.getControllerWithBlock(itemBlock);
		}
		
		return itemController;
	}
	
	private void setPostPaginationRetrieval() {
		// Hides the spinner image, shows the tap message and stops scroll-triggered fetching. It
		// does nothing if the row was never inflated.
		if (mPaginationItemActivityIndicatorView != null) {
			mDisplayPaginationLoading = false;
			ImageView imgView = (ImageView)mPaginationItemActivityIndicatorView.findViewById(R.id.splash_loading_img);
			imgView.setVisibility(View.GONE);
			((TextView)mPaginationItemActivityIndicatorView.findViewById(R.id.splash_loading_msg)).setText(R.string.paginationTapMsg);
		}
	}
	
	private void setPaginationLoading() {
		// Requires the pagination row to exist and its image drawable to be an AnimationDrawable,
		// whose frame animation is started here.
		mPaginationItemActivityIndicatorView.setVisibility(View.VISIBLE);
		ImageView imgView = (ImageView) mPaginationItemActivityIndicatorView.findViewById(R.id.splash_loading_img);
		imgView.setVisibility(View.VISIBLE);

		AnimationDrawable frameAnimation = (AnimationDrawable)imgView.getDrawable();
		frameAnimation.start();
		((TextView)mPaginationItemActivityIndicatorView.findViewById(R.id.splash_loading_msg)).setText(R.string.paginationLoading);
	}
}
