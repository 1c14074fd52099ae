package com.zallelix.goggbridge.managers;

import android.app.Activity;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * Dims the screen once the user hasn't interacted with it for 30 seconds.
 * Every user interaction restarts the timeout.
 * </p>
 *
 */
public class IrisPowerManager {

	/**
	 * Each interaction replaces both the timer and the task, so at most one dim is pending.
	 */
	private TimerTask dimTask;
	private Timer timer;
	
	/**
	 * Cancel the timer of no longer required.
	 */
	public void onPause() {
		// The brightness is not restored here; fullBrightness must be called on its own.
		if (timer != null) {
			timer.cancel();
		}
	}
	
	/**
	 * Upon user interaction we need to reset any time out tasks. 
	 * @param parent
	 */
	public void onUserInteraction(final Activity parent) {
		if (timer != null) {
			timer.cancel();
		}

		// A cancelled Timer cannot be reused, so a new one is made each time.
		timer = new Timer();
		dimTask = new TimerTask() {
			@Override
			public void run() {
				parent.runOnUiThread(new Runnable() {
					public void run() {
						dimFull(parent);
					}
				});
			}
		};
		// 30000 ms is the 30-second idle timeout; the dim runs on the UI thread because window
		// attributes must be changed there.
		timer.schedule(dimTask, 30000);
	}
	
	/**
	 * Starts the dim timeout.
	 * @param parent the calling activity
	 */
	public void startTimer(final Activity parent) {
		onUserInteraction(parent);
	}
	
	/**
	 * Dims the screen light to a low level that still keeps the
	 * the screen visible.
	 * @param parent
	 */
	public void dimFull(Activity parent) {
		// 0.1 keeps the screen readable; 1.0 is full brightness, and both override the system
		// setting for this window only.
		dim((float)0.1, parent);
	}
	
	/**
	 * Sets the display to full brightness
	 * @param parent
	 */
	public void fullBrightness(Activity parent) {
		dim((float)1.0, parent);
	}

	/**
	 * Method that assists the other methods to modify the display brightness
	 * @param screenBrightness
	 * @param parent
	 */
	private static void dim(final float screenBrightness, Activity parent) {
		WindowManager.LayoutParams lp = parent.getWindow().getAttributes();
		lp.screenBrightness = screenBrightness;
		parent.getWindow().setAttributes(lp);
	}
	
}
