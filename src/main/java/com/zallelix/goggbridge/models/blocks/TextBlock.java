/*
 * Text block model: getters read the text, font, line limit and scroll flag. Two alignment
 * attributes are combined into a single Android Gravity value. getText is the only getter that
 * passes a position along to expandKey.
 */
package com.zallelix.goggbridge.models.blocks;

import android.view.Gravity;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.util.Util;

/**
 * Structure for the following block types within the BlockView
 *   Text
 */
public class TextBlock extends Block {

    @Override
    public String getType() {
        return "text";
    }

    @Override
    public Class getSettingClass() {
        return null;
    }

    public String getText(String currentPosition) {
        return Util.blankIfNull(expandKey("text", currentPosition));
    }

    @Override
    public int getDefaultHeight() {
        return AppResource.getInstance().getScaledDimension(44);
    }

    public FontSpec getFontSpec() {
        String font = expandKey("font");
        return font != null ? new FontSpec(font) : null;
    }

    public int getMaxLines() {
        return Util.zeroIfNotValid(expandKey("maxLines"));
    }

    /**
     * Adding works because Android's horizontal and vertical gravity constants use separate bits;
     * for example, "Right" and "Bottom" give RIGHT (5) plus BOTTOM (80), 85, the same as OR-ing
     * them.
     */
    public int getAlignment() {
        return getHorizontalAlignment() + getVerticalAlignment();
    }

    public boolean isScrollEnabled() {
        return Util.getBool(expandKey("enableScroll"));
    }

    //region Private Methods
    //==================================================================================

    private int getHorizontalAlignment() {
        String alignment = Util.blankIfNull(expandKey("alignment"));

        // These are exact, case-sensitive matches, so a lowercase "center" falls back to LEFT;
        // getVerticalAlignment likewise falls back to TOP.
        return alignment.equals("Center") ? Gravity.CENTER_HORIZONTAL :
               alignment.equals("Right") ? Gravity.RIGHT :
               Gravity.LEFT;
    }

    private int getVerticalAlignment() {
        String alignment = Util.blankIfNull(expandKey("verticalAlignment"));

        return alignment.equals("Center") ? Gravity.CENTER_VERTICAL :
                alignment.equals("Bottom") ? Gravity.BOTTOM :
                Gravity.TOP;
    }


    //endregion
}
