/*
 * Thumbnails block model: getters describe a grid of images taken from a data source. The main,
 * loading, overlay and placeholder images each come with crop and gravity strings. Optional
 * captions carry their own font, colour, line count, position, alignment and margins. Margins are
 * scaled through AppResource, images across is clamped to at least one, and the aspect ratio maps
 * to a height multiplier. The data source, the overlay and caption presence checks, and every
 * margin and images-across value read mAttributesMap directly instead of going through expandKey.
 */
package com.zallelix.goggbridge.models.blocks;

import android.text.TextUtils;
import android.view.Gravity;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.util.Util;

import java.util.ArrayList;

/**
 * Structure for the following block types within the BlockView
 *   Thumbnails
 */
public class ThumbnailsBlock extends Block {

    @Override
    public String getType() {
        return "thumbnails";
    }

    @Override
    public Class getSettingClass() {
        return null;
    }

    /**
     * Built from the raw dataSource attribute, the same string getDataSourcePaths appends to the
     * base list.
     */
    public DataSourcePath getDataSource() {
        return new DataSourcePath(mAttributesMap.get("dataSource"));
    }

    public String getImageSource() {
        return expandKey("imageSource");
    }

    public String getImageCrop() {
        return expandKey("imageCrop");
    }

    public String getImageGravity() {
        return expandKey("imageGravity");
    }

    public String getLoadingImageSource() {
        return expandKey("loadingImage");
    }

    public String getLoadingImageCrop() {
        return expandKey("loadingImageCrop");
    }

    public String getLoadingImageGravity() {
        return expandKey("loadingImageGravity");
    }

    /**
     * Tests the raw attribute, so an overlay counts as present whenever its stored text is
     * non-empty, whatever that text later expands to.
     */
    public boolean hasOverlayImage() {
        return !TextUtils.isEmpty(mAttributesMap.get("overlayImage"));
    }

    public String getOverlayImage() {
        return Util.blankIfNull(expandKey("overlayImage"));
    }

    public String getOverlayImageCrop() {
        return expandKey("overlayImageCrop");
    }

    public String getOverlayImageGravity() {
        return expandKey("overlayImageGravity");
    }

    public String getPlaceHolderImage() {
        return Util.blankIfNull(expandKey("placeholderImage"));
    }

    public String getPlaceholderImageCrop() {
        return expandKey("placeholderImageCrop");
    }

    public String getPlaceholderImageGravity() {
        return expandKey("placeholderImageGravity");
    }

    /**
     * Needs both a non-empty raw caption and a position other than "None". The check is
     * case-sensitive, so "none" still shows captions, and a blank position also counts as shown.
     */
    public boolean hasCaptions() {
        String caption = mAttributesMap.get("caption");
        return !TextUtils.isEmpty(caption) && !"None".equals(getCaptionPosition());
    }

    public String getCaption() {
        return Util.blankIfNull(expandKey("caption"));
    }

    /**
     * Case-insensitive: "Right" gives RIGHT, "center" gives CENTER_HORIZONTAL, and anything else
     * gives LEFT.
     */
    public int getCaptionGravity() {

        String alignment = Util.blankIfNull(expandKey("captionAlignment"));

        return  alignment.equalsIgnoreCase("right") ? Gravity.RIGHT :
                alignment.equalsIgnoreCase("center") ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT;

    }

    public String getCaptionPosition() {
        return Util.blankIfNull(expandKey("captionPosition"));
    }

    public FontSpec getCaptionFontSpec() {
        String font = expandKey("captionFont");
        return font != null ? new FontSpec(font) : null;
    }

    public int getCaptionBackgroundColor() {
        return Util.parseColor(expandKey("captionBackgroundColor"));
    }

    /**
     * Case-insensitive choice: "Rectangle" gives 0.75, "Portrait" gives 1.33, and any other or
     * missing value gives 1.0.
     */
    public double getHeightScale() {
        String aspectRatio = Util.blankIfNull(expandKey("aspectRatio"));

        return  aspectRatio.equalsIgnoreCase("rectangle") ? .75 :
                aspectRatio.equalsIgnoreCase("portrait")  ? 1.33 : 1.0;
    }

    public int getCaptionLines() {
        // Only integer values are used; anything else falls back to one line.
        int lines = Util.zeroIfNotValid(expandKey("captionLines"));
        if (lines == 0) {
            lines = 1;
        }
        return lines;
    }

    /**
     * Each caption margin is read from the raw attribute, converted to an int and then scaled. The
     * three other text margins, the four captionBackground margins and getMargin all follow the
     * same pattern.
     */
    public int getCaptionTextMarginLeft() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(mAttributesMap.get("captionTextMarginLeft")));
    }

    public int getCaptionTextMarginTop() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(mAttributesMap.get("captionTextMarginTop")));
    }

    public int getCaptionTextMarginRight() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(mAttributesMap.get("captionTextMarginRight")));
    }

    public int getCaptionTextMarginBottom() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(mAttributesMap.get("captionTextMarginBottom")));
    }

    public int getCaptionBkgrdMarginLeft() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(mAttributesMap.get("captionBackgroundMarginLeft")));
    }

    public int getCaptionBkgrdMarginTop() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(mAttributesMap.get("captionBackgroundMarginTop")));
    }

    public int getCaptionBkgrdMarginRight() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(mAttributesMap.get("captionBackgroundMarginRight")));
    }

    public int getCaptionBkgrdMarginBottom() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(mAttributesMap.get("captionBackgroundMarginBottom")));
    }

    public int getMargin() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(mAttributesMap.get("margin")));
    }

    /**
     * At least one image per row: a zero or negative value still lays out one column, while 3
     * stays 3.
     */
    public int getImageAcross() {
        return Math.max(Util.zeroIfNotValid(mAttributesMap.get("imagesAcross")), 1);
    }

    /**
     * Appends the raw dataSource to the base class's paths, matching what getDataSource reads.
     */
    @Override
    public ArrayList<String> getDataSourcePaths() {
        ArrayList<String> paths = super.getDataSourcePaths();
        paths.add(mAttributesMap.get("dataSource"));
        return paths;
    }
}
