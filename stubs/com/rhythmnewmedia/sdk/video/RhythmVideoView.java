// Stand-in for the Rhythm ad SDK, which no registry serves: a pre-roll view that gets no ad and reports an error, so the content plays.
package com.rhythmnewmedia.sdk.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class RhythmVideoView extends FrameLayout {
	private VideoEventListener mListener;

	public RhythmVideoView(Context context) {
		super(context);
	}

	public void setVideoEventListener(VideoEventListener listener) {
		mListener = listener;
	}

	public void playVideoAd() {
		final VideoEventListener listener = mListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onError(RhythmVideoView.this, 0, 0, 0, 0);
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}
}
