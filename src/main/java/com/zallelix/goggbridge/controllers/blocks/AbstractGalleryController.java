/*
 * Base for gallery block controllers. Subclasses supply the image path, crop, gravity, loading
 * image and data source, and the inner ImageGalleryAdapter turns each QueryResults row into an
 * ESImageView cell, wrapped in a caption layout when the block has captions. Around its calls to
 * getBlockImage and the block's handleEvent, the adapter moves the shared QueryResults cursor onto
 * the row being drawn, and briefly onto the next row. When built with a gallery, the adapter pads
 * the count with cells that map back onto real rows for wrap-around. An optional last cell starts
 * fetchMoreResults. Appends for this block's query manager trigger a refresh on the UI thread, and
 * onDestroy recycles the tracked image views.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.models.blocks.AbstractGalleryBlock;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.views.ESImageView;
import com.zallelix.goggbridge.views.ImageCacheBaseAdapter;
import com.zallelix.goggbridge.views.ImageGalleryView;
import com.renvavik.android.widget.Gallery;

import java.util.ArrayList;

public abstract class AbstractGalleryController extends BlockViewController {

	public static final String CAPTION_POSITION_BOTTOM = "Bottom";

	/**
	 * The image view that getView bound most recently.
	 */
	private ESImageView mCurrentImageView;
	/**
	 * Passed to every new ESImageView. It is always false here.
	 */
	private boolean mAllowImageRecycle = false;
	protected boolean mLayerShowing;
	protected boolean mDisplayPaginationLoading;
	/**
	 * Each getCaptionLayout call replaces this with the text view it just inflated, so setCaption
	 * writes to the most recently built cell.
	 */
	protected TextView mCaptionView;
	protected RelativeLayout mPaginationItemActivityIndicatorView;
	/**
	 * When false, setCaption keeps the caption hidden whatever the text is.
	 */
	protected boolean mShowCaption = true;
	/**
	 * Created only when isImageGallery() is true. It holds at most three views.
	 */
	protected ESImageListRecycler mImgList;

	abstract protected AppViewControllerActivity getContext();
	abstract protected String getBlockImage();
	abstract protected DataSourcePath getDataSourcePath();
	abstract protected String getImageGravity();
	abstract protected String getImageCrop();
	abstract protected String getLoadingImage();
	abstract protected boolean getNextPrevImages();
	abstract protected int getCaptionViewBackgroundRes();
	abstract protected boolean disableAutoScale();

	public AbstractGalleryController(Block block) {
		super(block);
	}

	public AbstractGalleryController(Block block, ImageGalleryView imageGallery) {
		super(block);
	}

	protected boolean hasAds() {
		return false;
	}

	protected boolean isImageGallery() {
		return false;
	}

	@Override
	public abstract AbstractGalleryBlock getBlock();

	@Override
	public void onDestroy() {

		// remove reference
		mCurrentImageView = null;

		// we are recycling ImageView(s) here, the garbage collector will do it, but we want to clean bitmap memory quickly
		if (mImgList != null) {
			// Drains the list, recycling each view so its bitmap memory is freed at once.
			while (mImgList.size() != 0) {
				ESImageView iv = mImgList.remove(0);
				iv.recycle();
			}
		}
	}

    @Override
    public Bitmap getCurrentImage() {
        // This is the last cell bound, which can be a neighbour that the gallery bound ahead of
        // the centered one.
        return getBitmapFromLayout(mCurrentImageView);
    }

	@Override
	public void didFinishAppendWithResults(QueryMgr query, QueryResults results) {
		// Only appends for the query manager of this block's data source count. The refresh is
		// posted to the UI thread because it touches views.
		if (query.equals(AppResource.getQueryMgrWithDataSourcePath(getDataSourcePath()))) {
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					refresh();
				}
			});
		}
	}

	protected void setCaptionViewLayoutParams(TextView captionView) {
		// subclasses should override
	}

	protected RelativeLayout getCaptionLayout() {
		RelativeLayout linearLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.image_gallery_adapterview, null);
		AbstractGalleryBlock block = getBlock();
		String captionPosition = block.getCaptionPosition();
		FontSpec fontSpec = block.getCaptionFontSpec();
		int layoutViewId = R.id.image_gallery_textview_top;
		// Top is the default. "Bottom" matched exactly, or "inside bottom" in any case, picks the
		// bottom text view. Any other value, such as "Inside Top", stays on top.
		if (captionPosition.equals(CAPTION_POSITION_BOTTOM) || captionPosition.equalsIgnoreCase("inside bottom")) {
			layoutViewId = R.id.image_gallery_textview_bottom;
		}
		mCaptionView = (TextView) linearLayout.findViewById(layoutViewId);
		setCaptionViewLayoutParams(mCaptionView);
		if (fontSpec != null) {
			mCaptionView.setTextColor(fontSpec.getColor());
			mCaptionView.setTextSize(fontSpec.getPointSize());
			mCaptionView.setTypeface(fontSpec.getTypeface(), fontSpec.getStyle());
		}
		View captionViewBackground = new View(getContext());
		captionViewBackground.setBackgroundResource(getCaptionViewBackgroundRes());
		// The cast requires the background resource to be a shape drawable. Alpha 128 of 255 is
		// about half opacity, and the fill comes from the block's caption color.
		GradientDrawable gradientDrawable = (GradientDrawable) captionViewBackground.getBackground();
		gradientDrawable.setStroke(2, Color.GRAY);
		gradientDrawable.setAlpha(128);
		gradientDrawable.setColor(block.getCaptionBackgroundColor());
		// The throwaway View only serves to resolve the resource into a drawable, which then moves
		// onto the caption.
		mCaptionView.setBackgroundDrawable(gradientDrawable);
		return linearLayout;
	}

	protected void setCaption() {
		if (mCaptionView != null) {
			int visibility = View.INVISIBLE;
            String caption = getBlock().getCaption();

			if (caption != null) {
                visibility = View.VISIBLE;
                // The regex matches a literal backslash followed by n. Caption text "A\nB", typed
                // with two characters, shows as two lines.
                mCaptionView.setText(caption.replaceAll("\\\\n", "\n"));
				mCaptionView.bringToFront();
			}

			// A null caption leaves visibility at INVISIBLE. With mShowCaption false the caption
			// is hidden even when it has text.
			if (mShowCaption) {
				mCaptionView.setVisibility(visibility);
			} else {
				mCaptionView.setVisibility(View.INVISIBLE);
			}
		}
	}

	protected void setPostPaginationRetrieval() {
		// Does nothing without an indicator. Otherwise it hides the spinner and shows the
		// tap-to-load message.
		if (mPaginationItemActivityIndicatorView != null) {
			mDisplayPaginationLoading = false;
			ImageView imageView = (ImageView) mPaginationItemActivityIndicatorView.findViewById(R.id.splash_loading_img);
			imageView.setVisibility(View.GONE);
			TextView textView = (TextView) mPaginationItemActivityIndicatorView.findViewById(R.id.splash_loading_msg);
			textView.setText(R.string.paginationTapMsg);
		}
	}

	protected void setPaginationLoading() {
		// The indicator view must exist, and its image drawable must be an AnimationDrawable, or
		// this throws.
		mPaginationItemActivityIndicatorView.setVisibility(View.VISIBLE);
		ImageView imageView = (ImageView) mPaginationItemActivityIndicatorView.findViewById(R.id.splash_loading_img);
		imageView.setVisibility(View.VISIBLE);
		AnimationDrawable frameAnimation = (AnimationDrawable) imageView.getDrawable();
		frameAnimation.start();
		TextView textView = (TextView) mPaginationItemActivityIndicatorView.findViewById(R.id.splash_loading_msg);
		textView.setText(R.string.paginationLoadingImageGallery);
	}

	protected class ImageGalleryAdapter extends ImageCacheBaseAdapter {

		/**
		 * Three padding cells go before the real rows and three after them.
		 */
		public static final int ADDED_EXTRA = 6;
		private QueryResults mQueryResults;
		private View mPaginationLoadingView;
		private int mWidth;
		private int mHeight;
		private ImageGalleryView mGallery;

		public ImageGalleryAdapter(QueryResults results) {
			this(results, -1, -1, null);
		}

		public ImageGalleryAdapter(QueryResults results, int width, int height, ImageGalleryView gallery) {
			mGallery = gallery;
			// 0 becomes WRAP_CONTENT. The one-argument constructor passes -1, which equals
			// MATCH_PARENT. Custom sizes are applied later only when positive.
			mWidth = width == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : width;
			mHeight = height == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : height;
			mQueryResults = results;
			// The recycler belongs to the controller, so adapters created later reuse the same
			// list.
			if ((mImgList == null) && isImageGallery()) {
				mImgList = new ESImageListRecycler();
			}
		}

		public void refresh(QueryResults result) {
			mQueryResults = result;
		}

		public void setPaginationLoadingView(View paginationLoadingView) {
			mPaginationLoadingView = paginationLoadingView;
		}

		/**
		 * Depth-first search that returns the first ESImageView found, or null.
		 */
		private ESImageView findImageView(View view) {
			if (view instanceof ESImageView) {
				return (ESImageView) view;
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					ESImageView found = findImageView(group.getChildAt(i));
					if (found != null) {
						return found;
					}
				}
			}
			return null;
		}

		@Override
		protected AppViewControllerActivity getActivityContext() {
			return getContext();
		}

		@Override
		protected boolean setImage(ESImageView imageView, String imagePath, String crop, String gravity) {
			// A null image view loads nothing. If the superclass load reports failure, the path is
			// retried with "scale". The method returns true in every case.
			if (imageView != null) {
				if (!super.setImage(imageView, imagePath, crop, gravity)) {
					imageView.setImagePath(imagePath, "scale", null, false);
				}
			}
			return true;
		}

		@Override
		public int getCount() {
			int count = mQueryResults.getCount();
			// For example, 10 rows with a gallery and a pagination view give 10 + 6 + 1 = 17.
			return count + (mGallery != null ? ADDED_EXTRA : 0) + (mPaginationLoadingView != null ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			return mQueryResults.getRowAtIndex(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			int itemViewType = 0;
			if ((mPaginationLoadingView != null) && (position == getCount() - 1)) {
				// Only the last cell is type 9, and only while a pagination view is set. All other
				// cells are type 0.
				itemViewType = 9;
			}
			return itemViewType;
		}

		@Override
		public View getView(int viewArrayPosition, View convertView, ViewGroup parent) {

			int adpaterViewPosition = viewArrayPosition;

			if (mGallery != null) {
				// With 10 rows, positions 0 to 2 map to rows 7 to 9, positions 3 to 12 map to rows
				// 0 to 9, and positions 13 to 15 wrap to rows 0 to 2.
				if (adpaterViewPosition < (ADDED_EXTRA / 2)) {
					adpaterViewPosition = mQueryResults.getCount() - ((ADDED_EXTRA / 2) - adpaterViewPosition);
				} else if (adpaterViewPosition >= mQueryResults.getCount() + (ADDED_EXTRA / 2)) {
					adpaterViewPosition -= (mQueryResults.getCount() + (ADDED_EXTRA / 2));
				} else {
					adpaterViewPosition -= (ADDED_EXTRA / 2);
				}
				// With fewer rows than the padding, the mapped position still wraps onto a real row.
				int rows = mQueryResults.getCount();
				if (rows > 0) {
					// With 2 rows, position 0 maps first to 2 - 3 = -1, and ((-1 % 2) + 2) % 2 =
					// 1. With no rows the position is left unwrapped.
					adpaterViewPosition = ((adpaterViewPosition % rows) + rows) % rows;
				}
			}

			ESImageView imageView;
			ViewGroup view;

			if (convertView == null) {
				// This compares the unmapped position with the padded count, so the last cell is
				// the pagination cell.
				if ((viewArrayPosition == getCount() - 1) && (mPaginationLoadingView != null)) {
					Object queryMgr = mPaginationLoadingView.getTag();
					if (queryMgr != null && queryMgr instanceof QueryMgr) {
						setPaginationLoading();
						((QueryMgr) queryMgr).fetchMoreResults();
						return mPaginationLoadingView;
					}
				}
				view = new FrameLayout(getContext());
				imageView = new ESImageView(getContext(), mAllowImageRecycle);
				// The id encodes the row the view was created for. A reused convertView finds its
				// image by type.
				imageView.setId(100000 + adpaterViewPosition);
				if (getBlock().getRoundCornerPx() > 0) {
					imageView.setRoundCornerPx(getBlock().getRoundCornerPx());
				}
				if (mImgList != null) {
					// Adding a fourth view recycles the oldest tracked one.
					mImgList.add(imageView);
				}
				view.addView(imageView);
				if (mHeight > 0) {
					imageView.setCustomHeight(mHeight);
				}
				if (mWidth > 0) {
					imageView.setCustomWidth(mWidth);
				}
				if (getLoadingImage() != null) {
					imageView.setLoadingImagePath(getLoadingImage(), null, "c");
				}
				if (getBlock().hasCaptions()) {
					// With captions, the image frame is centered inside the caption layout at the
					// adapter's size, and the caption layout becomes the cell.
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mWidth, mHeight);
					layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					view.setLayoutParams(layoutParams);
					RelativeLayout linearLayout = getCaptionLayout();
					linearLayout.addView(view);
					view = linearLayout;
				}

				// apply layout params
				if (hasAds()) {
					imageView.setLayoutParams(new FrameLayout.LayoutParams(mWidth, mHeight));
					view.setLayoutParams(new Gallery.LayoutParams(mWidth, mHeight));
				} else {
					view.setLayoutParams(new android.widget.Gallery.LayoutParams(mWidth, mHeight));
				}
			} else {
				// The same check runs for reused views, so a recycled cell is never bound in place
				// of the pagination cell.
				if ((viewArrayPosition == getCount() - 1) && (mPaginationLoadingView != null)) {
					Object queryMgr = mPaginationLoadingView.getTag();
					if (queryMgr != null && queryMgr instanceof QueryMgr) {
						setPaginationLoading();
						((QueryMgr) queryMgr).fetchMoreResults();
						return mPaginationLoadingView;
					}
				}
				view = (ViewGroup) convertView;
				imageView = findImageView(view);
				if (getLoadingImage() != null) {
					imageView.setLevel(0);
				}
			}


			// Saved so the cursor can be put back when next and previous images are off.
			final int cursorIndex = mQueryResults.getCursorIndex();
			// handleEvent, the caption and getBlockImage all read the row that the cursor points
			// at.
			mQueryResults.setCursorIndex(adpaterViewPosition);

			getBlock().handleEvent(getContext(), "imageChange", imageView);

			if (getBlock().hasCaptions()) {
				setCaption();
			}
			final String path = getBlockImage();
			imageView.setTag(path);
			if (disableAutoScale()) {
				imageView.disableAutoScale();
			}
			setImage(imageView, path, getImageCrop(), getImageGravity());
			// When enabled, the cursor stays on the drawn row and the next row's image is
			// requested as well. The last row has no next image. Otherwise the cursor is restored.
			if (getNextPrevImages()) {
				if (adpaterViewPosition < mQueryResults.getCount() - 1) {
					mQueryResults.setCursorIndex(adpaterViewPosition + 1);
					String nextImage = getBlockImage();
					mQueryResults.setCursorIndex(adpaterViewPosition);
					setImage(null, nextImage, getImageCrop(), getImageGravity());
				}
			} else {
				mQueryResults.setCursorIndex(cursorIndex);
			}
			mCurrentImageView = imageView;
			return view;
		}


	};


	protected class ESImageListRecycler extends ArrayList<ESImageView>{

		private static final int DEFAULT_SIZE = 3;

		private static final long serialVersionUID = 1L;

		@Override
		public boolean add(ESImageView object) {
			// Keeps the newest three. For example, adding D to [A, B, C] recycles A and leaves [B,
			// C, D].
			if (this.size() == DEFAULT_SIZE) {
				ESImageView o = this.remove(0);
				o.recycle();
			}
			return super.add(object);
		}
	}
}
