/*
 * Defines the empty block type, with no settings class and no attributes of its own.
 */
package com.zallelix.goggbridge.models.blocks;

public class EmptyBlock extends Block {

    @Override
    public String getType() {
        return "empty";
    }

    @Override
    public Class getSettingClass() {
        return null;
    }
}
