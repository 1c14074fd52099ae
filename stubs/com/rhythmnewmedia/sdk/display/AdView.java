// Stand-in for the Rhythm ad SDK, which no registry serves: an empty ad view; every request ends in "no ad" on the main looper.
package com.rhythmnewmedia.sdk.display;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.rhythmnewmedia.sdk.NoAdReason;

public class AdView extends FrameLayout {
	private AdEventListener<? extends AdView> mListener;
	private String mTargeting;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdEventListener(AdEventListener<? extends AdView> listener) {
		mListener = listener;
	}

	public void setTargeting(String targeting) {
		mTargeting = targeting;
	}

	public String getTargeting() {
		return mTargeting;
	}

	@SuppressWarnings("unchecked")
	public void requestNewAd() {
		final AdEventListener<AdView> listener = (AdEventListener<AdView>) mListener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onWillRequestAd(AdView.this);
				listener.onNoAdReceived(AdView.this, NoAdReason.noAdAvailable);
			}
		});
	}
}
