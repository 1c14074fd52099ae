package com.zallelix.goggbridge.controllers.blocks;

import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.reporting.EachscapeReportingMgr;

/**
 * Image gallery that asks for an interstitial ad every adFrequency swipes; no interstitial network
 * answers here, so each request is logged as no ad and the gallery goes on.
 */
public class ImageGalleryInterstitialAdController extends ImageGalleryController {

	public ImageGalleryInterstitialAdController(Block block) {
		super(block);
	}

	@Override
	protected boolean displayInterstitialAd() {
		int frequency = getBlock().getAdFrequency();
		// A frequency of 0 or less never asks for an ad, which also avoids a modulo by zero. With
		// a frequency of 3, counters 0, 3 and 6 ask.
		return frequency > 0 && mAdCounter % frequency == 0;
	}

	@Override
	protected void displayAd() {
		TrackingMgr.getInstance().logAdRequestNoAd(EachscapeReportingMgr.AD_MARVEL, "interstitial", null);
	}
}
