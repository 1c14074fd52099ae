/*
 * Row-of-buttons block configured by ButtonRowSetting entries. Its default height is always 44
 * scaled units, ignoring the flexibleHeight rule of the base class. Margins and spacing are read
 * from expanded attributes without scaling.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.models.other.settings.ButtonRowSetting;
import com.zallelix.goggbridge.util.Util;

public class ButtonRowBlock extends Block {

    @Override
    public String getType() {
        return BUTTON_ROW;
    }

    @Override
    public Class getSettingClass() {
        return ButtonRowSetting.class;
    }

    @Override
    public int getDefaultHeight() {
        return AppResource.getInstance().getScaledDimension(44);
    }

    public int getVerticalMargin() { return Util.zeroIfNotValid( expandKey("verticalMargin") ); }
    public int getHorizontalMargin() { return Util.zeroIfNotValid( expandKey("horizontalMargin") ); }
    public int getButtonSpacing() {
        String buttonSpacing = expandKey("buttonSpacing");
        // "Even", in any case, returns -1 to mean evenly spaced buttons; any other value is parsed
        // by Util.zeroIfNotValid, so "12" gives 12 and a missing value gives 0.
        return buttonSpacing!=null && "Even".equalsIgnoreCase(buttonSpacing) ? -1 : Util.zeroIfNotValid(buttonSpacing);
    }
    public boolean vibrateOnSelect() { return Util.getBool(expandKey("vibrateOnSelect")); }
}
