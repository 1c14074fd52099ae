/*
 * Turns touch gestures into pan and zoom changes on a shared ZoomState. One finger drags the pan
 * position, a second finger switches to pinch zoom, and a quick double tap flips between the
 * minimum and maximum zoom. Pan steps are scaled by the view size. Pinch steps are scaled by the
 * view's diagonal and clamped to the zoom range. setZoomState must be called before touches
 * arrive, since the tap and move branches write to the state.
 */
package com.zallelix.goggbridge.controllers.other;

import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

public class SimpleZoomListener implements View.OnTouchListener 
{
	
	public enum ControlType 
	{
		PAN,    
		ZOOM
	}
	
	/**
	 * Starts as PAN; a second finger down switches to ZOOM, and any non-primary finger lift
	 * switches back.
	 */
	private ControlType mControlType = ControlType.PAN;
	private ZoomState mState;
	private float mZoomMin = 1;
	private float mZoomMax = 5;   /* May need to change since we don't limit the size by size of image */
	private float mX;
	private float mY;
	/**
	 * True when the next double tap should zoom in to the maximum; each double tap flips it.
	 */
	private boolean mZoomOut = true;
	/**
	 * mCount is the tap count within the current 200 ms window, and mFirstTouch is when that
	 * window began; a touch-down more than 200 ms after the start opens a new window with a count
	 * of 1.
	 */
	private int mCount = 0;
	private long mFirstTouch = 0;
	private float oldDist;
	private float newDist; 
    
	public void setZoomState(ZoomState state) {
		mState = state;
	}
	
	public void setControlType(ControlType controlType) {
		mControlType = controlType;
	}
	
    public boolean onTouch(View v, MotionEvent event) {
    	float x = event.getX();
    	float y = event.getY();
        
        // Masking strips the pointer index, so multi-touch POINTER_DOWN and POINTER_UP events
        // match their cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        	case MotionEvent.ACTION_DOWN:
        		mX = x;
        		mY = y;
        		mCount++;
        		
        		// E.g. a down at t=0 opens a window with count 1; a second down at t=150 makes the
        		// count 2 and flips the zoom, while a down at t=250 would open a new window
        		// instead.
        		if (mFirstTouch == 0 || (System.currentTimeMillis() - mFirstTouch) > 200) {
        			mFirstTouch = System.currentTimeMillis();
        			mCount = 1;
        		}
        		
                if (mCount > 1 && (System.currentTimeMillis() - mFirstTouch) < 200) {
                	if (mZoomOut) {
                		mState.setZoom(mZoomMax);
                		mZoomOut = false;
					} else {
                		mState.setZoom(mZoomMin);
						mZoomOut = true;
					}
                	mCount = 0;
                } 
        		break;
        	case MotionEvent.ACTION_MOVE:
        		// Pan
        		float dx = (x - mX) / v.getWidth();
        		float dy = (y - mY) / v.getHeight();
        		
        		// Movement is a fraction of the view size and is subtracted from pan, so dragging
        		// right by half the width lowers panX by 0.5.
        		if (mControlType == ControlType.PAN) {
                	mState.setPanX(mState.getPanX() - dx);
                	mState.setPanY(mState.getPanY() - dy);
        		} else if (mControlType == ControlType.ZOOM) {
        			newDist = spacing(event);
					// The growth in finger spacing is divided by the view diagonal and used as an
					// exponent of 20, so spreading the fingers by a full diagonal multiplies the
					// zoom by 20 and closing them by the same amount divides it by 20.
					float scale = (newDist - oldDist) / FloatMath.sqrt(v.getWidth() * v.getWidth() + v.getHeight() * v.getHeight());
					mState.setZoom(mState.getZoom() * (float)Math.pow(20, scale));   // higher base gives us faster zoom
				
					// keep zoom within limits
					if(mState.getZoom() > mZoomMax) {
						mState.setZoom(mZoomMax);
					} else if (mState.getZoom() < mZoomMin) {
						mState.setZoom(mZoomMin);
					}
					// Stores the new spacing, so the next move applies only the change since this
					// one.
					oldDist = newDist;	   
        		}
        		mX = x;
        		mY = y;
                mState.notifyObservers();
                break;
            case MotionEvent.ACTION_UP:
            	break;
        	case MotionEvent.ACTION_POINTER_DOWN:
        		 // Records the starting two-finger spacing as the baseline for the first zoom
        		 // step.
        		 oldDist = spacing(event);     		 
        		 mControlType = ControlType.ZOOM;
        		 break;
            case MotionEvent.ACTION_POINTER_UP:
            	mControlType = ControlType.PAN;
            	break;
        }
        return true;
    }    
    
    /**
     * Reads pointer index 1, so it needs at least two pointers down.
     */
    private float spacing(MotionEvent event) {
	   float x = event.getX(0) - event.getX(1);
	   float y = event.getY(0) - event.getY(1);
	   return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * A value of 0 leaves the default maximum of 5 in place; any other value replaces it as given.
	 */
	public void setZoomMax(int maximumScale) {
		
		// Zero indicates no change hence use the maximum value only when it is non zero
		if(maximumScale != 0)
			mZoomMax = maximumScale;
	}

}
