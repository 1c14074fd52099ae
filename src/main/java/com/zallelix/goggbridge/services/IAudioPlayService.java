package com.zallelix.goggbridge.services;

/**
 * Interface that provides callbacks for Audio play service callbacks.
 *
 */
public interface IAudioPlayService 
{
	/**
	 * Playback controls for audio; this interface is not implemented here.
	 */
	void play();
	void stop();
	void pause();
}
