/*
 * Wraps an ImageButton in a FrameLayout to show a button block, with an optional rounded border
 * drawn over it, and turns touches into the block's "buttonDown" and "buttonUp" events.
 * getViewLayout must run before refreshView, because refreshView loads the up and down images into
 * the button that getViewLayout created. A plain button fires "buttonDown" on press and "buttonUp"
 * on release. A toggling button ignores presses, flips mToggleState on each release, swaps the
 * shown image and fires the event that matches the new state.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.ButtonBlock;
import com.zallelix.goggbridge.util.AppImage;

public class ButtonController extends BlockViewController {

    private static final String CLASS_TAG = ButtonController.class.getSimpleName();

    protected ImageButton mButton;

    protected Bitmap mUpImage;
    protected Bitmap mDownImage;

    /**
     * Toggle state of a toggling button; true means the down image is shown. refreshView resets it
     * to false, so every refresh returns the button to its up state.
     */
    protected boolean mToggleState;

    public ButtonController(Block block) {
        super(block);
    }

    @Override
    public ButtonBlock getBlock() {
        return (ButtonBlock) super.getBlock();
    }

    @Override
    public View getViewLayout(AppViewControllerActivity context) {
        mButton = new ImageButton(context);
        mButton.setBackgroundDrawable(null);
        mButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Toggling buttons do nothing on press; their whole transition happens on
                        // release.
                        if (!getBlock().toggles()) {
                            if (getBlock().handlesEvent("buttonDown")) {
                                getBlock().handleEvent(mContext, "buttonDown", v);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Example: after refreshView the state is false, so the first release
                        // flips it to true, shows mDownImage and fires "buttonDown"; the second
                        // release flips it back, shows mUpImage and fires "buttonUp".
                        if (getBlock().toggles()) {
                            mToggleState = !mToggleState;

                            if (mToggleState) {
                                mButton.setImageBitmap(mDownImage);

                                if (getBlock().handlesEvent("buttonDown")) {
                                    getBlock().handleEvent(mContext, "buttonDown", v);
                                }
                            } else {
                                mButton.setImageBitmap(mUpImage);

                                if (getBlock().handlesEvent("buttonUp")) {
                                    getBlock().handleEvent(mContext, "buttonUp", v);
                                }
                            }
                        } else {
                            if (getBlock().handlesEvent("buttonUp")) {
                                getBlock().handleEvent(mContext, "buttonUp", v);
                            }
                        }
                        break;
                    // Handled the same way as ACTION_UP.
                    case MotionEvent.ACTION_POINTER_UP:
                        if (getBlock().toggles()) {
                            mToggleState = !mToggleState;

                            if (mToggleState) {
                                mButton.setImageBitmap(mDownImage);

                                if (getBlock().handlesEvent("buttonDown")) {
                                    getBlock().handleEvent(mContext, "buttonDown", v);
                                }
                            } else {
                                mButton.setImageBitmap(mUpImage);

                                if (getBlock().handlesEvent("buttonUp")) {
                                    getBlock().handleEvent(mContext, "buttonUp", v);
                                }
                            }
                        } else {
                            if (getBlock().handlesEvent("buttonUp")) {
                                getBlock().handleEvent(mContext, "buttonUp", v);
                            }
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the ImageButton's own touch
                // handling still runs and its pressed state can drive the state-list drawable that
                // refreshView sets on non-toggling buttons.
                return false;
            }
        });

        FrameLayout layout = new FrameLayout(context);
        layout.addView(mButton);

        setLayoutBackground(context, layout, block);
        
        //Draw the border if need be, otherwise, don't
        if( getBlock().getBorderWidth() > 0 ) {
        	GradientDrawable mBackground = new GradientDrawable();
        	mBackground.setShape(GradientDrawable.RECTANGLE);
        	mBackground.setStroke(getBlock().getBorderWidth(), getBlock().getBorderColor());
        	mBackground.setCornerRadius(getBlock().getCornerRadius());
        	mBackground.setColor(Color.TRANSPARENT);
	        //Set the stroke
	        View view = new View(context);
	        view.setBackgroundDrawable(mBackground);
	        
	        layout.addView(view);
        }
        return layout;
    }

    @Override
    public void refreshView() {

        // Resetting here keeps mToggleState in step with the up image set below.
        mToggleState = false;

        mUpImage = null;
        mDownImage = null;

        ButtonBlock block = getBlock(); // block model

        String upImg = block.getUpImage();
        if (!TextUtils.isEmpty(upImg)) {
            mUpImage = AppImage.getImageWithPath(upImg);

            String downImg = block.getDownImage();
            // Non-toggling buttons get a state-list drawable built from the up bitmap and the down
            // path, falling back to the up path when no down image is set, so the view's own
            // pressed state shows the press image.
            if (!block.toggles()) {
                mButton.setImageDrawable(AppImage.getStateListDrawable(mContext, mUpImage, TextUtils.isEmpty(downImg) ? upImg : downImg));
            } else {
                // Toggling buttons keep both bitmaps for the touch listener to swap; without a
                // down image both states show the up image.
                if (!TextUtils.isEmpty(downImg)) {
                    mDownImage = AppImage.getImageWithPath(downImg);
                } else {
                    mDownImage = AppImage.getImageWithPath(upImg);
                }
                mButton.setImageBitmap(mUpImage);
            }
        } else {
            // With no up image, the button's image is left as it was and both bitmaps stay null.
            LogMgr.warn(CLASS_TAG, "Up Image should never be empty");
            // constraint is that there should always be a valid upImg
        }
    }
}
