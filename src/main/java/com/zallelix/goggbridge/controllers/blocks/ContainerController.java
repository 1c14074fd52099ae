/*
 * Hosts one child block at a time inside a FrameLayout and switches between child blocks by id.
 * Each child's view gets the child's block id as its view id and its controller as its tag.
 * Switching back to a child therefore finds the existing view and controller instead of building
 * new ones, and views switched away from are hidden rather than removed. Block ids must be numeric
 * strings, since Integer.parseInt throws on anything else.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.ContainerBlock;
import com.zallelix.goggbridge.models.other.DataSourcePath;

import java.util.ArrayList;

public class ContainerController extends BlockViewController {
    private static final String TAG = ContainerController.class.getSimpleName();

    private BlockViewController mPreviousController;
    private String mPreviousBlockId;
    private FrameLayout mContainer;

    public ContainerController(Block block) {
        super(block);
    }

    @Override
    public View getViewLayout(AppViewControllerActivity context) {

        mContainer = new FrameLayout(context);
        mContainer.setTag(this);
        // The container's own block id becomes its view id and this controller its tag, the same
        // scheme used for the children it hosts.
        mContainer.setId(Integer.parseInt(block.getBlockID()));

        setLayoutBackground(context, mContainer, block);

        return mContainer;
    }

    @Override
    public void refreshView() {
        // The first refresh shows the block configured as contained; later refreshes refresh
        // whichever child is currently shown.
        if (mPreviousController != null) {
            mPreviousController.refresh();
        } else {
            replaceBlock(((ContainerBlock) block).getContainedBlockId());
        }
    }

    @Override
    protected ArrayList<QueryMgr> getQueryMgrs() {
        ArrayList<QueryMgr> queryMgrs = new ArrayList<QueryMgr>();
        // Managers come from the configured contained block, not from whichever child replaceBlock
        // has switched to; paths without a manager are skipped.
        Block containedBlock = AppResource.getInstance().getBlockWithID(((ContainerBlock)block).getContainedBlockId());
        for (String path : containedBlock.getDataSourcePaths()) {
            QueryMgr mgr = AppResource.getQueryMgrWithDataSourcePath(new DataSourcePath(path));
            if (mgr != null) {
                queryMgrs.add(mgr);
            }
        }
        return queryMgrs;
    }

    @Override
    public ArrayList<BlockViewController> getSubBlockControllers() {
        ArrayList<BlockViewController> list = new ArrayList<BlockViewController>();
        if (mPreviousController != null) list.add(mPreviousController);
        return list;
    }

    public void replaceBlock(String blockId) {
        // When the same block is requested again, its view is made visible and its controller
        // refreshed.
        if ((!TextUtils.isEmpty(mPreviousBlockId)) && mPreviousBlockId.equals(blockId)) {
            View oldView = mContainer.findViewById(Integer.parseInt(mPreviousBlockId));
            if (oldView != null) { // check just in case
                oldView.setVisibility(View.VISIBLE);
            }

            mPreviousController.refresh();
        } else {

            boolean newControllerExistAlready = false;

            BlockViewController newController;
            View newView = mContainer.findViewById(Integer.parseInt(blockId));
            View oldView = null;
            if (TextUtils.isEmpty(mPreviousBlockId) == false) {
                oldView = mContainer.findViewById(Integer.parseInt(mPreviousBlockId));
            }

            if (newView == null) {
                Block newBlock = AppResource.getInstance().getBlockWithID(blockId);
                // Any failure here logs and returns before the old view is hidden, so the current
                // child stays on screen.
                if (newBlock == null) {
                    LogMgr.warn(TAG, String.format("Block is not valid: %s", blockId));
                    return;
                }
                newController = BlockViewController.getControllerWithBlock(newBlock);
            } else {
                newController = (BlockViewController) newView.getTag();
                newControllerExistAlready = true;
            }

            if (newController == null) {
                LogMgr.warn(TAG, String.format("Block does not have controller: [%s:%s]", block.getClass().getSimpleName(),blockId));
                return;
            }

            int blockIdInt = Integer.parseInt(blockId);

            if (newControllerExistAlready == true) {
                newView.setVisibility(View.VISIBLE);
                newController.onResume();
                newController.refresh();
            } else {
                newView = newController.getView(mContext);

                if (newView == null) {
                    LogMgr.warn(TAG, "newView empty: " + newController.getClass().getSimpleName());
                    return;
                }

                newView.setId(blockIdInt);
                newView.setTag(newController);

                // New children share the container's event listener.
                newController.setEventListener(mEventListener);

                //Add viewController
                mContainer.addView(newView);
            }

            // The new child is shown before the old one is hidden and told to pause and hide; the
            // old controller and its view are kept for reuse.
            if (oldView != null) {
                oldView.setVisibility(View.GONE);
                mPreviousController.onPause();
                mPreviousController.onHide();
            }

            // Recording the id and controller last lets the next call, and refreshView, target the
            // child now shown.
            mPreviousBlockId = blockId;
            mPreviousController = newController;

        }

    }
}
