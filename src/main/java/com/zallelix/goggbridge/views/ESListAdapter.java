/*
 * Adapts the rows of a QueryResults into list views, building each data row as a ListCell laid out
 * from a ListBlock's settings. Optional extra rows can surround the data rows: a top item from one
 * controller, a bottom item from another, and a pagination loading view at the very end. getCount,
 * getView and getItemViewType all use the same position tests to pick the row kind. getCurrentPos
 * shifts positions down by one when a top item exists. ListCellConfig is computed once in the
 * constructor, and the first cell sets the shared text width, row background drawables and HTML
 * image getter, which all later cells reuse.
 */
package com.zallelix.goggbridge.views;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.controllers.blocks.BlockViewController;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.blocks.ListBlock;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.models.other.settings.ListSetting;
import com.zallelix.goggbridge.models.other.settings.Setting;
import com.zallelix.goggbridge.util.AppImage;
import com.zallelix.goggbridge.util.Util;

import java.io.InputStream;
import java.util.LinkedList;

public class ESListAdapter extends ImageCacheBaseAdapter {
	private final static String TAG = ESListAdapter.class.getSimpleName();
	private View mPaginationLoadingView;
	/**
	 * Stays -1 until the first ListCell's createUI subtracts the image and indicator widths from
	 * the screen width, after which every cell uses that one value to ellipsize labels of more
	 * than two lines.
	 */
	private int mTextWidth = -1; //text width
	
	private AppViewControllerActivity mContext;
	private ListBlock mBlock;
	private QueryResults mQueryResults;
	protected ListView mListView;
	protected ListCell.ImageGetter mImgGetter;
	protected boolean mIsRowSelectable;
	protected boolean mUpdateImages;
	protected int mCountAdd;
	protected View mMoreItemView;
	/**
	 * Typed copy of the block's settings, one per label, in order; each element is cast to
	 * ListSetting, so a block setting of another type throws ClassCastException in the
	 * constructor.
	 */
	private LinkedList<ListSetting> mSettings;
	private ListCellConfig mConfig;

	//Required for table view backgrounds
	protected BitmapDrawable mRowBackgroundFocusDrawable;
	protected BitmapDrawable mRowBackgroundSelectedDrawable;
	protected ColorDrawable mRowBackgroundColor;
	protected GradientDrawable mFocusColor;
	protected GradientDrawable mSelectedColor;
	
	private BlockViewController mTopItemController;
	private BlockViewController mBottomItemController;
	/**
	 * Number of row kinds: data rows and the loading view always count, and a top or bottom block
	 * present on the ListBlock adds one each, giving 2 to 4.
	 */
	protected int mTypeCount;
	
	public ESListAdapter(AppViewControllerActivity context, ListBlock block, QueryResults queryResults, 
			boolean isRowSelectable) {
		this.mContext = context;
		this.mBlock = block;
		this.mQueryResults = queryResults;
		int bgColorID = block.getRowBackgroundColor();
		// A color id of 0 means no row color, and the cells then skip the color layer.
		mRowBackgroundColor = (bgColorID != 0) ? new ColorDrawable(bgColorID) : null;
		this.mIsRowSelectable = isRowSelectable;
		this.mUpdateImages = true;
		
		mSettings = new LinkedList<ListSetting>();
		Setting baseSetting;
		for (int i = 0; i < mBlock.getSettings().size(); i++) {
			baseSetting = mBlock.getSettings().get(i);
			mSettings.add((ListSetting)baseSetting);
		}
		
		// Built after mSettings is filled, because the config derives the row height from these
		// settings' fonts.
		mConfig = new ListCellConfig(mSettings);
		
		mTypeCount = 2;
		if(block.topItemBlockExists()){
			mTypeCount++;
		}
		if(block.bottomItemBlockExists()){
			mTypeCount++;
		}
	}
	
	public ESListAdapter(AppViewControllerActivity context, ListBlock block, QueryResults queryResults, 
			boolean isRowSelectable, ListView listView, View moreItem) {
		// This form also stores the list and a "more" view so getView can show or hide that view
		// as rows are bound.
		this(context, block, queryResults, isRowSelectable);
		mListView = listView;
		mMoreItemView = moreItem;
	}
	
	public void setPaginationLoadingView(View paginationLoadingView) {
		mPaginationLoadingView = paginationLoadingView;
	}
	
	public void setHasMoreResults(boolean b) {
	}
	
	public void refresh(QueryResults queryResults) {
		// Only swaps the data source; getCount and getView read it on their next call.
		mQueryResults = queryResults;
		
	}
	
	public void setTopItemController(BlockViewController controller){
		// A controller is stored only when none is held or when clearing; passing a second
		// non-null controller keeps the current one and just refreshes it.
		if((mTopItemController == null || controller == null)){
			mTopItemController = controller;
			if(mTopItemController != null) mTopItemController.refresh();
			
			if(mTopItemController != null){
				// mCountAdd counts the top and bottom rows added to getCount, so setting raises it
				// by one and clearing lowers it.
				mCountAdd++;
			} else {
				mCountAdd--;
				// Clearing twice would otherwise push the extra-row count below zero and shrink
				// getCount under the real row count.
				if(mCountAdd < 0) mCountAdd = 0;
			}
		} else {
			if(mTopItemController != null) mTopItemController.refresh();
		}
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		// One flag covers every row, including the top, bottom and loading rows.
		return mIsRowSelectable;
	}

	@Override
	public boolean isEnabled(int position) {
		return mIsRowSelectable;
	}
	
	public void setBottomItemController(BlockViewController  controller){
		// Same replace-or-clear rule as the top controller, except that a newly stored bottom
		// controller is not refreshed here.
		if((mBottomItemController == null || controller == null)){
			mBottomItemController = controller;
			if(mBottomItemController != null) mCountAdd++;
			else {
				mCountAdd--;
				if(mCountAdd < 0) mCountAdd = 0;
			}
		} else {
			if(mBottomItemController != null) mBottomItemController.refresh();
		}
	}
	
	@Override
	protected AppViewControllerActivity getActivityContext() {
		return mContext;
	}
	
	@Override
	public int getCount() {
		// Example: 10 results with top and bottom controllers (mCountAdd 2) and a loading view
		// give 10 + 2 + 1 = 13 rows.
		return (mQueryResults != null ? mQueryResults.getCount() : 0) + mCountAdd + (mPaginationLoadingView != null ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		// Maps the list position to the result index, skipping the top row; calling it for the
		// top, bottom or loading row gives an index outside the data rows.
		return mQueryResults.getRowAtIndex(getCurrentPos(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retval;
		ListCell cell;
		if(convertView == null){
			// With 13 rows as in getCount, position 0 is the top item, 1 to 10 are data rows, 11
			// (count - 2) is the bottom item, and 12 (count - 1) is the loading view; without a
			// loading view the bottom item sits at count - 1.
			if(position == 0 && mTopItemController != null){
				//Return top item
				View topView = mTopItemController.getView(mContext);
				// Row height comes from the block's top item height, not from the cell config.
				topView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mBlock.getTopItemBlockHeight()));
				return topView;
			}
			else if(position == getCount() - 1 && mBottomItemController != null && mPaginationLoadingView == null
					|| position == getCount() - 2 && mBottomItemController != null && mPaginationLoadingView != null){
				//Return bottom item
				View bottomView = mBottomItemController.getView(mContext);
				bottomView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mBlock.getBottomItemBlockHeight()));
				return bottomView;
			}
			else if(position == getCount() - 1 && mPaginationLoadingView != null){
				//Return loading cell
				return mPaginationLoadingView;
			}
			else {
				cell = new ListCell();//We need a new cell
				// An Integer tag makes updateDisplay treat the row background as unset and build
				// it on first bind.
				cell.setTag(position);//Remember the pos
			}
		} else {
			// A recycled view in a top or bottom slot is returned as is, because getItemViewType
			// gives those slots their own types and the list hands back a view of the same kind.
			if(position == 0 && mTopItemController != null
					|| position == getCount() - 1 && mBottomItemController != null && mPaginationLoadingView == null
					|| position == getCount() - 2 && mBottomItemController != null && mPaginationLoadingView != null){
				//Top or bottom item
				return convertView;
			}
			else if(position == getCount() - 1 && mPaginationLoadingView != null){
				//Return loading cell
				return mPaginationLoadingView;
			}
			else {
				// Any other recycled view has the data-row type and so is a ListCell.
				cell = (ListCell)convertView;
			}
		}

		// Example: with a top item, list position 3 reads result index 2.
		int listPos = getCurrentPos(position);
		
		if (mQueryResults != null) {
			// updateDisplay takes no row from the results itself, so the cursor is moved to
			// listPos for the bind and then put back, which leaves other readers of the cursor at
			// their earlier index.
			int currentIndex = mQueryResults.getCursorIndex();
			mQueryResults.setCursorIndex(listPos);
			cell.updateDisplay(listPos);
			mQueryResults.setCursorIndex(currentIndex);
		}
		else {
			// With no results the cell is still bound, using whatever the settings return for
			// listPos.
			cell.updateDisplay(listPos);
		}
		
		retval = cell;
		
		//if infinite scroll
		if(mMoreItemView != null){
			// The "more" view is hidden while the list shows no more than its first row (last
			// visible position below 1) or when the row just bound is the last visible one, and
			// shown otherwise; with no list it is always shown.
			int lastPos = mListView != null ? mListView.getLastVisiblePosition() : 0;
			if(mListView != null && (lastPos < 1 || lastPos == listPos)){
				mMoreItemView.setVisibility(View.INVISIBLE);
			} else {
				mMoreItemView.setVisibility(View.VISIBLE);
			}
		}
		
		return retval;
	}
	
	public void setUpdateImages(boolean b) {
		mUpdateImages = b;
	}

	public int getCurrentPos(int position) {
		// Example: position 0 maps to -1 when a top item exists, so callers test for the top row
		// first.
		return mTopItemController != null ? position -1 : position;
	}
	
	@Override
	public int getViewTypeCount() {
		return mTypeCount;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Data rows get type 0 and the top item type 1; the bottom item gets mTypeCount - 2 and
		// the loading view mTypeCount - 1, so with both extras and a loading view (4 types) these
		// are 2 and 3.
		int ret = 0;
		if(position == 0 && mTopItemController != null){
			ret = 1;
		}
		else if(position == getCount() - 1 && mBottomItemController != null && mPaginationLoadingView == null
				|| position == getCount() - 2 && mBottomItemController != null && mPaginationLoadingView != null){
			ret = mTypeCount - 2;
		}
		else if(mPaginationLoadingView != null && position == getCount() - 1){
			ret = mTypeCount - 1;
		}
		return ret;
	}
	
	
	//Method to override ImagCache's
	@Override
	protected boolean setImage(ESImageView imgView, String path, String crop, String gravity) {
		// The cache path is tried first, passing mUpdateImages; when it reports failure the image
		// view loads the path itself, so this always reports success.
		if(!super.setImage(imgView, path, mUpdateImages, crop, gravity)) { //try to load image from cache
			imgView.setImagePathAndDisplay(path, crop, gravity);
		}
		return true;
	}
	
	/**
	 * Sizes shared by every cell: row height, image box and margins, and the disclosure indicator
	 * choice, worked out once from the block and its settings.
	 */
	private class ListCellConfig {
		private int mCellHeight;
		private int mImageHeight;
		private int mLeftImageWidth;
		private int mRightImageWidth;
		private int mImageMarginWidth;
		private int mImageMarginHeight;
		private LinkedList<ListSetting> mSettings;
		private boolean mHasDisclosureIndicator;
		private String mDisclosureIndicatorImage;
		private int mInterItemHeight;

		public ListCellConfig(LinkedList<ListSetting> settings) {
			mSettings = settings;
			mHasDisclosureIndicator = mBlock.hasDisclosureIndicators();
			mDisclosureIndicatorImage = mBlock.getDisclosureIndicatorImage();
			
			boolean hasImages = mBlock.hasLeftImages() || mBlock.hasRightImages();
			// A block row height of 0 is replaced here by a height derived from the label fonts,
			// so mCellHeight is 0 only if that derivation also gives 0.
			mCellHeight = getCellHeightWithBlock(mBlock);
			mInterItemHeight = mBlock.getInterItemHeight();		
			mImageHeight = (hasImages ? mBlock.getImageHeight() : 0);
			mImageMarginHeight = (hasImages ? mBlock.getImageMargin() : 0);
			// Horizontal image margin is the block's configured margin, fixed before the vertical
			// margin is recentred below.
			mImageMarginWidth = mImageMarginHeight;
			if(mCellHeight == 0) { //View heights not set, derive from content view
				if(hasImages) {
					if(mImageHeight == 0)
						mImageHeight = mCellHeight - (mImageMarginHeight * 2);
					else { //center images vertically in view
						// Example: image height 40 and margin 5 need 50; a cell height of 0 is
						// raised to 50 so the image and both margins fit.
						if (mCellHeight < (mImageHeight + (mImageMarginHeight * 2))) {
							mCellHeight = mImageHeight + (mImageMarginHeight * 2);
						}
						else {
							mImageMarginHeight = (mCellHeight - mImageHeight) / 2;
						}
					}
				}
			}
			else { //View height preset
				if(hasImages) {
					if(mImageHeight == 0)
						mImageHeight = mCellHeight - (mImageMarginHeight * 2);
					else { //center images vertically in view
						// Example: cell 44, image 40, margin 5; 44 < 50, so the image stays
						// min(44, 40) = 40 and the margin below becomes (44 - 40) / 2 = 2.
						if (mCellHeight < (mImageHeight + (mImageMarginHeight * 2))) {
							mImageHeight = Math.min(mCellHeight, mImageHeight);
						}
						// Example: cell 60, image 40 gives a margin of (60 - 40) / 2 = 10 above
						// and below, centring the image.
						mImageMarginHeight = (mCellHeight - mImageHeight) / 2;
					}
				}
			}
			if(mBlock.hasLeftImages()) {
				// A width of 0 falls back to the image height, so an image with only a height set
				// is drawn square.
				mLeftImageWidth = (mBlock.getLeftImageWidth() != 0) ? mBlock.getLeftImageWidth() : mImageHeight; //keep image square if only height set
			}
			if(mBlock.hasRightImages()) {
				mRightImageWidth = (mBlock.getRightImageWidth() != 0) ? mBlock.getRightImageWidth() : mImageHeight; //keep image square if only height set
			}
		}
		
		public int getCellHeight() {
			return mCellHeight;
		}
		
		public int getImageHeight() {
			return mImageHeight;
		}
		
		public int getLeftImageWidth() {
			return mLeftImageWidth;
		}
		
		public int getRightImageWidth() {
			return mRightImageWidth;
		}
		
		public int getImageMarginHeight() {
			return mImageMarginHeight;
		}
		
		public int getImageMarginWidth() {
			return mImageMarginWidth;
		}
		
		public boolean hasDisclosureIndicator() {
			return mHasDisclosureIndicator;
		}
		
		public String getDisclosureIndicatorImage() {
			return mDisclosureIndicatorImage;
		}
		
		public int getInterItemHeight() {
			return mInterItemHeight;
		}
		
		// Derives the row height from the label fonts when no row height is set
		private int getCellHeightWithBlock(ListBlock block) {
			int height = block.getRowHeight();
			if (height == 0) {
				ListSetting setting;
				FontSpec fSpec;
				for (int i = 0; i < mSettings.size(); i++) {
					setting = mSettings.get(i);
					fSpec = setting.getFontSpec();
					height += Util.calculateFontHeight(fSpec) * setting.getMaxLines();  
				}
				// Font heights are summed unscaled and scaled once here.
				height = AppResource.getInstance().getScaledDimension(height);
				// Adds one inter-item gap per setting plus one more; example: 2 settings with a
				// gap of 4 add (2 + 1) * 4 = 12.
				height += ((block.getSettings().size() + 1) * block.getInterItemHeight());
				
			}
			return height;
		}
	}

	/**
	 * One data row: optional left image (with overlay), a vertical stack of labels that takes the
	 * leftover width, optional right image and disclosure indicator. Views are built once in
	 * createUI and refilled by updateDisplay on every bind.
	 */
	public class ListCell extends LinearLayout {
		private FrameLayout mLeftLayout;
		private ESImageView mLeftImage;
		private ImageView mLeftOverlayImage;
		private ESImageView mRightImage;
		protected ESImageView mDisclosureIndicator;
		private String mLeftImageUrl;
		private String mRightImageUrl;
		
		/**
		 * Each tap listener is attached only when the block handles the matching event name, and
		 * it passes that name to handleTap.
		 */
		protected View.OnClickListener leftImgClickListener = new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				handleTap((ESImageView)v, "tapLeft");
			}
		};

		protected View.OnClickListener disclosureClickListener = new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				handleTap((ESImageView)v, "tapDisclosure");
			}
		};

		protected View.OnClickListener rightImgClickListener = new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				handleTap((ESImageView)v, "tapRight");
			}
		};
		
		private LinkedList<TextView> mLabels;
		public ListCell() {
			super(ESListAdapter.this.mContext);
			// The focus and selected bitmaps are built by the first cell and stored on the
			// adapter, so later cells skip decoding the row image again.
			if(mRowBackgroundFocusDrawable == null) {
				Bitmap srcBitmap = AppImage.getImageWithPath(mBlock.getRowBackgroundImage());
				if(srcBitmap != null) {
					mRowBackgroundFocusDrawable = new BitmapDrawable(mContext.getResources(), AppImage.getColorFilteredFocusBitmap(srcBitmap));
					mRowBackgroundSelectedDrawable = new BitmapDrawable(mContext.getResources(), AppImage.getColorFilteredSelectedBitmap(srcBitmap));
				}
			}
			
			// Without a row image, a state list of row, focus and selected colors is used when the
			// block or the app defines a row color.
			if (mRowBackgroundFocusDrawable == null
					&& (mRowBackgroundColor != null || AppResource.getInstance().getApp().hasRowColor())) {
				if (mFocusColor == null) {
					mFocusColor = AppImage.getFocusColorDrawable();
				}
				if (mSelectedColor == null) {
					mSelectedColor = AppImage.getSelectedColorDrawable();
				}
				//Row background color
				Drawable sld = AppImage.getStateListDrawableForList(mRowBackgroundColor, mFocusColor, mSelectedColor);
				setBackgroundDrawable(sld);
			}
			
			// Every cell gets the config's fixed height; small side padding keeps content off the
			// row edges.
			setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, mConfig.getCellHeight()));
			setPadding(2, 0, 2, 0);
			setOrientation(HORIZONTAL);
			setGravity(Gravity.CENTER_VERTICAL);
			mLabels = new LinkedList<TextView>();
			createUI();

		}
		
		public String getLeftImageUrl() {
			return mLeftImageUrl;
		}
		
		public String getRightImageUrl() {
			return mRightImageUrl;
		}
		
		public ESImageView getLeftImage() {
			return mLeftImage;
		}
		
		public ESImageView getRightImage() {
			return mRightImage;
		}
		
		private void createUI() {
			// Collects the width taken by everything beside the labels, for the one-time
			// mTextWidth calculation.
			int rightContentExtra = -1;
			ListCellConfig c = mConfig; //stylistic convenience mostly

			if (mBlock.hasLeftImages()) {
				if (mBlock.hasLeftOverlayImage()) {
					// With an overlay, the left image and its overlay come from an inflated frame
					// layout, and the frame is what gets added to the row.
					mLeftLayout = (FrameLayout)LayoutInflater.from(mContext).inflate(R.layout.image_overlay_layout, null);
					mLeftImage = (ESImageView)mLeftLayout.findViewById(R.id.img);
					mLeftOverlayImage = (ImageView)mLeftLayout.findViewById(R.id.img_overlay);
				}
				else {
					mLeftImage = new ESImageView(mContext);
				}
				
				if (mBlock.handlesEvent("tapLeft")) {
					mLeftImage.setOnClickListener(leftImgClickListener);
				}

				// The image's own size is its box minus margins on both sides; example: width 50
				// with margin 5 gives 40.
				mLeftImage.setCustomWidth(c.getLeftImageWidth() - (2 * c.getImageMarginWidth()));	
				mLeftImage.setCustomHeight(c.getCellHeight() - (2 * c.getImageMarginHeight()));	
				if(mBlock.getLeftLoadingImage().length() > 0) {
					mLeftImage.setLoadingImagePath(mBlock.getLeftLoadingImage(),
							mBlock.getLeftLoadingImageCrop(), mBlock.getLeftLoadingImageGravity());
				}
				// A placeholder image, when set, is applied with the same setter after the loading
				// image, so it replaces the loading image path.
				if(mBlock.getLeftPlaceHolderImage().length() > 0) {
					mLeftImage.setLoadingImagePath(mBlock.getLeftPlaceHolderImage(),
							mBlock.getLeftPlaceholderImageCrop(), mBlock.getLeftPlaceholderImageGravity());
				}
				LinearLayout.LayoutParams iParams = new LinearLayout.LayoutParams(c.getLeftImageWidth(), c.getImageHeight());
				// Four extra pixels on each side of the left image on top of the configured
				// margin.
				iParams.setMargins(c.getImageMarginWidth()+4, c.getImageMarginHeight(), c.getImageMarginWidth()+4, c.getImageMarginHeight());

				if (mLeftLayout != null) {
					addView(mLeftLayout, iParams);
				}
				else {
					addView(mLeftImage, iParams);
				}
				if(mTextWidth == -1){
					rightContentExtra = c.getLeftImageWidth() + (2 * c.getImageMarginWidth());
				}
			}

			LinearLayout textLayout = null;
			ListSetting setting;
			TextView label;
			// One TextView per setting, in settings order; updateDisplay pairs labels and settings
			// by index, so this order must stay the same.
			for(int i = 0; i < mSettings.size(); i++)  {
				if (textLayout == null) {
					textLayout = new LinearLayout(mContext);
					textLayout.setOrientation(LinearLayout.VERTICAL);
					textLayout.setGravity(Gravity.CENTER_VERTICAL);
				}
				setting = mSettings.get(i);
				label = new TextView(mContext);
				if (setting.createLinks()) {
					label.setAutoLinkMask(Linkify.WEB_URLS);
				}
				mLabels.add(label);
				LinearLayout.LayoutParams topLp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
				// The bottom margin of each label is the inter-item gap, matching the gaps counted
				// in the derived row height.
				topLp.setMargins(topLp.leftMargin, topLp.topMargin, topLp.rightMargin, c.getInterItemHeight());
				textLayout.addView(label, topLp);
			}
			
			if(textLayout != null) {
				// Without a left image the labels get 5 pixels of left padding instead.
				if(TextUtils.isEmpty(mBlock.getLeftImage()))
					textLayout.setPadding(5,0,0,0);
				
				// Width 0 with weight 1 lets the label column take whatever width the images and
				// indicator leave.
				addView(textLayout, new LinearLayout.LayoutParams(0,
						LayoutParams.WRAP_CONTENT, 1.0f));
			}
			
			if (mBlock.hasRightImages()) {
				mRightImage = new ESImageView(mContext);
				if (mBlock.handlesEvent("tapRight")) {
					mRightImage.setOnClickListener(rightImgClickListener);
				}

				if (mBlock.getRightLoadingImage().length() > 0) {
					// The right loading image is always scaled, whatever crop the block sets.
					mRightImage.setLoadingImagePath(mBlock.getRightLoadingImage(), "scale",
							mBlock.getRightLoadingImageGravity());
				}

				LinearLayout.LayoutParams iParams = new LinearLayout.LayoutParams(
						c.getRightImageWidth(), LayoutParams.WRAP_CONTENT);
				iParams.setMargins(c.getImageMarginWidth(), c.getImageMarginHeight(), c.getImageMarginWidth(), c.getImageMarginHeight());
				addView(mRightImage, iParams);
				
				if(mTextWidth == -1){
					rightContentExtra += c.getRightImageWidth() + (2 * c.getImageMarginWidth());
				}
			}

			//Create disclosure indicator
			if(c.hasDisclosureIndicator()){
				// A configured indicator image is added as a tappable view with extra right
				// padding; otherwise a default indicator is applied to the row through Util.
				if(c.getDisclosureIndicatorImage().length() > 0){
					setPadding(2, 0, 8, 0);
					mDisclosureIndicator = new ESImageView(ESListAdapter.this.mContext, mBlock.getDisclosureIndicatorImage(), 
							mBlock.getDisclosureIndicatorImageCrop(), mBlock.getDisclosureIndicatorImageGravity());
					if (mBlock.handlesEvent("tapDisclosure")) {
						mDisclosureIndicator.setOnClickListener(disclosureClickListener);
					}

					addView(mDisclosureIndicator, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					
					if(mTextWidth == -1){
						// 45 pixels are reserved for an image indicator, against 20 for the
						// default one below.
						rightContentExtra += 45;
					}
				} else {
					Util.setDisclosureIndicator(mContext, this);
					if(mTextWidth == -1){
						rightContentExtra += 10+10;
					}
				}
			}
			if(mTextWidth == -1){
				// Example: screen 480 with a 40-wide left image and margins of 5 gives
				// rightContentExtra 50, so the labels get 480 - 50 - 5 = 425.
				mTextWidth = AppResource.getWidth() - rightContentExtra - 5; //5 for the left margin
			}
		}

		public void updateDisplay(int position) { //update dynamically from settings
			String rowBkgdImage = mBlock.getRowBackgroundImage();
			Object tagBkgdImage = getTag();
			// The tag holds the row image path the background was last built for; an Integer tag
			// from getView, or a changed path, forces a rebuild, while an unchanged path skips the
			// bitmap work.
			if (tagBkgdImage == null || tagBkgdImage instanceof Integer || !((String)tagBkgdImage).equals(rowBkgdImage)) {
				setTag(rowBkgdImage);
				Bitmap srcImg = AppImage.getImageWithPath(rowBkgdImage);
				BitmapDrawable selectedDrawable = null;
				BitmapDrawable focusDrawable = null;
				if (srcImg != null) {
					focusDrawable = new BitmapDrawable(mContext.getResources(), AppImage.getColorFilteredFocusBitmap(srcImg));
					selectedDrawable = new BitmapDrawable(mContext.getResources(), AppImage.getColorFilteredSelectedBitmap(srcImg));
				}
				// A state list drawable is built even when no bitmap was found, with a null focus
				// and selected drawable in that case.
				BitmapDrawable d = new BitmapDrawable(mContext.getResources(), srcImg);
				Drawable retval = AppImage.getStateListDrawableNoRecycleImage(ESListAdapter.this.mContext, d, focusDrawable, selectedDrawable);
				
				if (mRowBackgroundColor != null) {
					if (mFocusColor == null) {
						mFocusColor = AppImage.getFocusColorDrawable();
					}
					if (mSelectedColor == null) {
						mSelectedColor = AppImage.getSelectedColorDrawable();
					}
					//Row background color
					Drawable sld = AppImage.getStateListDrawableForList(mRowBackgroundColor, mFocusColor, mSelectedColor);
					// With a row color, the color state list is drawn below the image state list
					// as two layers.
					Drawable[] layers = new Drawable[] { sld, retval };
					Drawable layersDrawable = getBackground();
					if (layersDrawable != null) {
						// Detaches the old background's callback before it is replaced.
						layersDrawable.setCallback(null);
					}
					setBackgroundDrawable(new LayerDrawable(layers));
				}
				else {
					setBackgroundDrawable(retval);
				}
			}
			// Stores the row index on each tappable view so handleTap can restore the cursor to
			// this row.
			if (mLeftImage != null) {
				mLeftImage.setPosition(position);
			}
			if (mRightImage != null) {
				mRightImage.setPosition(position);
			}
			if (mDisclosureIndicator != null) {
				mDisclosureIndicator.setPosition(position);
			}
			ListSetting setting;
			TextView label;
			String item;
			FontSpec fSpec;
			for (int i = 0; i < mLabels.size(); i++)  {
				setting = mSettings.get(i);
				label = mLabels.get(i);
				item = setting.getItem();
				
				// Empty text hides the label with GONE, so it takes no space in the column;
				// visibility is only changed when it differs.
				if (TextUtils.isEmpty(item))  {
					if (label.getVisibility() != View.GONE)
						label.setVisibility(View.GONE);
				}
				else {
					if (label.getVisibility() != View.VISIBLE)
						label.setVisibility(View.VISIBLE);
						
					fSpec = setting.getFontSpec();
					if (fSpec != null) {
						label.setTextSize(fSpec.getPointSize());
						label.setTypeface(fSpec.getTypeface(), fSpec.getStyle());
						int color = fSpec.getColor();
						//if no color is set, use -1 (white)
						label.setTextColor(color == 0 ? -1 : color);
					}
					else {
						label.setTextAppearance(mContext, R.style.Theme_ListBlockDefault);
					}
					// Fewer than 2 lines means one ellipsized line, exactly 2 lets the TextView
					// ellipsize the end, and more than 2 cuts the text through
					// Util.getEllipsizeString using the shared mTextWidth.
					int lines = setting.getMaxLines();
					if (lines < 2) {
						label.setSingleLine();
						label.setEllipsize(TextUtils.TruncateAt.END);
					}
					else {
						label.setMaxLines(lines);
						if(lines == 2){
							label.setEllipsize(TextUtils.TruncateAt.END);
						} else {
							label.setEllipsize(null);
							item = Util.getEllipsizeString(fSpec, item, lines, mTextWidth);
						}
					}
					if (setting.isHtmlEnabled()) {
							// HTML labels load inline images through the adapter's shared
							// ImageGetter.
							label.setText(Html.fromHtml(item, getImgGetter(), null));
					}
					else {
						label.setText(item);
					}
				}
			}
			
			//Load the images
			if (mLeftImage != null) {
				String leftImage = mBlock.getLeftImage();
				// Level 0 keeps the loading image while the real image is set, and level 1 skips
				// it when no loading image is configured.
				if (leftImage.length() > 0) {
					if (mBlock.getLeftLoadingImage().length() > 0) {
						mLeftImage.setLevel(0);
					}
					else {
						mLeftImage.setLevel(1);
					}
					// Only paths containing "://" are recorded as URLs for getLeftImageUrl; other
					// paths still load but report null.
					if (leftImage.contains("://")) {
						mLeftImageUrl = leftImage; // a real url
					}
					else {
						mLeftImageUrl = null;
					}
					setImage(mLeftImage, leftImage, "scale", null);
					if(mLeftOverlayImage != null) {
						AppImage.setCropGravity(mLeftOverlayImage, mBlock.getLeftOverlayImage(),
													mBlock.getLeftOverlayImageCrop(),
													mBlock.getLeftOverlayImageGravity());
						mLeftOverlayImage.setVisibility(View.VISIBLE);
					}
				}
				else {
					// No left image for this row: the view's tag is cleared and the overlay
					// hidden, so a recycled cell does not keep the previous row's overlay.
					mLeftImage.setTag("");
					mLeftImageUrl = null;
					mLeftImage.setLevel(1);
					if (mLeftOverlayImage != null) {
						mLeftOverlayImage.setVisibility(View.INVISIBLE);
					}
				}
			}
			if (mRightImage != null) {
				String rightImage = mBlock.getRightImage();
				if (rightImage.length() > 0) {
					if (mBlock.getRightLoadingImage().length() > 0) {
						mRightImage.setLevel(0);
					}
					else { //get rid of loading image
						mRightImage.setLevel(1);
					}
					if (rightImage.contains("://")) {
						mRightImageUrl = rightImage; //a real url
					}
					else {
						mRightImageUrl = null;
					}
					setImage(mRightImage, rightImage, "scale", null);
				}
				else {
					// No right image: the tag and URL are cleared in the same way as on the left.
					mRightImage.setTag("");
					mRightImageUrl = null;
					mRightImage.setLevel(1);
				}
			}
		}

		/**
		 * Moves the results cursor to the tapped row before the block handles the event, and
		 * leaves it there once the event is handled.
		 */
		private void handleTap(ESImageView imgView, String elementType) {
			if (mQueryResults != null) {
				int pos = imgView.getPosition();
				mQueryResults.setCursorIndex(Integer.valueOf(pos));
			}
			mBlock.handleEvent(ESListAdapter.this.mContext, elementType, imgView);
		}

		/**
		 * Created by the first HTML label and then reused by every cell of this adapter.
		 */
		private ImageGetter getImgGetter() {
			if (mImgGetter == null) {
				mImgGetter = new ImageGetter();
			}
			return mImgGetter;
		}
	
		private class ImageGetter implements Html.ImageGetter {
			@Override
			public Drawable getDrawable(String source) {
				Drawable d = null;
				// A negative resource id means the source is not a bundled resource, so it is
				// opened as an asset path instead.
				int resDrawableId = AppImage.getResourceId(source);
				try {
					if (resDrawableId < 0) {
						InputStream is = AppResource.getInstance().getAssets().open(source);
						try {
							d = Drawable.createFromStream(is, null);
						}
						finally {
							is.close();
						}
					}
					else {
						d  = AppResource.getInstance().getResources().getDrawable(resDrawableId);
					}
				}
				catch (Exception exc) { 
					// Any failure to open or decode the image is logged and yields a null
					// drawable.
					LogMgr.warn(TAG, String.format("Image cannont be found: %s", source));
				}
				if (d != null) {
					// Html needs bounds to lay out the image; the drawable's intrinsic size is
					// used unscaled.
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				}
				return d;
			}
		}
	}
}
