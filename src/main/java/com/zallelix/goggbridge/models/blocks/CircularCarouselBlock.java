/*
 * Exposes the attributes of a 3D circular carousel block: its data source, image and height, an
 * optional caption with its font, and the carousel radius. No settings class is attached to it.
 */
package com.zallelix.goggbridge.models.blocks;

import android.text.TextUtils;

import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.util.Util;

public class CircularCarouselBlock extends Block {

    @Override
    public String getType() {
        return "circularCarousel3D";
    }

    @Override
    public Class getSettingClass() {
        return null;
    }

    public DataSourcePath getDataSource() {
        return new DataSourcePath(expandKey("dataSource"));
    }

    public String getImage() {
        return Util.blankIfNull(expandKey("imageSource"));
    }

    /**
     * Returned as parsed, without the getScaledDimension step that other blocks apply to their
     * heights.
     */
    public int getImageHeight() {
        return Util.zeroIfNotValid(expandKey("imageHeight"));
    }

    public boolean hasCaption() {
        // Tests the raw caption entry in the map rather than the expanded value that getCaption
        // returns.
        return !TextUtils.isEmpty(mAttributesMap.get("caption"));
    }

    public String getCaption() {
        return Util.blankIfNull(expandKey("caption"));
    }

    public FontSpec getCaptionFontSpec() {
        String font = expandKey("captionFont");
        // Returns null rather than a default FontSpec when captionFont expands to null.
        return font != null ? new FontSpec(font) : null;
    }

    public float getRadius() {
        return Util.zeroFloatIfNotValid(expandKey("radius"));
    }
}
