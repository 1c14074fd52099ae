/*
 * Bound Android service that plays audio tracks keyed by URL, keeping one MediaPlayer per URL in
 * mMediaPlayerMap while mMediaPlayer points at whichever player the latest call touched. Clients
 * bind, get the service from AudioServiceBinder, then call play, pause and stop with a URL.
 * playAudioStream is the main entry: an unknown URL goes to addAudioStream, which creates and
 * registers a player and calls back into playAudioStream; a known idle player gets a local or
 * remote source, is prepared and started; a paused one resumes; a playing one is torn down and
 * started again. One mIsPaused flag is shared across all streams, and any player that completes
 * stops the service.
 */
package com.zallelix.goggbridge.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;
import java.util.Set;

public class AudioPlayService extends Service 
{
	private static final String CLASS_TAG = AudioPlayService.class.getSimpleName();

	// base URI of audio bundled as raw resources
	private static final String LOCAL_AUDIO_PATH = "android.resource://com.zallelix.goggbridge/raw/";
	
	/**
	 * Reassigned by nearly every method, so its value only means the player of the last URL
	 * handled.
	 */
	private MediaPlayer mMediaPlayer;
	private String mTrack;
	private HashMap<String, MediaPlayer> mMediaPlayerMap;
	/**
	 * A single flag for all streams, so pausing one track changes how a play call treats every
	 * other track.
	 */
	private boolean mIsPaused = false;
	private int mCurrentPos = 0;


	

	// this class is responsible for handling service binding
	public class AudioServiceBinder extends Binder
	{
		public AudioPlayService getService() 
		{
			return AudioPlayService.this;
		}
	}
	
	// the binder used for this service
	private AudioServiceBinder mBinder = new AudioServiceBinder(); 
    
    
        // ////////////////////////////////////////////////
        // Lifecycle methods
        // ////////////////////////////////////////////////

	@Override
	public void onCreate() 
	{
		super.onCreate();
		mMediaPlayerMap = new HashMap<String, MediaPlayer>();
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{
			@Override
			public void onCompletion(MediaPlayer mp) 
			{
				// stopSelf ends a started service; while clients are still bound Android keeps it
				// alive.
				stopSelf();
			}
		});
	}

	@Override
	public void onDestroy() 
	{
		if(mMediaPlayer != null) mMediaPlayer.release();
		super.onDestroy();
	}
	
	@Override 
	public void onStart(Intent intent, int startId)
	{
		mMediaPlayerMap.put(mTrack, mMediaPlayer);
	}


	public void addAudioStream(String url)
	{
		// Each new URL gets its own player; the previous one stays in the map under its own URL.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{
			@Override
			public void onCompletion(MediaPlayer mp) 
			{
				stopSelf();
			}
		});
		// add the mMedia player to the hashmap
		mMediaPlayerMap.put(url, mMediaPlayer);
		// Clearing the flag makes the following playAudioStream take the fresh-start branch
		// instead of a resume.
		mIsPaused = false;
		// The URL is now in the map, so this call goes straight to the branch that sets the source
		// and starts.
		playAudioStream(url);
	}
	
	public void playAudioStream(String url)
	{
		String mTempUrl = url;
		if (mMediaPlayerMap.containsKey(mTempUrl))
		{
			mMediaPlayer = mMediaPlayerMap.get(mTempUrl);
			
			//if the media player hasn't been started, play the music track
			if (!mMediaPlayer.isPlaying() && !mIsPaused)
			{
				try
				{
					//Check to see if the url is local or remote
					//if remote ,MediaPlayer will play it
					if( (!TextUtils.isEmpty(mTempUrl)) && (Util.isLocalFileURL(mTempUrl)))
					{
						// With an expansion file the path is served by ZipFileContentProvider,
						// e.g. "a/b.mp3" becomes the provider's content URI ending in "/a/b.mp3".
						if (AppResource.getInstance().getApp().usesExpansionFile())
						{
							mTempUrl = String.format(ZipFileContentProvider.ZIP_FILE_CONTENT_PROVIDER, mTempUrl);
						}
						else
						{
							// replace the first slash with an underscore to match the raw resource name
							if (mTempUrl.startsWith("local_data_"))
							{
								// Example: "local_data_x/song.mp3" becomes
								// "local_data_x_song.mp3"; the next line drops the extension to
								// give ".../raw/local_data_x_song".
								mTempUrl = mTempUrl.replaceFirst("/", "_");
							}
							// The path must contain a dot; otherwise lastIndexOf gives -1,
							// substring throws, and the catch below logs it.
							mTempUrl = LOCAL_AUDIO_PATH + mTempUrl.substring(0, mTempUrl.lastIndexOf("."));
						}
						if (LogMgr.isLoggable(3))
                        { 
						    LogMgr.debug(CLASS_TAG, "Local Path: " + mTempUrl); 
                        }
						
						// reset returns the player to the Idle state that MediaPlayer requires
						// before setDataSource.
						mMediaPlayer.reset();
						mMediaPlayer.setDataSource(AppResource.getInstance(), Uri.parse(mTempUrl));
						if (LogMgr.isLoggable(4))
						{
						    LogMgr.info(CLASS_TAG, String.format("Audio Local Url requested %s", mTempUrl));
						}						
					}
					else
					{ 
						if (LogMgr.isLoggable(4))
						{
						    LogMgr.info(CLASS_TAG, "Audio Url Original: " + mTempUrl); 
						}
						mMediaPlayer.reset();
						mMediaPlayer.setDataSource(AppResource.getInstance(), Uri.parse(mTempUrl));
					}
					mIsPaused = false;
				
					// prepare is synchronous, so for a remote URL this call blocks the calling
					// thread until enough data is buffered.
					mMediaPlayer.prepare();
					mMediaPlayer.start();
				} catch (Exception e) 
				{
					// Any failure is only logged; the player is left unstarted and the call
					// returns normally.
					LogMgr.error(CLASS_TAG, e);
				}
			}
			// we are paused, 
			else if(mIsPaused && !mMediaPlayer.isPlaying() && mCurrentPos == 0)
			{
				mIsPaused = false;
				mMediaPlayer.start();
			}
			else if (mIsPaused && !mMediaPlayer.isPlaying() && mCurrentPos != 0) 
			{

				mIsPaused = false;
				mMediaPlayer.start();
			}
			else if(mMediaPlayer.isPlaying())
			{
				// stopAudioStream with false releases the player and removes the URL, so the
				// recursive call finds no entry and builds a fresh player, restarting the track
				// from the beginning.
				stopAudioStream(mTempUrl, false);
				playAudioStream(mTempUrl);
			}
		}
		else addAudioStream(mTempUrl);
	}
	
	public void pauseAudioStream(String url)
	{
		if (mMediaPlayerMap.containsKey(url))
		{
			mMediaPlayer = mMediaPlayerMap.get(url); 
			if (mMediaPlayer != null && mMediaPlayer.isPlaying())
			{
				// The flag is set before pausing so the next play call resumes rather than
				// resetting the source.
				mIsPaused = true;
				mMediaPlayer.pause();
			}
		}
	}
    
	public void stopAudioStream(String url, boolean shouldClearMap)
	{
		if (mMediaPlayerMap.containsKey(url))
		{
			mMediaPlayer = mMediaPlayerMap.get(url);
			
			// Only a playing player is stopped and released; a paused one is left in the map
			// untouched.
			if(mMediaPlayer.isPlaying())
			{
				mMediaPlayer.stop();
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
				// stopAllStreams passes true because it is iterating over the map's key set, where
				// removing entries would throw ConcurrentModificationException; it replaces the
				// map afterwards instead.
				if (!shouldClearMap)
				{
					mMediaPlayerMap.remove(url);
				}
			}
		}
	}
    
	@Override
	public IBinder onBind(Intent intent) 
	{
		return mBinder;
	}
	
	public boolean isPlaying(String url)
	{
		if (mMediaPlayerMap.containsKey(url))
		{
			mMediaPlayer = mMediaPlayerMap.get(url);
		
			return (mMediaPlayer != null) ? mMediaPlayer.isPlaying() : false;
		}
		else return false;
	}
	
	public void stopAllStreams()
	{
		Set<String> keySet = mMediaPlayerMap.keySet();
		for (String key: keySet)
		{
			stopAudioStream(key, true);
		}
		// The new empty map means any later play call for any URL builds a new player.
		mMediaPlayerMap = new HashMap<String, MediaPlayer>();
	}
	
	public void pauseAllStreams()
	{
		Set<String> keySet = mMediaPlayerMap.keySet();
		for (String key: keySet)
		{
			// Only players that are playing are paused, and mIsPaused is set if at least one of
			// them was.
			pauseAudioStream(key);
		}
	}

}
