/*
 * Lays child image views on a circle whose rotation is mAngle, counted in items. updateImages
 * rebuilds the children, and positionItems places and scales each child from its angle, then sorts
 * a back-to-front order. getChildDrawingOrder and itemAt both use that order. A drag sets the
 * angle directly, a release animates through turnTo to a whole item, and select reports the front
 * item through CarouselAdapter's listener whenever its rounded index changes.
 */
package com.zallelix.goggbridge.other.circularcarousel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;

import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.views.ESImageView;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 3-D circular carousel: the images stand on a circle seen from the front, the selected one in
 * front and full size, the others smaller towards the back. Dragging or flinging turns the circle,
 * which settles on the nearest image; a tap turns the tapped image to the front and reports it.
 */
public class Carousel extends CarouselAdapter<Adapter> {
	private int mAnimationDuration;
	private int mGravity;
	private boolean mUseReflection;
	private boolean mCallbackDuringFling = true;
	private int mImageHeight;
	private float mAngle; // position of the circle in items: the item at this index is in front
	/**
	 * -1 means nothing has been reported, so the next select fires.
	 */
	private int mSelected = -1;
	/**
	 * Child indexes sorted back to front by depth, rebuilt on every layout.
	 */
	private Integer[] mOrder = new Integer[0];
	/**
	 * Cosine of each child's angle from the last layout, used to sort mOrder.
	 */
	private float[] mDepth = new float[0];
	private ValueAnimator mAnimator;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private float mDownX;
	private float mLastX;
	private boolean mMoved;

	public Carousel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Carousel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Carousel, defStyle, 0);
		mAnimationDuration = a.getInt(R.styleable.Carousel_android_animationDuration, 400);
		mGravity = a.getInt(R.styleable.Carousel_android_gravity, Gravity.CENTER_VERTICAL);
		mUseReflection = a.getBoolean(R.styleable.Carousel_UseReflection, false);
		mAngle = a.getInt(R.styleable.Carousel_SelectedItem, 0);
		a.recycle();
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setChildrenDrawingOrderEnabled(true);
	}

	public void setCallbackDuringFling(boolean callbackDuringFling) {
		mCallbackDuringFling = callbackDuringFling;
	}

	public void setGravity(int gravity) {
		mGravity = gravity;
		requestLayout();
	}

	public void updateImages(List<String> images, int imageHeight) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		removeAllViews();
		mImageHeight = imageHeight;
		for (String path : images) {
			ESImageView view = new ESImageView(getContext());
			view.setReflectionEnabled(mUseReflection);
			view.setImagePathAndDisplay(path, "scale", null);
			addView(view);
		}
		// The angle is rounded and clamped to the new items. With no images, min(…, -1) followed
		// by max(0, …) gives 0.
		mAngle = Math.max(0, Math.min(Math.round(mAngle), images.size() - 1));
		// Resetting the selection makes select report the front item even when its index is
		// unchanged.
		mSelected = -1;
		requestLayout();
		select();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		positionItems();
	}

	private void positionItems() {
		int n = getChildCount();
		int w = getWidth();
		int h = getHeight();
		if (n == 0 || w == 0) {
			return;
		}
		// Items are square: the image height capped at the view height, or half the view height
		// when no image height is set. The radius keeps the side items inside the width.
		int size = mImageHeight > 0 ? Math.min(mImageHeight, h) : h / 2;
		float radius = (w - size) / 2f;
		int vertical = mGravity & Gravity.VERTICAL_GRAVITY_MASK;
		int top = vertical == Gravity.TOP ? getPaddingTop()
				: vertical == Gravity.BOTTOM ? h - getPaddingBottom() - size : (h - size) / 2;
		mOrder = new Integer[n];
		mDepth = new float[n];
		for (int i = 0; i < n; i++) {
			// With n=4 and mAngle=1, item 1 has a=0: depth 1, scale 1, centred. Item 3 is at the
			// back: depth -1, scale 0.5. Item 0 has a=-π/2: scale 0.75, centre at size/2, touching
			// the left edge.
			double a = 2 * Math.PI * (i - mAngle) / n;
			mDepth[i] = (float) Math.cos(a); // 1 in front, -1 at the back
			float scale = 0.5f + 0.25f * (mDepth[i] + 1);
			int cx = (int) (w / 2 + radius * Math.sin(a));
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
			child.layout(cx - size / 2, top, cx - size / 2 + size, top + size);
			child.setScaleX(scale);
			child.setScaleY(scale);
			mOrder[i] = i;
		}
		// Ascending depth draws the back items first, so the front item ends up on top.
		Arrays.sort(mOrder, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return Float.compare(mDepth[a], mDepth[b]);
			}
		});
		invalidate();
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// If the child count changed since the last layout, the natural order is used instead.
		return i < mOrder.length && childCount == mOrder.length ? mOrder[i] : i;
	}

	private void setAngle(float angle) {
		mAngle = angle;
		positionItems();
		// When callbacks during fling are off, the selection is reported only when the animation
		// ends.
		if (mCallbackDuringFling) {
			select();
		}
	}

	private void select() {
		int n = getChildCount();
		// The double modulo maps negative angles into range: with n=5 and an angle of -1.4, round
		// gives -1 and the index is 4.
		int index = n == 0 ? -1 : ((Math.round(mAngle) % n) + n) % n;
		if (index != mSelected) {
			mSelected = index;
			fireSelected(index < 0 ? null : getChildAt(index), index);
		}
	}

	private void turnTo(float target) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		// The animation starts from the current angle, which may be fractional.
		mAnimator = ValueAnimator.ofFloat(mAngle, target);
		mAnimator.setDuration(mAnimationDuration);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setAngle((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// A cancelled ValueAnimator also ends, so select runs when a new touch interrupts
				// a turn.
				select();
			}
		});
		mAnimator.start();
	}

	private float pixelsPerItem() {
		// Dragging across the full width turns half the items: w=800 and n=8 give 200 px per item.
		// Each item gets at least 1 px.
		return Math.max(1f, getWidth() * 2f / getChildCount());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getChildCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (mAnimator != null) {
					mAnimator.cancel();
				}
				mDownX = mLastX = event.getX();
				mMoved = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				// Movement beyond the touch slop starts a drag, and from then on the parent may
				// not take the gesture.
				if (Math.abs(event.getX() - mDownX) > mTouchSlop) {
					mMoved = true;
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				if (mMoved) {
					// Dragging to the right lowers the angle, which brings earlier items to the
					// front.
					setAngle(mAngle - (event.getX() - mLastX) / pixelsPerItem());
				}
				mLastX = event.getX();
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mMoved) {
					mVelocityTracker.computeCurrentVelocity(1000);
					// The fling is projected 0.3 s ahead. A velocity of -1000 px/s at 200 px per
					// item adds 1.5 items before rounding.
					turnTo(Math.round(mAngle - 0.3f * mVelocityTracker.getXVelocity() / pixelsPerItem()));
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					int position = itemAt(event.getX(), event.getY());
					if (position >= 0) {
						int n = getChildCount();
						// The turn takes the shortest way round. With n=6, an angle of 0.5 and
						// position 5, delta 4.5 becomes -1.5.
						float delta = position - (((mAngle % n) + n) % n);
						if (delta > n / 2f) {
							delta -= n;
						} else if (delta < -n / 2f) {
							delta += n;
						}
						turnTo(mAngle + delta);
						// The click is reported at once, not after the turn finishes.
						performItemClick(getChildAt(position), position);
					}
				}
				// The tracker is recycled at the end of every gesture, and a new one is obtained
				// on the next touch.
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				return true;
		}
		return false;
	}

	private int itemAt(float x, float y) {
		// The search runs front to back, so where items overlap the nearest one wins. Scale does
		// not change the layout bounds, so the hit box is scaled here.
		for (int i = mOrder.length - 1; i >= 0; i--) {
			View child = getChildAt(mOrder[i]);
			float halfWidth = child.getWidth() * child.getScaleX() / 2;
			float halfHeight = child.getHeight() * child.getScaleY() / 2;
			if (Math.abs(x - (child.getLeft() + child.getRight()) / 2f) <= halfWidth
					&& Math.abs(y - (child.getTop() + child.getBottom()) / 2f) <= halfHeight) {
				return mOrder[i];
			}
		}
		return -1;
	}
}
