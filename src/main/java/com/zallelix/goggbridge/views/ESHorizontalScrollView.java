/*
 * Horizontal scroll view that shows or hides left and right indicator images depending on whether
 * more content lies beyond each edge. The owner sets both images, then calls setTotalWidth with
 * the content width, and scroll changes update visibility after that.
 */
package com.zallelix.goggbridge.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.zallelix.goggbridge.AppResource;

public class ESHorizontalScrollView extends HorizontalScrollView {
	private ImageView mLeftImageView;
	private ImageView mRightImageView;
	private int mTotalViewWidth;
	
	public ESHorizontalScrollView(Context context) {
		super(context);
	}
	
	public ESHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ESHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setLeftImageView(ImageView image) {
		mLeftImageView = image;
	}
	
	public void setRightImageView(ImageView image) {
		mRightImageView = image;
	}
	
	/**
	 * Only ever shows the right indicator, when the content is wider than the screen width. It
	 * never hides it.
	 */
	public void setTotalWidth(int width) {
		mTotalViewWidth = width;
		int screenWidth = AppResource.getInstance().getWidth();
		if (mTotalViewWidth > screenWidth && mRightImageView != null) {
			mRightImageView.setVisibility(VISIBLE);
		}
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Nothing happens until both indicators are set.
		if (mLeftImageView != null && mRightImageView != null) {
			int leftPosition = getScrollX();
			// At the far left, only the left indicator is hidden, and the right one is left as it
			// was.
			if (leftPosition == 0) {
				if (mLeftImageView != null) {
					mLeftImageView.setVisibility(INVISIBLE);
				}
			} else {
				int rightPosition = leftPosition + getWidth();
				// Total 1000, view width 400 and scroll 600 give a right edge of 1000, so the
				// right indicator hides. If the measured edge passes the stored width, the stored
				// width grows to match.
				if (rightPosition >= mTotalViewWidth) {
					if (mRightImageView != null) {
						mRightImageView.setVisibility(INVISIBLE);
					}
					
					if (mTotalViewWidth < rightPosition) {
						mTotalViewWidth = rightPosition;
					}
					
				} else {
					if (mLeftImageView != null) {
						mLeftImageView.setVisibility(VISIBLE);
					}
					
					if (mRightImageView != null) {
						mRightImageView.setVisibility(VISIBLE);
					}
				}
			}
		}
	}
}
