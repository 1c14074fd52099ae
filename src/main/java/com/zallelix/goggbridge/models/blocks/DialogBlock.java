/*
 * Supplies a dialog block's title, prompt and cancel flag, each read through expandKey, with
 * DialogSetting as its settings class.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.models.other.settings.DialogSetting;
import com.zallelix.goggbridge.util.Util;

public class DialogBlock extends Block {

    @Override
    public String getType() {
        return "dialog";
    }

    @Override
    public Class getSettingClass() {
        return DialogSetting.class;
    }

    public String getTitle() {
        return Util.blankIfNull(expandKey("title"));
    }

    public String getPrompt() {
        return Util.blankIfNull(expandKey("prompt"));
    }

    public boolean userCanCancel() {
        // Util.getBool decides how the expanded userCanCancel text maps to true or false.
        return Util.getBool(expandKey("userCanCancel"));
    }

}
