/*
 * Photo gallery built on the ad gallery that moves one neighbouring child per fling, snaps short
 * offsets straight into place and maps the left and right DPAD keys to previous and next. The
 * shouldRelayout flag, when set, requests a layout once movement finishes or layout blocking is
 * lifted, and each layout clears it.
 */
package com.renvavik.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Gallery of Photos
 *
 */
public class PhotoGallery extends AdGallery {
	
	boolean shouldRelayout = false;

	public PhotoGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setUnselectedAlpha(1.0f);
		setCallbackDuringFling(true);
	}

	public PhotoGallery(Context context) {
		this(context, null);
	}

	public PhotoGallery(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public static interface PhotoTapCallback {
		public void onPhotoTapped();
	}

	@Override
	public void onCancel() {
		super.onCancel();
	}

	/**
	 * A fling on the selected view moves by one item, using trackMotionScroll
	 * instead of the regular fling handling.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// A positive distance means the finger moved right, so the child to the left, with the
		// lower index, is targeted.
		float distance = e2.getX() - e1.getX();
		View dv = getDownView();
		View sv = getSelectedView();
		// A fling that began on another view scrolls nothing but is still reported as handled.
		if (dv == sv) {
			int selectedIdx = indexOfChild(sv);
			int nextChildIdx;
			if (distance > 0) {
				nextChildIdx = selectedIdx - 1;
			} else {
				nextChildIdx = selectedIdx + 1;
			}
			if (nextChildIdx >= 0 && getChildAt(nextChildIdx) != null) {
				View nextChild = getChildAt(nextChildIdx);
				int delta;
				if (nextChildIdx > selectedIdx) {
					// For example, with the gallery left at 0 and the next child at left 500 and
					// width 400, the delta is 0 - (500 - 200) - 5 = -305.
					delta = getLeft() - (nextChild.getLeft() - (nextChild.getWidth() / 2)) - 5;
				} else {
					// For example, a previous child with right edge 100 and width 400 gives -(100
					// - 200) + 5 = 105.
					delta = -(nextChild.getRight() - (nextChild.getWidth() / 2)) + 5;
				}
				trackMotionScroll(delta);
			}
		}

		return true;
	}

	/**
	 * Small offsets are scrolled at once, larger ones through the fling runnable.
	 */
	@Override
	public void scrollIntoSlots() {

		View v = getSelectedView();
		if (getChildCount() == 0 || v == null) {
			return;
		}

		int selectedCenter = getCenterOfView(v);
		int targetCenter = getCenterOfGallery();

		int scrollAmount = targetCenter - selectedCenter;

		// For example, with a width of 1000 the threshold is 200, so an offset of 150 is scrolled
		// at once and 300 goes through the fling runnable.
		if (Math.abs(scrollAmount) < getWidth() / 5) {
			trackMotionScroll(scrollAmount);
			// The inherited trackMotionScroll runs the movement-finish handling before it offsets
			// the children, so it runs again here with the final positions.
			onFinishedMovement();
		} else if (scrollAmount != 0) {
			mFlingRunnable.startUsingDistance(scrollAmount);
		} else {
			onFinishedMovement();
		}
	}

	@Override
	public View getSelectedView() {
		// The child index is the selected position minus the first position: selected 7 and first
		// 5 give child 2.
		return mItemCount > 0 && mSelectedPosition >= 0 ? getChildAt(mSelectedPosition
				- mFirstPosition)
				: null;
	}

	/**
	 * Monitors the key events for the DPAD
	 *
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than left and right return false without calling the superclass.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			previous();
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			next();
			break;
		default:
			handled = false;
		}
		return handled;
	}

	/**
	 * explicit call to super for readability.
	 */
	@Override
	public void onUp() {
		super.onUp();
	}

	/**
	 * Skips layout while layout requests are blocked.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!mBlockLayoutRequests) {
			super.onLayout(changed, l, t, r, b);
		}
	}

	@Override
	protected void layout(int delta, boolean animate) {
		super.layout(delta, animate);
		shouldRelayout = false;
	}

	@Override
	protected void onFinishedMovement() {
		super.onFinishedMovement();
		if (shouldRelayout) {
			requestLayout();
		}
	}

	@Override
	protected void setBlockLayoutRequests(boolean b) {
		super.setBlockLayoutRequests(b);
		// A relayout that is still pending runs as soon as blocking is lifted.
		if (!b && shouldRelayout) {
			requestLayout();
		}
	}
}
