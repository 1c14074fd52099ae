/*
 * Builds a popup window that shows a caller's content view in a scroll view between an up arrow
 * and a down arrow. Only one arrow is visible at a time. The constructor builds the view tree
 * once, and setContentView swaps what the scroller holds. show and updatePopupPosition both call
 * position, which measures the content against the anchor's root view and returns screen
 * coordinates. position also sets which arrow is visible and where it sits, as a side effect. The
 * anchor can be replaced at any time, and the next show or update uses the new one.
 */
package com.zallelix.goggbridge.other.popups;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zallelix.goggbridge.R;

/**
 * Popup that shows a content view next to an anchor view: below it when there is room, else above
 * it, with an arrow pointing at the anchor. A touch outside dismisses it.
 */
public class PopupWindow {
	private final android.widget.PopupWindow mWindow;
	private final ScrollView mScroller;
	private final ImageView mArrowUp;
	private final ImageView mArrowDown;
	private final LinearLayout mRoot;
	private View mAnchor;
	private boolean mUseHoneyComb;

	public PopupWindow(View anchor) {
		mAnchor = anchor;
		Context context = anchor.getContext();
		mArrowUp = new ImageView(context);
		mArrowUp.setImageResource(R.drawable.arrow_up);
		mArrowDown = new ImageView(context);
		mArrowDown.setImageResource(R.drawable.arrow_down);
		mScroller = new ScrollView(context);
		mRoot = new LinearLayout(context);
		mRoot.setOrientation(LinearLayout.VERTICAL);
		mRoot.addView(mArrowUp, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mRoot.addView(mScroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mRoot.addView(mArrowDown, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mWindow = new android.widget.PopupWindow(context);
		// The transparent window background lets the scroller's own background, chosen in show, be
		// the only visible panel; the focusable and outside-touchable flags make a touch outside
		// the window dismiss it.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
		mWindow.setContentView(mRoot);
	}

	public void setAnchor(View anchor) {
		mAnchor = anchor;
	}

	public void setUseHoneyComb(boolean useHoneyComb) {
		mUseHoneyComb = useHoneyComb;
	}

	public void setContentView(View contentView) {
		mScroller.removeAllViews();
		if (contentView != null) {
			// A view can have only one parent, so a content view still attached elsewhere is
			// detached first; otherwise addView would throw.
			if (contentView.getParent() != null) {
				((ViewGroup) contentView.getParent()).removeView(contentView);
			}
			mScroller.addView(contentView);
		}
	}

	public void show() {
		// The background is picked on each show, so setUseHoneyComb must be called before show to
		// take effect.
		mScroller.setBackgroundResource(mUseHoneyComb ? R.drawable.menu_dropdown_panel_holo_dark : R.drawable.popup);
		int[] xy = position();
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, xy[0], xy[1]);
	}

	public void updatePopupPosition() {
		if (mWindow.isShowing()) {
			int[] xy = position();
			// Passing -1 for width and height keeps the window's current size and moves only its
			// position; nothing happens while the popup is hidden.
			mWindow.update(xy[0], xy[1], -1, -1);
		}
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	/**
	 * Places the popup under the anchor, or over it when there is no room below, centred on the
	 * anchor within the screen, and points the arrow at the anchor's centre.
	 */
	private int[] position() {
		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		Rect anchor = new Rect(location[0], location[1], location[0] + mAnchor.getWidth(), location[1] + mAnchor.getHeight());
		int screenWidth = mAnchor.getRootView().getWidth();
		int screenHeight = mAnchor.getRootView().getHeight();
		// The up arrow is shown and the down arrow hidden before measuring, so the measured height
		// counts exactly one arrow.
		mArrowUp.setVisibility(View.VISIBLE);
		mArrowDown.setVisibility(View.GONE);
		mRoot.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.AT_MOST));
		int width = mRoot.getMeasuredWidth();
		int height = mRoot.getMeasuredHeight();
		// The popup goes below when it fits there, or when there is more room below than above.
		// Example: screen height 800, anchor top 600, bottom 650, popup height 300: 950 exceeds
		// 800 and 600 is not less than 150, so it goes above, at y = 300.
		boolean below = anchor.bottom + height <= screenHeight || anchor.top < screenHeight - anchor.bottom;
		mArrowUp.setVisibility(below ? View.VISIBLE : View.GONE);
		mArrowDown.setVisibility(below ? View.GONE : View.VISIBLE);
		// The popup is centred on the anchor, then clamped into the screen. Example: screen width
		// 480, anchor centre 450, width 200: 350 is clamped to 280.
		int x = Math.max(0, Math.min(anchor.centerX() - width / 2, screenWidth - width));
		int y = below ? anchor.bottom : Math.max(0, anchor.top - height);
		ImageView arrow = below ? mArrowUp : mArrowDown;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) arrow.getLayoutParams();
		// This aligns the arrow's centre with the anchor's centre, measured from the popup's left
		// edge. Continuing the example with a 20-pixel arrow: 450 - 280 - 10 = 160.
		params.leftMargin = Math.max(0, anchor.centerX() - x - arrow.getDrawable().getIntrinsicWidth() / 2);
		arrow.setLayoutParams(params);
		return new int[] { x, y };
	}
}
