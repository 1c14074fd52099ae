/*
 * Adds an in-place fullscreen toggle to an embedded video. Checking the toggle detaches the
 * video's root frame from its parent and makes it the activity's content; unchecking puts it back
 * at the same child index. Leaving fullscreen reuses the parent and index captured on entering, so
 * it depends on a prior entry. When the block gives a fullscreen height, the frame is wrapped in a
 * vertical layout with a weighted filler, built once and reused. Entering forces landscape, and
 * leaving restores the earlier requested orientation.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.content.pm.ActivityInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.VideoBlock;
import com.zallelix.goggbridge.models.blocks.VideoEmbeddedBlock;

public class VideoEmbeddedController extends VideoController {
	/**
	 * The parent and child position are saved on entering fullscreen so the frame can be
	 * reinserted at the same place on exit.
	 */
	private ViewGroup viewParent;
	private int videoIndexInParent;
	/**
	 * Written only when entering fullscreen from a non-landscape orientation.
	 */
	private int previousOrientation;
	private ToggleButton button;

	public VideoEmbeddedController(Block block) {
		super(block);
	}

	@Override
	protected boolean isEmbeddedVideo() {

		return true;

	}

	@Override
	protected void revertEmbeddedFullScreen() {
		// Unchecking the toggle runs the listener's exit branch, which restores layout, window
		// flags and orientation.
		if (mIsEmbeddedFullScreen && button != null) {
			button.setChecked(false);
		}
	}

	/**
	 * The side image buttons are kept only when they were visible in the layout. They stay hidden
	 * except in fullscreen and are otherwise null, so every use checks for null.
	 */
	private View leftButton;
	private View rightButton;
	private LinearLayout mWrapperFrame;

	@Override
	protected void createControllerView() {
		super.createControllerView();

		// NB:
		// If video block is being used as a layer, don't show the full screen
		// button.
		if (!getBlock().showControlsNone() && !mIsLayer
				&& !((VideoBlock) block).hideMaximizeButton()) {
			// The toggle is wired only when controls are shown, the video is not a layer and the
			// block allows maximizing; otherwise button stays null and revertEmbeddedFullScreen
			// does nothing.
			button = (ToggleButton) mControlLayout
					.findViewById(R.id.video_toggle_fullscreen);
			button.setVisibility(View.VISIBLE);
			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// pause the video
					mVideoView.pause();

					// store the current position.
					mCurrentVidPos = mVideoView.getCurrentPosition();

					if (isChecked) {
						mIsEmbeddedFullScreen = true;
						hideControls();

						if (leftButton != null) {
							leftButton.setVisibility(View.VISIBLE);
						}
						if (rightButton != null) {
							rightButton.setVisibility(View.VISIBLE);
						}

						// A view can have only one parent, so the frame must leave its current
						// parent before it can be added to the wrapper or set as content.
						viewParent = (ViewGroup) mRootFrame.getParent();
						videoIndexInParent = viewParent
								.indexOfChild(mRootFrame);
						viewParent.removeView(mRootFrame);

						if (getBlock().getFullScreenVideoHeight() > 0) {
							// The wrapper and its filler view are built on the first entry only;
							// later entries reuse them, after the exit branch has taken the frame
							// back out.
							if (mWrapperFrame == null) {
								mWrapperFrame = new LinearLayout(mContext);
								mWrapperFrame.setOrientation(LinearLayout.VERTICAL);
								mWrapperFrame
										.setGravity(Gravity.CENTER_HORIZONTAL);

								// Add a view to keep contents centralised
								mWrapperFrame.addView(new View(mContext),
										new LinearLayout.LayoutParams(
												LayoutParams.WRAP_CONTENT,
												0, 1));
							}
							// Inserting at index 0 places the video above the weight-1 filler,
							// which takes the leftover height.
							mWrapperFrame
									.addView(

											mRootFrame,
											0,
											new LinearLayout.LayoutParams(
													LayoutParams.WRAP_CONTENT,
													getBlock()
															.getFullScreenVideoHeight()));

							mRootFrame.getLayoutParams().height = getBlock()
									.getFullScreenVideoHeight();
							mRootFrame.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
							mContext.setContentView(mWrapperFrame);

						} else {
							mContext.setContentView(mRootFrame);
						}

						// The fullscreen window flag is set only when the activity reports a
						// status bar; the exit branch clears it under the same test.
						if (mContext.showStatusBar()) {
							mContext.getWindow().setFlags(
									WindowManager.LayoutParams.FLAG_FULLSCREEN,
									WindowManager.LayoutParams.FLAG_FULLSCREEN);
						}

						// rotate the screen
						if (mContext.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
							// The previous orientation is saved only when a change is actually
							// made.
							previousOrientation = mContext
									.getRequestedOrientation();
							mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}

					} else {
						mIsEmbeddedFullScreen = false;
						hideControls();
						if (leftButton != null) {
							leftButton.setVisibility(View.GONE);
						}
						if (rightButton != null) {
							rightButton.setVisibility(View.GONE);
						}
						if (mContext.showStatusBar()) {
							mContext.getWindow().clearFlags(
									WindowManager.LayoutParams.FLAG_FULLSCREEN);
						}

						// Restore to previous orientation
						if (previousOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
							mContext.setRequestedOrientation(previousOrientation);
						}

						// Remove fullscreen/Height wrapper
						if (getBlock().getFullScreenVideoHeight() > 0) {
							mWrapperFrame.removeView(mRootFrame);
							mRootFrame.getLayoutParams().height = LayoutParams.MATCH_PARENT;
							mRootFrame.getLayoutParams().width = LayoutParams.MATCH_PARENT;
						}

						// put the video back into its original parent
						mContext.restoreRootContentView();
						// Reinserting at the saved index keeps the siblings' original order.
						viewParent.addView(mRootFrame, videoIndexInParent);

					}
				}
			});
		}
	}

	@Override
	protected void initControllerView(View v) {
		super.initControllerView(v);

		// The fullscreen toggle starts invisible; createControllerView shows it only when the
		// fullscreen feature applies.
		mControlLayout.findViewById(R.id.video_toggle_fullscreen)
				.setVisibility(View.INVISIBLE);

		if (!mIsLayer) {

			leftButton = (ImageButton) v.findViewById(R.id.leftimage);
			if (leftButton != null && leftButton.getVisibility() == View.VISIBLE) {
				leftButton.setVisibility(View.GONE);
			} else {
				leftButton = null;
			}
			rightButton = (ImageButton) v.findViewById(R.id.rightimage);
			if (rightButton != null && rightButton.getVisibility() == View.VISIBLE) {
				rightButton.setVisibility(View.GONE);
			} else {
				rightButton = null;
			}
		}

		// A colour of 0 is treated as unset, and the layout keeps its own background.
		int backgroundColor = ((VideoEmbeddedBlock) block)
				.getControlsBackgroundColor();

		View layout = v.findViewById(R.id.media_controller);
		if (layout != null && backgroundColor != 0) {
			layout.setBackgroundColor(backgroundColor);
		}
	}

}
