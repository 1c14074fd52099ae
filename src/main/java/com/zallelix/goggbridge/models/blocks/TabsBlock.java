package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.models.other.settings.TabSetting;
import com.zallelix.goggbridge.util.Util;

/**
 * Structure for the following block types within the BlockView
 *   Tabs
 */
public class TabsBlock extends TabBarBlock {

    @Override
    public String getType() {
        return "tabs";
    }

    @Override
    public Class getSettingClass() {
        return TabSetting.class;
    }
    @Override
    public int getSelectedButton() {
        // The selected tab comes from the shared dictionary, not from this block's attributes; it
        // holds the zero-based index tab_select stores, and an unset value gives 1.
        int selectedIndex = Util.zeroIfNotValid(DictMgr.getInstance().getDictValueForKey("_tabsSelectedIndex")) + 1;
        if (selectedIndex ==0) {
            selectedIndex = 1;
        }
        return selectedIndex;
    }

    @Override
    public int getButtonSpacing() {
        // Lite apps always get zero spacing, overriding the block's buttonSpacing attribute.
        if (AppResource.getInstance().getApp().isLiteApp()) {
            return 0;
        }

        return super.getButtonSpacing();
    }
}
