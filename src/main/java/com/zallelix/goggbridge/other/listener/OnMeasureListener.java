package com.zallelix.goggbridge.other.listener;

// To use a listener on the onMeasure method of a view
public interface OnMeasureListener
{
	/**
	 * Called with the measured width and height of the view.
	 */
	void onMeasure(int width, int height);
}
