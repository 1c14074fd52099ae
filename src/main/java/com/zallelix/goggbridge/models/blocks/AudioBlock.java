/*
 * Audio-player block whose getters read the block's attributes. Most values go through template
 * expansion, but the timed data source, in point and filter columns are read raw and parsed as
 * DataSourcePath. The "controlStyle" text is mapped onto a set of showControls predicates, and the
 * remaining getters cover progress-bar colours, the play image and background or global-time-sync
 * flags. Configuration comes from MediaFilterSetting entries.
 */
package com.zallelix.goggbridge.models.blocks;

import android.text.TextUtils;

import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.settings.MediaFilterSetting;
import com.zallelix.goggbridge.util.AppImage;
import com.zallelix.goggbridge.util.Util;

public class AudioBlock extends Block {
    @Override
    public String getType() {
        return Block.AUDIO_PLAYER;
    }

    @Override
    public Class getSettingClass() {
        return MediaFilterSetting.class;
    }
    public String getReportingValue() {
        return expandKey("reportingValue");
    }
    public String getSource() {
        return expandKey("source");
    }
    public String getControls() {
        return Util.blankIfNull(expandKey("controlStyle")); }
    /**
     * Each showControls check compares the same expanded style against one fixed label. Only the
     * "Volume" check ignores case, so "normal" matches none of them.
     */
    public boolean showControlsAll() {
        return getControls().equals("Normal");
    }
    public boolean showControlsPlayPauseOnly() {
        return getControls().equals("Reduced");
    }
    public boolean showControlsPlayOnly() {
        return getControls().equals("Play Only");
    }
    public boolean showControlsVolume() {
        return getControls().equalsIgnoreCase("Volume");
    }
    public boolean showControlsNone() {
        // A missing style comes back blank from getControls, so it counts as None, just like an
        // explicit "None".
        return getControls().equals("") || getControls().equals("None");
    }
    public DataSourcePath getTimedDataSource() {
        // An empty or missing attribute yields null here. getTimedInPt, by contrast, always builds
        // a DataSourcePath, even from a missing value.
        String ds = mAttributesMap.get("timedDatasource");
        return TextUtils.isEmpty(ds) ? null : new DataSourcePath(ds) ;
    }
    public DataSourcePath getTimedInPt() {
        return new DataSourcePath( mAttributesMap.get("timedInPoint") ) ;
    }
    public String getFilterCol() {
        String filter =  mAttributesMap.get("timedFilterColumn");
        // Only the column part of the parsed path is returned. It is null when the attribute is
        // absent.
        return filter == null ? null : new DataSourcePath(filter).getColumn();
    }
    public String getFilterValue() {
        return Util.blankIfNull(expandKey("timedFilterValue"));
    }
    public String getFilterCol2() {
        String filter =  mAttributesMap.get("timedFilterColumn2");
        return filter == null ? null : new DataSourcePath(filter).getColumn();
    }
    public boolean usesAkamai() {
        return Util.getBool(expandKey("akamaiUrlToken"));
    }
    public int getProgressBGColor() {
        return Util.parseColor(expandKey("progressBarBackgroundColor"));
    }
    public int getProgressColor() {
        return Util.parseColor(expandKey("progressBarColor"));
    }
    public String getFilterValue2() {
        return Util.blankIfNull(expandKey("timedFilterValue2"));
    }
    public int getPlayImgResId(){
        String img = Util.blankIfNull(expandKey("playImage"));
        int res = AppImage.getResourceId(img);
        // Any non-positive id from AppImage is collapsed to 0. For example, -1 becomes 0, so
        // callers test a single value for "no image".
        if(res <= 0)
            res = 0;
        return res;
    }
    public boolean playInBackground() {
        return Util.getBool(expandKey("playInBackground"));
    }
    public boolean isGlobalTimeSync() {
        return Util.getBool(expandKey("globalTimeSync"));
    }
}
