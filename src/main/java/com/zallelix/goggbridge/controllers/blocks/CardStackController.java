/*
 * Shows query results from the block's data source as a CardStackView, where each row is drawn by
 * a controller for a separate card block and framed by a shadow gradient. getViewLayout must run
 * first to build the list. refreshView then fetches the current results, publishes their count
 * under the "cardStackMaxIndex" key, and either sets or notifies the adapter. The adapter moves
 * the shared result cursor to each position before building or refreshing that row's controller,
 * and a tap on a row or on its content moves the cursor to that row.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.CardStackBlock;
import com.zallelix.goggbridge.models.other.settings.Setting;
import com.zallelix.goggbridge.views.CardStackView;

import java.util.ArrayList;
import java.util.List;

public class CardStackController extends BlockViewController {
	private QueryResults mQueryResults;
	private QueryMgr mQueryMgr;
	private ArrayList<BlockViewController> mBlockViewControllerList;
	private BlockViewController mDisplayController;
	private CardStackView mListView;

	private CardStackBlock mBlock;
	private Block mDisplayBlock;

	private List<Setting> mSettingsList;
	protected ImageView mMoreItemImageView;
	protected RelativeLayout mPaginationItemActivityIndicatorView;
	protected BlockViewController mTopItemController;
	protected BlockViewController mBottomItemController;

	protected boolean mPullDownToRefreshEnabled;
	protected boolean mDisplayTopItemController;
	protected boolean mDisplayPaginationLoading;
	protected boolean mUpdateImages;
	private int mCardOffset;
	private int mCardWidth;
	private int mCardHeight;
	/**
	 * Key under which refreshView publishes the number of result rows to the activity.
	 */
	private String MAX_CARD_INDEX = "cardStackMaxIndex";
	private int MAX_INDEX;
	private Boolean mAdapterInit = false;
	/**
	 * Used both as the gradient's corner radius and as the left inset of each card's content, so a
	 * strip of that width of the shadow shows along the left edge.
	 */
	private int shadowRadius = AppResource.getInstance().getScaledDimension(7);

	public CardStackController(Block block) {
		super(block);
		mBlock = (CardStackBlock) block;
		mSettingsList = block.getSettings();
	}

	@Override
	public void onResume() {
	}

	@Override
	public View getViewLayout(AppViewControllerActivity context) {

		//
		// Prepare data
		//

		mBlockViewControllerList = new ArrayList<BlockViewController>();
		// The card block is looked up by id once for each getViewLayout call, and every row's
		// controller is made from it.
		mDisplayBlock = AppResource.getInstance().getBlockWithID(mBlock.getCardBlock());
		mCardOffset = mBlock.getCardBlockOffset();
		mCardWidth = mBlock.getCardWidth();
		mCardHeight = mBlock.getCardHeight();

		//
		// Build view
		//
		mListView = new CardStackView(mContext, null, mCardOffset, mCardWidth, mCardHeight, shadowRadius);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				mQueryResults.setCursorIndex(arg2);
			}
		});

		return mListView;
	}

	@Override
	public void refreshView() {

		mQueryMgr = AppResource.getQueryMgrWithDataSourcePath(mBlock.getDataSource());
		// With no query manager the method returns early; if this happens on the first refresh,
		// the adapter is never set and the list stays empty.
		if (mQueryMgr != null) {
			mQueryResults = mQueryMgr.getCurrentQueryResults();
		} else {
			return;
		}

		MAX_INDEX = mQueryResults.getCount();
		mContext.notifyKeyChanged(MAX_CARD_INDEX, MAX_INDEX);

		// The adapter is set once; later refreshes notify it and refresh the stored controllers. Nothing is
		// ever added to that list here, so this loop does nothing.
		if (!mAdapterInit) {
			mListView.setAdapter(mAdapter);
			mAdapterInit = true;
		} else {
			mAdapter.notifyDataSetChanged();
			for (BlockViewController i : mBlockViewControllerList) {
				i.refresh();
			}
		}
	}
	
	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Moving the cursor first means the card controller built or refreshed below sees this
			// row as current.
			mQueryResults.setCursorIndex(position);

			// A new row gets its own controller, stored in the view's tag so a recycled view can
			// find it again.
			if (convertView == null) {

				mDisplayController = BlockViewController.getControllerWithBlock(mDisplayBlock);

				//set event listener
				EventListener mEvent = new EventListener() {
					// Holds the row this listener was last bound to. An event from the card moves
					// the cursor back to that row, because the cursor may since have moved to
					// whichever row was drawn last.
					protected int pos;
					@Override
					public void eventTriggered() {
						mQueryResults.setCursorIndex(pos);
					}

					@Override
					public String getCurrentPosition() {
						return String.valueOf(pos);
					}

					@Override
					public void setCurrentPosition(int position) {
						pos = position;
					}
				};
				mEvent.setCurrentPosition(position);
				mDisplayController.setEventListener(mEvent);

				View content = mDisplayController.getView(mContext);

				convertView = new RelativeLayout(mContext);
				convertView.setLayoutParams(new RelativeLayout.LayoutParams(
					 RelativeLayout.LayoutParams.MATCH_PARENT,
					 RelativeLayout.LayoutParams.MATCH_PARENT));

				//Set controller reference in tag
				convertView.setTag(mDisplayController);
				
				// Create a programatic horizontal shadow gradient, somewhat translucent
				int shadowColor = Color.argb(175, 0, 0, 0);
				int shadowColor_2 = Color.argb(100, 0, 0, 0);
				// The gradient runs left to right from black at alpha 100 to black at alpha 175.
				GradientDrawable theShadowKnows = new GradientDrawable(
					GradientDrawable.Orientation.LEFT_RIGHT,
					new int[] { shadowColor_2, shadowColor }
				);
				theShadowKnows.setShape(GradientDrawable.RECTANGLE);
				theShadowKnows.setCornerRadius(shadowRadius);
				convertView.setBackgroundDrawable(theShadowKnows);
				
				//Add view to container to give rounded corners
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
				
				params.setMargins(shadowRadius, 0, 0, 0);
				((RelativeLayout) convertView).addView(content, params);

			} else {
				// Recycled row: the existing controller's listener is rebound to the new position
				// before the controller is refreshed.
				mDisplayController = (BlockViewController) convertView.getTag();
				EventListener mEvent = mDisplayController.getEventListener();
				if (mEvent != null) {
					//update position
					mEvent.setCurrentPosition(position);
				}
				mDisplayController.refresh();
			}

			return convertView;
		}

		@Override
			public int getCount() {
			// Zero rows until refreshView has fetched results.
			return (mQueryResults == null) ? 0 : mQueryResults.getCount();
		}

		@Override
			public Object getItem(int position) {
			return (mQueryResults == null) ? null : mQueryResults.getRowAtIndex(position);
		}

		@Override
			public long getItemId(int position) {
			return 0;
		}
	};

}
