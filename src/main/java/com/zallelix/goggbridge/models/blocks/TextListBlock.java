/*
 * Text list block model built on ListBlock: it adds a font and a line limit and names
 * TextListSetting as its settings class.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.models.other.settings.TextListSetting;
import com.zallelix.goggbridge.util.Util;

/**
 * Structure for the following block types within the BlockView
 *   Text List
 */
public class TextListBlock extends ListBlock {

    @Override
    public String getType() {
        return "textList";
    }

    @Override
    public Class getSettingClass() {
        return TextListSetting.class;
    }

    public FontSpec getFontSpec() {
        String font = expandKey("font");
        return font != null ? new FontSpec(font) : null;
    }

    /**
     * Clamped to at least one line: 0 or a negative value gives 1, while 3 stays 3.
     */
    public int getMaxLines() {
        return Math.max(Util.zeroIfNotValid(expandKey("maxLines")), 1);
    }

}
