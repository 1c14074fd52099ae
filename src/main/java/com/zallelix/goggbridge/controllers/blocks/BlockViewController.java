/*
 * Abstract base for controllers that turn a Block model into an Android view and keep that view
 * filled with query results. A static table maps each block type string to a controller class,
 * resolved by reflection once when the class loads, and getControllerWithBlock picks one and calls
 * its Block constructor. getView builds the subclass layout, can wrap it with a centered busy
 * indicator and error text, and then registers the controller as a delegate of every QueryMgr
 * named by the block's data source paths. Results are held per QueryMgr, and refreshView runs only
 * once no held result is null, either at once or later from didFinishUpdateWithResults on the UI
 * thread.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.datasource.QueryDelegate;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.ImageGalleryBlock;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.util.AppImage;
import com.zallelix.goggbridge.util.BitmapUtil;
import com.zallelix.goggbridge.util.ScalingBackgroundBitmapDrawable;
import com.zallelix.goggbridge.util.Util;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Subclasses supply getViewLayout and refreshView. Because the constructor below is
 * package-private, they must live in this package, and they need a public constructor taking one
 * Block so the factory can build them.
 */
public abstract class BlockViewController implements QueryDelegate {
    /**
     * Callback supplied by the hosting code; eventTriggered forwards through it and
     * getCurrentPositionFromEventListener reads from it, and both do nothing harmful when no
     * listener is set.
     */
    public interface EventListener {
        public String getCurrentPosition();
        public void setCurrentPosition(int nPos);
        public void eventTriggered();
    }
    
    /**
     * Format templates whose %s is replaced by a simple name; BLOCK_PKG is used only in the log
     * message of the static initializer.
     */
    private static final String BLOCK_PKG = "com.zallelix.goggbridge.models.blocks.%s";
    private static final String CONTROLLER_PKG = "com.zallelix.goggbridge.controllers.blocks.%s";
    private static final String CLASS_TAG = BlockViewController.class.getSimpleName();
    /**
     * Message code sent to mHandler when an update fails; handleMessage reacts only to this value.
     */
    private static final int ERROR_DOWNLOADING = 5132;
    /**
     * The names map lists every known type, while the classes map holds only types whose
     * controller class could be loaded, so a type missing from it yields a null controller.
     */
    private static HashMap<String, String> controllerNamesByBlockType = new HashMap<String, String>();
    private static HashMap<String, Class> controllerClassesByBlockType = new HashMap<String, Class>();
    /**
     * Created lazily in setBusyView, so it stays null for blocks without a loading indicator, and
     * failure messages are then never sent.
     */
    private Handler mHandler;
    
    /**
     * Both exist only when the block shows a loading indicator; showBusyView checks mBusyView for
     * null and assumes mErrorMsgView is set whenever mBusyView is.
     */
    protected View mBusyView;
    protected TextView mErrorMsgView;
    
    /**
     * Set true in getView when the subclass returns a layout; until then refresh does nothing.
     */
    protected boolean mIsViewLoaded;
    protected EventListener mEventListener;
    protected AppViewControllerActivity mContext;
    protected Block block;
    /**
     * Keys are the QueryMgrs this controller is registered with; a null value means that manager
     * has not delivered results yet, which hasAllQueryResults treats as not ready.
     */
    protected HashMap<QueryMgr, QueryResults> mQueryResultsByQueryMgr;
    private View mLayout;
    /**
     * Holds the subclass layout only when it was wrapped in a new RelativeLayout for the busy
     * view, so showBusyView can hide and show it; it stays null when the layout was used directly.
     */
    private View mLayoutOfContent;

    public Block getBlock() {
        return block;
    }
    
    public void onPause() {
    	
    }
    
    public void onResume() {
    	
    }
    
    public void onDestroy() {
    	
    }

    public void onStop() {
        
    }

    public void onStart() {
        
    }
    
    public void onHide() {
        
    }
    
    
    /**
     * Redraws with whatever results are currently held, without registering with the managers
     * again.
     */
    public void blankDataOnScroll() {
    	this.refreshView();
    }
    
    public static Typeface getDefaultHeadlineListTypefont() {
    	return(Typeface.DEFAULT);
    }
        
    @Deprecated
    // Probably should avoid using this anymore.
    public Class getBlockClass() {
        return null;
    }
    
    static {
        // Runs once at class load. Types mapped to the same name, such as list and listHtml, share
        // one controller class.
        controllerNamesByBlockType.put("actionBar", "ActionBarController");
        controllerNamesByBlockType.put("adMarvelAd", "AdMarvelAdController");
        controllerNamesByBlockType.put("arImageOverlay", "ARImageOverlayController");
        controllerNamesByBlockType.put("audioPlayer", "AudioPlayerController");
        controllerNamesByBlockType.put("button", "ButtonController");
        controllerNamesByBlockType.put("buttonRow", "ButtonRowController");
        controllerNamesByBlockType.put("carousel", "CarouselController");
        controllerNamesByBlockType.put("categoryList", "CategoryListController");
        controllerNamesByBlockType.put("chatComment", "ChatCommentController");
        controllerNamesByBlockType.put("chatDisplay", "ChatDisplayController");
        controllerNamesByBlockType.put("checkboxRow", "CheckboxRowController");
        controllerNamesByBlockType.put("circularCarousel3D", "CircularCarouselController");
        controllerNamesByBlockType.put("compositeImage", "CompositeImageController");
        controllerNamesByBlockType.put("container", "ContainerController");
        controllerNamesByBlockType.put("carousel3D", "CoverFlowController");
        controllerNamesByBlockType.put("dateBar", "DateBarController");
        controllerNamesByBlockType.put("databaseImage", "DatabaseImageController");
        controllerNamesByBlockType.put("embeddedBrowser", "EmbeddedBrowserController");
        controllerNamesByBlockType.put("empty", "EmptyController");
        controllerNamesByBlockType.put("favoritesList2", "FavoritesListController");
        controllerNamesByBlockType.put("favoritesList", "FavoritesListControllerOld");
        controllerNamesByBlockType.put("formattedList", "FormattedListController");
        controllerNamesByBlockType.put("formInput", "FormInputController");
        controllerNamesByBlockType.put("googleAd", "GoogleAdController");
        controllerNamesByBlockType.put("headlineList", "HeadlineListController");
        controllerNamesByBlockType.put("horizontalList", "HorizontalListController");
        controllerNamesByBlockType.put("horizontalPanel", "HorizontalPanelController");
        controllerNamesByBlockType.put("html", "HtmlController");
        controllerNamesByBlockType.put("image", "ImageController");
        controllerNamesByBlockType.put("imageGallery", "ImageGalleryController");
        // These two keys are not read from a block's type; getControllerWithBlock looks them up
        // directly for image galleries that show interstitial ads.
        controllerNamesByBlockType.put("ImageGalleryInterstitial", "ImageGalleryInterstitialAdController");
        controllerNamesByBlockType.put("ImageGalleryRhythm", "ImageGalleryRhythmController");
        controllerNamesByBlockType.put("pageIndicator", "PageIndicatorController");
        controllerNamesByBlockType.put("pagedCarousel", "PagedCarouselController");
        controllerNamesByBlockType.put("patternLayout", "PatternLayoutController");
        controllerNamesByBlockType.put("jumptapAd", "JumptapAdController");
        controllerNamesByBlockType.put("list", "ListController");
        controllerNamesByBlockType.put("listHtml", "ListController");
        controllerNamesByBlockType.put("locationsList", "LocationsListController");
        controllerNamesByBlockType.put("map", "ESMapController");
        controllerNamesByBlockType.put("multiPanel", "MultiPanelController");
        controllerNamesByBlockType.put("nbcChatComment", "NBCChatCommentController");
        controllerNamesByBlockType.put("nbcLogin", "NBCLoginController");
        controllerNamesByBlockType.put("picker", "PickerController");
        controllerNamesByBlockType.put("rhythmAd", "RhythmAdController");
        controllerNamesByBlockType.put("remoteQuery", "RemoteQueryController");
        controllerNamesByBlockType.put("searchBar", "SearchBarController");
        controllerNamesByBlockType.put("slotMachine", "SlotMachineController");
        controllerNamesByBlockType.put("tabBar", "TabBarController");
        controllerNamesByBlockType.put("dataBar", "TabBarDataController");
        controllerNamesByBlockType.put("tabbedContainer", "TabbedContainerController");
        controllerNamesByBlockType.put("tabs", "TabsController");
        controllerNamesByBlockType.put("text", "TextController");
        controllerNamesByBlockType.put("textInput", "TextInputController");
        controllerNamesByBlockType.put("textInputKeypad", "TextInputKeypadController");
        controllerNamesByBlockType.put("textList", "TextListController");
        controllerNamesByBlockType.put("thumbnails", "ThumbnailsController");
        controllerNamesByBlockType.put("titleBar", "TitleBarController");
        controllerNamesByBlockType.put("toDoList", "ToDoListController");
        controllerNamesByBlockType.put("toolbar", "ToolBarController");
        controllerNamesByBlockType.put("unimplemented", "UnimplementedController");
        controllerNamesByBlockType.put("uStreamVideo", "UStreamVideoController");
        controllerNamesByBlockType.put("blockList", "VerticalPanelController");
        controllerNamesByBlockType.put("verticalSizer", "VerticalSizerController");
        controllerNamesByBlockType.put("video", "VideoController");
        controllerNamesByBlockType.put("video2", "VideoEmbeddedController");
        controllerNamesByBlockType.put("zoomableImage", "ZoomableImageController");
        controllerNamesByBlockType.put("staticLayout", "StaticLayoutController");

        controllerNamesByBlockType.put("selector", "SelectorController");
        controllerNamesByBlockType.put("timeline", "TimelineController");
        controllerNamesByBlockType.put("cardStack", "CardStackController");
        
        // Resolving each name now makes later lookups plain map reads; any failure leaves the type
        // out of the class map and is logged only in ad hoc builds.
        for(String blockType : controllerNamesByBlockType.keySet()) {
        	try {
        		// For example, blockType text gives
        		// com.zallelix.goggbridge.controllers.blocks.TextController.
        		Class c = Class.forName(String.format(CONTROLLER_PKG, controllerNamesByBlockType.get(blockType)));
        		controllerClassesByBlockType.put(blockType, c);
	        } catch(Exception e) {
	        	if(AppResource.getInstance().isAdHocBuild())
	        		LogMgr.info(CLASS_TAG, String.format("Class does not exist: %s:%s", String.format(BLOCK_PKG, blockType), String.format(CONTROLLER_PKG, blockType)));
	        	// Do not output errors here as many blocks do not exist yet.
	        }
        }
    }

    /**
     * The results map is created here so refresh, removeQueryDelegates and hasAllQueryResults can
     * use it before getView has run.
     */
    BlockViewController(Block block) {
        this.block = block;
        mQueryResultsByQueryMgr = new HashMap<QueryMgr, QueryResults>();
    }

    /**
     * Returns null for a null block, for a type with no loaded class, or when construction throws,
     * which is logged. Example: an imageGallery block whose showsInterstitialAds is true and
     * isRhythmInterstitialAd is false resolves through the ImageGalleryInterstitial key instead of
     * imageGallery.
     */
    public static BlockViewController getControllerWithBlock(Block block) {  
        BlockViewController controller = null;

        if(block != null) {
            Class clazz;
            // The type check runs first, so the cast to ImageGalleryBlock is only reached for
            // blocks of type imageGallery.
            if(block.getType().equals("imageGallery") && ((ImageGalleryBlock)block).showsInterstitialAds()) {
                // interstitial ad galleries use a dedicated controller
                boolean isRhythmInterstitialAd = ((ImageGalleryBlock)block).isRhythmInterstitialAd();
				if(isRhythmInterstitialAd) {
					clazz = controllerClassesByBlockType.get("ImageGalleryRhythm");
				} else {
					clazz = controllerClassesByBlockType.get("ImageGalleryInterstitial");
				}
            } else {
                clazz = controllerClassesByBlockType.get(block.getType());
            }

            if(clazz != null) {
                try {
                	// getConstructor finds only a public constructor whose single parameter is
                	// exactly Block; a subclass lacking one makes this throw, and the factory then
                	// returns null.
                	Constructor c = clazz.getConstructor(Block.class);
                	controller = (BlockViewController) c.newInstance(block);
                } catch (Exception e) {           	
                	LogMgr.error(CLASS_TAG, e);
                }
            }
        } else {
            LogMgr.info(CLASS_TAG, "Null block");
        }

        return controller;
    }
    
    public void setEventListener(EventListener el) {
        mEventListener = el;
    }
    
    public EventListener getEventListener() {
    	return mEventListener;
    }
    
    /**
     * Subclasses call this to notify the host; with no listener set it does nothing.
     */
    protected void eventTriggered() {
        if(mEventListener != null) {
            mEventListener.eventTriggered();
        }
    }
    
    /**
     * Called by addQueryMgr just before registering, so query parameters set here are in place
     * before the manager hands back any results.
     */
    public void refreshQueryMgr(QueryMgr queryMgr) {    
        // Derived classes should override this method and call setQueryParamValue on queryMgr's query if necessary.        
    }
    
    /**
     * The base returns null, not an empty list, so callers must handle null.
     */
    public ArrayList<BlockViewController> getSubBlockControllers() {
        return null;
    }

    public void refresh() {
        refresh((Animation)null);
    }

    /**
     * Unlike refresh, this leaves the results map untouched, so the held results stay readable
     * after unregistering.
     */
    public void removeQueryDelegates() {
        // first remove all query mgrs so that we don't get successful callbacks once this block is destroyed
        if(mQueryResultsByQueryMgr != null) {
            for(QueryMgr queryMgr : mQueryResultsByQueryMgr.keySet()) {
                queryMgr.removeDelegate(this);
            }
        }
    }
    
    /**
     * Unregisters from every current manager and clears the map before adding managers again, so
     * managers the block no longer names stop calling back and stale results cannot make
     * hasAllQueryResults true. When results are still pending, the redraw is left to
     * didFinishUpdateWithResults, and the animation is not applied then.
     */
    public void refresh(Animation animation) { // May be called when view is not showing (as in the case of off-screen revealed blocks)
        
        if(mIsViewLoaded) {
            // first remove all query mgrs so that we don't get successful callbacks once this block is destroyed
            for(QueryMgr queryMgr : mQueryResultsByQueryMgr.keySet()) {
                queryMgr.removeDelegate(this);
            }
            mQueryResultsByQueryMgr.clear();
            
            for(QueryMgr queryMgr : getQueryMgrs()) { 
                addQueryMgr(queryMgr);
            }
            // addQueryMgr stores whatever addDelegate returned, so this is true at once when every
            // manager already had results.
            if(hasAllQueryResults()) {
                showBusyView(false);
                refreshView();
                if(animation != null && mLayout != null)
                    mLayout.startAnimation(animation);
            }
        }
    }
    
    /**
     * Separate hook used only by getView; overriding it changes the readiness check made at view
     * creation, not the ones in refresh or didFinishUpdateWithResults.
     */
    public boolean hasAllQueryResultsGetView() {
        return hasAllQueryResults();
    }
    
    /**
     * True when no managers are registered, since the loop has nothing to reject, so a block with
     * no data source paths is ready at once.
     */
    public boolean hasAllQueryResults() {
        for(QueryResults qr : mQueryResultsByQueryMgr.values()) {
            if(qr == null) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * put replaces any earlier results for the same manager.
     */
    public void setQueryResults(QueryMgr queryMgr, QueryResults qr) {
        mQueryResultsByQueryMgr.put(queryMgr, qr);
    }
    
    public QueryResults getQueryResultsForQueryMgr(QueryMgr queryMgr) {
        return mQueryResultsByQueryMgr.get(queryMgr);
    }
    
    /**
     * The value returned by addDelegate is stored as the current results; a null return is treated
     * by hasAllQueryResults as still pending.
     */
    public void addQueryMgr(QueryMgr queryMgr) {
        refreshQueryMgr(queryMgr);
        setQueryResults(queryMgr, queryMgr.addDelegate(this));
    }
    
    // QueryDelegate
    
    public void queryMgrDidBeginAppend(QueryMgr queryMgr) {
        
    }
    
    /**
     * Shows the busy view only for blocks set to show a loading indicator; showBusyView itself
     * ignores the call if no busy view was built.
     */
    public void queryMgrDidBeginUpdate(QueryMgr queryMgr) {
        if(block.showsDataLoadingIndicator()) {
            showBusyView(true);
        }
    }
    
    public void didFinishAppendWithResults(QueryMgr queryMgr, QueryResults qr) {
        
    }
    
    /**
     * Called as each manager finishes, and the redraw happens only after the last outstanding one
     * reports. With two managers, the first call leaves the other's value null so nothing happens,
     * and the second makes every value non-null and posts showBusyView(false) and refreshView.
     */
    public void didFinishUpdateWithResults(QueryMgr queryMgr, QueryResults qr) {        
        setQueryResults(queryMgr, qr);
        if(hasAllQueryResults()) {
            if(LogMgr.isLoggable(Log.DEBUG))
                LogMgr.debug(CLASS_TAG, "All Results Retrieved for block: " + block.getBlockID() + ":" + block.getName());
            // runOnUiThread runs the task directly when already on the UI thread and queues it
            // otherwise, so view changes happen there; mContext is set in getView, so this path
            // relies on getView having run.
            mContext.runOnUiThread(new Runnable() {
                public void run() {
                    showBusyView(false);
                    refreshView();
                }
            });
        }
    }
    
    public void didFailAppendWithError(QueryMgr queryMgr, String err) {
        
    }
    
    /**
     * The failure is reported through mHandler, which handles the message on the looper it was
     * created with by hiding the busy view and showing the error text; without a busy view no
     * handler exists, so only the log entry remains.
     */
    public void didFailUpdateWithError(QueryMgr queryMgr, Exception e) {
        LogMgr.error(CLASS_TAG, "Remote data retrieval failed: " + e);
        if(mHandler != null) {
        	mHandler.sendEmptyMessage(ERROR_DOWNLOADING);
        }
    }
    
    /**
     * Integer.parseInt throws NumberFormatException unless the block ID is a decimal integer
     * string.
     */
    public int getDelegateId() {
        return Integer.parseInt(getBlock().getBlockID());
    }
    
    /**
     * The layout and busy view are built before managers are registered, so results that arrive
     * during registration find existing views to update. Returns null when the subclass builds no
     * layout.
     */
    public View getView(AppViewControllerActivity context, boolean inListContainer) {        
        mContext = context;
        mLayout = getViewLayout(context, inListContainer);   
        
        if(mLayout != null) {
            mIsViewLoaded = true;
            if(block.showsDataLoadingIndicator()) {
                RelativeLayout rl;
                // This is an exact class check, so a subclass of RelativeLayout is still wrapped.
                if(mLayout.getClass().equals(RelativeLayout.class)) {
                    rl = (RelativeLayout)mLayout;
                } else { // Necessary to create a relative layout so the busy view will remain centered.
                    rl = new RelativeLayout(context);                    
                    // Filling the parent lets CENTER_IN_PARENT on the busy view center it over the
                    // whole content area.
                    rl.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
                    rl.addView(mLayout);
                    mLayoutOfContent = mLayout;
                    mLayout = rl;
                }
                setBusyView(context, rl);
            }
            
            for(QueryMgr queryMgr : getQueryMgrs()) {
                addQueryMgr(queryMgr);
            }

            if(hasAllQueryResultsGetView()) { // make sure we check this variable in case notification is received before setQueryResults is finished
                showBusyView(false);
                refreshView(); // refresh view
            }
        } else if(this instanceof ARImageOverlayController) { // AR Image Overlay block may have no layout but still needs its query results
            
            // Without a layout mIsViewLoaded stays false, so a later refresh does nothing for this
            // controller.
            for(QueryMgr queryMgr : getQueryMgrs()) {
                addQueryMgr(queryMgr);
            }
            if(hasAllQueryResultsGetView()) {
                refreshView();
            }    
        }

        
        return mLayout;  
    }
    
    public View getView(AppViewControllerActivity context) {
        return getView(context, false);
    }
    
    
    /**
     * Subclasses that lay out differently inside a list container override this two-argument form;
     * the others implement only the one-argument form.
     */
    protected View getViewLayout(AppViewControllerActivity context, boolean inListContainer) {
        // default implementation doesn't use inListContainer flag.
        return getViewLayout(context);
    }
    
    protected abstract View getViewLayout(AppViewControllerActivity context);
    
    // This method is provided to make sure functionality that requires a QueryMgr reference is executed before the view is drawn.
    public abstract void refreshView();
    
    public Bitmap getCurrentImage() {
    	return(null);
    }

    /**
     * Draws the view's current appearance into a new ARGB_8888 bitmap of the view's size.
     * Bitmap.createBitmap throws IllegalArgumentException when the width or height is zero, for
     * example before the view has been laid out.
     */
    protected Bitmap getBitmapFromLayout(View layout) {
    	final Bitmap bitmap;
    	if(layout == null) {
            bitmap = null;
        } else {   
            bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            layout.draw(canvas);
        }
    	return bitmap;
    }
    
    /**
     * Returns null when no listener is set.
     */
    protected String getCurrentPositionFromEventListener() {
        return mEventListener == null ? null : mEventListener.getCurrentPosition();
    }
    
    /**
     * Base sizes are passed through AppResource scaling, so the returned pixel values depend on
     * the device.
     */
    public static int getDefaultHeight() {
        return AppResource.getInstance().getScaledDimension(44);
    }
    
    public static int getDefaultTextBoxHeight() {
        return AppResource.getInstance().getScaledDimension(38);
    }
    
    public static int getDefaultTextBoxTextHeight() {
        // The 2 is subtracted after scaling, so it stays 2 pixels at any scale. For example, a
        // scaled box height of 57 gives 55.
        return getDefaultTextBoxHeight() - 2; // subtract two for border
    }
      
    public static int getMaxButtonWidth() {
        return AppResource.getInstance().getScaledDimension(176);
    }
    
    /**
     * Applies the block's padding every time, then picks a background: an image layered over the
     * fill color when both exist, the image alone, or else the fill color alone. Returns whether
     * any background was set.
     */
    public boolean setLayoutBackground(AppViewControllerActivity context, View layout, Block block) {  
        boolean didSetBackground = false;
        layout.setPadding(block.getPaddingLeft(), block.getPaddingTop(), block.getPaddingRight(), block.getPaddingBottom()); 
        // A transparent fill is stored as null, so it counts as no fill color at all.
        Integer fillColor = block.getFillColor() != Color.TRANSPARENT ? block.getFillColor() : null;
        Drawable backgroundDrawable = null;

        // Set background image
        if(block.getBackgroundImage() != null && !"".equals(block.getBackgroundImage().trim())) {
            String backgroundImageURLString = block.getBackgroundImage();
            // Check for animated image
            if(!TextUtils.isEmpty(backgroundImageURLString)) {
                // lastIndexOf matches .animated anywhere in the path, not only at the end.
                if(backgroundImageURLString.lastIndexOf(".animated") != -1) {
                    backgroundDrawable = BitmapUtil.getAnimationDrawableFromPath(context, backgroundImageURLString);      
                } else {
                    Bitmap bitmap = AppImage.getImageWithPath(block.getBackgroundImage());
                    if(bitmap != null) {
                        backgroundDrawable = new ScalingBackgroundBitmapDrawable(layout, bitmap, block.getBackgroundImageCrop(), block.getBackgroundImageGravity(), false);
                        // Only bitmap-backed drawables are added to the activity's recycle list;
                        // animated ones are not.
                        context.addScalingBackgroundDrawableToRecycleList(backgroundDrawable);
                    }
                }
                
                if(backgroundDrawable != null && fillColor != null) {
                    // The color layer comes first so it is drawn beneath the image.
                    Drawable[] drawableArray = new Drawable[] {new ColorDrawable(block.getFillColor()), backgroundDrawable};
                    backgroundDrawable = new LayerDrawable(drawableArray);
                }
            }
        }
        
        if(backgroundDrawable != null) {
            layout.setBackgroundDrawable(backgroundDrawable);
            didSetBackground = true;
        } else if(fillColor != null) { // No background image, fall back to the fill color
            layout.setBackgroundColor(fillColor);
            didSetBackground = true;
        } 
        
        return didSetBackground;
    }
    
    protected void showDialog(Activity newCtx, int dialogId, Dialog existingDialog) {
    	Util.showDialog(newCtx, dialogId, existingDialog);
    }
    
    /**
     * Builds the centered busy view and a hidden error text inside rl, then creates mHandler once
     * per controller. The Handler binds to the current thread's looper, and a looper is prepared
     * first when the thread has none.
     */
    private void setBusyView(Context context, RelativeLayout rl) {
        mBusyView = LayoutInflater.from(context).inflate(R.layout.loading_layout, null); 
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mBusyView.setLayoutParams(layoutParams);
        rl.addView(mBusyView);
        mErrorMsgView = new TextView(context);
        mErrorMsgView.setTextAppearance(context, R.style.Theme_TitleBarSubTitleTextAppearance); // similar to the loading text appearance
        mErrorMsgView.setVisibility(View.GONE);
        mErrorMsgView.setPadding(5, 10, 5, 5); // similar to the spacing of text on loading
        mErrorMsgView.setText(R.string.rds_error_msg);
        rl.addView(mErrorMsgView);
        
        if(mHandler == null) {
        	Looper looper = Looper.myLooper();
        	if(looper == null) {
        		Looper.prepare();
        	}
        	mHandler = new Handler() {
        		@Override
        		public void handleMessage(Message message) {
        			// Only the download-error code is handled; it swaps the busy view for the
        			// error text.
        			if(message.what == ERROR_DOWNLOADING) {
        				showBusyView(false);
            			mErrorMsgView.setVisibility(View.VISIBLE);
        			}
        		}
        	};
        	
        	if(looper == null) {
        		Looper.loop();
        	}
        }
    }
    
    /**
     * Acts only when a busy view exists. Showing it hides wrapped content and the error text,
     * while hiding it reveals wrapped content and leaves the error text as it is. A layout that
     * was itself a RelativeLayout is never hidden, because mLayoutOfContent stays null.
     */
    protected void showBusyView(boolean show) {
        if(mBusyView != null) {
            if(show) {
                if(mLayoutOfContent != null) {
                    mLayoutOfContent.setVisibility(View.GONE);
                }
                mBusyView.setVisibility(View.VISIBLE);
                // hide error
                mErrorMsgView.setVisibility(View.GONE);
            } else {
                mBusyView.setVisibility(View.GONE); // hide busy view
                if(mLayoutOfContent != null) {
                    mLayoutOfContent.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    /**
     * Builds a new list on each call from the block's data source path strings. Paths for which
     * AppResource returns no manager are skipped, so the list can be shorter than the paths, or
     * empty.
     */
    protected ArrayList<QueryMgr> getQueryMgrs() {
        ArrayList<QueryMgr> queryMgrs = new ArrayList<QueryMgr>();
        
        for(String path : block.getDataSourcePaths()) {
            QueryMgr q = AppResource.getQueryMgrWithDataSourcePath(new DataSourcePath(path));
            if(q != null)
                queryMgrs.add(q);
        }
        return queryMgrs;
    }
    
}
