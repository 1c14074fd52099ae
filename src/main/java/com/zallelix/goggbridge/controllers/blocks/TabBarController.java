/*
 * Builds a tab bar from a TabBarBlock, with one TabHost tab per setting. Each tab's indicator is
 * the setting's image scaled to the block height, optionally given a text label and a badge. The
 * tab host is then wrapped in a scroll layout with edge images, or in a FrameLayout or
 * LinearLayout. getViewLayout must run before refreshView and the listeners, because it creates
 * tabHost and stores mContext. The mInitialTabChange flag swallows the next tab-change callback,
 * so programmatic selections do not fire the setting's "select" event. On a user tab change,
 * handleSelect logs the change, optionally vibrates, and fires that event.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.TabBarBlock;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.settings.Setting;
import com.zallelix.goggbridge.models.other.settings.TabBarSetting;
import com.zallelix.goggbridge.util.AppImage;
import com.zallelix.goggbridge.util.Util;
import com.zallelix.goggbridge.views.BadgeView;
import com.zallelix.goggbridge.views.ESHorizontalScrollView;

import java.util.LinkedList;

public class TabBarController extends BlockViewController
{
	/**
	 * The same object as the inherited block, kept as its concrete TabBarBlock type.
	 */
	private TabBarBlock mBlock;
	protected TabHost tabHost;
	/**
	 * Every tab shares this factory, and no tab shows any content of its own.
	 */
	private TabHost.TabContentFactory tabContentFactory = new TabHost.TabContentFactory()
	{
		@Override
		public View createTabContent(String tag)
		{
			// does not do anything; must return non-null value though.
			return new View(mContext);
		}
	};
	/**
	 * Zero-based index of the selected tab; the click listener compares a tapped tab against it to
	 * tell a reselect from a switch.
	 */
	protected int mCurrentSelectedTab;
	protected View.OnClickListener onClickListener;
	protected TabHost.OnTabChangeListener tabChangeListener;
	/**
	 * While true, the next onTabChanged call only clears the flag and returns; it starts true so
	 * the callback from the first addTab is swallowed.
	 */
	protected boolean mInitialTabChange = true;
	/**
	 * Assigned only in getViewLayout; refreshView, handleSelect and both listeners read it, so the
	 * view must be built first.
	 */
	protected AppViewControllerActivity mContext;
	/**
	 * Set by the subclass; combined with a lite app, it gives every tab an even width, a label and
	 * a nav-bar background.
	 */
	protected boolean isTabsController;

	public TabBarController(Block block)
	{
		super(block);
		mBlock = (TabBarBlock) block;
	}

	@Override
	public View getViewLayout(AppViewControllerActivity context)
	{
		mContext = context;

		// TabHost.setup() looks up its TabWidget and content FrameLayout by these framework ids,
		// so both children must be added with them before setup() is called.
		this.tabHost = new TabHost(context);
		tabHost.setId(android.R.id.tabhost);
		tabHost.setOnTabChangedListener(getTabChangeListener());

		final TabWidget tabWidget = new TabWidget(context);
		tabWidget.setId(android.R.id.tabs);
		tabWidget.setGravity(Gravity.CENTER_VERTICAL);
		tabWidget.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		this.tabHost.addView(tabWidget);
		tabWidget.setOrientation(mBlock.getOrientation());

		final FrameLayout contentLayout = new FrameLayout(mContext);
		contentLayout.setId(android.R.id.tabcontent);
		tabHost.addView(contentLayout);
		  
		tabHost.setup();

		int i = 0;
		// Running sum of scaled image widths, used later for the host width and the automatic
		// spacing; a tab with no image adds nothing.
		int totalWidth = 0;
		// Holds each finished indicator view so the same views can be re-added after clearAllTabs.
		LinkedList<View> imageViewList = new LinkedList<View>();
		
		for(Setting setting : mBlock.getSettings())
		{
			TabBarSetting tabBarSetting = (TabBarSetting) setting;
			
			Bitmap bitmap = null;
			Drawable drawable = null;
			bitmap = AppImage.getImageWithPath(tabBarSetting.getImage());
				
			// A missing image still yields a tab, drawn with a transparent drawable.
			if(bitmap == null)
			{
				drawable = new ColorDrawable(Color.TRANSPARENT);
			}
			else
			{
				bitmap = getBitmapScaled(bitmap);
				// The scaled width is counted, not the width of the source image.
				totalWidth += bitmap.getWidth();
		
				// deal with selected images now, if any
				Bitmap selectedBitmap = AppImage.getImageWithPath(tabBarSetting.getSelectedImage());
				// if no selected image, use default
				if(selectedBitmap == null)
				{
					drawable = AppImage.getStateListDrawable(context, bitmap, tabBarSetting.getImage());
					bitmap.recycle();
				}
				else
				{
					selectedBitmap = getBitmapScaled(selectedBitmap);
	
					BitmapDrawable selectedBitmapDrawable = new BitmapDrawable(context.getResources(), selectedBitmap);
					
					drawable = AppImage.getStateListDrawable(context, new BitmapDrawable(context.getResources(), bitmap), selectedBitmapDrawable, selectedBitmapDrawable);
					// don't recycle selectedBitmap, needs to be available to state list drawable.
				}
			}
			ImageView imageView = new ImageView(context);
			imageView.setImageDrawable(drawable);
			imageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			// CENTER shows the image at its scaled size without stretching it.
			imageView.setScaleType(ScaleType.CENTER);
			View tabWithLabelView = null;
			// when we're creating the layout for a tabs block, i.e. the nav at the bottom of screen
			// then we want to add labels if they were specified
			if(isTabsController && AppResource.getInstance().getApp().isLiteApp())
			{
				// In this mode, totalWidth becomes the screen width on every pass, and each tab
				// gets an equal share; for example, a width of 1080 with 4 settings gives 270 per
				// tab.
				totalWidth = AppResource.getWidth();
				// calculate width we want for each tab evenly across
				final int width = AppResource.getWidth() / mBlock.getSettings().size();
				final String label = tabBarSetting.getTextLabel();
				// if this tab wants a label specified
				if(!TextUtils.isEmpty(label))
				{
					// Relative layout to hold both ImageView & TextView
					final RelativeLayout layout = new RelativeLayout(mContext);
					tabWithLabelView = layout;
					layout.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT));
					
					// add TextView to the bottom of our RelativeLayout
					final TextView textView = new TextView(mContext);
					textView.setGravity(Gravity.CENTER);
					textView.setText(label);
					// This id ties the text view to the image view's ABOVE rule below, so both
					// places must use the same number.
					textView.setId(123456);
					RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					textViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					textView.setLayoutParams(textViewParams);
					layout.addView(textView);
					
					// add ImageView above TextView in our RelativeLayout
					imageView.setScaleType(ScaleType.FIT_CENTER);
					RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					imageViewParams.addRule(RelativeLayout.ABOVE, 123456);
					imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					imageView.setLayoutParams(imageViewParams);
					layout.addView(imageView);
				}
			}
			// With a badge, the indicator (labelled or bare image) is wrapped in a FrameLayout
			// with the badge layered on top; the frame is the scaled image's width, or wraps its
			// content when there is no image.
			DataSourcePath badgePath = tabBarSetting.getBadgeDataSourcePath();
			if(badgePath != null)
			{
				BadgeView badgeView = new BadgeView(context, badgePath, tabBarSetting.getBadgeFormatExpression(), tabBarSetting.getBadgeFontSpec(), tabBarSetting.getBadgeBackgroundImage());
				badgeView.setBadgeMargin(tabBarSetting.getBadgePositionLeft(), tabBarSetting.getBadgePositionTop(), tabBarSetting.getBadgePositionRight(), tabBarSetting.getBadgePositionBottom());
				
				FrameLayout frameLayout = new FrameLayout(context);
				frameLayout.setLayoutParams(new LayoutParams(bitmap != null ? bitmap.getWidth() : LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
				frameLayout.addView(tabWithLabelView != null ? tabWithLabelView : imageView);
				frameLayout.addView(badgeView);
				
				tabWithLabelView = frameLayout;
			}
			else if(tabWithLabelView == null)
			{
				tabWithLabelView = imageView;
			}
			
			imageViewList.add(tabWithLabelView);

			// Tabs added in this pass are cleared below and the same views are re-added once the
			// divider drawable is in place.
			this.tabHost.addTab(this.tabHost.newTabSpec(Integer.toString(i))
					.setIndicator(tabWithLabelView).setContent(tabContentFactory));
			i++;
		}

		// A negative spacing means no fixed gap was set; it is worked out below from the free
		// width.
		int spacing = mBlock.getButtonSpacing();
		
		ViewGroup viewGroup;
		
		TabBarBlock tabBarBlock = (TabBarBlock) this.block;
		// The scrolling layout is used only when there is an edge image and the spacing is fixed.
		if((tabBarBlock.getLeftImage() != null || tabBarBlock.getRightImage() != null) // if left or right image specified
			&& spacing >= 0) // and spacing wasn't using default flag
		{
			viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.tabbar_scrollview_layout, null);
			initScrollView(viewGroup, totalWidth);
		}
		else
		{
			// Alignment 3 selects a plain FrameLayout; any other value is applied as the
			// LinearLayout gravity.
			if(tabBarBlock.getAlignment() == 3)
				viewGroup = new FrameLayout(context);
			else
			{
				viewGroup = new LinearLayout(context);
				((LinearLayout) viewGroup).setGravity(tabBarBlock.getAlignment());
			}
	
			viewGroup.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// With fixed spacing, n tabs need n+1 gaps; for example, 3 tabs of 100px with spacing
			// 10 give 4*10+300 = 340.
			viewGroup.addView(this.tabHost, new ViewGroup.LayoutParams(
					spacing < 0 ? LayoutParams.MATCH_PARENT : ((i+1) * spacing) + totalWidth, LayoutParams.MATCH_PARENT));
	
			if(spacing < 0)
			{
				// The host has not been laid out yet, so its width is normally 0 and the screen
				// width is used; for example, (1080 - 2*20 - 600) / 4 = 110 for 3 tabs, and a
				// negative result becomes 0.
				int width = tabHost.getWidth();
				if(width == 0)
					width = AppResource.getWidth();
				spacing = Math.max((width - (mBlock.getHorizontalMargin()*2) - totalWidth) / (i+1), 0);
				tabHost.getTabWidget().getLayoutParams().width = LayoutParams.MATCH_PARENT;
			}
		}

		tabHost.clearAllTabs();
		
		// The divider is invisible, with alpha 0, so its intrinsic width serves only as the gap
		// between tabs.
		ShapeDrawable divider = new ShapeDrawable(new RectShape());
		divider.setIntrinsicWidth(spacing);
		divider.setAlpha(0);
		tabHost.getTabWidget().setDividerDrawable(divider);

		i = 0;
		// After clearAllTabs, adding the first tab makes TabHost select tab 0 and call the
		// listener, so the flag is re-armed to swallow that call.
		mInitialTabChange = true;
		for(View tabWithLabel : imageViewList)
		{
			if(isTabsController && AppResource.getInstance().getApp().isLiteApp())
				tabWithLabel.setBackgroundDrawable(AppImage.getStateListDrawableNavBar());
			this.tabHost.addTab(this.tabHost.newTabSpec(Integer.toString(i))
					.setIndicator(tabWithLabel).setContent(tabContentFactory));
			i++;
		}

		// The margin plus one spacing on each side leaves room around the outer tabs as well as
		// between them.
		tabHost.setPadding(mBlock.getHorizontalMargin()+spacing, mBlock.getVerticalMargin(), mBlock.getHorizontalMargin()+spacing, mBlock.getVerticalMargin());

		setLayoutBackground(context, viewGroup, mBlock);

		return viewGroup;
	}

	/**
	 * Moves tabHost into the inflated scroll view, insets it by the edge-image margins, and
	 * registers each edge image view the block names.
	 */
	private void initScrollView(ViewGroup layout, int totalWidth)
	{
		TabBarBlock tabBarBlock = (TabBarBlock) this.block;
		ESHorizontalScrollView scrollView = (ESHorizontalScrollView)layout.findViewById(R.id.tabbar_scrollview);
		scrollView.addView(tabHost);
		
		scrollView.setPadding(tabBarBlock.getLeftImageMargin(), 0, tabBarBlock.getRightImageMargin(), 0);
		scrollView.setTotalWidth(totalWidth);
		
		String leftImage = tabBarBlock.getLeftImage();
		if(leftImage != null)
		{
			ImageView imageView = (ImageView) layout.findViewById(R.id.tabbar_left_image);
			scrollView.setLeftImageView(imageView);
			setEdgeImage(layout, leftImage, imageView);
		}

		String rightImage = tabBarBlock.getRightImage();
		if(rightImage != null)
		{
			ImageView imageView = (ImageView) layout.findViewById(R.id.tabbar_right_image);
			scrollView.setRightImageView(imageView);
			setEdgeImage(layout, rightImage, imageView);
		}
	}

	private void setEdgeImage(ViewGroup layout, String imagePath, ImageView imageView)
	{
		// If the image cannot be loaded, the image view keeps whatever the layout gave it.
		Bitmap bitmap = AppImage.getImageWithPath(imagePath);
		if(bitmap != null)
			imageView.setImageBitmap(bitmap);
	}

	/**
	 * Shrinks the bitmap to the block height only when that height is less than the bitmap's; a
	 * height of 0 always takes this branch and uses the default height instead. For example, a
	 * 200x100 bitmap with height 50 gives a ratio of 0.5 and a 100x50 result. Otherwise, an
	 * immutable ARGB_8888 copy is returned.
	 */
	private Bitmap getBitmapScaled(Bitmap bitmap)
	{
		Bitmap copy;
		if(mBlock.getHeight() < bitmap.getHeight())
		{
			// if height not set, use default.
			// if height set, use that in this block
			int scaledHeight = (mBlock.getHeight() == 0 ? mBlock.getDefaultHeight() : mBlock.getHeight());
			float ratio = (float) scaledHeight / bitmap.getHeight();
			int scaledWidth = (int) ((float) bitmap.getWidth() * ratio);
			copy = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
		}
		else
			copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);

		return copy;
	}

	@Override
	public void refreshView()
	{
		// selectedButton is one-based and 0 means none, so in that case -1 is logged.
		TrackingMgr.getInstance().logTab(((TabBarBlock) block), mContext.getReportingName(), mBlock.getSelectedButton() - 1);
		if(mBlock.getSelectedButton() != 0)
		{
			// don't fire the select event for this programmatic tab change
			mInitialTabChange = true; 
			mCurrentSelectedTab = mBlock.getSelectedButton() - 1;
			// If this is already the current tab, TabHost makes no callback, which is why the flag
			// is cleared explicitly at the end.
			tabHost.setCurrentTab(mCurrentSelectedTab);
		}
		else
		{
			mInitialTabChange = true; // Ensure we don't proc a "select" event on first tab load.
			mCurrentSelectedTab = 0;
			tabHost.setCurrentTab(mCurrentSelectedTab);
		}
		
		// if selected button state is set to "Select Doesn't Change Button",
		//  set the onClickListener on the current tab so that further
		//  user selection will perform the respective action.
		if(mBlock.selectedButtonReselects())
		{
			// The tab index is stored as the view's tag, because the click listener reads it back
			// from there.
			View currentTabView = tabHost.getCurrentTabView();
			currentTabView.setTag(mCurrentSelectedTab);
			setOnClickListener(currentTabView, mCurrentSelectedTab);
		}

		// This clears the flag even when setCurrentTab made no callback, so the user's next tab
		// change is not swallowed.
		mInitialTabChange = false;
	}

	// Separated out for subclasses.
	protected TabHost.OnTabChangeListener getTabChangeListener()
	{
		// Built once and reused; a subclass supplies its own behaviour by overriding this method.
		if(tabChangeListener == null)
		  tabChangeListener = new TabHost.OnTabChangeListener()
		  {
			  @Override
			  public void onTabChanged(String tabId)
			  {
				  if(mInitialTabChange)
				  {
					  mInitialTabChange = false;
					  return;
				  }
				  
				  // A newly selected tab gets the reselect click listener the first time it
				  // becomes current; an existing tag marks a tab that already has it.
				  if(mBlock.selectedButtonReselects())
				  {
					  View currentTabView = tabHost.getCurrentTabView();
					  mCurrentSelectedTab = Integer.parseInt(tabId);
					  if(currentTabView.getTag() == null)
					  {
						  currentTabView.setTag(mCurrentSelectedTab);
						  setOnClickListener(currentTabView, mCurrentSelectedTab);
					  }
				  }

				  // Tab tags are the decimal indices given in addTab, so they parse straight back
				  // to setting positions.
				  handleSelect(Integer.parseInt(tabId));
			  }
		  };
		  return tabChangeListener;
	}
	 
	protected View.OnClickListener getOnClickListener()
	{
		if(onClickListener == null)
		  onClickListener = new View.OnClickListener()
		  {
			@Override
			public void onClick(View v)
			{
				// Tapping the current tab fires select again; tapping any other tab switches to
				// it, and the switch goes through onTabChanged.
				int tabPosition = (Integer) v.getTag();
				if(mCurrentSelectedTab == tabPosition)
					handleSelect(tabPosition);
				else
					tabHost.setCurrentTab(tabPosition);
			}
		  };

		return onClickListener;
	}

	protected void handleSelect(int tabId)
	{
	  TrackingMgr.getInstance().logTab(mBlock, mContext.getReportingName(), tabId);

	  // tabId is a zero-based index into the block's settings.
	  TabBarSetting tabBarSetting = (TabBarSetting) mBlock.getSettings().get(tabId);
	  if(mBlock.vibrateOnSelect())
		  Util.vibrate(mContext);
	  tabBarSetting.handleEvent(mContext, "select", tabHost.getCurrentTabView());
	}

	protected void setOnClickListener(View currentTabView, int i)
	{
		TabBarSetting tabBarSetting = (TabBarSetting) mBlock.getSettings().get(i);
		// The click listener is attached only when this tab's setting has a "select" handler.
		if(tabBarSetting.handlesEvent("select"))
			currentTabView.setOnClickListener(getOnClickListener());
	}
}
