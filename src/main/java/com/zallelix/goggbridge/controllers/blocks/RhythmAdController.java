/*
 * Shows an ad block through the ad SDK, either as an inline banner from an inflated layout or as a
 * full-screen interstitial. getViewLayout sets the app id, builds the ad view and attaches the
 * listener, and refreshView requests a new ad. refreshView needs getViewLayout to have run with a
 * non-null app id first. The listener logs served and no-ad results to tracking, then shows the
 * interstitial as a takeover or hides the failed ad.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.view.LayoutInflater;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.RhythmAdBlock;
import com.rhythmnewmedia.sdk.AdParameters;
import com.rhythmnewmedia.sdk.NoAdReason;
import com.rhythmnewmedia.sdk.display.AdEventListener;
import com.rhythmnewmedia.sdk.display.AdView;
import com.rhythmnewmedia.sdk.display.InterstitialAdView;

public class RhythmAdController extends BlockViewController {

	/**
	 * Set only when an app id exists; it is used to build the interstitial and to send the close
	 * event.
	 */
	private AppViewControllerActivity mContext;
	private View mLayout;
	private AdView mAdView;
	/**
	 * Read once in getViewLayout and used by the listener, while refreshView and handleAdFailed
	 * read the block again.
	 */
	private boolean mIsInterstitial;

	public RhythmAdController(Block block) {
		super(block);
	}

	@Override
	public Class getBlockClass() {
        return RhythmAdBlock.class;
    }

	@Override
	public RhythmAdBlock getBlock() {
		return (RhythmAdBlock) block;
	}

	@Override
	public View getViewLayout(final AppViewControllerActivity context) {
		final RhythmAdBlock block = getBlock();
		mIsInterstitial = block.isInterstitial();
		final String appAdId = block.getAppId();
		// Without an app id, no ad is set up and the block returns no view.
		if(appAdId != null) {
			mContext = context;
			AdParameters.setAppId(appAdId);
			
			mLayout = LayoutInflater.from(context).inflate(
					R.layout.rhythm_ad_layout, null);

			setLayoutBackground(context, mLayout, block);
	
			if(mIsInterstitial == false) {
				mAdView = (AdView) mLayout.findViewById(R.id.adview_rhythm);
				
				// Test ads are turned on only for the banner, and only in ad hoc builds that ask
				// for test ads.
				if (AppResource.getInstance().isAdHocBuild() && AppResource.getInstance().getApp().isRequestTestAds())
					AdParameters.setTestMode(true);
				
			} else {
				// The interstitial is not added to the layout. The inflated layout is still
				// returned and shown.
				mAdView = new InterstitialAdView(mContext);
			}
			mAdView.setAdEventListener(adListener);
			mLayout.setVisibility(View.VISIBLE);
	
				return mLayout;
		} else {
			return null;
		}
	}

	@Override
	public void refreshView() {
		mLayout.setVisibility(View.VISIBLE);
		if(getBlock().isInterstitial()) {
			((InterstitialAdView) mAdView).requestNewAd();
		} else {
			mAdView.requestNewAd();
		}
	}
	
	private AdEventListener<AdView> adListener = new AdEventListener<AdView>() {

		@Override
		public void onAdReady(AdView adView) {
			final RhythmAdBlock block = getBlock();
			TrackingMgr.getInstance().logAdRequestServed("rhythm", block.isInterstitial() ? "interstitial" : "banner" , RhythmAdBlock.getAdReportingTargetting());
			if(mIsInterstitial) {
				((InterstitialAdView) adView).showAsTakeover();
			} else {
				mLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onAdReceived(AdView adView) {
		}

		@Override
		public void onNoAdReceived(AdView adView, NoAdReason reason) {
			final RhythmAdBlock block = getBlock();
			TrackingMgr.getInstance().logAdRequestNoAd("rhythm", block.isInterstitial() ? "interstitial" : "banner" , RhythmAdBlock.getAdReportingTargetting());
			handleAdFailed();
		}

		@Override
		public void onWillRequestAd(AdView adView) {
		}
		
	};
 	/**
 	 * A failed interstitial hides its ad view and sends a "close" event to the block. A failed
 	 * banner hides the whole layout so it takes no space.
 	 */
 	public void handleAdFailed() {
 		final RhythmAdBlock block = getBlock();
		if (block.isInterstitial()) {
				mAdView.setVisibility(View.GONE);
				block.handleEvent(mContext, "close", null);
		} else {
			mLayout.setVisibility(View.GONE);
		}
	}

}
