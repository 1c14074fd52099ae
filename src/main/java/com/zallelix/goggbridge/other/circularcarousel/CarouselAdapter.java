/*
 * Abstract view-group base that holds one item click listener and one selection listener.
 * Subclasses report to them through performItemClick and fireSelected, passing the position as the
 * id too.
 */
package com.zallelix.goggbridge.other.circularcarousel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of the carousel: a view group of items, one selected, with the item click and selection
 * listeners.
 */
public abstract class CarouselAdapter<T extends Adapter> extends ViewGroup {

	public interface OnItemClickListener {
		void onItemClick(CarouselAdapter<?> parent, View view, int position, long id);
	}

	public interface OnItemSelectedListener {
		void onItemSelected(CarouselAdapter<?> parent, View view, int position, long id);

		void onNothingSelected(CarouselAdapter<?> parent);
	}

	private OnItemClickListener mOnItemClickListener;
	private OnItemSelectedListener mOnItemSelectedListener;

	public CarouselAdapter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	protected void performItemClick(View view, int position) {
		if (mOnItemClickListener != null) {
			// The id passed is the position itself.
			mOnItemClickListener.onItemClick(this, view, position, position);
		}
	}

	protected void fireSelected(View view, int position) {
		if (mOnItemSelectedListener == null) {
			return;
		}
		// A null view reports that nothing is selected; Carousel passes null when it has no items.
		if (view == null) {
			mOnItemSelectedListener.onNothingSelected(this);
		} else {
			mOnItemSelectedListener.onItemSelected(this, view, position, position);
		}
	}
}
