/*
 * Text input block model: getters describe the prompt, with its text, font, background colour and
 * images. They also describe the field: initial text, font, placeholder, length limit, keyboard
 * type and password mode. Where and when the entry is stored comes from resultKey and
 * saveOnChange. Fonts come back as a FontSpec or null, colours through Util.parseColor, and flags
 * through Util.getBool.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.util.Util;

/**
 * Structure for the following block types within the BlockView
 *   Text Input
 */
public class TextInputBlock extends Block {

    @Override
    public String getType() {
        return "textInput";
    }

    @Override
    public Class getSettingClass() {
        return null;
    }

    public String getPrompt() {
        return Util.blankIfNull(expandKey("prompt"));
    }

    /**
     * Returns null when promptFont expands to null; getFontSpec follows the same rule for
     * textFont.
     */
    public FontSpec getPromptFontSpec() {
        String font = expandKey("promptFont");
        return font != null ? new FontSpec(font) : null;
    }

    public int getPromptBackgroundColor() {
        return Util.parseColor(expandKey("promptBackgroundColor"));
    }

    public String getPromptBackgroundImage() {
        return expandKey("promptBackgroundImage");
    }

    public String getPromptBackgroundImageSelected() {
        return expandKey("promptBackgroundImageSelected");
    }

    public boolean getRequiresInput() {
        return Util.getBool(expandKey("requireInput"));
    }

    public String getText() {
        return Util.blankIfNull(expandKey("text"));
    }

    public FontSpec getFontSpec() {
        String font = expandKey("textFont");
        return font != null ? new FontSpec(font) : null;
    }

    public String getPlaceHolder() {
        return Util.blankIfNull(expandKey("placeholder"));
    }

    public int getMaximumLength() {
        return Util.zeroIfNotValid(expandKey("maximumLength"));
    }

    public String getResultKey() {
        return Util.blankIfNull(expandKey("resultKey"));
    }

    public boolean showsKeyboard() {
        return Util.getBool(expandKey("showKeyboard"));
    }

    /**
     * Only the exact, case-sensitive "Numeric" selects a numeric keyboard; any other value, or
     * none, gives false.
     */
    public boolean hasNumericKeyboard() {
        return Util.blankIfNull(expandKey("keyboardType")).equals("Numeric");
    }

    public boolean isPasswordField() {
        return Util.getBool(expandKey("passwordInput"));
    }

    public boolean saveOnChange() {
        return Util.getBool(expandKey("saveOnChange"));
    }

}
