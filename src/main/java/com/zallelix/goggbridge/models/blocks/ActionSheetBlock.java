/*
 * Action-sheet block of type ACTION_SHEET, configured by ActionSheetSetting entries, exposing its
 * cancel-button flag plus a title and prompt read from template-expanded attributes through
 * Util.blankIfNull.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.models.other.settings.ActionSheetSetting;
import com.zallelix.goggbridge.util.Util;

public class ActionSheetBlock extends Block {

    @Override
    public String getType() {
        return ACTION_SHEET;
    }

    @Override
    public Class getSettingClass() {
        return ActionSheetSetting.class;
    }

    public boolean hasCancelButton() {
        return Util.getBool( expandKey("cancelButton") );
    }

    public String getTitle() {
        return Util.blankIfNull( expandKey("title") );
    }

    public String getPrompt() {
        return Util.blankIfNull( expandKey("prompt") );
    }

}
