/*
 * Plays a video full screen from the "source" URL or local file path, tracking seconds viewed
 * through a VideoTimeTracker driven by the VideoView's start, resume and pause. Start, end, error
 * and cancel are reported to TrackingMgr together with the "Reporting Value" string. The playback
 * position is saved in onPause and onSaveInstanceState and restored by seekTo on resume.
 * mIsVideoCompleted marks an exit whose outcome was already logged, so onPause logs a cancel only
 * for other finishes. A remote source with no connection shows an error dialog whose OK logs an
 * error and ends the activity.
 */
package com.zallelix.goggbridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.models.other.App;
import com.zallelix.goggbridge.other.VideoTimeTracker;
import com.zallelix.goggbridge.reporting.FlurryReportingMgr;
import com.zallelix.goggbridge.util.Util;

public class VideoPlayer extends Activity {
    private VideoView mVideoView;
    private String path;
    private int mCurrentVidPos;
    private String mReportingValue;
    private VideoTimeTracker mTimeTracker;
    /**
     * Dialog id of the no-connection alert.
     */
    private static final int  NETWORK_ERROR = 123456;
    /**
     * Set on each path that logs its own outcome before finishing, so onPause does not also log a
     * cancel.
     */
    private boolean mIsVideoCompleted;

    @Override
    protected void onStart() {
        // Notify FlurryAgent of this activity start
        FlurryReportingMgr.onStartSession(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Notify FlurryAgent of this activity end
        FlurryReportingMgr.onEndSession(this);
        super.onStop();
    }

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// the tracker is used by every exit path, so create it first
		if (mTimeTracker == null) {
			mTimeTracker = new VideoTimeTracker();
		}
		final Intent intent = getIntent();

		// check where we are coming from
		if (icicle != null){
			path = icicle.getString("source");
			mReportingValue = icicle.getString("Reporting Value");
			mCurrentVidPos = icicle.getInt("position");
		}
		else if (intent != null) {
			path = getIntent().getStringExtra("source");
			mReportingValue = getIntent().getStringExtra("Reporting Value");
		}


		// A remote source needs a connection; the return skips all view setup, leaving the
		// dialog's OK as the way out.
		if (!Util.isLocalFileURL(path)) { 
			// don't need to check network for local video
			if (!Util.hasInternetConnection()) {
				showDialog(NETWORK_ERROR); // need to show popup
				return;
			}
		}
		App currentApp = AppResource.getInstance().getApp(); 
		// With no App loaded, history is cleared and the app restarts at SplashScreen.
		if(currentApp==null){
			AppResource.getInstance().clearHistory();
			Intent intent1 = new Intent(VideoPlayer.this, SplashScreen.class); // need to go to first screen
            startActivity(intent1);
			AppResource.getInstance().setCurrentActivity(null);
			finish(); // finish this activity

			return;			
		}

		// Must come before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		final ProgressDialog progress;
		// Overriding these keeps the tracker in step with every start, resume or pause, including
		// those from the MediaController.
		mVideoView = new VideoView(this) {

			@Override
			public void resume() {
				mTimeTracker.start();
				super.resume();
			}

			@Override
			public void start() {
				mTimeTracker.start();
				super.start();
			}

			@Override
			public void pause() {
				mTimeTracker.pause();
				super.pause();
			}		
		}; 

		LinearLayout mLinearLayout =  new LinearLayout(this);
		mLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);
		mLinearLayout.addView(mVideoView);

		mLinearLayout.setGravity(Gravity.CENTER);
		setContentView(mLinearLayout);


		// A missing source is logged as an error with a null path and the activity finishes
		// without playing.
		if (path == null) {
			Toast.makeText(this, "The Video URL seems to be missing.",Toast.LENGTH_LONG).show();
			TrackingMgr.getInstance().logVideoError(path, mReportingValue, mTimeTracker.getSecondsViewed());
			mIsVideoCompleted = true;
			finish();
		} else {
			progress = new ProgressDialog(this);
			progress.setMessage("Loading ...\nHit back to cancel.");
			// Back on the loading dialog cancels it, logs a cancel and finishes; returning false
			// leaves every key to the dialog's default handling too.
			progress.setOnKeyListener(new ProgressDialog.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if(android.view.KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount()==0){
						progress.cancel();
						TrackingMgr.getInstance().logVideoCancelled(path, mReportingValue, mTimeTracker.getSecondsViewed());
						mIsVideoCompleted = true;
						finish();
					}
					return false;
				}
			});
			progress.show();

			mVideoView.setVideoURI(Uri.parse(path));
			mVideoView.setMediaController(new MediaController(this));

			// At the end the view reference is cleared, so onPause and onResume skip position
			// saving and seeking; the end is logged with the seconds viewed.
			mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				public void onCompletion(MediaPlayer arg0) {
					// if there was a progress bar
					if (progress != null)
						progress.cancel();

					if(mVideoView!=null)
					{
						mVideoView = null;
					}

					TrackingMgr.getInstance().logVideoEnd(path, mReportingValue, mTimeTracker.getSecondsViewed());
					mIsVideoCompleted = true;
					finish();
				}
			});
			// Playback starts only once prepared; start() here is the overridden one, so the
			// tracker starts too.
			mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// only one done prepared can I start the video
					if (progress != null) {
						progress.cancel();
						TrackingMgr.getInstance().logVideoStart(path, mReportingValue);
						mVideoView.start();
					}
				}
			});
			// Only logs the error; returning false reports it as unhandled to the media player.
			mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					TrackingMgr.getInstance().logVideoError(path, mReportingValue, mTimeTracker.getSecondsViewed());
					return false;
				}
			});
			

		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog pd = null;
	    // Only NETWORK_ERROR builds a dialog; any other id returns null.
	    switch(id) {
	    case NETWORK_ERROR:
	    AlertDialog alert = new AlertDialog.Builder(VideoPlayer.this)
		.setTitle(R.string.media_error_title)
		.setMessage(R.string.media_error_msg).setNegativeButton(
				R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();
						
						TrackingMgr.getInstance().logVideoError(path, mReportingValue, mTimeTracker.getSecondsViewed());
						mIsVideoCompleted = true;
						finish();
					}
				}).setCancelable(false).create();
	    pd = alert;
		break;
	    }
	    return pd;
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Seeks only when a positive position was saved and the view still exists.
        if(mVideoView!=null && path!=null && mCurrentVidPos>0)
        {
        mVideoView.seekTo(mCurrentVidPos);
        }
        
    }

    @Override
    protected void onPause() {
         // Pausing goes through the overridden pause, so the tracker stops before the position is
         // saved for onResume and onSaveInstanceState.
         if(mVideoView!=null && path!=null)
        {
        if(mVideoView.isPlaying())
        {
        mVideoView.pause();
        }
        mCurrentVidPos = mVideoView.getCurrentPosition();
        }
        super.onPause();
        
        // A finish not already logged (end, error, or back on the loading dialog) counts as a
        // cancel, such as back during playback.
        if(isFinishing() && !mIsVideoCompleted)
        	TrackingMgr.getInstance().logVideoCancelled(path, mReportingValue, mTimeTracker.getSecondsViewed());

    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keys match those read back in onCreate.
		outState.putString("source", path);
		outState.putString("Reporting Value", mReportingValue);
		outState.putInt("position", mCurrentVidPos);
		super.onSaveInstanceState(outState);
	}
}
