/*
 * Displays an image block's picture in a FrameLayout, optionally with an overlay image, a caption
 * and a badge on top. getViewLayout builds that tree and keeps the image view and caption in
 * fields. refreshView then loads the image and caption text for the current position, and
 * blankDataOnScroll clears only the caption. Taps are wired only outside list containers; they
 * call eventTriggered and then the block's "tap" handler.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.ImageBlock;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.util.AppImage;
import com.zallelix.goggbridge.views.BadgeView;
import com.zallelix.goggbridge.views.ESImageView;
import com.zallelix.goggbridge.views.TextComponent;

public class ImageController extends BlockViewController
{
	/**
	 * Null until getViewLayout builds it; refreshView uses it directly, so the view must be built
	 * first.
	 */
	protected ESImageView imageView;
	/**
	 * Stays null when the block has no captions, which both refresh paths check.
	 */
	protected TextComponent mCaption;
	protected AppViewControllerActivity context;

	private View.OnClickListener onClickededListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View aV)
		{
			// eventTriggered runs before the block's tap handler.
			eventTriggered();
			block.handleEvent(context, "tap", aV);
		}
	};

	public ImageController(Block aBlock)
	{
		super(aBlock);
	}

	@Override
	public Bitmap getCurrentImage()
	{
		return getBitmapFromLayout(imageView);
	}

	@Override
	public Class getBlockClass()
	{
		return ImageBlock.class;
	}

	@Override
	public void blankDataOnScroll()
	{
		refreshView(true);
	}

	@Override
	public void refreshView()
	{
		refreshView(false);
	}

	/**
	 * The level is reset on both paths; a scroll blank clears only the caption text and leaves the
	 * image as it is.
	 */
	public void refreshView(boolean scrollBlank)
	{
		imageView.setLevel(0);

		if (scrollBlank)
		{
			if (mCaption != null)
				mCaption.setText("");
		}
		else
		{
			ImageBlock blk = (ImageBlock) block;
			// Image path and caption are both chosen for the position returned by
			// getCurrentPositionFromEventListener.
			String path = blk.getImageSource(getCurrentPositionFromEventListener());
			imageView.setImagePathAndDisplay(path, blk.getImageSourceCrop(), blk.getImageSourceGravity());

			if (mCaption != null)
				mCaption.setText(((ImageBlock) block).getCaption(getCurrentPositionFromEventListener()));
		}
	}

	@Override
	public View getViewLayout(AppViewControllerActivity aContext)
	{
		return getViewLayout(aContext, false);
	}
	
	@Override
	protected View getViewLayout(AppViewControllerActivity aContext,
			boolean usedInListContainer)
	{
		ImageBlock blk = ((ImageBlock) block);
		this.context = aContext;
		
		String loadingImage = blk.getLoadingImage();
		String phImage = blk.getPlaceHolderImage();

		// Inside list containers the bitmap is not recycled; the overlay branch makes the same
		// choice by picking the norecycle layout.
		boolean recycleBitmap = usedInListContainer ? false : true;
		
		FrameLayout frameLayout;
		
		String overlayImage = blk.getOverlayImage();
		if (!TextUtils.isEmpty(overlayImage))
		{
			int layout = usedInListContainer ?
					R.layout.image_overlay_layout_norecycle : R.layout.image_overlay_layout;
			
			frameLayout = (FrameLayout) LayoutInflater.from(mContext).inflate(layout, null);
			imageView = (ESImageView)frameLayout.findViewById(R.id.img);
			
			ImageView mOverlayImg = (ImageView)frameLayout.findViewById(R.id.img_overlay);
			// The overlay is placed with its own crop and gravity, separate from the main image's.
			AppImage.setCropGravity(mOverlayImg, overlayImage, blk.getOverlayImageCrop(), blk.getOverlayImageGravity());
			mOverlayImg.setVisibility(View.VISIBLE);
		}
		else
		{
			frameLayout = new FrameLayout(aContext);
			frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			imageView = new ESImageView(context, recycleBitmap);
			frameLayout.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		// The loading image is set with no crop or gravity; a placeholder, when present, is set
		// afterwards through the same call with the main image's crop and gravity.
		if (loadingImage != null)
			imageView.setLoadingImagePath(loadingImage, null, null);
		if (phImage != null)
			imageView.setLoadingImagePath(phImage, blk.getImageSourceCrop(), blk.getImageSourceGravity());

		// Set the caption
		if (blk.hasCaptions())
		{
			View captionContainer = LayoutInflater.from(mContext).inflate(
					R.layout.captions_top_or_bottom, null);
			frameLayout.addView(captionContainer);

			// Only the caption view for the chosen side, bottom or top, is made visible and
			// styled.
			mCaption = (TextComponent) captionContainer.findViewById(blk.isCaptionBottom() ? R.id.caption_bottom
					: R.id.caption_top);
			mCaption.setVisibility(View.VISIBLE);

			mCaption.setFontSpec(blk.getCaptionFontSpec());
			mCaption.setBorder(blk.getCaptionBorderWidth(),
					blk.getCaptionBorderColor(),
					blk.getCaptionCornerRadius(),
					blk.getCaptionHorizontalInset());
			mCaption.setLines(blk.getCaptionNumberOfLines());
			mCaption.setBackgroundColor(blk.getCaptionBackgroundColor());

		}
		
		// Set the badge
		DataSourcePath badgeDSPath = blk.getBadgeDataSourcePath();
		// The badge is added last, so the FrameLayout draws it above the image and caption.
		if (badgeDSPath != null)
		{
			BadgeView mBadgeView = new BadgeView(aContext, 
					badgeDSPath,
					blk.getBadgeFormatExpression(),
					blk.getBadgeFontSpec(),
					blk.getBadgeBackgroundImage());

			mBadgeView.setBadgeMargin(blk.getBadgePositionLeft(), 
					blk.getBadgePositionTop(), 
					blk.getBadgePositionRight(), 
					blk.getBadgePositionBottom());
			
			frameLayout.addView(mBadgeView);
		}
		
		// Views inside list containers get no click listener here, so taps do not reach the block
		// through this controller.
		if (!usedInListContainer)
		{
			imageView.setOnClickListener(onClickededListener);
		}
		
		setLayoutBackground(aContext, frameLayout, block);
		return frameLayout;
	}
}
