/*
 * Lays out a fixed set of child blocks in a RelativeLayout, one per StaticLayoutSetting, each
 * sized by its cell width and height and anchored to the parent's edges by whichever offsets are
 * set, where -1 means unset. getViewLayout builds both the layout and the list of child
 * controllers, so it must run before refreshView or getSubBlockControllers, which read that list.
 * A refresh or blank-on-scroll passes through to every child, except the first one after the
 * layout is built, which only clears mFirst. getSubBlockControllers flattens the tree of child
 * controllers into one list headed by this controller.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.StaticLayoutBlock;
import com.zallelix.goggbridge.models.other.settings.Setting;
import com.zallelix.goggbridge.models.other.settings.StaticLayoutSetting;

import java.util.ArrayList;
import java.util.List;

public class StaticLayoutController extends BlockViewController
{
    private AppViewControllerActivity mContext;
    private RelativeLayout            mLayout;

    private List<Setting> mSettingsList;
    /**
     * Holds only the children that were actually built, so it can be shorter than the settings
     * list.
     */
    private List<BlockViewController> mBlockViewControllerList;

    /**
     * True from getViewLayout until the first refreshView call, which then skips the children; a
     * blank-on-scroll call consumes it the same way.
     */
    private boolean                   mFirst;

    public StaticLayoutController(Block block)
    {
        super(block);
        mSettingsList = block.getSettings();
    }

    @Override
    public StaticLayoutBlock getBlock() {
        return (StaticLayoutBlock)block;
    }

    @Override
    public void blankDataOnScroll() {
        refreshView(true);
    }

    @Override
    public void refreshView() {
        refreshView(false);
    }

    public void refreshView(boolean blankDataOnScroll) {
        // A hidden layout refreshes nothing and leaves mFirst untouched, so the skip still applies
        // to the first refresh made while visible.
        if (mLayout.getVisibility() != View.GONE) {
            if (mFirst) {
                mFirst = false;
            } else {
                for (BlockViewController controller : mBlockViewControllerList) {
                    if (blankDataOnScroll) {
                        controller.blankDataOnScroll();
                    } else {
                        controller.refresh();
                    }
                }
            }
        }
    }

    @Override
    public ArrayList<BlockViewController> getSubBlockControllers() {
        ArrayList<BlockViewController> controllers = new ArrayList<>();
        controllers.add(this);
        for (BlockViewController controller : mBlockViewControllerList) {
            // A child that returns a list contributes that list, which for this class and
            // SelectorController already starts with the child itself; a null result adds just the
            // child.
            List<BlockViewController> list = controller.getSubBlockControllers();
            if (list != null) {
                controllers.addAll(list);
            } else {
                controllers.add(controller);
            }
        }
        return controllers;
    };

    @Override
    protected View getViewLayout(AppViewControllerActivity context)
    {
        // Rebuilding the view resets the skip, so the first refresh after every rebuild is
        // consumed.
        mFirst = true;

        // Set Context.
        mContext = context;

        // A fresh list on each build discards controllers from an earlier build, so refreshes
        // reach only the current children.
        mBlockViewControllerList = new ArrayList<BlockViewController>();

        ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mLayout                        = new RelativeLayout(mContext);
        mLayout.setLayoutParams(lParams);

        //...Add the Static Layout Axis's...
        for(Setting setting: mSettingsList) {
            //...Get the Setting
            StaticLayoutSetting staticSetting = (StaticLayoutSetting) setting;

            /* Use some magic and work out the relative layout params required */
            RelativeLayout.LayoutParams margins;

            // Each axis set to -1 fills the parent; e.g. cellWidth 200 with cellHeight -1 gives a
            // child 200 px wide and as tall as the layout.
            if((staticSetting.cellWidth() == -1) && (staticSetting.cellHeight() == -1))
                margins = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            else if((staticSetting.cellWidth() != -1) && (staticSetting.cellHeight() == -1))
                margins = new RelativeLayout.LayoutParams(staticSetting.cellWidth(), RelativeLayout.LayoutParams.MATCH_PARENT);

            else if((staticSetting.cellWidth() == -1) && (staticSetting.cellHeight() != -1))
                margins = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, staticSetting.cellHeight());

            else
                margins = new RelativeLayout.LayoutParams(staticSetting.cellWidth(), staticSetting.cellHeight());

            // With no offsets the child is centred; with a single offset it is pinned to that edge
            // and centred on the other axis, e.g. only topOffset 20 gives ALIGN_PARENT_TOP,
            // CENTER_HORIZONTAL and a top margin of 20.
            if((staticSetting.topOffset() == -1) && (staticSetting.leftOffset() == -1) && (staticSetting.rightOffset() == -1) && (staticSetting.bottomOffset() == -1))
                margins.addRule(RelativeLayout.CENTER_IN_PARENT);

            else if((staticSetting.topOffset() != -1) && (staticSetting.leftOffset() == -1) && (staticSetting.rightOffset() == -1) && (staticSetting.bottomOffset() == -1))
            {
                margins.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                margins.addRule(RelativeLayout.CENTER_HORIZONTAL);
                margins.setMargins(0,staticSetting.topOffset(),0,0);
            }
            else if((staticSetting.topOffset() == -1) && (staticSetting.leftOffset() != -1) && (staticSetting.rightOffset() == -1) && (staticSetting.bottomOffset() == -1))
            {
                margins.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                margins.addRule(RelativeLayout.CENTER_VERTICAL);
                margins.setMargins(staticSetting.leftOffset(),0,0,0);
            }
            else if((staticSetting.topOffset() == -1) && (staticSetting.leftOffset() == -1) && (staticSetting.rightOffset() != -1) && (staticSetting.bottomOffset() == -1))
            {
                margins.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                margins.addRule(RelativeLayout.CENTER_VERTICAL);
                margins.setMargins(0,0,staticSetting.rightOffset(),0);
            }
            else if((staticSetting.topOffset() == -1) && (staticSetting.leftOffset() == -1) && (staticSetting.rightOffset() == -1) && (staticSetting.bottomOffset() != -1))
            {
                margins.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                margins.addRule(RelativeLayout.CENTER_HORIZONTAL);
                margins.setMargins(0,0,0,staticSetting.bottomOffset());
            }
            else if((staticSetting.topOffset() != -1) && (staticSetting.leftOffset() != -1) && (staticSetting.rightOffset() == -1) && (staticSetting.bottomOffset() == -1))
            {
                // Two offsets on adjacent sides pin the child into that corner, with both offsets
                // as margins.
                margins.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                margins.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                margins.setMargins(staticSetting.leftOffset(),staticSetting.topOffset(),0,0);
            }
            else if((staticSetting.topOffset() != -1) && (staticSetting.leftOffset() == -1) && (staticSetting.rightOffset() != -1) && (staticSetting.bottomOffset() == -1))
            {
                margins.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                margins.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                margins.setMargins(0, staticSetting.topOffset(), staticSetting.rightOffset(), 0);
            }
            else if((staticSetting.topOffset() == -1) && (staticSetting.leftOffset() == -1) && (staticSetting.rightOffset() != -1) && (staticSetting.bottomOffset() != -1))
            {
                margins.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                margins.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                margins.setMargins(0, 0, staticSetting.rightOffset(), staticSetting.bottomOffset());
            }
            else if((staticSetting.topOffset() == -1) && (staticSetting.leftOffset() != -1) && (staticSetting.rightOffset() == -1) && (staticSetting.bottomOffset() != -1))
            {
                margins.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                margins.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                margins.setMargins(staticSetting.leftOffset(), 0, 0, staticSetting.bottomOffset());
            }
            else if((staticSetting.topOffset() != -1) && (staticSetting.leftOffset() != -1) && (staticSetting.rightOffset() != -1) && (staticSetting.bottomOffset() == -1))
            {
                // Top, left and right together, or bottom, left and right together, pin both side
                // edges so the child stretches horizontally between the left and right margins.
                margins.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                margins.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                margins.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                margins.setMargins(staticSetting.leftOffset(), staticSetting.topOffset(), staticSetting.rightOffset(), 0);
            }
            else if((staticSetting.topOffset() == -1) && (staticSetting.leftOffset() != -1) && (staticSetting.rightOffset() != -1) && (staticSetting.bottomOffset() != -1))
            {
                margins.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                margins.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                margins.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                margins.setMargins(staticSetting.leftOffset(), 0, staticSetting.rightOffset(), staticSetting.bottomOffset());
            }
            else if((staticSetting.topOffset() == -1) && (staticSetting.leftOffset() != -1) && (staticSetting.rightOffset() != -1) && (staticSetting.bottomOffset() == -1))
            {
                // Left and right alone stretch the child horizontally and centre it vertically.
                margins.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                margins.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                margins.addRule(RelativeLayout.CENTER_VERTICAL);
                margins.setMargins(staticSetting.leftOffset(), 0, staticSetting.rightOffset(), 0);
            }
            else
            {
                // Only reached when both top and bottom offsets are set (top and bottom alone,
                // with one side, or all four); no alignment rule is added, so the child sits at
                // the layout's top-left with the four offset values as margins.
                margins.setMargins(staticSetting.leftOffset(), staticSetting.topOffset(), staticSetting.rightOffset(), staticSetting.bottomOffset());
            }

            // A setting whose block ID has no block, or whose block has no controller, is skipped
            // without a view or a list entry.
            Block block = AppResource.getInstance().getBlockWithID(staticSetting.getBlockId());
            if (block != null) {
                BlockViewController controller = BlockViewController.getControllerWithBlock(block);
                if (controller != null)
                {
                    // Children share this block's event listener, so their events go to the same
                    // receiver.
                    controller.setEventListener(mEventListener);
                    // Views are added in settings order, so later children draw over earlier ones
                    // where they overlap.
                    mLayout.addView(controller.getView(context), margins);
                    mBlockViewControllerList.add(controller);
                }
            }
        }

        // The background is applied from this layout's own block after all children have been
        // added.
        setLayoutBackground(context, mLayout, block);

        return mLayout;
    }

    /**
     * Returns the settings list taken from the block at construction, the same one getViewLayout
     * walks.
     */
    protected List<Setting> getSettings()
    {
        return mSettingsList;
    }
}
