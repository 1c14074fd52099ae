package com.zallelix.goggbridge.util;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.zallelix.goggbridge.AppResource;

public class UIAndListeners {
	
	/**
	 * This listener is used in order to give ImageButtons the pressed behavior
	 * seen on ImageButtons in the base Android layouts: it dims the button and
	 * shows the list selector background while pressed.
	 */
	public static View.OnTouchListener imageButtonOnTouchListener = new View.OnTouchListener() {		
		@Override
		public boolean onTouch(View view, MotionEvent event) {

			ImageButton imageButton = (ImageButton)view;
			
			switch(event.getAction()){
				case (MotionEvent.ACTION_DOWN):{
					// Dims the button while pressed; ACTION_UP restores full opacity and a
					// transparent background.
					imageButton.setAlpha(200);
					imageButton.setBackgroundDrawable(AppResource.getInstance().getBaseContext().getResources().getDrawable(android.R.drawable.list_selector_background));
					break;
				}
				// ACTION_CANCEL is not handled, so a cancelled touch leaves the pressed look in
				// place.
				case (MotionEvent.ACTION_UP):{
					imageButton.setAlpha(255);
					imageButton.setBackgroundColor(Color.TRANSPARENT);
					break;
				}
			}
			
			// Returning false lets the view still handle the touch, so click listeners keep
			// firing.
			return false;
		}
	};
	
	/**
	 * This listener is used in order to give ImageButtons the focused behavior
	 * seen on ImageButtons in the base Android layouts: it dims the button and
	 * shows the list selector background while focused.
	 */
	public static View.OnFocusChangeListener imageButtonOnFocusChangeListener = new View.OnFocusChangeListener() {
	  	 public void onFocusChange(View view, boolean hasFocus) {
		    ImageButton imageButton = (ImageButton)view;
		     if(hasFocus){
		    	 imageButton.setAlpha(200);
					imageButton.setBackgroundDrawable(AppResource.getInstance().getBaseContext().getResources().getDrawable(android.R.drawable.list_selector_background));
		    }else{
		    	 // Clears any color filter on losing focus; the focused branch sets none.
		    	 imageButton.setColorFilter(null);
		    	 imageButton.setAlpha(255);
		    	 imageButton.setBackgroundColor(Color.TRANSPARENT);
		    } 		   
	  	}
    };
}
