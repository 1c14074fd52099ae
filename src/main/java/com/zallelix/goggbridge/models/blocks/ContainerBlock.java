/*
 * Represents a block that wraps another block by id. When it has no height of its own, it borrows
 * one from the wrapped block, which it looks up through AppResource.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.AppResource;

public class ContainerBlock extends Block {

    @Override
    public String getType() {
        return "container";
    }

    @Override
    public Class getSettingClass() {
        return null;
    }

    public String getContainedBlockId() {
        return expandKey("block");
    }


    @Override
    public int getHeight() {
        // Fallback order: its own height if positive, else the contained block's height if
        // positive, else that block's default height. For example, own 0 and contained 0 gives the
        // contained getDefaultHeight(). If the id resolves to no block, the non-positive own
        // height is returned.
        int height = super.getHeight();

        if (height <= 0) {
            Block block = AppResource.getInstance().getBlockWithID(getContainedBlockId());
            if (block != null) {
                int blkHeight = block.getHeight();
                if (blkHeight > 0) {
                    height = blkHeight;
                } else {
                    height = block.getDefaultHeight();
                }

            }
        }

        return height;
    }
}
