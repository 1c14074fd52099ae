/*
 * Supplies one thumbnail cell per row of a query result, styled by a thumbnails block. The
 * constructor derives the image height and picks the caption view once. getView inflates and
 * styles a cell only when no recycled view is given, then moves the shared result cursor to the
 * row, reads the image, overlay and caption values from the block, restores the cursor and hands
 * the values to updateUI. Recycled cells carry a ViewHolder tag that keeps their child views and
 * the hash of the last overlay source applied.
 */
package com.zallelix.goggbridge.views;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.models.blocks.ThumbnailsBlock;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.util.AppImage;

public class ThumbnailsAdapter extends ImageCacheBaseAdapter {
	/**
	 * Matched exactly, while "Inside Bottom" below is matched ignoring case.
	 */
	private final static String CAPTION_POSITION_BOTTOM = "Bottom";
	
	private QueryResults mQueryResults;
	private ThumbnailsBlock mBlock;
	private AppViewControllerActivity mContext;
	private int mImgHeight;
	/**
	 * Stays 0 when the block has no captions; getView and updateUI use a value above 0 to decide
	 * whether a caption is shown and filled.
	 */
	private int mCaptionPositionId;
	// true if "Inside Bottom" caption mode is used; the thumbnail image is then centered in parent
	private boolean mCenterInParent; 
	
	public ThumbnailsAdapter(AppViewControllerActivity context, QueryResults queryResults, ThumbnailsBlock block) {

		this.mBlock = block;
		this.mQueryResults = queryResults;
		this.mContext = context;

		// calculates image height and widths
		int imgWidth = (AppResource.getInstance().getWidth() 
				- block.getPaddingLeft() 
				- block.getPaddingRight() 
				- (block.getMargin() * (block.getImageAcross() + 1))) / block.getImageAcross();
		
		// Height follows the width by the block's scale, truncated: 146 at scale 1.5 gives 219.
		mImgHeight = (int) (imgWidth * mBlock.getHeightScale());
		
		// Any position other than the two named ones falls back to a caption above the image.
		if (mBlock.hasCaptions()) {
			// we have captions - which position is it?
			if (mBlock.getCaptionPosition().equals(CAPTION_POSITION_BOTTOM)) {
				mCaptionPositionId = R.id.caption_bottom;
			} else if (mBlock.getCaptionPosition().equalsIgnoreCase("Inside Bottom")) {
				mCaptionPositionId = R.id.caption_bottom_img;
				mCenterInParent = true;
			} else {
				mCaptionPositionId = R.id.caption_top;
			}
		}
	}
	
	@Override
	public int getCount() {
		// Reads the current results, so a call to refresh changes the count.
		return mQueryResults.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mQueryResults.getRowAtIndex(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View reuseView, ViewGroup parent) {
		ViewHolder viewHolder;
		View view;
		// All layout and styling is done only here; a recycled view keeps whatever was set when it
		// was inflated.
		if (reuseView == null) {

			view = (RelativeLayout) LayoutInflater.from(getActivityContext())
					.inflate(R.layout.thumbnails_adapterview, null);
			
			viewHolder = new ViewHolder();
			view.setTag(viewHolder);
			
			viewHolder.img = (ESImageView) view.findViewById(R.id.img);
			viewHolder.overlayImg = (ImageView) view.findViewById(R.id.img_overlay);

			RelativeLayout.LayoutParams imgLayoutParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.thumbnail_img)
			.getLayoutParams();
			// Every cell uses the height worked out in the constructor.
			imgLayoutParams.height = mImgHeight;
			
			if (mCenterInParent) {
				imgLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			}
			
			String loadingPath = mBlock.getLoadingImageSource();
			if (!TextUtils.isEmpty(loadingPath)) {
				// The placeholder call below runs after this one when both paths are set.
				viewHolder.img.setLoadingImagePath(loadingPath, mBlock.getLoadingImageCrop(), mBlock.getLoadingImageGravity());
			}
			String placeHolderPath = mBlock.getPlaceHolderImage();
			if (!TextUtils.isEmpty(placeHolderPath)) {
				viewHolder.img.setLoadingImagePath(placeHolderPath, mBlock.getPlaceholderImageCrop(), mBlock.getPlaceholderImageGravity());
			}
			
			// if necessary, DESIGNATE area to display title based on indicated position
			if (mCaptionPositionId > 0) {
				viewHolder.caption = (TextView) view.findViewById(mCaptionPositionId);
				TextView caption = viewHolder.caption;

				caption.setBackgroundColor(mBlock.getCaptionBackgroundColor());
				caption.setVisibility(View.VISIBLE);
				caption.setLines(mBlock.getCaptionLines());
				caption.setGravity(mBlock.getCaptionGravity());

				// get the appropriate inset parameters
				RelativeLayout.LayoutParams captionParams = (RelativeLayout.LayoutParams) caption.getLayoutParams();
				// Half the block margin is added on each side of the caption background.
				captionParams.leftMargin = mBlock.getCaptionBkgrdMarginLeft() + (mBlock.getMargin() / 2);
				captionParams.topMargin = mBlock.getCaptionBkgrdMarginTop();
				captionParams.rightMargin = mBlock.getCaptionBkgrdMarginRight() + (mBlock.getMargin() / 2);
				captionParams.bottomMargin = mBlock.getCaptionBkgrdMarginBottom();

				// get the appropriate padding (inset) parameters
				caption.setPadding(mBlock.getCaptionTextMarginLeft(),
						mBlock.getCaptionTextMarginTop(),
						mBlock.getCaptionTextMarginRight(),
						mBlock.getCaptionTextMarginBottom());

				// get the appropriate text parameters
				FontSpec fontSpec = mBlock.getCaptionFontSpec();
				if (fontSpec != null) {
					caption.setTextColor(fontSpec.getColor());
					caption.setTextSize(fontSpec.getPointSize());
					caption.setTypeface(fontSpec.getTypeface(), fontSpec.getStyle());
				}	
			}
	
		} else {// CONVERTVIEW IS NOT NULL
			view = reuseView;
			viewHolder = (ViewHolder) view.getTag();
		}
		if (mQueryResults != null) {
			// The cursor is shared, so its index is saved, moved to this row for the block reads
			// and put back before the view is updated.
			int saveRs = mQueryResults.getCursorIndex();
			mQueryResults.setCursorIndex(position);

			String imgSource = mBlock.getImageSource();
			String overlaySource = null;
			String caption = null;
			
			boolean hasOverlay = mBlock.hasOverlayImage();
			if (hasOverlay) {
				overlaySource = mBlock.getOverlayImage();
			}

			// only query how to handle caption if IT has a caption
			if(mCaptionPositionId > 0) {
				// The caption is read only when a caption view exists, so updateUI gets null
				// otherwise.
				caption = mBlock.getCaption();
			}

			mQueryResults.setCursorIndex(saveRs);
			updateUI(viewHolder, imgSource, overlaySource, caption);
		}
		
		return view;
	}
	
	private void updateUI(ViewHolder viewHolder,
						  String imgSource,
						  String overlaySource,
						  String caption) {
		if (TextUtils.isEmpty(imgSource)) {
			// Level 1 marks a cell with no image; level 0 below shows the loaded one.
			viewHolder.img.setLevel(1); // no image available
		} else {
			viewHolder.img.setLevel(0);
			// The tag holds the source so a recycled view records which image it was given.
			viewHolder.img.setTag(imgSource);
			setImage(viewHolder.img, imgSource, "scale", mBlock.getImageGravity());
		}
		
		if (caption != null) {
			viewHolder.caption.setText(caption);
		}
		
		// A null overlay source, as when the block has no overlay, leaves the overlay view as it
		// was; an empty one hides it.
		if (overlaySource != null) {
			final ImageView holder = viewHolder.overlayImg;
			if (!TextUtils.isEmpty(overlaySource)) {
				boolean set = true;
				// A stored hash of 0 counts as nothing applied yet; an equal hash skips reapplying
				// the same source to a recycled view.
				if (viewHolder.overlaySrcHash == 0 || overlaySource.hashCode() != viewHolder.overlaySrcHash) {
					set = true;
				} else {
					set = false;
				}
				if (set) {
					AppImage.setCropGravity(holder, overlaySource, mBlock.getOverlayImageCrop(), mBlock.getOverlayImageGravity());
					viewHolder.overlaySrcHash = overlaySource.hashCode();
				}
				holder.setVisibility(View.VISIBLE);
			} else {
				holder.setVisibility(View.GONE);
			}
			
		}

	}
	
	/**
	 * Refreshes the data set with another query results.
	 * @param queryResults The new query results to be applied in the current ThumbnailAdapter data set. 
	 */
	public void refresh(QueryResults queryResults) {
		// Only swaps the results reference; nothing here notifies the adapter's observers.
		mQueryResults = queryResults;
	}

	@Override
	protected AppViewControllerActivity getActivityContext() {
		return mContext;
	}
	
	@Override
	protected boolean setImage(ESImageView imgView, String imgSource, String resizeMode, String gravity) {
		if (imgView != null) {
			// When the base class does not set the image, it is set directly on the view.
			if (!super.setImage(imgView, imgSource, resizeMode, gravity)) {
				imgView.setImagePath(imgSource, resizeMode, gravity, false);
			}
		}
		// Returns true whether or not a view was given.
		return true;
	}
	
	static class ViewHolder {
		ESImageView img;
		TextView caption; 
		ImageView overlayImg;
		/**
		 * Hash of the overlay source last applied to this cell, 0 until one is applied.
		 */
		int overlaySrcHash;
	}
}
