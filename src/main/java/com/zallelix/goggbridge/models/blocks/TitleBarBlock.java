/*
 * Exposes a title bar's attributes (text, images, fonts, button styles and a data source), each
 * read by key through the inherited expandKey and returned as a typed value.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.util.Util;

public class TitleBarBlock extends Block {

    @Override
    public String getType() {
        return "titleBar";
    }

    @Override
    public Class getSettingClass() {
        return null;
    }

    public String getLeftButtonStyle() {
        return Util.blankIfNull(expandKey("leftButtonStyle"));
    }

    public String getRightButtonStyle() {
        return Util.blankIfNull(expandKey("rightButtonStyle"));
    }

    public String getTitleImage() {
        return Util.blankIfNull(expandKey("titleImage"));
    }

    public String getTitleText() {
        return Util.blankIfNull(expandKey("titleText"));
    }

    public FontSpec getTitleFontSpec() {
        String fontString = expandKey("titleFont");
        // Unlike the text getters, the two font getters return null rather than a FontSpec when
        // the font attribute expands to null, so callers must check before styling.
        return fontString != null ? new FontSpec(fontString) : null;
    }

    public String getSubTitleText() {
        return Util.blankIfNull(expandKey("subtitleText"));
    }

    public FontSpec getSubTitleFontSpec() {
        String fontString = expandKey("subtitleFont");
        return fontString != null ? new FontSpec(fontString) : null;
    }

    public String getLeftButtonText() {
        return Util.blankIfNull(expandKey("leftButtonText"));
    }

    public String getLeftButtonImage() {
        return Util.blankIfNull(expandKey("leftButtonImage"));
    }

    public String getRightButtonText() {
        return Util.blankIfNull(expandKey("rightButtonText"));
    }

    public String getRightButtonImage() {
        return Util.blankIfNull(expandKey("rightButtonImage"));
    }

    public DataSourcePath getFeed() {
        // The dataSource value is wrapped without a null check, so a DataSourcePath is built even
        // when the attribute is missing.
        return new DataSourcePath(expandKey("dataSource"));
    }

    @Override
    public int getDefaultHeight() {
        // The default height is a fixed 44 passed through AppResource's getScaledDimension rather
        // than read from an attribute.
        return AppResource.getInstance().getScaledDimension(44);

    }
}
