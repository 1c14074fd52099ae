/*
 * Describes a list block: its feed, row and image sizes, and left and right images with loading,
 * placeholder and overlay variants. It also covers disclosure and more-item images, an
 * empty-result message, and optional top and bottom item blocks. Getters read through expandKey
 * and share the blankIfNull, zeroIfNotValid and getScaledDimension steps with the other blocks,
 * while the has and exists checks read the raw map. getDataSourcePaths adds this list's dataSource
 * to the parent's paths.
 */
package com.zallelix.goggbridge.models.blocks;

import android.text.TextUtils;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.models.other.settings.ListSetting;
import com.zallelix.goggbridge.util.Util;

import java.util.ArrayList;

public class ListBlock extends Block {
    @Override
    public String getType() {
        return "list";
    }

    @Override
    public Class getSettingClass() {
        return ListSetting.class;
    }

    public DataSourcePath getFeed() {
        // Reads the raw dataSource entry without expandKey, unlike the getFeed and getDataSource
        // methods of the other blocks.
        return new DataSourcePath(mAttributesMap.get("dataSource"));
    }

    public int getRowHeight() {
        int rowHeight = Util.zeroIfNotValid(expandKey("rowHeight"));
        // Zero short-circuits to 0 before scaling, so an unset row height stays 0 whatever
        // getScaledDimension would return for 0.
        return rowHeight == 0 ? 0 : AppResource.getInstance().getScaledDimension(rowHeight);
    }

    public String getRowBackgroundImage() {
        return expandKey("rowBackgroundImage");
    }

    public String getRowBackgroundImageCrop() {
        return expandKey("rowBackgroundImageCrop");
    }

    public String getRowBackgroundImageGravity() {
        return expandKey("rowBackgroundImageGravity");
    }


    public int getRowSeparatorColor() {
        // Color parsing is left to Util.parseColor rather than android Color, so the handling of
        // an unset value is decided there.
        return Util.parseColor(expandKey("rowSeparatorColor"));
    }

    public int getInterItemHeight() {
        // Returned unscaled, unlike the image and row heights.
        return Util.zeroIfNotValid(expandKey("interItemHeight"));
    }

    public int getImageHeight() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("imageHeight")));
    }

    public int getImageMargin() {
        // The margin is returned as parsed, with no getScaledDimension step.
        return Util.zeroIfNotValid(expandKey("imageMargin"));
    }


    public boolean hasLeftOverlayImage() {
        // Tests the raw leftOverlayImage entry, while getLeftOverlayImage below returns the
        // expanded value.
        return !TextUtils.isEmpty(mAttributesMap.get("leftOverlayImage"));
    }

    public String getLeftOverlayImage() {
        return Util.blankIfNull(expandKey("leftOverlayImage"));
    }

    public String getLeftOverlayImageCrop() {
        return expandKey("leftOverlayImageCrop");
    }

    public String getLeftOverlayImageGravity() {
        return expandKey("leftOverlayImageGravity");
    }

    /**
     * The left image comes from the leftImage key here, whereas ListBlockBase reads the image key
     * for the getter of the same name.
     */
    public String getLeftImage() {
        return Util.blankIfNull(expandKey("leftImage"));
    }

    public String getLeftLoadingImage() {
        return Util.blankIfNull(expandKey("leftLoadingImage"));
    }

    public String getLeftLoadingImageCrop() {
        return expandKey("leftLoadingImageCrop");
    }

    public String getLeftLoadingImageGravity() {
        return expandKey("leftLoadingImageGravity");
    }

    public String getLeftPlaceHolderImage() {
        return Util.blankIfNull(expandKey("leftPlaceholderImage"));
    }

    public String getLeftPlaceholderImageCrop() {
        return expandKey("leftPlaceholderImageCrop");
    }

    public String getLeftPlaceholderImageGravity() {
        return expandKey("leftPlaceholderImageGravity");
    }

    public int getLeftImageWidth() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("leftImageWidth")));
    }

    public String getRightImage() {
        return Util.blankIfNull(expandKey("rightImage"));
    }

    public String getRightLoadingImage() {
        return Util.blankIfNull(expandKey("rightLoadingImage"));
    }

    public String getRightLoadingImageCrop() {
        return expandKey("rightLoadingImageCrop");
    }

    public String getRightLoadingImageGravity() {
        return expandKey("rightLoadingImageGravity");
    }

    public int getRightImageWidth() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("rightImageWidth")));
    }

    public boolean hasLeftImages() {
        // Raw-map check: true when the leftImage entry has at least one character, regardless of
        // what expansion would give.
        return Util.blankIfNull(mAttributesMap.get("leftImage")).length() > 0;
    }

    public boolean hasRightImages() {
        return Util.blankIfNull(mAttributesMap.get("rightImage")).length() > 0;
    }

    public boolean hasDisclosureIndicators() {
        return Util.getBool(expandKey("disclosureIndicators"));
    }

    public String getDisclosureIndicatorImage() {
        return Util.blankIfNull(expandKey("disclosureIndicatorImage"));
    }

    public String getDisclosureIndicatorImageCrop() {
        return Util.blankIfNull(expandKey("disclosureIndicatorImageCrop"));
    }

    public String getDisclosureIndicatorImageGravity() {
        return Util.blankIfNull(expandKey("disclosureIndicatorImageGravity"));
    }

    public String getMoreItemImage() {
        return expandKey("moreItemImage");
    }

    public String getMoreItemImageCrop() {
        return expandKey("moreItemImageCrop");
    }

    public String getMoreItemImageGravity() {
        return expandKey("moreItemImageGravity");
    }

    public String getEmptyResultText() {
        return Util.blankIfNull(expandKey("emptyResultText"));
    }

    public FontSpec getEmptyResultFontSpec() {
        // Returns null when emptyResultFont expands to null, so callers must handle the case where
        // no font is set.
        String font = expandKey("emptyResultFont");
        return font != null ? new FontSpec(font) : null;
    }


    public String getReloadImage() {
        // Always returns null; no attribute feeds it.
        return null;
    }

    @Override
    public ArrayList<String> getDataSourcePaths() {
        // The parent's paths come first, then this list's raw dataSource; FavoriteListBlock
        // overrides this to report none.
        ArrayList<String> paths = super.getDataSourcePaths();
        paths.add(mAttributesMap.get("dataSource"));
        return paths;
    }

    public boolean topItemBlockExists() {
        // Presence is judged on the raw topItemBlock entry, while getTopItemBlockId returns the id
        // through expandKey.
        return !TextUtils.isEmpty(mAttributesMap.get("topItemBlock"));
    }

    public String getTopItemBlockId() {
        return expandKey("topItemBlock");
    }

    public int getTopItemBlockHeight() {
        // Scaled like the other dimensions, so an unset height is passed to getScaledDimension as
        // 0.
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("topItemBlockHeight")));
    }

    public boolean bottomItemBlockExists() {
        // Same raw-entry test as topItemBlockExists, applied to the bottom block.
        return !TextUtils.isEmpty(mAttributesMap.get("bottomItemBlock"));
    }

    public String getBottomItemBlockId() {
        return expandKey("bottomItemBlock");
    }

    public int getBottomItemBlockHeight() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("bottomItemBlockHeight")));
    }

    public boolean isAnchorToBottom() {
        return Util.getBool(expandKey("anchorToBottom"));
    }

    public int getReloadTextColor() {
        return Util.parseColor(expandKey("reloadTextColor"));
    }

}
