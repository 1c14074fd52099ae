/*
 * Turns accelerometer readings into shake callbacks. The constructor gets the sensor service.
 * resume() registers for accelerometer events at game rate when the device has that sensor, and
 * pause() unregisters, so the two should be called in pairs. Each reading is converted to
 * multiples of gravity and its magnitude is compared with the threshold. mLastShakeTime is shared
 * across readings and throttles the callbacks.
 */
package com.zallelix.goggbridge.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zallelix.goggbridge.AppResource;

/**
 * Watches the accelerometer between resume() and pause() and reports a shake: an acceleration
 * above SHAKE_THRESHOLD_G times gravity, at most once per SHAKE_INTERVAL_MS.
 */
public class ShakeListener implements SensorEventListener {

	private static final float SHAKE_THRESHOLD_G = 2.5f;
	private static final long SHAKE_INTERVAL_MS = 1000;

	public interface OnShakeListener {
		void onShake();
	}

	private SensorManager mSensorManager;
	private OnShakeListener mShakeListener;
	/**
	 * Wall-clock time of the last reported shake. It starts at zero, so the interval check passes
	 * for the first strong reading.
	 */
	private long mLastShakeTime;

	public ShakeListener() {
		mSensorManager = (SensorManager) AppResource.getInstance().getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}

	public void resume() {
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void pause() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		long now = System.currentTimeMillis();
		// Example: a reading of (20, 15, 9.8) m/s² gives about (2.04, 1.53, 1.0) g, a magnitude of
		// about 2.74. That is above 2.5, so it fires unless a shake was reported within the last
		// second. A device at rest reads about 1 g.
		if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD_G && now - mLastShakeTime > SHAKE_INTERVAL_MS) {
			mLastShakeTime = now;
			// The time is recorded even with no listener set, so a listener attached afterwards
			// still waits out the interval.
			if (mShakeListener != null) {
				mShakeListener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
