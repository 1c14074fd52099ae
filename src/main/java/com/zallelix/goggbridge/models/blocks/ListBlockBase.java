/*
 * Holds list attributes for the list blocks built on it, FavoriteListBlockOld among them. These
 * cover item height, headline and subhead text with line limits and fonts, left and right images,
 * the disclosure indicator and the empty-result text. It extends Block directly, so ListBlock does
 * not inherit these getters even where the names match.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.util.Util;

public abstract class ListBlockBase extends Block {
    public int getListItemHeight() {
        int itemHeight = Util.zeroIfNotValid(expandKey("listItemHeight"));
        // Zero is returned unscaled and any other value is scaled: 0 stays 0, while 44 goes
        // through getScaledDimension.
        return itemHeight == 0 ? 0 : AppResource.getInstance().getScaledDimension(itemHeight);
    }



    public String getHeadline() {
        return Util.blankIfNull(expandKey("headline"));
    }
    public int getHeadlineMaximumLines(){
        int  maxLines= Util.zeroIfNotValid(expandKey("headlineMaximumLines"));
        // A result of 0 falls back to two lines, so an unset limit gives 2 and "3" gives 3.
        if(maxLines==0) maxLines=2;
        return maxLines;
    }
    public FontSpec getFontSpec() {
        // Always builds a FontSpec, even if font expands to null, unlike getEmptyResultFontSpec,
        // which returns null in that case.
        return new FontSpec(expandKey("font"));
    }

    public FontSpec getHeadlineFontSpec() {
        return new FontSpec(expandKey("headlineFont"));
    }

    public String getSubHead() {
        return Util.blankIfNull(expandKey("subHead"));
    }
    public int getSubHeadMaximumLines(){
        int  maxLines= Util.zeroIfNotValid(expandKey("subHeadMaximumLines"));
        // Same two-line fallback as the headline limit.
        if(maxLines==0) maxLines=2;
        return maxLines;
    }
    public FontSpec getSubHeadFontSpec() {
        return new FontSpec(expandKey("subHeadFont"));
    }

    public int getImageHeight() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("imageHeight")));
    }

    public String getLeftImage() {
        // The left image is read from the image key, and hasLeftImages tests that same raw entry.
        return Util.blankIfNull(expandKey("image"));
    }

    public String getPlaceHolderImage() {
        return Util.blankIfNull(expandKey("placeholderImage"));
    }

    public int getLeftImageWidth() {
        return AppResource.getInstance().getScaledDimension( Util.zeroIfNotValid(expandKey("imageWidth")));
    }

    public String getRightImage() {
        return Util.blankIfNull(expandKey("rightImage"));
    }

    public int getRightImageWidth() {
        return AppResource.getInstance().getScaledDimension( Util.zeroIfNotValid(expandKey("rightImageWidth")));
    }

    public int getImageMargin() {
        return Util.zeroIfNotValid(expandKey("imageMargin"));
    }

    public boolean hasLeftImages() {
        return Util.blankIfNull(mAttributesMap.get("image")).length() > 0;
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

    public String getEmptyResultText() {
        return Util.blankIfNull(expandKey("emptyResultText"));
    }

    public FontSpec getEmptyResultFontSpec() {
        String font = expandKey("emptyResultFont");
        return font != null ? new FontSpec(font) : null;
    }
}
