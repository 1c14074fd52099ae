/*
 * Describes an image gallery block built on AbstractGalleryBlock. It covers its feed and image
 * attribute, the tap layer, slideshow timing, and interstitial ad settings for two ad networks.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.util.Util;

public class ImageGalleryBlock extends AbstractGalleryBlock {

    @Override
    public String getType() {
        return "imageGallery";
    }

    @Override
    public Class getSettingClass() {
        return null;
    }

    public DataSourcePath getFeed() {
        return new DataSourcePath(expandKey("dataSource"));
    }

    public String getImage() {
        return expandKey("image");
    }


    public boolean isRhythmInterstitialAd() {
        // Case-insensitive match on the network attribute. blankIfNull lets an unset network
        // compare as false instead of throwing.
        return Util.blankIfNull(expandKey("network")).equalsIgnoreCase("Rhythm");
    }

    public boolean showsInterstitialAds() {
        return Util.getBool(expandKey("showInterstitialAds"));
    }

    public int getAdFrequency() {
        return Util.zeroIfNotValid(expandKey("adFrequency"));
    }

    public String getRhythmAdAppId() {
        return expandKey("appId");
    }

    public String getAdMarvelPublisherId() {
        return Util.blankIfNull(expandKey("adMarvelPublisherId"));
    }

    public String getAdMarvelSiteId() {
        return Util.blankIfNull(expandKey("adMarvelSiteId"));
    }

    public String getLayerId() {
        return expandKey("onTapLayer");
    }

    public int getSlideShowDelay() {
        // The value is multiplied by 1000, so an attribute of 3 gives 3000 and zero stays zero.
        return Util.zeroIfNotValid(expandKey("slideShowDelay")) * 1000;
    }

    public boolean isInifiteLoop() {
        // Any non-zero delay turns looping on, so the slideshow delay and the infinite loop share
        // one switch.
        return getSlideShowDelay() != 0;
    }
}
