package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.models.other.settings.StaticLayoutSetting;

/**
 * Structure for the following block types within the BlockView
 *   Static Layout
 */
public class StaticLayoutBlock extends Block {

  @Override
  public String getType() {
      // This block type has a settings class but no attributes of its own.
      return "staticLayout";
	}

  @Override
  public Class<StaticLayoutSetting> getSettingClass() {
      return StaticLayoutSetting.class;
    }
}
