/*
 * Lays out up to three adapter views as an overlapping stack and moves through them by swiping.
 * Rebinding is lazy: the data observer, setAdapter and setSelection only set mDirty and request
 * layout. onLayout then rebuilds the children from mTop and hands the old child views back to the
 * adapter as convert views. Touch handling is split in two. onInterceptTouchEvent claims mostly
 * horizontal drags beyond the touch slop. onTouchEvent moves the top child, and on release it
 * either animates the child off and shifts mTop by one or slides it back.
 */
package com.zallelix.goggbridge.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * Stack of cards from an adapter: the top card lies in front, the next ones peek out on its left,
 * each shifted by the card offset. Dragging the top card sideways past a quarter of the width
 * swipes it away (to the left: the next card comes to the top; to the right: the previous one
 * comes back). A tap on the top card is reported as an item click.
 */
public class CardStackView extends AdapterView<Adapter> {
	private static final int VISIBLE_CARDS = 3;

	private final int mCardOffset;
	private final int mCardWidth;
	private final int mCardHeight;
	private final int mTouchSlop;
	/**
	 * Former children kept between rebinds and offered to the adapter as convertView. Entries left
	 * unused stay here for later rebinds.
	 */
	private final ArrayList<View> mRecycled = new ArrayList<View>();
	private Adapter mAdapter;
	private int mTop;
	/**
	 * Set whenever the bound children may no longer match mTop or the adapter. Only onLayout
	 * clears it, after rebuilding the children.
	 */
	private boolean mDirty = true;
	private float mDownX;
	private float mDownY;
	private boolean mDragging;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDirty = true;
			requestLayout();
		}
	};

	public CardStackView(Context context, AttributeSet attrs, int cardOffset, int cardWidth, int cardHeight, int shadowRadius) {
		super(context, attrs);
		mCardOffset = cardOffset;
		// the shadow strip on the card's left is part of the card
		mCardWidth = cardWidth > 0 ? cardWidth + shadowRadius : 0;
		mCardHeight = cardHeight;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		mTop = 0;
		mDirty = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		// The last child is the top card, because onLayout adds the deepest card first.
		return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
	}

	@Override
	public void setSelection(int position) {
		// No range check here; onLayout clamps mTop into the adapter's range before binding.
		mTop = position;
		mDirty = true;
		requestLayout();
	}

	@Override
	public int getSelectedItemPosition() {
		return mTop;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		int count = mAdapter.getCount();
		// For an empty adapter count - 1 is -1, so mTop becomes 0 and the loop below adds no card.
		mTop = Math.max(0, Math.min(mTop, count - 1));
		if (mDirty) {
			mDirty = false;
			for (int i = 0; i < getChildCount(); i++) {
				mRecycled.add(getChildAt(i));
			}
			removeAllViewsInLayout();
			// deepest card first, so the top card is drawn last
			for (int d = Math.min(VISIBLE_CARDS, count - mTop) - 1; d >= 0; d--) {
				View convertView = mRecycled.isEmpty() ? null : mRecycled.remove(0);
				View card = mAdapter.getView(mTop + d, convertView, this);
				// A recycled view may still carry the offset left by an earlier drag or swipe
				// animation.
				card.setTranslationX(0);
				LayoutParams params = card.getLayoutParams();
				addViewInLayout(card, -1, params != null ? params : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
			}
		}
		int n = getChildCount();
		int width = right - left - getPaddingLeft() - getPaddingRight();
		int height = bottom - top - getPaddingTop() - getPaddingBottom();
		// Example without a fixed width: width 400, three cards and offset 20 give cardWidth 360.
		// The stack then fills the width exactly and x0 equals the left padding.
		int cardWidth = mCardWidth > 0 ? Math.min(mCardWidth, width) : width - (n - 1) * mCardOffset;
		int cardHeight = mCardHeight > 0 ? Math.min(mCardHeight, height) : height;
		// Centres the whole stack horizontally, including the offsets of the cards behind.
		int x0 = getPaddingLeft() + (width - cardWidth - (n - 1) * mCardOffset) / 2;
		for (int i = 0; i < n; i++) {
			View card = getChildAt(i);
			// Child 0 is the deepest card, so deeper cards sit further left and the top card
			// furthest right.
			int x = x0 + i * mCardOffset;
			card.measure(MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY));
			card.layout(x, getPaddingTop(), x + cardWidth, getPaddingTop() + cardHeight);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
			mDragging = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			float dx = Math.abs(event.getX() - mDownX);
			// Returning true hands the rest of the gesture to onTouchEvent. Short or mostly
			// vertical moves stay with the children.
			mDragging = dx > mTouchSlop && dx > Math.abs(event.getY() - mDownY);
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View top = getSelectedView();
		if (top == null) {
			return false;
		}
		// mDownX was recorded either by the intercept or by ACTION_DOWN below, so dx is measured
		// from the start of the gesture.
		float dx = event.getX() - mDownX;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = event.getX();
				mDownY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(dx) > mTouchSlop) {
					mDragging = true;
				}
				if (mDragging) {
					top.setTranslationX(dx);
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!mDragging) {
					performItemClick(top, mTop, mAdapter.getItemId(mTop));
				} else if (Math.abs(dx) > getWidth() / 4 && (dx < 0 ? mTop < mAdapter.getCount() - 1 : mTop > 0)) {
					final int step = dx < 0 ? 1 : -1;
					top.animate().translationX(dx < 0 ? -getWidth() : getWidth()).setDuration(200).withEndAction(new Runnable() {
						@Override
						public void run() {
							// Runs only after the animation ends. The rebind in onLayout then
							// resets the swiped view's translation.
							setSelection(mTop + step);
						}
					});
				} else {
					top.animate().translationX(0).setDuration(200);
				}
				mDragging = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				top.setTranslationX(0);
				mDragging = false;
				return true;
		}
		return false;
	}
}
