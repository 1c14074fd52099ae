/*
 * Image view that starts its drawable's frame animation once it is drawn: constructors with
 * attributes and setImageResource call setDrawable to cache the drawable if it is an
 * AnimationDrawable, and draw starts that cached animation whenever it is not running.
 */
package com.zallelix.goggbridge.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zallelix.goggbridge.util.Util;

public class AnimatedImageView extends ImageView {
	
	private AnimationDrawable mAnimationDrawable;
	
	public AnimatedImageView(Context context) {
		super(context);
	}

	public AnimatedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Util.setLayerTypeSoftware(this);
		
		setDrawable();
	}

	public AnimatedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setDrawable();
	}
	
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		
		setDrawable();
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// start the animation once it is drawn, if it is not already running
		if (mAnimationDrawable != null && !mAnimationDrawable.isRunning()) {
			mAnimationDrawable.start();
		}
	}
	
	/**
	 * Any other drawable, or none, clears the cache, so draw no longer touches an animation the
	 * view has replaced.
	 */
	private void setDrawable() {
		Drawable drawable = getDrawable();
		if (drawable != null && (drawable instanceof AnimationDrawable)) {
			mAnimationDrawable = (AnimationDrawable)drawable;
		} else {
			mAnimationDrawable = null;
		}
	}
}
