/*
 * Button block with no setting class. Its images, toggle flag, global state link and border values
 * come from template-expanded attributes, with blank strings or zero when missing. Only the corner
 * radius is scaled through AppResource; the border width is returned as parsed.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.util.Util;

public class ButtonBlock extends Block {

    @Override
    public String getType() {
        return BUTTON;
    }

    @Override
    public Class getSettingClass() {
        return null;
    }

    public String getUpImage() {
        return Util.blankIfNull( expandKey("upImage") );
    }
    public String getDownImage() {
        return Util.blankIfNull( expandKey("downImage") );
    }
    public boolean toggles() {
        return Util.getBool( expandKey("toggles") );
    }
    public String globalStateLink() {
        return Util.blankIfNull( expandKey("globalStateLink") );
    }
    public int getBorderWidth() {
        return Util.zeroIfNotValid( expandKey("borderWidth") );
    }
    public int getBorderColor() { return Util.parseColor(expandKey("borderColor")); }
    public int getCornerRadius() {
        // For example, a "cornerRadius" of "8" becomes AppResource's scaled size for 8, and
        // invalid text scales from 0.
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("cornerRadius")));
    }
}
