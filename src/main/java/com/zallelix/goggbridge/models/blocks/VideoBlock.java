/*
 * Describes a video player block: where the stream comes from, which controls and buttons to show,
 * progress bar colours and caption data sources. getVideoUrl chooses between the source URL and
 * the low bitrate URL. It goes by the vidquality dictionary value when one exists, and otherwise
 * by connection speed. Several getters return fixed values (zero full screen height, hidden
 * maximize button, zero play image id), and VideoEmbeddedBlock overrides two of them.
 */
package com.zallelix.goggbridge.models.blocks;

import android.text.TextUtils;

import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.util.ConnectionChangeReceiver;
import com.zallelix.goggbridge.util.Util;

public class VideoBlock extends Block {

    @Override
    public String getType() {
        return "video";
    }

    @Override
    public Class getSettingClass() {
        return null;
    }

    public int getFullScreenVideoHeight() {
        // Zero here; VideoEmbeddedBlock overrides this to read fullScreenVideoHeight.
        return 0;
    }


    public String getReportingValue() {
        return expandKey("reportingValue");
    }

    public String getSource() {
        return expandKey("source");
    }

    public String getControls() {
        return Util.blankIfNull(expandKey("controls"));
    }

    public boolean showControlsPlayOnly() {
        // All four showControls checks test the one controls value: "Play Only" and "All" must
        // match exactly, while "None" and "Volume" ignore case.
        return getControls().equals("Play Only");
    }

    public boolean showControlsAll() {
        return getControls().equals("All");
    }

    public boolean showControlsNone() {
        // A blank controls value counts as no controls, so a block without a controls setting
        // shows none.
        return getControls().equals("") || getControls().equalsIgnoreCase("None");
    }

    public boolean showControlsVolume() {
        return getControls().equalsIgnoreCase("Volume");
    }

    public String getLeftButtonImage() {
        return expandKey("leftButtonImage");
    }

    public String getLeftButtonImageCrop() {
        return expandKey("leftButtonImageCrop");
    }

    public String getLeftButtonImageGravity() {
        return expandKey("leftButtonImageGravity");
    }

    public String getRightButtonImage() {
        return expandKey("rightButtonImage");
    }

    public String getRightButtonImageCrop() {
        return expandKey("rightButtonImageCrop");
    }

    public String getRightButtonImageGravity() {
        return expandKey("rightButtonImageGravity");
    }

    /**
     * Used to determine if a video uses Akamai
     *
     * @return boolean
     */
    public boolean usesAkamai() {
        return Util.getBool(expandKey("akamaiUrlToken"));
    }

    public String getLowBitRateUrl() {
        return expandKey("lowBitrateUrl");
    }

    public String getLoadingLayer() {
        return expandKey("loadingLayer");
    }

    public String getRhythmAppId() {
        return expandKey("rhythmAppId");
    }

    public String getIdentifier() {
        return expandKey("rhythmIdentifier");
    }

    public String getThumbnail() {
        return expandKey("rhythmThumbnail");
    }

    public String getVideoName() {
        return Util.blankIfNull(expandKey("rhythmVideoName"));
    }

    /**
     * Returns the URL to play.
     *
     * @return Video URL to play, low or high.
     */
    public String getVideoUrl() {
        // When the dictionary has a vidquality value, that value decides quality; otherwise
        // getHighLowVidUrl decides by connection speed.
        String bool = DictMgr.getInstance().getDictValueForKey("vidquality");
        String url;
        if (bool != null) {
            boolean highQuality = Util.getBool(bool);
            url = getSource();
            String lowUrl = null;
            // The low URL is consulted only when high quality is off or the source is empty. For
            // example, vidquality false with source "a" and low "b" gives "b", while vidquality
            // true with source "a" keeps "a" without reading the low URL.
            if (!highQuality || TextUtils.isEmpty(url)) {
                lowUrl = getLowBitRateUrl();
            }
            // Fall back to the source when there is no low bitrate URL
            if (!TextUtils.isEmpty(lowUrl)) {
                url = lowUrl;
            }
        } else {
            url = getHighLowVidUrl();
        }
        return Util.blankIfNull(url);
    }

    private String getHighLowVidUrl() {
        String streamURL = getSource();
        // Switches to the low bitrate URL when the source is empty or ConnectionChangeReceiver
        // reports no high speed connection, and keeps the source if no low URL is set.
        if (TextUtils.isEmpty(streamURL) || !ConnectionChangeReceiver.isHighSpeedConnection()) {
            String lowBitRate = getLowBitRateUrl();
            if (!TextUtils.isEmpty(lowBitRate))
                streamURL = lowBitRate;
        }
        return Util.blankIfNull(streamURL);
    }

    public boolean shouldDisplayToggleVideoQualityButton() {
        // An explicit disableHqButton flag hides the toggle. Otherwise the toggle appears only
        // when both a source and a low bitrate URL exist, since with one URL there is nothing to
        // switch between.
        boolean disableHQButton = Util.getBool(expandKey("disableHqButton"));
        if (disableHQButton) {
            return false;
        }
        return !TextUtils.isEmpty(getLowBitRateUrl()) && !TextUtils.isEmpty(getSource());
    }

    public int getProgressBGColor() {
        return Util.parseColor(expandKey("progressBarBackgroundColor"));
    }

    public int getProgressColor() {
        return Util.parseColor(expandKey("progressBarColor"));
    }

    public boolean hideProgressBarScrubber() {
        return Util.getBool(expandKey("hideProgressBarScrubber"));
    }

    public boolean hideMaximizeButton() {
        // Always true here; VideoEmbeddedBlock reads hideMaximizeButton from its attributes
        // instead.
        return true;
    }

    public DataSourcePath getTimedDataSource() {
        // Each caption getter wraps its attribute in a new DataSourcePath or FontSpec without a
        // null check.
        return new DataSourcePath(expandKey("captionSource"));
    }

    public FontSpec getTextItemFontSpec() {
        return new FontSpec(expandKey("captionFont"));
    }

    public DataSourcePath getTimedDataSourceKey() {
        return new DataSourcePath(expandKey("captionVideoKey"));
    }

    public DataSourcePath getTimedInPt() {
        return new DataSourcePath(expandKey("captionInPoint"));
    }

    public DataSourcePath getTimedOut() {
        return new DataSourcePath(expandKey("captionOutPoint"));
    }

    public DataSourcePath getTimedText() {
        return new DataSourcePath(expandKey("captionText"));
    }

    public int getPlayImgResId() {
        return 0;
    }

}
