/*
 * Plays a block's video in a RelativeLayout inflated from mediaplayerlayout, optionally preceded
 * by a pre-roll ad in a RhythmVideoView, and drives a custom control overlay on top of it.
 * getViewLayout builds the views and registers this controller with the activity, then refreshView
 * starts either the ad or the video; the ad listener's onError and onCompletion call
 * refreshView(true) to switch to the video. Local URLs are rewritten to content or raw-resource
 * URIs, and remote ones are resolved in RetrieveUrlTask before reaching the VideoView, whose
 * prepared listener seeks, builds controls and starts playback. mHandler, shared by showControls
 * and hideControls, refreshes progress about once per second and hides the controls after a
 * timeout. Playback position survives pause, resume and quality toggles through mCurrentVidPos.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.managers.HttpManager;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.RhythmAdBlock;
import com.zallelix.goggbridge.models.blocks.VideoBlock;
import com.zallelix.goggbridge.other.VideoTimeTracker;
import com.zallelix.goggbridge.util.AppImage;
import com.zallelix.goggbridge.util.ConnectionChangeReceiver;
import com.zallelix.goggbridge.util.Util;
import com.zallelix.goggbridge.util.VideoPojo;
import com.zallelix.goggbridge.views.AnimatedImageView;
import com.commonsware.cwac.task.AsyncTaskEx;
import com.rhythmnewmedia.sdk.AdParameters;
import com.rhythmnewmedia.sdk.video.RhythmVideoView;
import com.rhythmnewmedia.sdk.video.VideoEventListener;

import java.util.Formatter;
import java.util.Locale;

/**
 * Subclasses can override getIsAudioMimeType, isEmbeddedVideo, revertEmbeddedFullScreen and
 * getMediaControllerLayoutId to change behaviour; here they return plain defaults and
 * revertEmbeddedFullScreen does nothing.
 */
public class VideoController extends BlockViewController {

	/**
	 * Message codes for mHandler: FADE_OUT hides the controls, and SHOW_PROGRESS refreshes the
	 * progress bar and reschedules itself while the controls are shown and the video plays.
	 */
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;
	protected static String CLASS_TAG = VideoController.class.getSimpleName();
	/**
	 * playVideo appends the file name, with its extension removed, to this prefix to form a raw
	 * resource URI.
	 */
	private static final String LOCAL_VIDEO_PATH = "android.resource://com.zallelix.goggbridge/raw/";
	/**
	 * Matched case-insensitively as a substring of the MIME type returned by the redirect lookup
	 * in RetrieveUrlTask.
	 */
	private static final String CONTENT_TYPE_AUDIO = "audio";
	protected VideoView mVideoView;
	protected RhythmVideoView mRhythmVideoView;
	protected ViewGroup mControlLayout;
	/**
	 * Set in the constructor when the block has an ad app id and cleared once refreshView starts
	 * the ad; while it is true, onResume does not restart the video.
	 */
	private boolean mShouldRunRhythmPreRoll;
	private boolean mIsShowingControl;
	private ProgressBar mProgress;
	private TextView mEndTime, mCurrentTime;
	protected boolean mIsBackPressed;
	private boolean mIsPaused;
	protected boolean mIsLayer;
	protected RelativeLayout mRootFrame;
	/**
	 * Holds whichever of the two progress view ids initControllerView picked, the plain bar or the
	 * seek bar.
	 */
	protected int mProgressId;
	protected AnimatedImageView mDefaultLoader;
	/**
	 * Set by stopVideo so that a late onPrepared does not start playback and a late onError shows
	 * no dialog; refreshView and onResume clear it when playback is requested again.
	 */
	private boolean mIsLayerStopped;
	/**
	 * Playback position in milliseconds, saved on pause and on quality toggle and re-applied in
	 * onPrepared and onResume; 0 means start from the beginning.
	 */
	protected int mCurrentVidPos;
	private String mUrl;
	/**
	 * Makes the next doPauseResume restart playback through onResume instead of toggling pause on
	 * a failed player.
	 */
	private boolean mHadVideoError;
	/**
	 * Taps on the root frame are ignored until the video has been prepared at least once.
	 */
	private boolean mVideoPrepared;
	/**
	 * Layer added while the video loads; when null, embedded videos use mDefaultLoader instead.
	 */
	private String mLoadingLayerId;
	/**
	 * Milliseconds the controls stay visible before FADE_OUT hides them.
	 */
	protected static int sDefaultTimeout = 4000;
	private ImageButton mRewButton, mFfwdButton, mPauseButton, mLeftImageButton,
			mRightImageButton;
	/**
	 * True while the user drags the seek bar; setProgress and the SHOW_PROGRESS loop then stop
	 * updating so the thumb is not moved under the finger.
	 */
	private boolean mDragging;

	/**
	 * Compared against the scan code in onKeyUp when an event arrives with key code 0.
	 */
	public final static int KEY_PLAY = 207;
	public final static int KEY_NEXTSONG = 163;
	public final static int KEY_PREVIOUSSONG = 165;
	public final static int KEY_PAUSE = 119;// 0x77

	/**
	 * Lets the back-key cancel path in onKeyUp run once; every later back release returns false.
	 */
	private boolean handledGoingBackToPrevious;

	/**
	 * When true the controls stay up: hideControls does nothing and showControls schedules no
	 * FADE_OUT. Set from getIsAudioMimeType in playVideo, or from the resolved MIME type in
	 * RetrieveUrlTask.
	 */
	private boolean mIsAudioMimeType;
	protected boolean mIsEmbeddedFullScreen;
	private StringBuilder mFormatBuilder;
	private Formatter mFormatter;

	// For user preference/toggle video button
	private Boolean mVideoQualityPreferenceHigh;
	/**
	 * Started and paused together with the VideoView; its seconds viewed are sent with the end,
	 * error and cancel tracking calls.
	 */
	private VideoTimeTracker mTimeTracker;

	/**
	 * The pre-roll flag and loading layer id are read once here from the block; the ad app id is
	 * read again in getViewLayout and refreshView.
	 */
	public VideoController(Block block) {
		super(block);
		VideoBlock vidBlock = getBlock();
		if (vidBlock.getRhythmAppId() != null)
			mShouldRunRhythmPreRoll = true;
		mLoadingLayerId = vidBlock.getLoadingLayer();

		mTimeTracker = new VideoTimeTracker();
	}

	@Override
	public VideoBlock getBlock() {
		return (VideoBlock) block;
	}

	/**
	 * Returns null and shows an error dialog instead when the URL is not a local file and there is
	 * no internet connection. On success, createVideoView must run after mRootFrame is inflated,
	 * since it looks the VideoView up inside it.
	 */
	@Override
	public View getViewLayout(final AppViewControllerActivity context) {
		context.setVideoController(this);

		ViewGroup returnView = null;
		String videoUrl = getVideoUrl();
		// A local file URL plays without a network; any other URL, including an empty one, needs
		// an internet connection to proceed.
		if ((TextUtils.isEmpty(videoUrl) == false && Util
				.isLocalFileURL(videoUrl)) || Util.hasInternetConnection()) {
			context.addCallbackController(this);
			// root view tap listener, used to show or hide the controller on tap.
			final GestureDetector gestureDetector = new GestureDetector(
					context, new GestureDetector.SimpleOnGestureListener() {
						@Override
						public boolean onSingleTapUp(MotionEvent e) {
							if (mVideoPrepared) {
								if (mIsLayer == true
										|| mContext.removeAllLayers() == false) {
									if (mIsShowingControl) {
										hideControls();
									} else {
										showControls();
									}
								}
							}
							return true;
						}
					});

			mRootFrame = (RelativeLayout) LayoutInflater.from(context).inflate(
					R.layout.mediaplayerlayout, null);
			setLayoutBackground(context, mRootFrame, block);

			// Returning true consumes every touch so the gesture detector receives the whole
			// down-up sequence it needs to detect a single tap.
			mRootFrame.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					gestureDetector.onTouchEvent(event);
					return true;
				}
			});

			createVideoView();
			if (getBlock().getRhythmAppId() != null) {
				// the pre-roll ad is shown first, the video stays hidden
				mVideoView.setVisibility(View.GONE);
				AdParameters.setAppId(getBlock().getRhythmAppId());

				// test ads only on ad hoc builds
				if (AppResource.getInstance().isAdHocBuild()
						&& AppResource.getInstance().getApp().isRequestTestAds())
					AdParameters.setTestMode(true);

				createRhythmVideoView();
			}

			// view that is needed by the iris wrapper
			if (AppResource.getInstance().getApp().isIris())
				context.setIrisVideoView(mVideoView);

			// Embedded videos get a full-size black loading image over the player, hidden again in
			// onPrepared, and the root frame is wrapped in a FrameLayout before being returned.
			if (isEmbeddedVideo()) {
				mDefaultLoader = new AnimatedImageView(context);
				mDefaultLoader.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						RelativeLayout.LayoutParams.FILL_PARENT));
				mDefaultLoader.setImageResource(R.drawable.loadingimage);
				mDefaultLoader.setBackgroundColor(Color.BLACK);
				mDefaultLoader.setScaleType(ImageView.ScaleType.CENTER);
				mRootFrame.addView(mDefaultLoader);

				FrameLayout viewWrapper = new FrameLayout(context);
				viewWrapper.addView(mRootFrame);
				returnView = viewWrapper;
			} else {
				returnView = mRootFrame;
			}

		} else {
			// Pressing OK logs the error with seconds viewed, then fires "playbackFailure"
			// followed by "done" on the block.
			AlertDialog alert = new AlertDialog.Builder(context)
					.setTitle(R.string.media_error_title)
					.setMessage(R.string.media_error_msg)
					.setNegativeButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									TrackingMgr.getInstance().logVideoError(
											mUrl,
											getBlock().getReportingValue(),
											mTimeTracker.getSecondsViewed());
									boolean isHandled = block.handleEvent(
											context, "playbackFailure", null);
									if (block != null) {
										isHandled = block.handleEvent(context,
												"done", null);
									}
									// isHandled holds only the result of the "done" event, so the
									// debug message follows an unhandled "done" on ad hoc builds.
									if (!isHandled
											&& AppResource.getInstance()
													.isAdHocBuild()) {
										LogMgr.debug(CLASS_TAG,
												"Video ended but no Event occured.");
									}
								}
							}).setCancelable(false).create();
			context.showDialog(123456, alert);
		}
		return returnView;
	}

	/**
	 * With ignoreAd true the ad is hidden and the video shown by moving the ad below the video in
	 * the RelativeLayout; then, unless the pre-roll path is taken, the video is loaded from
	 * position 0 when not paused.
	 */
	public void refreshView(boolean ignoreAd) {
		// Ad is done or skipped: hide it and show the video.
		if (ignoreAd && mRhythmVideoView != null) {
			((RelativeLayout.LayoutParams) mVideoView.getLayoutParams())
					.addRule(RelativeLayout.BELOW, 0);
			((RelativeLayout.LayoutParams) mRhythmVideoView.getLayoutParams())
					.addRule(RelativeLayout.BELOW, R.id.mediaplayer_es);
			mRhythmVideoView.setVisibility(View.INVISIBLE);
			mVideoView.setVisibility(View.VISIBLE);
		}
		// Resetting the position makes onPrepared start from the beginning; the quality toggle
		// listener restores its saved position after this call.
		mCurrentVidPos = 0;
		// With an ad app id, every refreshView(false), including the no-argument refreshView,
		// plays the pre-roll again before the video.
		if (ignoreAd == false && getBlock().getRhythmAppId() != null) {
			mShouldRunRhythmPreRoll = false;

			// a fresh ad view is needed for each ad playback
			createRhythmVideoView();
			((RelativeLayout.LayoutParams) mRhythmVideoView.getLayoutParams())
					.addRule(RelativeLayout.BELOW, 0);
			((RelativeLayout.LayoutParams) mVideoView.getLayoutParams())
					.addRule(RelativeLayout.BELOW, R.id.mediaplayer_rhythm);
			mVideoView.setVisibility(View.INVISIBLE);
			mRhythmVideoView.setVisibility(View.VISIBLE);
			mRhythmVideoView.playVideoAd();
		} else {
			// While paused nothing is loaded; onResume later calls refreshView(true) if no
			// position was saved.
			if (!mIsPaused) {
				if (mVideoView != null
						&& mVideoView.getVisibility() == View.VISIBLE) {
					// The loading indicator is shown only when the video view is visible, that is,
					// not while the ad covers it.
					if (mLoadingLayerId != null)
						mContext.addLayer(mLoadingLayerId);
					else if (isEmbeddedVideo())
						mDefaultLoader.setVisibility(View.VISIBLE);
				}
				mIsLayerStopped = false;
				String videoUrl = getVideoUrl();
				playVideo(videoUrl);
				TrackingMgr.getInstance().logVideoStart(videoUrl,
						getBlock().getReportingValue());
			}
		}
	}

	@Override
	public void refreshView() {
		refreshView(false);
	}

	/**
	 * Also caches the URL in mUrl, which the error, end and failure tracking calls read later.
	 */
	private String getVideoUrl() {
		mUrl = getBlock().getVideoUrl();
		return mUrl;
	}

	/**
	 * The flag is set before stopping so that listeners firing afterwards see playback as
	 * deliberately stopped.
	 */
	public void stopVideo() {
		mIsLayerStopped = true;
		if (mVideoView != null && mVideoView.isPlaying()) {
			mVideoView.stopPlayback();
		}
	}

	public void setIsLayer(boolean isLayer) {
		mIsLayer = isLayer;
	}

	/**
	 * The position is read again after pause() so the value kept is the one at the moment playback
	 * actually stopped.
	 */
	@Override
	public void onPause() {
		mIsPaused = true;
		if (mVideoView != null) {
			mCurrentVidPos = mVideoView.getCurrentPosition();
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
				mTimeTracker.pause();
				mCurrentVidPos = mVideoView.getCurrentPosition();
			}
		}
		if (mRhythmVideoView != null
				&& mRhythmVideoView.getVisibility() == View.VISIBLE)
			mRhythmVideoView.pause();
		hideControls();
	}

	/**
	 * A visible ad is resumed and mIsPaused cleared, which skips the video branch below in the
	 * same call. The video restarts only when no pre-roll is pending and the view is paused,
	 * visible and not playing: a saved position greater than 0 is seeked to, otherwise
	 * refreshView(true) reloads from the start.
	 */
	@Override
	public void onResume() {
		if (mRhythmVideoView != null
				&& mRhythmVideoView.getVisibility() == View.VISIBLE) {
			mRhythmVideoView.resume();
			mIsPaused = false;
		}

		if (mShouldRunRhythmPreRoll == false && mVideoView != null
				&& mIsPaused && mVideoView.getVisibility() == View.VISIBLE
				&& !mVideoView.isPlaying()) {
			mIsPaused = false;
			mIsLayerStopped = false;
			if (mCurrentVidPos > 0) {
				if (mCurrentVidPos != mVideoView.getCurrentPosition())
					mVideoView.seekTo(mCurrentVidPos);
				// Loading indicators are cleared here only if the seek left the view already
				// playing.
				if (mVideoView.isPlaying()) {
					mContext.removeLayer(mLoadingLayerId);
					if (isEmbeddedVideo())
						mDefaultLoader.setVisibility(View.GONE);
				}
			} else
				refreshView(true);
		}
	}

	protected boolean getIsAudioMimeType() {
		return false;
	}

	/**
	 * Any existing view with the ad id is removed first, so the root frame holds one ad view at a
	 * time and each ad playback gets a fresh one. A served ad is logged on playbackStarted, and
	 * both an ad error and ad completion fall through to the video.
	 */
	protected void createRhythmVideoView() {
		mRootFrame.removeView(mRootFrame
				.findViewById(R.id.mediaplayer_rhythm));
		mRhythmVideoView = new RhythmVideoView(mContext);
		mRhythmVideoView.setId(R.id.mediaplayer_rhythm);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mRootFrame.addView(mRhythmVideoView, params);

		mRhythmVideoView.setVideoEventListener(new VideoEventListener() {
			public void playbackStopped(RhythmVideoView arg0, boolean arg1,
					int arg2, int arg3) {
			}

			public void playbackStarted(RhythmVideoView arg0, boolean arg1,
					int arg2, int arg3) {
				TrackingMgr.getInstance().logAdRequestServed("rhythm",
						"pre-roll", RhythmAdBlock.getAdReportingTargetting());
			}

			public void onPrepared(RhythmVideoView arg0, int arg1, int arg2) {
			}

			public void onError(RhythmVideoView arg0, int arg1, int arg2,
					int arg3, int arg4) {
				TrackingMgr.getInstance().logAdRequestNoAd("rhythm",
						"pre-roll", RhythmAdBlock.getAdReportingTargetting());
				refreshView(true); // no ad, go on with the video

			}

			public void onCompletion(RhythmVideoView arg0, int arg1, int arg2,
					int arg3) {
				refreshView(true);
			}
		});
	}

	/**
	 * Wires error, completion and prepared listeners onto the VideoView taken from the inflated
	 * layout.
	 */
	protected void createVideoView() {
		mVideoView = (VideoView) mRootFrame.findViewById(R.id.mediaplayer_es);

		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
				mHadVideoError = true;
				if (mVideoView != null && mVideoView.isPlaying()) {
					mVideoView.stopPlayback();
				}
				mTimeTracker.pause();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				if (!mIsLayerStopped) {
					AlertDialog alert = new AlertDialog.Builder(mContext)
							.setTitle(R.string.media_error_title)
							.setMessage(
									"There was an issue playing back the video.")
							.setNegativeButton(R.string.alert_dialog_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();

											// The embedded full-screen view is reverted before the
											// block events run.
											revertEmbeddedFullScreen();
											TrackingMgr
													.getInstance()
													.logVideoError(
															mUrl,
															getBlock()
																	.getReportingValue(),
															mTimeTracker
																	.getSecondsViewed());
											boolean isHandled = block
													.handleEvent(mContext,
															"playbackFailure",
															null);
											if (block != null) {
												isHandled = block
														.handleEvent(mContext,
																"done",
																null);
											}
											if (!isHandled
													&& AppResource
															.getInstance()
															.isAdHocBuild()) {
												LogMgr.info(
														CLASS_TAG,
														"Video ended but no Event occured.");
											}
										}
									}).setCancelable(false).create();
					mContext.showDialog(1234567, alert);
				}
				return true;
			}
		});

		// On completion, logs the end with seconds viewed, leaves embedded full screen, then fires
		// "playbackSuccess" and "done".
		mVideoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer arg0) {
						hideControls();

						TrackingMgr.getInstance().logVideoEnd(
								mUrl,
								getBlock().getReportingValue(),
								mTimeTracker.getSecondsViewed());
						if (mIsEmbeddedFullScreen)
							revertEmbeddedFullScreen();
						block.handleEvent(mContext, "playbackSuccess", null);
						if (block != null)
							block.handleEvent(mContext, "done", null);
					}
				});

		// Does nothing when stopped or paused. Otherwise seeks to a saved position, removes the
		// loader, builds the controls once, resolves the quality preference once, starts playback
		// and the tracker, then shows controls and fires "play".
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer arg0) {

				if (!mIsLayerStopped && !mIsPaused) {
					if (mCurrentVidPos > 0)
						mVideoView.seekTo(mCurrentVidPos);

					if (mLoadingLayerId != null)
						mContext.removeLayer(mLoadingLayerId);
					else if (isEmbeddedVideo())
						mDefaultLoader.setVisibility(View.GONE);
					createControllerView();
					if (!getBlock().showControlsNone()) {
						// The preference comes from the stored "vidquality" value when present,
						// else from the connection speed: a high-speed connection selects high
						// quality.
						if (mVideoQualityPreferenceHigh == null
								&& getBlock()
										.shouldDisplayToggleVideoQualityButton()) {
							String quality = DictMgr.getInstance()
									.getDictValueForKey("vidquality");
							if (quality != null)
								mVideoQualityPreferenceHigh = Util
										.getBool(quality);
							else {
								if (ConnectionChangeReceiver
										.isHighSpeedConnection())
									mVideoQualityPreferenceHigh = true;
								else
									mVideoQualityPreferenceHigh = false;
							}
						}
						// Runs whenever controls are enabled, and also hides both toggle buttons
						// when the preference is still null.
						toggleVideoButton();
					}

					mVideoPrepared = true;

					mVideoView.start();
					mTimeTracker.start();

					// shown with a short delay so the controller view is
					// fully created first
					mVideoView.postDelayed(new Runnable() {
						public void run() {
							showControls();
							block.handleEvent(mContext, "play", null);
						}
					}, 50);
				}
			}
		});

	}

	// Proxies for AppViewControllerActivity Listener:
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Media keys are checked first: events with key code 0 are told apart by scan code and
		// seek only on ACTION_DOWN; the standard media key codes always consume the event. Other
		// keys fall through to the back-key handling below.
		switch (keyCode) {
		case 0:
			// keys without a key code are told apart by their scan code
			int code = event.getScanCode();
			switch (code) {
			case KEY_NEXTSONG:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					fastForwardVideo();
					return true;
				}
				break;

			case KEY_PREVIOUSSONG:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					rewindVideo();
					return true;
				}
				break;
			case KEY_PAUSE:
				if (mVideoView.isPlaying()) {
					doPauseResume();
					return true;
				}
				break;
			case KEY_PLAY:
				if (!mVideoView.isPlaying()) {
					doPauseResume();
					return true;
				}
				break;
			default:
				break;
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			if (mVideoView.isPlaying()) {
				doPauseResume();
			}
			return true;
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				rewindVideo();
			}
			return true;
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				fastForwardVideo();
			}
			return true;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			if (!mVideoView.isPlaying()) {
				doPauseResume();
			}
			return true;
		default:
			break;
		}

		// On back release the steps run in order: hide visible controls, pop a layer in embedded
		// full screen, leave embedded full screen, and only then cancel playback once. A back
		// press on ACTION_DOWN is consumed so only the release acts.
		if (KeyEvent.KEYCODE_BACK == keyCode
				&& event.getAction() == KeyEvent.ACTION_UP) {
			if (mIsShowingControl && !mIsAudioMimeType) {
				hideControls();
				return true;
			}

			if (mIsEmbeddedFullScreen && mContext.removeLastLayer()) {
				return true;
			}

			if (mIsEmbeddedFullScreen) {
				revertEmbeddedFullScreen();
				return true;
			}

			if (!handledGoingBackToPrevious) {
				handledGoingBackToPrevious = true;
			} else
				return false;
			TrackingMgr
					.getInstance()
					.logVideoCancelled(
							((VideoBlock) block).getVideoUrl(),
							((VideoBlock) block).getReportingValue(),
							mTimeTracker.getSecondsViewed());
			// "playbackCancel" is always sent; "done" is sent only while the activity is not
			// finishing, and either one being handled counts.
			boolean isHandled = block.handleEvent(mContext, "playbackCancel",
					null);
			if (mContext != null && !mContext.isFinishing()) {
				if (block.handleEvent(mContext, "done", null)) {
					isHandled = true;
				}
			}
			// When no block event handled the cancel, the current activity is cleared and the
			// activity finished.
			if (!isHandled) {
				AppResource.getInstance().setCurrentActivity(null);
				mContext.finish();
			}
			return isHandled;
		} else if (KeyEvent.KEYCODE_BACK == keyCode
				&& event.getAction() == KeyEvent.ACTION_DOWN)
			return true;
		return false;
	}

	/**
	 * Inflates and attaches the control layout at most once and only when the block allows
	 * controls; onPrepared calls it on every prepare, so later calls do nothing.
	 */
	protected void createControllerView() {
		if (!getBlock().showControlsNone() && mControlLayout == null) {
			LayoutInflater inflator = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mControlLayout = (ViewGroup) inflator.inflate(
					getMediaControllerLayoutId(), null);
			mRootFrame.addView(mControlLayout,
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							RelativeLayout.LayoutParams.FILL_PARENT));

			// Both quality buttons share mToggleVideoListener, wired only when the layout contains
			// the low-quality button.
			if (getBlock().shouldDisplayToggleVideoQualityButton()) {
				View toggleView = mControlLayout
						.findViewById(R.id.video_toggle_lq);
				if (toggleView != null) {
					toggleView.setOnClickListener(mToggleVideoListener);
					toggleView = mControlLayout.findViewById(R.id.video_toggle_hq);
					toggleView.setOnClickListener(mToggleVideoListener);
				}
			}
			initControllerView(mControlLayout);
		}
	}

	protected int getMediaControllerLayoutId() {
		return R.layout.video_controller_layout;
	}

	/**
	 * Playback is only started when the video view is visible, so nothing loads while the ad
	 * covers it. Any current playback is stopped first and the audio flag refreshed from
	 * getIsAudioMimeType.
	 */
	private void playVideo(String path) {
		if (mVideoView == null)
			return;
		if (mVideoView.getVisibility() == View.VISIBLE) {
			if (mVideoView.isPlaying()) {
				mVideoView.stopPlayback();
			}
			mIsAudioMimeType = getIsAudioMimeType();
            if (!TextUtils.isEmpty(path) && Util.isLocalFileURL(path)) {
                // local video content can only be played from a content
                // provider or a raw resource uri
                if (AppResource.getInstance().getApp().usesExpansionFile()) {
                    // With an expansion file, the path is appended to a content provider URI so it
                    // is read from that provider.
                    path = String
                            .format("content://com.zallelix.goggbridge.services.provider.ZipFileContentProvider/%s",
                                    path);
                } else {
                    // videos with a leading folder reference
                    if (path.startsWith("local_data_")) {
                        path = path.replaceFirst("/", "_");
                    }
                    path = LOCAL_VIDEO_PATH
                            + path.substring(0, path.lastIndexOf("."));
                }

                if (LogMgr.isLoggable(Log.DEBUG))
                    LogMgr.debug(CLASS_TAG, "Local Path: " + path);
                mVideoView.setVideoURI(Uri.parse(path));
                if (LogMgr.isLoggable(Log.INFO))
                    LogMgr.info(CLASS_TAG,
                            String.format("Video Local Url requested %s", path));
            } else { // remote path
                // Remote URLs are optionally rewritten by Util.getAkamaiTokenUrl before being
                // resolved.
                if (getBlock().usesAkamai()) {
                    path = Util.getAkamaiTokenUrl(mContext, path);
                }
                if (LogMgr.isLoggable(Log.INFO))
                    LogMgr.info(CLASS_TAG, "Video Url Original: " + path);

                // the redirected url is resolved in a background task
                if (TextUtils.isEmpty(path) == false) {
                    RetrieveUrlTask task = new RetrieveUrlTask();
                    task.execute(path);
                } else {
                    mVideoView.setVideoPath(path);
                    LogMgr.warn(CLASS_TAG, String.format("Url Is empty"));
                }
            }
        }
	}

	/**
	 * Stops the SHOW_PROGRESS loop and hides the layout; "hideControl" is fired only when a layout
	 * exists. Does nothing in audio mode.
	 */
	protected void hideControls() {
		if (mIsShowingControl && !mIsAudioMimeType) {
			mHandler.removeMessages(SHOW_PROGRESS);
			if (mControlLayout != null) {
				mControlLayout.setVisibility(View.GONE);
				block.handleEvent(mContext, "hideControl", null);
			}
			mIsShowingControl = false;
		}
	}

	protected boolean isEmbeddedVideo() {
		return false;
	}

	protected void revertEmbeddedFullScreen() {
	}

	private void showControls() {
		showControls(sDefaultTimeout);
	}

	/**
	 * Refreshes the play state and progress, shows the layout once, and restarts the progress
	 * loop. Any pending FADE_OUT is removed before the new one is queued, so only the latest
	 * timeout counts; the seek bar passes 3600000 ms to keep the controls up while dragging.
	 */
	private void showControls(int sTimeout) {
		if (!getBlock().showControlsNone()) {
			updatePausePlay();
			if (!mIsShowingControl) {
				if (mControlLayout != null) {
					mControlLayout.setVisibility(View.VISIBLE);
					block.handleEvent(mContext, "showControl", null);
				}
				mIsShowingControl = true;
			}
			mHandler.sendEmptyMessage(SHOW_PROGRESS);
			if (!mIsAudioMimeType) {
				Message msg = mHandler.obtainMessage(FADE_OUT);
				mHandler.removeMessages(FADE_OUT);
				mHandler.sendMessageDelayed(msg, sTimeout);
			}
		}
	}

	/**
	 * Volume mode hides the side buttons, pause, fast forward and rewind; play-only mode hides the
	 * same buttons except pause. Side buttons appear only when the block supplies an image, and
	 * tapping one fires "tapLeft" or "tapRight" and hides the controls.
	 */
	protected void initControllerView(View v) {
		boolean showVolume = getBlock().showControlsVolume();
		boolean showPlayOnly = getBlock().showControlsPlayOnly();

		mLeftImageButton = (ImageButton) v.findViewById(R.id.leftimage);
		if (mLeftImageButton != null) {
			if (showVolume || showPlayOnly) {
				mLeftImageButton.setVisibility(View.GONE);
			} else if (mLeftImageButton != null) {
				String image = getBlock().getLeftButtonImage();
				if (image != null) {
					mLeftImageButton.setImageBitmap(AppImage
							.getImageWithPath(image));
					mLeftImageButton
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									getBlock().handleEvent(mContext,
											"tapLeft", v);
									hideControls();
								}
							});
				} else {
					mLeftImageButton.setVisibility(View.GONE);
				}
			}

		}

		mRightImageButton = (ImageButton) v.findViewById(R.id.rightimage);
		if (mRightImageButton != null) {
			if (showVolume || showPlayOnly) {
				mRightImageButton.setVisibility(View.GONE);
			} else if (mRightImageButton != null) {
				String image = getBlock().getRightButtonImage();
				if (image != null) {
					mRightImageButton.setImageBitmap(AppImage
							.getImageWithPath(image));
					mRightImageButton
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									getBlock().handleEvent(mContext,
											"tapRight", v);
									hideControls();
								}
							});
				} else {
					mRightImageButton.setVisibility(View.GONE);
				}
			}

		}

		mPauseButton = (ImageButton) v.findViewById(R.id.pause);
		if (showVolume) {
			mPauseButton.setVisibility(View.GONE);
		} else if (mPauseButton != null) {
			mPauseButton.requestFocus();
			mPauseButton.setOnClickListener(mPauseListener);
		}

		// A custom play image adds a separate play button that also toggles playback;
		// updatePausePlay then swaps the two buttons' visibility.
		if (((VideoBlock) block).getPlayImgResId() > 0) {
			ImageButton view = (ImageButton) v.findViewById(R.id.play);
			if (view != null) {
				view.setOnClickListener(mPauseListener);
				view.setBackgroundResource(((VideoBlock) block)
						.getPlayImgResId());
			}
			if (mPauseButton != null)
				mPauseButton.setImageResource(android.R.drawable.ic_media_pause);
		}

		mFfwdButton = (ImageButton) v.findViewById(R.id.ffwd);
		if (showVolume || showPlayOnly) {
			mFfwdButton.setVisibility(View.GONE);
		} else if (mFfwdButton != null) {
			mFfwdButton.setOnClickListener(mFfwdListener);
		}

		mRewButton = (ImageButton) v.findViewById(R.id.rew);
		if (mRewButton != null) {
			if (showVolume || showPlayOnly) {
				mRewButton.setVisibility(View.GONE);
			} else if (mRewButton != null) {
				mRewButton.setOnClickListener(mRewListener);
			}
		}

		// A hidden scrubber selects the plain progress bar, which cannot seek; otherwise the seek
		// bar is used and gets mSeekListener.
		mProgressId = ((VideoBlock) block).hideProgressBarScrubber() ? R.id.mediacontroller_progressbar
				: R.id.mediacontroller_seekbar;
		mProgress = (ProgressBar) v.findViewById(mProgressId);
		if (mProgress != null) {
			mProgress.setVisibility(View.VISIBLE);
			if (mProgress instanceof SeekBar) {
				SeekBar seeker = (SeekBar) mProgress;
				seeker.setOnSeekBarChangeListener(mSeekListener);
			}
			// Progress is kept on a 0 to 1000 scale, which setProgress and the seek listener
			// convert to and from milliseconds.
			mProgress.setMax(1000);

			VideoBlock block = (VideoBlock) this.block;
			int backgroundColor = block.getProgressBGColor();
			int progressColor = block.getProgressColor();
			// Change style if required
			if (progressColor != 0) {
				mProgress.setProgressDrawable(mContext.getResources()
						.getDrawable(R.drawable.audioplayer_progress));
				GradientDrawable gd = (GradientDrawable) ((LayerDrawable) mProgress
						.getProgressDrawable())
						.findDrawableByLayerId(android.R.id.background);
				gd.setColor(backgroundColor);
				ScaleDrawable sd = (ScaleDrawable) ((LayerDrawable) mProgress
						.getProgressDrawable())
						.findDrawableByLayerId(android.R.id.progress);
				GradientDrawable gd1 = (GradientDrawable) sd.getDrawable();
				gd1.setColor(progressColor);
			}
		}

		mEndTime = (TextView) v.findViewById(R.id.time);
		mCurrentTime = (TextView) v.findViewById(R.id.time_current);
		mFormatBuilder = new StringBuilder();
		// The formatter writes into mFormatBuilder, which stringForTime clears before each use.
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

		if (!((VideoBlock) block).hideMaximizeButton() && !mIsAudioMimeType) {
			ImageView xButton = (ImageView) mControlLayout
					.findViewById(R.id.video_x_button);
			if (xButton != null) {
				xButton.setVisibility(View.VISIBLE);
				// The X button sends a synthetic back release through the activity, so closing
				// follows the back-key handling in onKeyUp.
				xButton.setOnClickListener(new ImageView.OnClickListener() {
					public void onClick(View v) {
						mContext.dispatchKeyEvent(new KeyEvent(
								KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
					}
				});
			}
		}

		if (mIsAudioMimeType || ((VideoBlock) block).hideMaximizeButton()) {
			ToggleButton button = (ToggleButton) mControlLayout
					.findViewById(R.id.video_toggle_fullscreen);
			if (button != null) {
				button.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Also refreshes progress. With a custom play image the separate pause and play buttons swap
	 * visibility; otherwise the single pause button switches between the system pause and play
	 * icons.
	 */
	private void updatePausePlay() {
		setProgress();
		if (mControlLayout != null) {
			ImageButton button = (ImageButton) mControlLayout
					.findViewById(R.id.pause);
			if (button != null) {
				int playId = ((VideoBlock) block).getPlayImgResId();
				if (mVideoView.isPlaying()) {
					if (playId > 0) {
						button.setVisibility(View.VISIBLE);
						button = (ImageButton) mControlLayout
								.findViewById(R.id.play);
						if (button != null) {
							button.setVisibility(View.GONE);
						}
					} else
						button.setImageResource(android.R.drawable.ic_media_pause);
				} else {
					if (playId > 0) {
						button.setVisibility(View.GONE);
						button = (ImageButton) mControlLayout
								.findViewById(R.id.play);
						if (button != null) {
							button.setVisibility(View.VISIBLE);
						}
					} else
						button.setImageResource(android.R.drawable.ic_media_play);
				}
			}
		}
	}

	/**
	 * After an error, playback restarts through onResume, which needs mIsPaused true to act;
	 * otherwise playback toggles with the time tracker, and resuming restarts the progress loop.
	 */
	public void doPauseResume() {
		if (mHadVideoError) {
			// after an error, restart playback through onResume()
			mHadVideoError = false;
			mIsPaused = true;
			onResume();
		} else {
			if (mVideoView.isPlaying()) {
				mVideoView.pause();
				mTimeTracker.pause();
			} else {
				mVideoView.start();
				mTimeTracker.start();
				mHandler.sendEmptyMessage(SHOW_PROGRESS);
			}
			updatePausePlay();
		}
	}

	/**
	 * Returns the current position in milliseconds, or 0 while dragging. Example: position 30000
	 * of duration 120000 gives 1000 * 30000 / 120000 = 250, and a 40 percent buffer gives
	 * secondary progress 400. The long product matters once position passes 2147483 ms, about 35.8
	 * minutes.
	 */
	protected int setProgress() {
		int position = 0;
		if (mVideoView != null && !mDragging) {
			position = mVideoView.getCurrentPosition();
			int duration = mVideoView.getDuration();
			if (mProgress != null) {
				if (duration > 0) {
					// use long to avoid overflow
					long pos = 1000L * position / duration;
					mProgress.setProgress((int) pos);
				}
				int percent = mVideoView.getBufferPercentage();
				mProgress.setSecondaryProgress(percent * 10);
			}

			if (mEndTime != null)
				mEndTime.setText(stringForTime(duration));
			if (mCurrentTime != null)
				mCurrentTime.setText(stringForTime(position));
		}
		return position;
	}

	/**
	 * Each touch change seeks at once: duration 120000 and progress 250 give 120000 * 250 / 1000 =
	 * 30000 ms. Releasing clears mDragging and restores the default fade timeout.
	 */
	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		long duration;

		public void onStartTrackingTouch(SeekBar bar) {
			showControls(3600000);
			duration = mVideoView.getDuration();
		}

		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromtouch) {
			if (fromtouch) {
				mDragging = true;
				duration = mVideoView.getDuration();
				long newposition = (duration * progress) / 1000L;
				mVideoView.seekTo((int) newposition);
				if (mCurrentTime != null)
					mCurrentTime.setText(stringForTime((int) newposition));
			}
		}

		public void onStopTrackingTouch(SeekBar bar) {
			mDragging = false;
			updatePausePlay();
			showControls();
		}
	};

	/**
	 * Example: 3725000 ms is 3725 s, giving "1:02:05"; 65000 ms gives "01:05".
	 */
	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		mFormatBuilder.setLength(0);
		return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes,
				seconds).toString() : mFormatter.format("%02d:%02d", minutes,
				seconds).toString();
	}

	/**
	 * Steps back 5 seconds, clamped at 0: a position of 3000 ms seeks to 0.
	 */
	public void rewindVideo() {
		int pos = mVideoView.getCurrentPosition();
		pos -= 5000; // milliseconds
		if (pos < 0)
			pos = 0;
		mVideoView.seekTo(pos);
		setProgress();
		showControls();
	}

	/**
	 * Steps forward 5 seconds when isIris() is true and 15 seconds otherwise, without clamping to
	 * the duration.
	 */
	public void fastForwardVideo() {
		int pos = mVideoView.getCurrentPosition();
		// shorter step for iris
		if (AppResource.getInstance().getApp().isIris()) {
			pos += 5000; // milliseconds
		} else
			pos += 15000; // milliseconds
		mVideoView.seekTo(pos);
		setProgress();
		showControls();
	}

	private View.OnClickListener mPauseListener = new View.OnClickListener() {
		public void onClick(View v) {
			doPauseResume();
			showControls();
		}
	};

	private View.OnClickListener mRewListener = new View.OnClickListener() {
		public void onClick(View v) {
			rewindVideo();
		}
	};

	private View.OnClickListener mFfwdListener = new View.OnClickListener() {
		public void onClick(View v) {
			fastForwardVideo();
		}
	};

	/**
	 * Both buttons stay hidden while the preference is null or the block has no toggle; otherwise
	 * the high-quality button shows when the preference is high and the low-quality one when it is
	 * low. It also saves the current position into mCurrentVidPos.
	 */
	private void toggleVideoButton() {
		VideoBlock vidBlock = getBlock();
		int lqVisibility = View.GONE;
		int hqVisibility = View.GONE;
		if (mVideoQualityPreferenceHigh != null) {
			if (vidBlock.shouldDisplayToggleVideoQualityButton()) {
				if (mVideoView != null)
					mCurrentVidPos = mVideoView.getCurrentPosition();
				if (mVideoQualityPreferenceHigh) {
					lqVisibility = View.GONE;
					hqVisibility = View.VISIBLE;
				} else {
					lqVisibility = View.VISIBLE;
					hqVisibility = View.GONE;
				}
			}
		}

		// The low-quality button is looked up only when the high-quality one exists in the layout.
		View toggleView = mControlLayout.findViewById(R.id.video_toggle_hq);
		if (toggleView != null) {
			toggleView.setVisibility(hqVisibility);
			mControlLayout.findViewById(R.id.video_toggle_lq).setVisibility(
					lqVisibility);
		}
	}

	private View.OnClickListener mToggleVideoListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The new preference is stored as "1" or "0" under "vidquality", the value onPrepared
			// reads on later plays.
			mVideoQualityPreferenceHigh = !mVideoQualityPreferenceHigh;
			DictMgr.getInstance().setDictValue("vidquality",
					mVideoQualityPreferenceHigh ? "1" : "0");
			toggleVideoButton();
			if (mVideoView != null) {
				// refreshView(true) sets mCurrentVidPos to 0, so the saved position is put back
				// after it.
				int savedPos = mCurrentVidPos;
				refreshView(true);
				mCurrentVidPos = savedPos;
				hideControls();
				mVideoView.seekTo(mCurrentVidPos);
			}
		}
	};

	/**
	 * SHOW_PROGRESS reschedules itself aligned to the next whole second: at position 12345 ms the
	 * delay is 1000 - 345 = 655 ms. The loop stops once dragging starts, the controls hide or
	 * playback stops.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int pos;
			switch (msg.what) {
			case FADE_OUT:
				hideControls();
				break;
			case SHOW_PROGRESS:
				pos = setProgress();
				if (!mDragging && mIsShowingControl && mVideoView.isPlaying()) {
					msg = obtainMessage(SHOW_PROGRESS);
					sendMessageDelayed(msg, 1000 - (pos % 1000));
				}
				break;
			}
		}
	};

	/**
	 * doInBackground resolves redirects through HttpManager.getRedirect; onPostExecute records an
	 * audio MIME type, returns early if the view is gone or the activity is finishing, then sets
	 * the final URI, which leads to the prepared listener starting playback.
	 */
	class RetrieveUrlTask extends AsyncTaskEx<String, Void, VideoPojo> {

		protected VideoPojo doInBackground(String... videoUrl) {
			VideoPojo videoPojo = HttpManager.getRedirect(mContext,
					videoUrl[0]);
			return videoPojo;
		}

		public void onPostExecute(VideoPojo videoPojo) {
			String videoUrl = videoPojo.getUrl();
			String mimeType = videoPojo.getMimeType();
			if(mimeType != null && mimeType.toLowerCase().contains(CONTENT_TYPE_AUDIO)) {
				mIsAudioMimeType = true;
			}
			if (mVideoView == null || mContext == null
					|| mContext.isFinishing()) {
				return;
			}
			if (TextUtils.isEmpty(videoUrl) == false) {
				mVideoView.setVideoURI(Uri.parse(videoUrl));
			} else {
				mVideoView.setVideoPath(videoUrl);
			}
			if (LogMgr.isLoggable(Log.INFO))
				LogMgr.info(CLASS_TAG,
						String.format("Video Url requested %s", videoUrl));
		}
	}
}
