/*
 * Turns a block into a draggable image strip that reports vertical finger movement to the hosting
 * activity. It fires the block's tap event when a touch ends without any movement. A touch-down
 * records the raw screen Y. Each move, release or cancel compares the current raw Y against that
 * point. Once the difference exceeds 3 pixels, the activity is asked to adjust this sizer by that
 * amount and the reference point moves forward.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.VerticalSizerBlock;
import com.zallelix.goggbridge.util.AppImage;

public class VerticalSizerController extends BlockViewController {

	/**
	 * Raw screen Y of the touch-down or of the last reported step; raw coordinates do not depend
	 * on where the view sits.
	 */
	private int mTouchesMovePointY;
	/**
	 * Set once any step crosses the 3-pixel threshold and cleared on each touch-down; it tells a
	 * tap from a drag.
	 */
	private boolean mHasMoved;

	public VerticalSizerController(Block block) {
		super(block);

	}

	@Override
	public Class getBlockClass() {
		return VerticalSizerBlock.class;
	}

	@Override
	public View getViewLayout(final AppViewControllerActivity context) {

		final ImageView myImageView = new ImageView(context);
		myImageView.setBackgroundDrawable(new BitmapDrawable(AppImage
				.getImageWithPath(block.getBackgroundImage())));

		myImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mTouchesMovePointY = (int) event.getRawY();
					mHasMoved = false;
					break;
				case MotionEvent.ACTION_MOVE:

					handleTouches(context, v, event);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:

					// The final delta is applied before the tap check, so a release more than 3
					// pixels from the last reported point still counts as a drag and fires no tap.
					handleTouches(context, v, event);
					// fire tap if mHasMoved is false
					if (!mHasMoved) {
						VerticalSizerController.this.block.handleEvent(context,
								"tap", v);
					}
					break;
				}
				// Returning true for every action keeps the rest of the gesture coming to this
				// view.
				return true;
			}

		});

		return myImageView;
	}

	private void handleTouches(AppViewControllerActivity context, View view,
			MotionEvent event) {
		// move the view along with the finger
		int touchedPointY = (int) event.getRawY();
		// Deltas from -3 to 3 are ignored and the reference point is not advanced, so small steps
		// add up until they pass the threshold; e.g. down at 100, then moves to 102 and 105, gives
		// one adjustment of 5.
		int yDiff = touchedPointY - mTouchesMovePointY;

		if (yDiff > 3 || yDiff < -3) {

			context.adjustVerticalSizer(VerticalSizerController.this, yDiff);
			mTouchesMovePointY = touchedPointY;
			mHasMoved = true;
		}
	}

	@Override
	public void refreshView() {
		// nothing to do here!
	}

	public int getWidth() {
		return ((VerticalSizerBlock) block).getWidth();
	}

}
