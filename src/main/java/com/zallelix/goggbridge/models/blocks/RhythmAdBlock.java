/*
 * Ad block model: instance getters read the ad type and app id from the block's attributes. A
 * static helper builds a JSON object carrying the app id the ad SDK currently holds, for
 * reporting. The default height is a scaled 50.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.util.Util;
import com.rhythmnewmedia.sdk.AdParameters;

import org.json.JSONObject;

/**
 * Structure for the following block types within the BlockView
 *   Rhythm Ad
 */
public class RhythmAdBlock extends Block {

    public static final String APP_ID = "appId";
    private static final String ADTYPE = "adType";
    private static final String INTERSTITIAL = "Interstitial";
    private static final String TAG = RhythmAdBlock.class.getSimpleName();

    public static int INVALID_AD = -1234;

    @Override
    public String getType() { return "rhythmAd";}

    @Override
    public Class getSettingClass() {
        return null;
    }

    @Override
    public int getDefaultHeight() {
        return AppResource.getInstance().getScaledDimension(50);
    }

    /**
     * Calling equalsIgnoreCase on the constant means a missing adType yields false instead of
     * throwing.
     */
    public boolean isInterstitial() {
        String adType = expandKey(ADTYPE);
        return INTERSTITIAL.equalsIgnoreCase(adType);
    }

    public String getAppId() {
        return expandKey(APP_ID);
    }

    /**
     * Reads from AdParameters rather than any block, so no instance is needed; if the put fails,
     * the error is logged and an empty object is returned.
     */
    public static JSONObject getAdReportingTargetting() {
        JSONObject array = new JSONObject();

        try {
            array.put("appId", Util.blankIfNull(AdParameters.getAppId()));
        }
        catch (Exception e) {
            LogMgr.error(TAG, e);
        }

        return  array;

    }
}
