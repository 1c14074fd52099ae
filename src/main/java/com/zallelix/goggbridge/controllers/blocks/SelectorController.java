/*
 * Shows one child block at a time inside a FrameLayout, chosen by comparing the block's match
 * expression with each selector setting's match value, or the default block ID when none match.
 * getViewLayout must run before any refresh, because it creates mLayout and stores the context
 * that addBlock later uses. Each refresh goes through enableBlock, which pauses and removes the
 * previously shown child when the chosen ID changes. It then either reuses a child already in the
 * layout, found by its numeric view ID with its controller kept as the view tag, or builds a new
 * one through addBlock. mPreviousBlockId records which child is current.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.SelectorBlock;
import com.zallelix.goggbridge.models.other.settings.SelectorSetting;
import com.zallelix.goggbridge.models.other.settings.Setting;

import java.util.ArrayList;
import java.util.List;

public class SelectorController extends BlockViewController {
    private AppViewControllerActivity mContext;
    private FrameLayout               mLayout;

    private List<Setting> mSettingList;
    private SelectorBlock mBlock;
    /**
     * ID of the child currently shown, null until addBlock or enableBlock first succeeds; block
     * IDs must parse as integers because they double as Android view IDs.
     */
    private String        mPreviousBlockId;

    public SelectorController(Block block) {
        super(block);
        // The block must be a SelectorBlock, or this cast throws ClassCastException.
        mBlock       = (SelectorBlock) block;
        mSettingList = block.getSettings();
    }

    @Override
    public SelectorBlock getBlock() {
        return mBlock;
    }

    @Override
    public ArrayList<BlockViewController> getSubBlockControllers() {
        // Returns this controller plus only the current child's controller, read from the child
        // view's tag; the child's own sub-controllers are not expanded, and the child's view is
        // set to GONE as part of the lookup.
        ArrayList<BlockViewController> list = new ArrayList<>();
        list.add(this);

        if (mPreviousBlockId != null) {
            View oldView = mLayout.findViewById(Integer.parseInt(mPreviousBlockId));
            if (oldView != null) {
                oldView.setVisibility(View.GONE);
                Object tmpCont = oldView.getTag();
                if (tmpCont != null) {
                    list.add((BlockViewController) tmpCont);
                }
            }
        }

        return list;
    }

    @Override
    protected View getViewLayout(AppViewControllerActivity context)
    {
        // Set Context.
        mContext = context;

        mLayout = new FrameLayout(mContext);
        mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return mLayout;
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
        // If this selector block is already hidden, then we don't need to refresh.
        if (mLayout.getVisibility() == View.GONE) return;

        // The first setting whose match value equals the expression wins, so later duplicates are
        // ignored; e.g. expression "red" with settings ("blue"→"12", "red"→"15") enables block
        // "15".
        String matchExpression = mBlock.getMatchExpression();
        for(Setting setting: mSettingList) {
            //...Get the Setting
            SelectorSetting selectorSetting = (SelectorSetting) setting;

            String matchValue = selectorSetting.getMatchValue();
            if(matchExpression.equals(matchValue)) {
                enableBlock(selectorSetting.getBlockID(), blankDataOnScroll);
                return;
            }
        }

        // We've not found a matching block, try to use the default instead.
        enableBlock(mBlock.getdefaultBlock(), blankDataOnScroll);
    }

    protected void enableBlock(String blockID, boolean blankDataOnScroll) {
        // Only a change of ID pauses and removes the old child; the same ID keeps its view so it
        // is resumed and refreshed in place below.
        if (mPreviousBlockId != null && !mPreviousBlockId.equals(blockID)) {
            View oldView = mLayout.findViewById(Integer.parseInt(mPreviousBlockId));
            if (oldView != null) {
                Object tmpCont = oldView.getTag();
                if (tmpCont != null) {
                    ((BlockViewController) tmpCont).onPause();
                }
                mLayout.removeView(oldView);
            }
        }

        // After a switch the old view is gone, so a different ID normally misses here and is built
        // fresh by addBlock.
        View tempView = mLayout.findViewById(Integer.parseInt(blockID));
        if (tempView != null) {
            BlockViewController tmpCont = (BlockViewController) tempView.getTag();
            tempView.setVisibility(View.VISIBLE);
            tmpCont.onResume();
            if (blankDataOnScroll) {
                tmpCont.blankDataOnScroll();
            } else {
                tmpCont.refresh();
            }
            mPreviousBlockId = blockID;
        } else {
            addBlock(blockID);
        }
    }

    /**
     * If no controller can be made for the block, nothing is added and mPreviousBlockId keeps its
     * old value.
     */
    protected void addBlock(String blockID) {
        Block block = AppResource.getInstance().getBlockWithID(blockID);
        BlockViewController controller = BlockViewController.getControllerWithBlock(block);

        if (controller != null) {
            controller.setEventListener(mEventListener);

            RelativeLayout.LayoutParams margins = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Child margins come from this selector block's own padding values.
            margins.setMargins(mBlock.getPaddingLeft(), mBlock.getPaddingTop(), mBlock.getPaddingRight(), mBlock.getPaddingBottom());

            View tmpView = controller.getView(mContext);
            // The view ID and tag are what enableBlock and getSubBlockControllers use later to
            // find this child and its controller.
            tmpView.setId(Integer.parseInt(blockID));
            tmpView.setTag(controller);
            mLayout.addView(tmpView, margins);

            mPreviousBlockId = blockID;
        }
    }
}
