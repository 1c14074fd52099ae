/*
 * Tab bar block model: getters turn attributes into what a tab bar view lays out. That means a
 * selected button, margins, spacing, left and right images with margins, selection behaviour, and
 * Android Gravity and LinearLayout constants for alignment and orientation. The default height is
 * a scaled 49. getSelectedButton and getButtonSpacing are plain overridable methods, and TabsBlock
 * replaces both.
 */
package com.zallelix.goggbridge.models.blocks;

import android.view.Gravity;
import android.widget.LinearLayout;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.models.other.settings.TabBarSetting;
import com.zallelix.goggbridge.util.Util;

/**
 * Structure for the following block types within the BlockView
 *   Tab Bar
 */
public class TabBarBlock extends Block {

    @Override
    public String getType() {
        return "tabBar";
    }

    @Override
    public Class getSettingClass() {
        return TabBarSetting.class;
    }

    @Override
    public int getDefaultHeight() {
        return AppResource.getInstance().getScaledDimension(49);
    }
    
    public int getSelectedButton() {
        return Util.zeroIfNotValid(expandKey("selectedButton"));
    }
    
    public int getVerticalMargin() {
        return Util.zeroIfNotValid(expandKey("verticalMargin"));
    }
    
    public int getHorizontalMargin() {
        return Util.zeroIfNotValid(expandKey("horizontalMargin"));
    }
    
    // Returns -1 when the spacing is unset or "Even".
    public int getButtonSpacing() {
        
        String buttonSpacingStr = expandKey("buttonSpacing");
        int buttonSpacing = -1;
        // "Even" is matched case-sensitively, so "even" falls through to zeroIfNotValid, the same
        // call a numeric string such as "8" goes through.
        if (buttonSpacingStr != null && !buttonSpacingStr.equals("Even")) {
            buttonSpacing = Util.zeroIfNotValid(buttonSpacingStr);
        }
        return buttonSpacing;
    }
    
    public String getLeftImage() {
        return expandKey("leftImage");
    }
    
    public int getLeftImageMargin() {
        return Util.zeroIfNotValid(expandKey("leftImageMargin"));
    }
    
    public String getRightImage() {
        return expandKey("rightImage");
    }
    
    public int getRightImageMargin() {
        return Util.zeroIfNotValid(expandKey("rightImageMargin"));
    }
    
    public boolean vibrateOnSelect() {
        return Util.getBool(expandKey("vibrateOnSelect"));
    }
    
    public boolean selectedButtonReselects() {
        return Util.getBool(expandKey("selectedButtonReselects"));
    }
    
    public int getAlignment() {
        
        int alignSetting = Gravity.LEFT;
        String alignment = Util.blankIfNull(expandKey("alignment"));

        // Case-insensitive: "center" or "CENTER" gives CENTER_HORIZONTAL, "right" gives RIGHT, and
        // anything else, blank included, stays LEFT.
        if (alignment.equalsIgnoreCase("Center")) {
            alignSetting = Gravity.CENTER_HORIZONTAL;
        }
        else if (alignment.equalsIgnoreCase("Right")) {
            alignSetting = Gravity.RIGHT;
        }

        return alignSetting;
    }
    
    public int getOrientation() {
        int orientSetting = LinearLayout.HORIZONTAL;

        String orientation = Util.blankIfNull(expandKey("orientation"));
        orientation = Util.blankIfNull(orientation);
        // Unlike getAlignment, this comparison is case-sensitive, so only the exact "Vertical"
        // switches to VERTICAL and "vertical" leaves the bar horizontal.
        if (orientation.equals("Vertical")) {
            orientSetting = LinearLayout.VERTICAL;
        }

        return orientSetting;
    }

}
