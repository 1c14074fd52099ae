/*
 * Keeps one app-wide binding to the audio play service and forwards play, pause and stop requests
 * for named sources to it. startAudioService must run first: it stores the application context
 * that the other per-source calls read, and it binds the service, playing its source once the
 * binder arrives. The play, pause and stop calls for one source only act when the "play_sounds"
 * shared preference is true, and it defaults to true. The pause-all and stop-all calls skip that
 * check.
 */
package com.zallelix.goggbridge.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.services.AudioPlayService;

public class AudioServiceManager {

	private static AudioServiceManager mInstance;

	private AudioPlayService mService = null;
	private AudioPlayService.AudioServiceBinder mBinder = null;
	private boolean mIsBinder = false;
	private ServiceConnection mConnection = null;
	private Context mContext = null;
	private boolean mIsAudioServiceConnected = false;

	/**
	 * Lazily creates the single instance on the first call; later calls return the same object.
	 */
	public static AudioServiceManager getInstance() {
		if (mInstance == null) {
			mInstance = new AudioServiceManager();
		}
		return mInstance;
	}

	public void startAudioService(String source) {

        mContext = AppResource.getInstance().getApplicationContext();

		if (PreferenceManager.getDefaultSharedPreferences(
                mContext).getBoolean("play_sounds", true)) {

            // Binds only when there is neither a service nor a connection. If a connection exists
            // but the service has not connected yet, neither branch runs and this source is not
            // played.
            if(mService == null && mConnection == null) {

                Intent serviceIntent = new Intent(
                        "com.zallelix.goggbridge.services.AUDIO_PLAY_SERVICE");

                // The flag is set before binding, and the pause and stop calls require it as well
                // as a service and a connection.
                if (mIsAudioServiceConnected == false) {

                    mIsAudioServiceConnected = true;

                    mConnection = new ServiceConnection() {

                        @Override
                        public void onServiceDisconnected(ComponentName arg0) {
                            LogMgr.info(
                                    AppResource.class.getSimpleName(), "Service Unbound ");
                        }

                        @Override
                        public void onServiceConnected(ComponentName arg0,
                                                       IBinder arg1) {

                            // The binder is cast to the service's own binder type to reach the
                            // service instance. The source that started the bind is played here,
                            // once the connection exists.
                            mBinder = (AudioPlayService.AudioServiceBinder) arg1;
                            mService = mBinder.getService();

                            mService.playAudioStream(source);

                        }
                    };

					mContext.bindService(serviceIntent,
                            mConnection,
							Context.BIND_AUTO_CREATE);
                    // Starting the service as well as binding it keeps it running apart from this
                    // binding.
                    mContext.startService(serviceIntent);
                }
            } else if (mService != null) {
                mService.playAudioStream(source);
            }
		}
	}

	public void pauseAudioService(String source) {
		// Reads mContext, which only startAudioService sets.
		if (PreferenceManager.getDefaultSharedPreferences(
                mContext).getBoolean("play_sounds", true)) {

			if ((mService != null) && (mConnection != null)) {
				if (mIsAudioServiceConnected == true) {
					mService.pauseAudioStream(source);
				}
			}
		} else {
			LogMgr.info("AudioPlayServiceManager", "AudioPlayService could not be found");
		}
	}

	public void stopAudioService(String source) {
		if (PreferenceManager.getDefaultSharedPreferences(
                mContext).getBoolean("play_sounds", true)) {

            if ((mService != null) && (mConnection != null)) {
				if (mIsAudioServiceConnected == true) {
					// Stops a source only when the service reports it as playing.
					if (mService.isPlaying(source)) {
						mService.stopAudioStream(source, false);
					}
				}
			}
		}
	}
	
	public void pauseAllAudioService() {
        if (mService != null) {
				mService.pauseAllStreams();
        }

	}
	
	public void stopAllAudioService() {
        if (mService != null) {
				mService.stopAllStreams();
        }
	}

}
