/*
 * Lays out a ButtonRowBlock's settings as a horizontal row of image buttons, one for each setting
 * whose image loads, scaled to the block's height. Each button's view id is the index of its
 * setting, and the shared click listener uses that id to send "tap" to the setting. Spacing is
 * either the block's fixed value or, when that value is negative, an even share of the screen
 * width left over after margins and images.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.ButtonRowBlock;
import com.zallelix.goggbridge.models.other.settings.ButtonRowSetting;
import com.zallelix.goggbridge.models.other.settings.Setting;
import com.zallelix.goggbridge.util.AppImage;
import com.zallelix.goggbridge.util.Util;

import java.util.LinkedList;
import java.util.List;

public class ButtonRowController extends BlockViewController{
	
	/**
	 * Set by getViewLayout and used by the click listener, which can only fire on buttons created
	 * there.
	 */
	AppViewControllerActivity context;
	ButtonRowBlock block;
	
	public ButtonRowController(Block block) {
		super(block);
		this.block = (ButtonRowBlock) block;
	}
	
	@Override
	public Class getBlockClass() {
		return ButtonRowBlock.class;
	}

	@Override
	public View getViewLayout(AppViewControllerActivity context) {
		
		this.context = context;
		LinearLayout pageView = null; 
		
		List<Setting> settings = block.getSettings();
		ButtonRowSetting buttonSetting;
		ImageButton button;
		
		boolean isFirst;
		
		int sumWidth = 0;
		
		LinkedList<ImageButton> imageButtons = new LinkedList<ImageButton>();
		
		int numButtons  = 0;
		// The index advances for every setting, including ones whose image fails to load, so
		// button ids stay equal to positions in block.getSettings().
		int settingIndex = -1;
		for(Setting setting : settings){
			settingIndex++;
			buttonSetting = (ButtonRowSetting) setting;
			
			Bitmap image = AppImage.getImageWithPath(buttonSetting.getImage());
			if(image!=null){
				image = getBitmapScaled(image);
				sumWidth += image.getWidth();
				
				// The row is created only once an image loads; if none loads, getViewLayout
				// returns null.
				if(pageView == null){
					pageView = new LinearLayout(context);
				}
				
				StateListDrawable d = AppImage.getStateListDrawable(context, image, buttonSetting.getImage());
				
				button = new ImageButton(context);
				button.setBackgroundDrawable(null);
				button.setImageDrawable(d);
				
				//Set ID (used for click listener)
				button.setId(settingIndex);
				numButtons++;
				
				//Add click listener
				button.setOnClickListener(onClickListener);
				
				//remove any padding
				button.setPadding(0, 0, 0, 0);
				
				imageButtons.add(button);
			}
		}
		
		if(pageView!=null){
			
			int buttonPadding = 0;
			
			// Even spacing: the leftover width is split into numButtons+1 gaps. Example: a screen
			// width of 720, a horizontal margin of 10 and images totalling 500 leave
			// 720-20-500=200, and three buttons give 200/4=50. The first button gets 50 on both
			// sides and the others 50 on the right, making four gaps of 50. An overfull row clamps
			// the padding to 0.
			if(block.getButtonSpacing()<0){
				int totalWidth = AppResource.getInstance().getWidth();
				totalWidth = totalWidth - block.getHorizontalMargin()*2;
				totalWidth -= sumWidth;
				
				buttonPadding = totalWidth/(numButtons+1);
				
				buttonPadding = Math.max(buttonPadding, 0);
				
				isFirst = true;
				for(ImageButton imageButton : imageButtons){
					if (isFirst){
						isFirst = false;
						//add padding on both the left and the right
						imageButton.setPadding(buttonPadding, 0, buttonPadding, 0);
					}else{
						//set padding to right
						imageButton.setPadding(0, 0, buttonPadding, 0);
					}
					
					pageView.addView(imageButton);
				}
				
			}else{
				int counter = 0;
				int total = imageButtons.size();
				for(ImageButton imageButton : imageButtons){
					
					counter++;
					
					// Fixed spacing goes to the right of every button but the last, so it only
					// appears between buttons.
					if(counter!=total){
					//set padding to right
					imageButton.setPadding(0, 0, block.getButtonSpacing(), 0);
					}else{
						imageButton.setPadding(0, 0, 0, 0);
					}
					pageView.addView(imageButton);
				}
			}
			
			pageView.setOrientation(LinearLayout.HORIZONTAL);
			
			pageView.setPadding(block.getHorizontalMargin(), block.getVerticalMargin(), block.getHorizontalMargin(), block.getVerticalMargin());
			
			pageView.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
			
			//add background image
 			setLayoutBackground(context, pageView, block);
		}		
		
        return pageView;
	}

	@Override
	public void refreshView() {
		
	}
	
	private Bitmap getBitmapScaled(Bitmap original){
		
		Bitmap copyOrScaled;
		
		// Images taller than the block are scaled down to its height, keeping their aspect ratio;
		// a block height of 0 uses the default height instead. Example: a 200x100 image with a
		// block height of 50 gives a scale of 0.5 and a 100x50 bitmap. Otherwise an unscaled
		// ARGB_8888 copy is returned.
		if (block.getHeight() < original.getHeight()) {
			int setHeight = 0;
			if (block.getHeight() == 0) {
				setHeight = block.getDefaultHeight();
			} else {
				setHeight = block.getHeight();
			}
			float scale = (float) setHeight / original.getHeight();
			int scaledWidth = (int) (original.getWidth() * scale);

			copyOrScaled = Bitmap.createScaledBitmap(original, scaledWidth, setHeight, false);
		} else {
			copyOrScaled = original.copy(Bitmap.Config.ARGB_8888, false);
		}
		return copyOrScaled;
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(block.vibrateOnSelect()){
				Util.vibrate(context);
			}
			
			//Send the tap to the selected setting
			Setting setting = (Setting) block.getSettings().get(v.getId());
			setting.handleEvent(context, "tap", v);
		}
	};

}
