/*
 * Stacks the views of child block controllers vertically, optionally inside a ScrollView. The
 * children come from the panel block's settings. initSettingsData turns each setting into a
 * controller, a height and a block id, held in three parallel lists. addSubControllerToLayout then
 * adds each child's view with its height. refreshView compares the settings' block ids with the
 * stored ones and either rebuilds the children or only refreshes them, and sub-controllers are
 * reported as a flattened list.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.VerticalPanelBlock;
import com.zallelix.goggbridge.models.other.settings.Setting;
import com.zallelix.goggbridge.models.other.settings.VerticalPanelSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * <b>VerticalPanelController</b><br/>
 * <p>
 * Controller to display panel layout. It can contain any block in a vertical layout.
 *
 */
public class VerticalPanelController extends BlockViewController {

  /**
   * The three lists stay index-aligned: entry i of each belongs to the same child.
   */
  List<BlockViewController> mBlockControllers = new ArrayList<BlockViewController>();
  private List<Integer> mHeights = new ArrayList<Integer>();

  private List<String> mCurrentBlockIds = new ArrayList<String>();

  private VerticalPanelBlock mBlock;
  /**
   * Set when the layout is built so that the first refreshView call after it is skipped.
   */
  private boolean isFirst;


  private LinearLayout layout;

  /**
   * Default constructor
   */
  public VerticalPanelController(Block block) {
    super(block);
    mBlock = (VerticalPanelBlock) block;
  }


  /**
   * Remembered so that rebuilt children get the same flag in addSubControllerToLayout.
   */
  private boolean usedInListContainer;

  @Override
  protected View getViewLayout(AppViewControllerActivity context) {
    return getViewLayout(context, false);
  }

  @Override
  public View getViewLayout(AppViewControllerActivity context, boolean usedInListContainer) {
    this.usedInListContainer = usedInListContainer;

    initSettingsData(mBlock.getSettings());
    ViewGroup view = null;

    // With no child controllers nothing is built and null is returned.
    if (mBlockControllers.size() != 0) {

      isFirst = true;
      layout = new LinearLayout(context);
      layout.setOrientation(LinearLayout.VERTICAL);

      // When scrollable, the linear layout goes inside a ScrollView and the background is set on
      // the ScrollView instead.
      if (mBlock.isScrollable()) {

        view = new ScrollView(context);
        ((ScrollView)view).addView(layout);
      }

      addSubControllerToLayout();
      if (view != null) {
        setLayoutBackground(context, view, mBlock);
      } else {
        setLayoutBackground(context, layout, mBlock);
        view = layout;
      }
    }
    return view;

  }

  private void initSettingsData(List<Setting> settings) {

    // A setting that yields no controller is skipped in all three lists, keeping them aligned.
    // This method only appends, so refreshView clears the lists before calling it again.
    for (Setting st : settings) {
      String blockID = ((VerticalPanelSetting) st).getBlock();
      Block b = AppResource.getInstance().getBlockWithID(blockID);
      BlockViewController controller = BlockViewController.getControllerWithBlock(b);
      if (controller != null) {
        mBlockControllers.add(controller);
        int height = ((VerticalPanelSetting) st).getHeight();
        // In a scrollable panel, a zero height falls back to the block's own height, then to its
        // default height. A non-scrollable panel keeps 0, so the child shares the leftover space.
        if (mBlock.isScrollable() && height == 0) {
          height = b.getHeight();
          if (height == 0) {
            height = b.getDefaultHeight();
          }
        }
        mHeights.add(height);
        mCurrentBlockIds.add(blockID);
      }

    }
  }

  @Override
  public void refreshView() {
    if (!isFirst) {

      // when view needs refresh check what block should appear in cells and verify with current setup

      boolean isSame = true;
      List<Setting> settings = mBlock.getSettings();
      // The same count and the same block id at each index mean the same children; any difference
      // in order or count forces a rebuild.
      if(settings.size() == mHeights.size()){
        for (int i = 0; i < settings.size(); i++) {
          Setting st = settings.get(i);
          String blockID = ((VerticalPanelSetting) st).getBlock();
          if (!mCurrentBlockIds.get(i).equals(blockID)) {
            isSame = false;
            break;
          }
        }
      } else {
        isSame = false;
      }

      // Requires different controllers
      if (!isSame) {

        mBlockControllers.clear();
        mCurrentBlockIds.clear();
        mHeights.clear();

        initSettingsData(settings);

        addSubControllerToLayout();

      } else {
        // Unchanged children are refreshed in place without rebuilding the layout.
        for (BlockViewController c : mBlockControllers) {

          c.refresh();
        }
      }

    } else {
      isFirst = false;
    }
  }

  @Override
  public ArrayList<BlockViewController> getSubBlockControllers() {
    ArrayList<BlockViewController> subControllers = new ArrayList<BlockViewController>();
    // A child that returns null counts as a leaf; otherwise its own list stands in for it. For
    // example, a child panel holding two blocks contributes those two, not itself.
    for(BlockViewController controller : mBlockControllers){
      List<BlockViewController> moreSubControllers = controller.getSubBlockControllers();
      if(moreSubControllers != null){
        subControllers.addAll(moreSubControllers);
      } else {
        subControllers.add(controller);
      }
    }
    return subControllers;
  }

  private void addSubControllerToLayout() {
    layout.removeAllViews();
    int index = 0;

    LinearLayout.LayoutParams params;
    for (BlockViewController c : mBlockControllers) {

      // The index advances for every controller, even one whose view is null, so heights stay
      // matched to their controllers.
      int height = mHeights.get(index++);
      c.setEventListener(mEventListener);
      View view = c.getView(mContext, usedInListContainer);
      if (view != null) {
        // Positive heights are fixed; a height of 0 gets weight 1. For example, with heights 0,
        // 100 and 0, the middle child gets 100 and the other two split the rest equally.
        if (height > 0) {
          params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height);
        } else {
          params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height, 1);
        }

        layout.addView(view, params);
      }
    }
    

  }

}
