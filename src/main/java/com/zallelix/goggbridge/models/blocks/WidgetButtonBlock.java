/*
 * A block of type "androidWidgetButton" with no attributes of its own and no setting class.
 */
package com.zallelix.goggbridge.models.blocks;

public class WidgetButtonBlock extends Block
{
    @Override
    public String getType() 
    {
        return "androidWidgetButton";
    }

    @Override
    public Class getSettingClass() 
    {
        return null;
    }
}
