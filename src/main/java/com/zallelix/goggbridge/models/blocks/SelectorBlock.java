/*
 * Selector block model: exposes a match expression and a default block, both passed through
 * Util.blankIfNull, and names SelectorSetting as its settings class.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.models.other.settings.SelectorSetting;
import com.zallelix.goggbridge.util.Util;

/**
 * Structure for the following block types within the BlockView
 *   Selector
 */
public class SelectorBlock extends Block {

    @Override
    public String getType() { return "selector";}

    @Override
    public Class<SelectorSetting> getSettingClass() { return SelectorSetting.class; }

    public String getMatchExpression() {
        return Util.blankIfNull(expandKey("matchExpression"));
    }

    public String getdefaultBlock() {
        return Util.blankIfNull(expandKey("defaultBlock"));
    }
}
