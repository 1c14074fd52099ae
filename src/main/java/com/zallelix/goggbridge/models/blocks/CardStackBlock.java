/*
 * Describes a card-stack block. Each getter reads one attribute through expandKey and turns it
 * into a usable value: a blank-defaulted string, a DataSourcePath, a parsed color or a pixel
 * dimension. All dimension getters follow the same path: expandKey, then Util.zeroIfNotValid, then
 * AppResource's getScaledDimension. So a margin that is not set still goes through scaling as 0.
 */
package com.zallelix.goggbridge.models.blocks;

import android.graphics.Color;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.settings.CardStackSetting;
import com.zallelix.goggbridge.util.Util;

public class CardStackBlock extends Block {

    @Override
    public String getType() {
        return "cardStack";
    }

    @Override
    public Class getSettingClass() {
        return CardStackSetting.class;
    }

    public String getCardBlock() {
        return Util.blankIfNull(expandKey("cardBlock"));
    }


    /**
     * Wraps the expanded dataSource value in a DataSourcePath, and builds one even when the
     * attribute is not set.
     */
    public DataSourcePath getDataSource() {
        return new DataSourcePath(expandKey("dataSource"));
    }

    public String getBackGroundImage() {
        return Util.blankIfNull(expandKey("backgroundImage"));
    }


    public String getBackGroundImageCrop() {
        return Util.blankIfNull(expandKey("backgroundImageCrop"));
    }

    @Override
    public int getFillColor() {
        // Color.parseColor throws IllegalArgumentException on a blank string, so a missing
        // fillColor falls back to transparent.
        String fillColor = Util.blankIfNull(expandKey("fillColor"));
        if (fillColor.isEmpty()) {
            return Color.TRANSPARENT;
        }
        // A value that is not blank but that Color.parseColor cannot read, such as a misspelt
        // color name, still throws IllegalArgumentException here.
        return Color.parseColor(fillColor);
    }

    @Override
    public String getName() {
        return Util.blankIfNull(expandKey("name"));
    }

    @Override
    public String getBackgroundImageGravity() {
        return Util.blankIfNull(expandKey("backgroundImageGravity"));
    }

    public int getInnerMarginTop() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("innerMarginTop")));
    }

    public int getInnerMarginBottom() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("innerMarginBottom")));
    }

    public int getInnerMarginLeft() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("innerMarginLeft")));
    }

    public int getInnerMarginRight() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("innerMarginRight")));
    }

    /**
     * Width comes from the cardBlockWidth key, while getCardHeight below reads the plain height
     * key rather than a card-specific one.
     */
    public int getCardWidth() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("cardBlockWidth")));
    }

    public int getCardHeight() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("height")));
    }

    public int getCardBlockOffset() {
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("cardBlockOffset")));
    }
}
