/*
 * A block of type "unimplemented" with no attributes of its own and no setting class.
 */
package com.zallelix.goggbridge.models.blocks;

public class UnimplementedBlock extends Block {

    @Override
    public String getType() {
        return "unimplemented";
    }

    @Override
    public Class getSettingClass() {
        return null;
    }
}
