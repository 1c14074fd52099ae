/*
 * A bitmap background for a view, placed by compass-letter gravity, stretched to fill, or scaled
 * with its aspect ratio kept. The constructor turns the crop and gravity strings into settings
 * once. In scale or fill mode, the first draw reads the view's measured size, sets centered bounds
 * and then drops the view reference. recycleBitmap detaches the callback and frees the bitmap only
 * when the drawable may recycle it.
 */
package com.zallelix.goggbridge.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;

public class ScalingBackgroundBitmapDrawable extends BitmapDrawable {
    private View view;
    private boolean isScale;
    private int left, top, right, bottom;
    private boolean mIsBoundsSet;
    private boolean mCanRecycleImage;

    public ScalingBackgroundBitmapDrawable(View v, String imageName, String imageCrop, String imageGravity) {
	    this(v, AppImage.getImageWithPath(imageName), imageCrop, imageGravity, true);
    }

    public ScalingBackgroundBitmapDrawable(View v, Bitmap image, String imageCrop, String imageGravity, boolean canRecycleImage) {
	super(v.getResources(), image);

	view = v;
	setCropGravity(imageCrop, imageGravity);
	
	mCanRecycleImage = canRecycleImage;
	
    }
    
    public void recycleBitmap() {
    	// remove the callback to the view
    	setCallback(null);
    	// The String constructor always passes true; callers that pass a Bitmap decide whether it
    	// is recycled here.
    	if(mCanRecycleImage) {
    		Bitmap bitmap = getBitmap();
    		if(bitmap != null) {
    			bitmap.recycle();
    		}
    	}
    }

    @Override
    public void draw(Canvas canvas) {

	// 119 equals Gravity.FILL, so fill mode takes this path too; mIsBoundsSet keeps it to the
	// first draw, since view is null afterwards.
	if ((isScale || getGravity() == 119) && !mIsBoundsSet) {
	    
	    int w = getIntrinsicWidth();
	    int h = getIntrinsicHeight();
	    int view_w = view.getMeasuredWidth();
	    int view_h = view.getMeasuredHeight();
	    float intrinsic_aspect_ratio = (float) w / h;
	    float canvas_aspect_ratio = (float) view_w / view_h;
	    boolean isWidthWider;
	    // Scale matches the side where the image is relatively wider, so all of it fits; fill
	    // matches the other side and overflows. For example, a 200x100 image in a 100x100 view
	    // gives (0,25,100,75) for scale and (-50,0,150,100) for fill.
	    if (isScale) {
		if (intrinsic_aspect_ratio > canvas_aspect_ratio)
		    isWidthWider = true;
		else
		    isWidthWider = false;
	    } else {
		if (intrinsic_aspect_ratio < canvas_aspect_ratio)
		    isWidthWider = true;
		else
		    isWidthWider = false;
	    }
	    float scale;
	    if (isWidthWider) {
		scale = (float) view_w / w;
	    } else {
		scale = (float) view_h / h;
	    }
	    int scaled_width = (int) ((float) w * scale);
	    int scaled_height = (int) ((float) h * scale);
	    int padding_width = view_w - scaled_width;
	    int padding_height = view_h - scaled_height;
	    // The matched axis gets no padding, and the other is centered by halving the leftover,
	    // which is negative in fill mode.
	    if (isWidthWider) {
		padding_width = 0;
		padding_height = padding_height / 2;
	    } else {
		padding_height = 0;
		padding_width = padding_width / 2;
	    }
	    left = view_w - scaled_width - padding_width;
	    top = view_h - scaled_height - padding_height;
	    right = view_w - padding_width;
	    bottom = view_h - padding_height;

	    mIsBoundsSet = true;

	    setBounds(left, top, right, bottom);
	    view = null;

	}
	super.draw(canvas);
    }

    @Override
	public void setAlpha(int alpha) {
	super.setAlpha(alpha);	
	invalidateSelf();
    }


    private void setCropGravity(String imageCrop, String imageGravity) {
	int gravity = 0;

	if ("scale".equalsIgnoreCase(imageCrop))
	    isScale = true;
	else if ("fill".equalsIgnoreCase(imageCrop))
	    gravity = Gravity.FILL;
	else if (imageGravity != null) {
	    int vertical;
	    int horizontal;
	    // "ne" gives TOP|RIGHT and "w" gives CENTER_VERTICAL|LEFT; an axis with no letter is
	    // centered.
	    if (imageGravity.contains("n"))
		vertical = Gravity.TOP;
	    else if (imageGravity.contains("s"))
		vertical = Gravity.BOTTOM;
	    else
		vertical = Gravity.CENTER_VERTICAL;
	    if (imageGravity.contains("e"))
		horizontal = Gravity.RIGHT;
	    else if (imageGravity.contains("w"))
		horizontal = Gravity.LEFT;
	    else
		horizontal = Gravity.CENTER_HORIZONTAL;

	    gravity = vertical | horizontal;

	    view = null;
	}

	// In scale mode, or with no crop and no gravity, gravity stays NO_GRAVITY and the default
	// gravity is kept.
	if (gravity != Gravity.NO_GRAVITY) {
	    setGravity(gravity);
	}

    }
}
