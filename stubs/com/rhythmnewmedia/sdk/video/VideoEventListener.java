// Stand-in for the Rhythm ad SDK, which no registry serves: video ad callbacks; only onError is ever called.
package com.rhythmnewmedia.sdk.video;

public interface VideoEventListener {
	void playbackStopped(RhythmVideoView view, boolean arg1, int arg2, int arg3);

	void playbackStarted(RhythmVideoView view, boolean arg1, int arg2, int arg3);

	void onPrepared(RhythmVideoView view, int arg1, int arg2);

	void onError(RhythmVideoView view, int arg1, int arg2, int arg3, int arg4);

	void onCompletion(RhythmVideoView view, int arg1, int arg2, int arg3);
}
