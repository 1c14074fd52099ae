package com.zallelix.goggbridge.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.zallelix.goggbridge.AppResource;

/**
 * 
 * The ImageGalleryView is a Gallery with a limited fling speed and optional
 * alignment of its items to the left or right side of the container.
 */
public class ImageGalleryView extends Gallery {

    private boolean mFlingAllow ;
    private float modifiedVelocityX ;
    private boolean mAutoScrollEnabled; 
    
    private int mItemWidth = 0;
    private int mSpacing = 0;
    /**
     * Constructor.
     * 
     * @param context The context.
     */
	public ImageGalleryView(Context context) {
	    super(context);
	    // Fling speed is fixed here from the screen width, e.g. 1.7 * 480 = 816 px/s.
	    modifiedVelocityX =  (float)(1.7 *AppResource.getInstance().getWidth()) ;
	    setSpacing(0);
    }
	
	/**
	 * Constructor.
	 * 
	 * @param context The context.
	 * @param attrs Attributes from xml file.
	 */
	public ImageGalleryView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    modifiedVelocityX =  (float)(1.7* AppResource.getInstance().getWidth()) ;
	    setSpacing(0);
    }

    public  void setFlingAllow(boolean flingEnabled) {
    	mFlingAllow = flingEnabled;
    }
    
    @Override
	public boolean onTouchEvent (MotionEvent event) {
		// Any user touch stops auto scrolling until setIsAutoScrollEnabled(true) is called again.
		mAutoScrollEnabled = false; // turn off auto scroll if touch action
		return super.onTouchEvent(event);
	}

    @Override
    public boolean onTrackballEvent(MotionEvent event){
        mAutoScrollEnabled = false;
        return super.onTrackballEvent(event);
    }
    
    public boolean isAutoScrollEnabled() {
		return mAutoScrollEnabled;
	}

	public void setIsAutoScrollEnabled(boolean isEnabled) {
		this.mAutoScrollEnabled = isEnabled;
	}

	/* (non-Javadoc)
	 * @see android.widget.Gallery#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = true;
        if (mFlingAllow) {
            result = super.onFling(e1, e2, velocityX, velocityY);
        }else{
            // When flinging is not allowed, every fling uses the same fixed speed (1.7 times the
            // screen width) in the gesture's direction, so one swipe moves a bounded distance
            // however hard the user flings.
            float thrust = (velocityX < 0f) ? - modifiedVelocityX : modifiedVelocityX;
            // On the second item or the second-to-last item the thrust drops to 1, which barely
            // moves the gallery; this keeps a swipe there from carrying past the outer items.
            if (  getSelectedItemPosition() == 1 || (getAdapter() != null && getSelectedItemPosition() == getAdapter().getCount() - 2) ) {
                thrust = (velocityX < 0f)? - 1.0f : 1.0f ;
            }
            super.onFling(e1, e2, thrust, velocityY);
        }
        // Always returns true when flinging is limited, so the fling counts as consumed whatever
        // super.onFling reported.
        return result;
    }

	/**
	 * Aligns the gallery item to the right of the container while there is a spacer
	 */
	public void alignGalleryToRight(int width, int spacing) {
		alignToSide(width, spacing, false);
	}

	/**
	 * Aligns the gallery item to the left of the container while there is a spacer
	 */
	public void alignGalleryToLeft(int width, int spacing) {
		alignToSide(width, spacing, true);
	}
	
	private void alignToSide(int width, int spacing, boolean toLeft) {
		// Does nothing until an item width is known; the first positive width and spacing are
		// kept, and later arguments are ignored.
		if (width <= 0 && mItemWidth <= 0) return;
		if (mItemWidth <= 0) mItemWidth = width;
		if (mSpacing <= 0) mSpacing = spacing;
		
		// need to determine empty items first
		// (empty) blank items are used to distinguish between selected item and non-selected items.
		// empty items have zero width and uses spacing to display gap
		int displaywidth = AppResource.getInstance().getWidth();
		// item >= screenWidth, spacer will be on both side so need to divide both spacers
		// need to center non-spacer
		int marginLeft = 0;
		if (displaywidth <= mItemWidth) {
			// Item at least as wide as the screen, e.g. 480/2 - 600/2 - 10 = -70, a negative value
			// that widens the gallery instead.
			marginLeft = displaywidth/2 - mItemWidth/2 - mSpacing;
		} else {
			// item < screenWidth, spacer items only on left or right - double spacing on one side
			// need to center non-spacer
			marginLeft = displaywidth - mItemWidth - 2*mSpacing;
		}
		
		MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
		int left = toLeft ? -marginLeft : 0;
		int right = toLeft ? 0 : -marginLeft;
		// Both margins are compared, so a change on either side is applied. Nothing
		// here requests a new layout, so the new margins show on the next layout pass.
		if (params.leftMargin != left || params.rightMargin != right) {
			params.setMargins(left, params.topMargin, right, params.bottomMargin);
		}
	}
}
