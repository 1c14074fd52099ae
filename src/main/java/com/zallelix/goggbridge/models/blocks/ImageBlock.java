/*
 * Models an image block: an image source with crop and gravity, an optional overlay, placeholder
 * and loading images, and a caption. Caption styling is delegated to a TextComponentPojo that init
 * builds over the attribute map. The caption text and style getters read through that object,
 * while hasCaptions, isCaptionBottom and getCaptionPosition read the map directly. init runs from
 * the map constructor and from setAttributes. After the no-argument constructor, the caption field
 * stays null until setAttributes is called.
 */
package com.zallelix.goggbridge.models.blocks;

import android.text.TextUtils;

import com.zallelix.goggbridge.models.blocks.pojo.TextComponentPojo;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;

public class ImageBlock extends Block {
    /**
     * Built by init from the current attribute map; it is null until init has run.
     */
    private TextComponentPojo caption;

    public ImageBlock() {
        super();
    }

    public ImageBlock(HashMap<String, String> attributesMap) {
        super(attributesMap);
        init();
    }

    @Override
    public void setAttributes(HashMap<String, String> attributesMap) {
        // init reads mAttributesMap, so the superclass update must come first or the caption would
        // be built from the old map.
        super.setAttributes(attributesMap);

        init();
    }

    private void init() {
        // Each setter below receives the attribute key that holds that caption property, such as
        // captionFont, rather than the property's value.
        caption = new TextComponentPojo(mAttributesMap);
        caption.setText("caption");
        caption.setBackgroundColor("captionBackgroundColor");
        caption.setBorderColor("captionBorderColor");
        caption.setBorderWidth("captionBorderWidth");
        caption.setCornerRadius("captionCornerRadius");
        caption.setFont("captionFont");
        caption.setHorizonalInset("captionHorizontalInset");
        caption.setHorizontalAlignment("captionHorizontalAlignment");
        caption.setNumOfLines("captionNumberOfLines");
    }

    @Override
    public String getType() {
        return "image";
    }

    @Override
    public Class getSettingClass() {
        return null;
    }


    public String getImageSource(String position) {
        // The position string is handed to expandKey; getCaption takes the same kind of position
        // argument.
        return expandKey("imageSource", position);
    }

    public String getImageSourceCrop() {
        return expandKey("imageSourceCrop");
    }

    public String getImageSourceGravity() {
        return expandKey("imageSourceGravity");
    }

    public String getLoadingImage() {
        return expandKey("loadingImage");
    }

    public boolean hasOverlayImage() {
        // Checks the raw overlayImage entry rather than the expanded value that getOverlayImage
        // returns.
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


    public boolean hasCaptions() {
        String caption = mAttributesMap.get("caption");
        // True only when the raw caption is non-empty and captionPosition is not exactly "None".
        // The test is case-sensitive, so "none" still counts as captioned, while isCaptionBottom
        // ignores case.
        return caption != null && caption.length() != 0 && !"None".equals(getCaptionPosition());
    }

    public String getCaption(String currentPosition) {
        // Delegates to the pojo with the current position. It throws NullPointerException if init
        // never ran.
        return caption.getText(currentPosition);
    }


    public boolean isCaptionBottom() {
        // An unset position goes through blankIfNull in getCaptionPosition first, so it compares
        // as not bottom.
        return getCaptionPosition().equalsIgnoreCase("bottom");
    }

    public String getCaptionPosition() {
        return Util.blankIfNull(expandKey("captionPosition"));
    }

    public int getCaptionHorizontalAlignment() {
        return caption.getHorizontalAlignment();
    }


    public FontSpec getCaptionFontSpec() {
        return caption.getFontSpec();
    }

    public int getCaptionBorderColor() {
        return caption.getBorderColor();
    }

    public int getCaptionBorderWidth() {
        return caption.getBorderWidth();
    }

    public int getCaptionBackgroundColor() {
        return caption.getBackgroundColor();
    }

    public int getCaptionCornerRadius() {
        return caption.getCornerRadius();
    }

    public int getCaptionNumberOfLines() {
        return caption.getNumOfLines();
    }

    public int getCaptionHorizontalInset() {
        return caption.getHorizontalInset();
    }

    public String getPlaceHolderImage() {
        return expandKey("placeholderImage");
    }

    public String getPlaceHolderImageCrop() {
        return Util.blankIfNull(expandKey("placeHolderImageCrop"));
    }

    public String getPlaceHolderImageGravity() {
        return Util.blankIfNull(expandKey("placeHolderImageGravity"));
    }


}
