package com.zallelix.goggbridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zallelix.goggbridge.controllers.blocks.ARImageOverlayController;
import com.zallelix.goggbridge.controllers.blocks.AudioPlayerController;
import com.zallelix.goggbridge.controllers.blocks.BlockViewController;
import com.zallelix.goggbridge.controllers.blocks.ContainerController;
import com.zallelix.goggbridge.controllers.blocks.ESMapController;
import com.zallelix.goggbridge.controllers.blocks.UnimplementedController;
import com.zallelix.goggbridge.controllers.blocks.VerticalSizerController;
import com.zallelix.goggbridge.controllers.blocks.VideoController;
import com.zallelix.goggbridge.managers.IrisPowerManager;
import com.zallelix.goggbridge.managers.KeyValueChangeMgr;
import com.zallelix.goggbridge.managers.LocationMgr;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.VerticalSizerBlock;
import com.zallelix.goggbridge.models.other.App;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.ESView;
import com.zallelix.goggbridge.models.other.Segment;
import com.zallelix.goggbridge.models.other.scripts.Script;
import com.zallelix.goggbridge.models.other.scripts.SelectPhotoScript;
import com.zallelix.goggbridge.models.other.settings.Setting;
import com.zallelix.goggbridge.other.listener.OnKeyValueChangeListener;
import com.zallelix.goggbridge.util.AnimUtils;
import com.zallelix.goggbridge.util.AppImage;
import com.zallelix.goggbridge.util.ImageCache;
import com.zallelix.goggbridge.util.ScalingBackgroundBitmapDrawable;
import com.zallelix.goggbridge.util.Util;
import com.zallelix.goggbridge.views.ESImageView;
import com.commonsware.cwac.bus.AbstractBus;
import com.commonsware.cwac.thumbnail.ThumbnailMessage;
import com.facebook.android.Facebook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * Android UI code relies on this class as a way to generically handle views.
 * Internally, this activity manages the view, its layers and their block controllers.
 *
 */
public class AppViewControllerActivity extends Activity 
{
	private static final String CLASS_TAG = AppViewControllerActivity.class.getSimpleName();
	public static final int EVENT = 9098800;
	public static final int APP_EVENT = 9098801;
	private static final int LAUNCH_INT = 9098809;

	/**
	 * The layout container that has all the view layers as it's children
	 */
	private FrameLayout container;

	/**
	 * Ids of the layers currently added on top of the view
	 */
	private CopyOnWriteArrayList<String> mLayersViewIdList;

	/**
	 * ESView model object for the current view
	 */
	private ESView esView;

	/**
	 * Application model object. *Not a View object. 
	 * Contains top-level data about the app, as opposed to granular data about a view
	 */
	protected App app;

	/**
	 * A mapping of layers, keyed off the view Id. This is important for finding the Layer of the Block by ID
	 */
	private HashMap<String, AppViewLayer> mLayersByViewId;

	/**
	 * A mapping of Block callbacks for a given layer, keyed off the layer Id
	 */
	private HashMap<String, List<BlockViewController>> mCallbackControllersByViewId;

	/**
	 * Handles dialogs, menus, popups and app events
	 */
	private AppViewWrapper appViewWrapper;

	/**
	 * Facebook session that receives activity results
	 */
	private Facebook mOnActivityResult;

	/**
	 * Id of the current view onscreen
	 */
	protected String viewId;
	
	/** IRIS property */
	private IrisPowerManager mPowerManager;
	protected boolean mIrisHomeActiviy;

	private Block mBackBlock;
	private boolean mIsContainerSet;
	private HashMap<Integer, Dialog> mDialogMap;

	/**
	 * Cached bitmaps
	 * TODO: Why are these stored here? When the view controllers get destroyed, do they not takes these bitmaps with them?
	 */
	private HashSet<Bitmap> mBitmapToRecycleList;

	private boolean mOrientationHandled;

	/**
	 * Cached drawable bitmaps
	 */
	private HashSet<ScalingBackgroundBitmapDrawable> mScalingBitmapDrawableToRecycleList;

	/**
	 * Simplified images that are recycled in the onDestroy method
	 */
	private HashSet<ESImageView> mESImageViewToRecycleList;

	private String mAddingLayerViewId;
	private boolean mContainsMap;
	private Script mResultsHandleScript;

	private ARImageOverlayController mARController;

	private String mBusKey;
	private AbstractBus.Receiver<ThumbnailMessage> mOnCache;

	private KeyValueChangeMgr mKeyValueChangeMgr;
	protected boolean redraw = false;

	/**
	 * Notifies the view when the device is rotated away from the view's orientation
	 */
	private OrientationEventListener mOrientationEventListener;
	private boolean mIsLandscape;

	private VideoView mIrisVideoView;

	private VideoController mVideoController;
	private AudioPlayerController mAudioPlayerController;

	private ViewGroup mCurrentContainer;

	private boolean mARCreateNewLayers;

	private boolean mGoToHomePage;

	public class AppViewLayer
	{
		/**
		 * Each segment can have several block views
		 */
		ArrayList<BlockViewController> mBlockControllers = new ArrayList<BlockViewController>();

		/**
		 * Vertical sizer blocks are tagged with a certain id - the block with this id is the owner of the sizer
		 */
		HashMap<String, BlockViewController> mSizerControllersByParentBlockId = new HashMap<String, BlockViewController>();

		AppViewControllerActivity activity = AppViewControllerActivity.this;

		/**
		 * Creates a mapping of Block id to view controller for this segment 
		 * @param segment the segment for the current view
		 * @return the list of controllers for this layer
		 */
		public ArrayList<BlockViewController> createControllersForSegment( Segment segment )
		{
			ArrayList<BlockViewController> controllers = new ArrayList<BlockViewController>();

			if( segment != null )
			{
				//loops through each of the blocks in the segment and creates a controller representng them
				for( Block block : segment.getBlocks() )
				{
					//creates the view controller for this block
					BlockViewController controller = BlockViewController.getControllerWithBlock( block );

					//if the controller has not yet been implemented, ignore it and continue
					if( controller != null && !controller.getClass().equals( UnimplementedController.class ) )
					{
						//special case: the sizes controller needs to be tracked as a special case, and the our
						//way of handling this involves putting them in their own collection
						if( block.getClass().equals( VerticalSizerBlock.class ) )
						{
							VerticalSizerBlock vsb = (VerticalSizerBlock) block;

							mSizerControllersByParentBlockId.put( vsb.getParentBlockId(), controller );
						}
						else
						{
							//otherwise, just add the view controller as is
							controllers.add( controller );
						}

						// beforeDraw is raised before any view is created, so blocks can update
						// their data first.
						block.handleEvent( activity, "beforeDraw", null );
					}
				}
			}

			// Controllers accumulate across all segments of the layer; the return value holds only
			// this segment's.
			mBlockControllers.addAll( controllers );

			//TODO: do we have to do this since we access the mBlockControllers variable?
			//or do we acually use the controller map we are returning?
			return controllers;
		}

		public List<BlockViewController> getBlockViewControllers()
		{
			return mBlockControllers;
		}

	}


	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		app = AppResource.getInstance().getApp();

		//check if we got booted to a null app
		if( app == null )
		{
			AppResource.getInstance().clearHistory();
			startActivity( new Intent( this, SplashScreen.class ) );
			AppResource.getInstance().setCurrentActivity( null );
			finish();
		}
		else
		{
			//gets the android view container
			container = new FrameLayout( this );
			container.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );

			//tracks app layers
			if( mLayersByViewId == null )
			{
				mLayersByViewId = new HashMap<String, AppViewLayer>();
			}

			//resume the view if it is being recreated from the past
			if( savedInstanceState != null )
			{
				viewId = savedInstanceState.getString( "view" );
			}

			//TODO: not sure why this object is necessary
			if( appViewWrapper == null )
			{
				appViewWrapper = new AppViewWrapper();
			}

			mKeyValueChangeMgr = new KeyValueChangeMgr();
			if( app.isIris() ) mPowerManager = new IrisPowerManager();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		appViewWrapper.onStart( this );

		//call onStart for the everything on the screen
		if( mCallbackControllersByViewId != null )
		{
			List<BlockViewController> controllers = mCallbackControllersByViewId.get( viewId );
			if( controllers != null )
			{
				for( BlockViewController controller : controllers )
				{
					controller.onStart();
				}
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		appViewWrapper.onStop( this );


		//call onStop for the everything on the screen
		if( mCallbackControllersByViewId != null )
		{
			List<BlockViewController> controllers = mCallbackControllersByViewId.get( viewId );
			if( controllers != null )
			{
				for( BlockViewController controller : controllers )
				{
					controller.onStop();
				}
			}
		}
	}

	public void removeAllQueryDelegates()
	{
		ArrayList<BlockViewController> allControllers = getBlockControllersAll();

		if( allControllers != null )
		{
			for( BlockViewController controller : allControllers )
			{
				controller.removeQueryDelegates();
			}
		}
	}
	@Override
	protected void onResume()
	{
		// A resume flagged as the Iris home activity skips all view handling once, then clears the
		// flag so the next resume behaves normally.
		if( mIrisHomeActiviy )
		{
			super.onResume();
			mIrisHomeActiviy = false; //set to false so next resume will handle events for view
		}
		else
		{
			AppResource.getInstance().onResume();
			AppResource.getInstance().setCurrentActivity( this );
			
			if (mPowerManager != null)
			{
				mPowerManager.fullBrightness(this);
				mPowerManager.startTimer(this);
			}
			// The view is (re)built on first resume or after state restore (redraw); only on the
			// first path are the id and the window transition read from the launching intent.
			if( viewId == null || redraw )
			{
				if(!redraw && getIntent()!=null){
					viewId = getIntent().getStringExtra("view");
					getWindow().setWindowAnimations(getIntent().getIntExtra("transition",-1));
				}
				if( viewId != null )
				{
					mIsContainerSet = false;
					loadView( viewId );
				}
				else
				{
					// With no view id from either the intent or saved state there is nothing to
					// show, so the app restarts from the splash screen.
					AppResource.getInstance().clearHistory();
					startActivity( new Intent( this, SplashScreen.class ) );
					finish();
				}

				if(!redraw)
				{
					if (esView != null)
					TrackingMgr.getInstance().logView(esView);
				}
				else
				redraw = false;

				//from back button
				if (AppResource.getInstance().isFromBackButton())
				{
					if (esView != null)
					{
						TrackingMgr.getInstance().logBack(esView);
					}
					AppResource.getInstance().setIsFromBackButton(false);
				}
			}
			else if (AppResource.getInstance().isFromBackButton())
			{
				if (getIntent() != null) {
					getWindow().setWindowAnimations(getIntent().getIntExtra("transition",-1));
				}
				AppResource.getInstance().decrementHistoryStackCounter();
				TrackingMgr.getInstance().logBack(esView);
				AppResource.getInstance().setIsFromBackButton(false);
				mOrientationHandled = false;
				// A screen with a map calls super.onCreate again with no saved state when returned
				// to.
				if (mContainsMap) {
						super.onCreate( null );
				}
			}


			// start lbs updates if the esview has it enabled
			if( esView != null && esView.usesGpsUpdates() )
			{
				LocationMgr.getLocationMgr().startUpdates();
			}

			registerListeners();
			super.onResume();

			// onResume handlers for all the blocks
			if( mCallbackControllersByViewId != null )
			{
				String vId = viewId;
				Iterator<String> layerViewIterator = null;
				boolean hasNext = false;
				// Walks the main view's controllers first, then each layer id in mLayersViewIdList
				// in insertion order; hasNext stays false when there are no layers, so the loop
				// runs exactly once for the main view.
				do
				{
					List<BlockViewController> controllers = mCallbackControllersByViewId.get( vId );
					if( controllers != null )
					{
						for( BlockViewController controller : controllers )
						{
							controller.onResume();
						}
					}
					if( mLayersViewIdList != null && mLayersViewIdList.size() > 0 )
					{
						if( layerViewIterator == null )
						{
							layerViewIterator = mLayersViewIdList.iterator();
						}
						hasNext = layerViewIterator.hasNext();
						if( hasNext )
						{
							vId = layerViewIterator.next();
						}
					}
				}
				while( hasNext );
			}
			// Post-switch scripts run when their target is this view or "Back", and the whole list
			// is cleared after one pass, so scripts for other views are dropped too.
			ArrayList<Script> postSwitchViewScripts = AppResource.getInstance().getPostSwitchViewScripts();
			if( postSwitchViewScripts != null )
			{
				if( postSwitchViewScripts.size() > 0 )
				{
					for( Script postSwitchViewScript : postSwitchViewScripts )
					{
						// A script without the postSwitchView attribute would throw
						// NullPointerException here.
						String postSwitchView = postSwitchViewScript.getAttribute( "postSwitchView" );
						if( postSwitchView.equals( viewId ) || postSwitchView.equals( "Back" ) )
						{
							postSwitchViewScript.execIfEnabled( AppViewControllerActivity.this, null );
						}
					}
					postSwitchViewScripts.clear();
				}
			}

			//if a notification occurred while we were switching views, handle it now
			if( AppResource.getInstance().hasPushEvent() )
			{
				AppResource.getInstance().setHasPushEvent( false );
				handleAppEvent( "pushNotification" );
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		outState.putString( "view", viewId );

		super.onSaveInstanceState( outState );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );

		// A view id already set by onCreate takes precedence; redraw forces onResume to rebuild
		// the view.
		if( viewId == null )
		{
			viewId = savedInstanceState.getString( "view" );
		}
		redraw = true;
	}

	@Override
	protected void onPause()
	{
		appViewWrapper.onPause();
		unregisterListners();
		if (mPowerManager != null) {
			mPowerManager.onPause();
		}
		if( esView != null )
		{
			// cancel lbs updates if the view has gps updates enabled
			if( esView.usesGpsUpdates() )
			{
				LocationMgr.getLocationMgr().cancelUpdates();
			}
		}
		// onPause handlers for all the blocks
		if( mCallbackControllersByViewId != null )
		{
			String vId = viewId;
			Iterator<String> layerViewIterator = null;
			boolean hasNext = false;
			do
			{
				List<BlockViewController> controllers = mCallbackControllersByViewId.get( vId );
				if( controllers != null )
				{
					for( BlockViewController controller : controllers )
					{
						controller.onPause();
					}
				}
				if( mLayersViewIdList != null && mLayersViewIdList.size() > 0 )
				{
					if( layerViewIterator == null )
					{
						layerViewIterator = mLayersViewIdList.iterator();
					}
					hasNext = layerViewIterator.hasNext();
					if( hasNext )
					{
						vId = layerViewIterator.next();
					}
				}
			}
			while( hasNext );
		}
		super.onPause();
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		return appViewWrapper.onCreateDialog( id );
	}

	public boolean isLandscapeMode()
	{
		return mIsLandscape;
	}

	public String getReportingName()
	{
		return esView != null ? esView.getReportingName() : "";
	}

	public void showDialog( int id, Dialog dialog )
	{
		appViewWrapper.showDialog( this, id, dialog );
	}

	public void setOnActivityResult( Facebook activeFacebook )
	{
		mOnActivityResult = activeFacebook;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// 1234 and 1235 are the request codes for the email and text windows; 1236 and 1237 go to
		// the photo script, and any other code is passed to the Facebook session.
		if( 1235 == requestCode )
		{
			handleESViewEvent( "textMessageWindowClosed" );
		}
		else if( 1234 == requestCode )
		{
			handleESViewEvent( "emailWindowClosed" );
		}
		else if( 1236 == requestCode
				|| 1237 == requestCode )
		{
			// there is occasionally a picture result where data is null
			if( data != null
					|| (1237 == requestCode) )
			{
				((SelectPhotoScript) mResultsHandleScript).saveImage( data, requestCode );
			}
		}
		else if( mOnActivityResult != null )
		{
			mOnActivityResult.authorizeCallback( requestCode, resultCode, data );
		}
	}
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		boolean retval = false;

		// Iris builds show no options menu; the menu key only raises irisMenuTap.
		if (app.isIris()) {
			handleAppEvent( "irisMenuTap" );
		}
		else {
			boolean hasSettingsMenu = true;

			// HIDE_MENU suppresses the settings entries, and HONOR_VIEW_MENU_SETTING lets each
			// view decide; the menu is still built when the view has extra items or push is
			// enabled.
			if (app.getMenuNavigation() == App.MENU_NAV.HIDE_MENU) {
				hasSettingsMenu = false;
			} else if (app.getMenuNavigation() == App.MENU_NAV.HONOR_VIEW_MENU_SETTING) {
				if (!esView.isShowAppNav()) {
					hasSettingsMenu = false;
				}
			}

			boolean isPushEnabled = false;

			if (AppResource.getInstance().getApp().usesPushNotifications()) {
				isPushEnabled = true;
			}
			if( esView.hasMenuExtraItems() || hasSettingsMenu || isPushEnabled) {
				retval = Util.setMenuItems( menu, getResources(),
						app.getNav().getNavOrderByViewId(viewId), 
						esView.hasMenuExtraItems() ? esView.getSettings() : null, hasSettingsMenu);
				super.onCreateOptionsMenu(menu);
			}
		}

		return retval;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		return appViewWrapper.onOptionsItemSelected( this, item );
	}
	public boolean showStatusBar()
	{
		return esView.showStatusBar();
	}

	public void loadView( String viewID )
	{
		esView = app.getViewByViewID( viewID );

		// reset orientation if the view is landscape oriented
		if( esView != null && esView.isLandscape() )
		{
			mIsLandscape = true;
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		}
		else
		{
			mIsLandscape = false;
		}

		if( esView != null )
		{
			// The background must be added before the layer layout so it sits behind it in the
			// FrameLayout.
			setLayoutBackground( container, esView );

			if( !showStatusBar() )
			{
				getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
			}
			View view = getLayerLayout( viewID );
			if( view != null )
			{
				container.addView( view );
			}
			mIsContainerSet = true;
			setContentView( container );

			// iterate through ids.  if can't get view, load it
			if( mLayersViewIdList != null && mLayersViewIdList.size() > 0 )
			{
				for( String layerViewId : mLayersViewIdList )
				{
					addLayer( layerViewId );
				}
			}
		}
	}
	@Override
	protected void onDestroy()
	{
		//recursively go through the view container and cleanup any lingering bitmaps
		cleanupView(container);

		//if view controllers were responsible for any of these bitmap drawables, recycle them too
		if( mScalingBitmapDrawableToRecycleList != null )
		{
			for( ScalingBackgroundBitmapDrawable bitmap : mScalingBitmapDrawableToRecycleList )
			{
				if( bitmap != null )
				{
					bitmap.recycleBitmap();
				}
			}
			mScalingBitmapDrawableToRecycleList.clear();
			mScalingBitmapDrawableToRecycleList = null;
		}
		
		//now manually recycle any previously cached bitmaps
		if( mESImageViewToRecycleList != null )
		{
			for( ESImageView imageView : mESImageViewToRecycleList )
			{
				if( imageView != null )
				{
					imageView.recycle();
				}
			}
			mESImageViewToRecycleList.clear();
			mESImageViewToRecycleList = null;
		}
		
		//now manually recycle any previously cached bitmaps
		if( mBitmapToRecycleList != null )
		{
			for( Bitmap bitmap : mBitmapToRecycleList )
			{
				if( bitmap != null )
				{
					// Bitmaps can be shared or already recycled by their owner; recycling twice is
					// skipped.
					if( !bitmap.isRecycled() )
					{
						bitmap.recycle();
					}
				}
			}
			mBitmapToRecycleList.clear();
			mBitmapToRecycleList = null;
		}
		
		//if view controllers trashed for whatever reason, clear all their references and stored objects here
		if( mCallbackControllersByViewId != null )
		{
			for( String key : mCallbackControllersByViewId.keySet() )
			{
				List<BlockViewController> controllerList = mCallbackControllersByViewId.get( key );
				for( BlockViewController controller : controllerList )
				{
					controller.onDestroy();
				}
				controllerList.clear();
			}
			mCallbackControllersByViewId.clear();
			mCallbackControllersByViewId = null;
		}
		//TODO: do we really need to double clear the dialog map?
		if( mDialogMap != null )
		{
			mDialogMap.clear();
		}
		if( mDialogMap != null )
		{
			mDialogMap.clear();
		}
		
		//destroy cached remote image views
		if( mOnCache != null )
		{
			ImageCache.closeCache( mOnCache );
		}
		super.onDestroy();
		// Exit runs after super.onDestroy so this activity is fully torn down first.
		System.gc();

		//quitting the application?
		if( appViewWrapper != null && appViewWrapper.exitApp() == true )
		{   
			AppResource.exitApp();
		}
	}



	public String getCurrentViewReportingName()
	{
		return (esView != null) ? esView.getReportingName() : "";
	}

	public String getCurrentLayerOrViewReportingName()
	{
		String reportingName = null;

		// begin with the last layer in the list
		if( mLayersViewIdList != null )
		{
			int layerCount = mLayersViewIdList.size();
			// Walks layers from the most recent back and takes the first one that tracks itself;
			// otherwise the main view's name is used, and "" when there is no view.
			for( int i = layerCount - 1; i >= 0; i-- )
			{
				String layerId = mLayersViewIdList.get( i );
				ESView esView = AppResource.getInstance().getViewWithId( layerId );
				if( esView != null )
				{
					if( esView.trackLayer() )
					{
						reportingName = esView.getReportingName();
						break;
					}
				}
			}
		}
		// if reporting name still empty, use view name
		if( reportingName == null )
		{
			reportingName = getCurrentViewReportingName();
		}
		return reportingName;
	}

	public boolean isGoToHomePage()
	{
		return mGoToHomePage;
	}

	public boolean removeLastLayer()
	{
		if( mLayersViewIdList != null && mLayersViewIdList.size() > 0 )
		{
			// Only the most recently added layer can be closed by back.
			String layerViewId = mLayersViewIdList.get( mLayersViewIdList.size() - 1 );
			ESView view = app.getViewByViewID( layerViewId );
			if( view != null && view.userCanCancel() )
			{
				removeLayer( layerViewId ); 
				return true;
			}
		}
		return false;
	}
	@Override
	public void finish()
	{
		// Leaving a screen with a map clears the flag that a map block is in history.
		if( mContainsMap )
		{
			AppResource.getInstance().setIsMapBlockInHistory( false );
		}

		this.removeAllQueryDelegates();

		super.finish();
	}
	@Override
	public boolean dispatchKeyEvent( KeyEvent event )
	{
		boolean retval = true;

		if( AppResource.getInstance().getApp().isIris() )
		{
			// if search key and action down, return true to prevent voice search from coming up
			if( event.getAction() == 0 ) // 0=ACTION_DOWN
			{
				switch( event.getKeyCode() )
				{
				case KeyEvent.KEYCODE_SEARCH:
					return retval;
				}
			}
			else if( event.getAction() == 1 ) // 1 = ACTION_UP
			{
				switch( event.getKeyCode() )
				{
				case KeyEvent.KEYCODE_SEARCH:
					if( !event.isCanceled() )
					{
						handleAppEvent( "irisSearchTap" );
					}
					return retval;
				}
			}
		}
		retval = super.dispatchKeyEvent( event );

		return retval;
	}
	public void setIrisVideoView( VideoView irisVideoView )
	{
		mIrisVideoView = irisVideoView;
	}

	public void setVideoController( VideoController videoController )
	{
		this.mVideoController = videoController;
	}
	public void setAudioController( AudioPlayerController audioController )
	{
		this.mAudioPlayerController = audioController;
	}
	public boolean handleIrisKeyPadPush( KeyEvent event )
	{
		boolean result = false;
		if( AppResource.getInstance().getApp().isIris() )
		{
			if (mPowerManager != null) {
				mPowerManager.fullBrightness(this);
				mPowerManager.startTimer(this);
			}
			boolean keyPadPressed = false;
			// Digit keys count as keypad presses, which are always consumed but raise irisKeyPress
			// only on key-up; media keys arrive as KEYCODE_UNKNOWN and are told apart by scan
			// code.
			switch( event.getKeyCode() )
			{
			case KeyEvent.KEYCODE_1:
			case KeyEvent.KEYCODE_2:
			case KeyEvent.KEYCODE_3:
			case KeyEvent.KEYCODE_4:
			case KeyEvent.KEYCODE_5:
			case KeyEvent.KEYCODE_6:
			case KeyEvent.KEYCODE_7:
			case KeyEvent.KEYCODE_8:
			case KeyEvent.KEYCODE_9:
			case KeyEvent.KEYCODE_0:
			{
				keyPadPressed = true;
				break;
			}
			case KeyEvent.KEYCODE_UNKNOWN:
			{
				// Video takes priority over audio when both controllers are set.
				if( mVideoController != null || mAudioPlayerController != null )
				{
					switch( event.getScanCode() )
					{
					case 163: // fast forward

						if( event.getAction() == KeyEvent.ACTION_DOWN )
						{
							if( mVideoController != null )
							{
								mVideoController.fastForwardVideo();
							}
							else if( mAudioPlayerController != null )
							{
								mAudioPlayerController.fastForwardAudio();
							}
						}
						break;
					case 165: // rewind
						if( event.getAction() == KeyEvent.ACTION_DOWN )
						{
							if( mVideoController != null )
							{
								mVideoController.rewindVideo();
							}
							else if( mAudioPlayerController != null )
							{
								mAudioPlayerController.rewindAudio();
							}
						}
						break;
					case 119: // pause
						if( mIrisVideoView != null && mIrisVideoView.isPlaying() && mVideoController != null )
						{
							mVideoController.doPauseResume();
						}
						else if( mAudioPlayerController != null && !mAudioPlayerController.isPaused() )
						{
							mAudioPlayerController.doPauseResume();
						}
						break;
					case 207: // resume
						if( mIrisVideoView != null && !mIrisVideoView.isPlaying() && mVideoController != null )
						{
							mVideoController.doPauseResume();
						}
						else if( mAudioPlayerController != null && mAudioPlayerController.isPaused() )
						{
							mAudioPlayerController.doPauseResume();
						}
						break;
					}
				}
			}
			}
			if( keyPadPressed )
			{
				if( (event.getAction()) == KeyEvent.ACTION_UP )
				{
					handleAppEvent( "irisKeyPress" );

				}
				result = true;
			}
		}

		return result;

	}
	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event )
	{
		boolean retval = true;

		boolean handled = handleIrisKeyPadPush( event );

		// event propagation
		if(!handled)
		{
			// A video controller that consumes the key is dropped so later back presses go through
			// normal handling.
			if( mVideoController != null && mVideoController.onKeyUp( keyCode, event ) ) //allows video views to finish()
			{
				mVideoController = null;
			}
			else if( KeyEvent.KEYCODE_BACK == keyCode )
			{
				// try to remove layer first
				if( !removeLastLayer() )
				{
					AppResource appRes = AppResource.getInstance();
					// standard event propagation

					if( appRes.hasHistory() || !appRes.getApp().isIris() )
					{
						appRes.setIsFromBackButton( true );

						if( !appRes.hasHistory() )
						{
							//if the current view is not the home page, then we are going to attempt to 
							//switch to the home page, otherwise, throw up the exit dialog 
							if( viewId != null && !viewId.equals( appRes.getHomePageViewId() ) )
							{
								if( mContainsMap )
								{
									appRes.setIsMapBlockInHistory( false );
								}
								mGoToHomePage = true;
								getWindow().setWindowAnimations( AnimUtils.getTransitionResId( "slideRight" ) );

								// Switching to the home page is delayed 170 ms, letting the
								// slideRight window animation set just above take effect; if the
								// first tab cannot switch, the exit dialog is shown instead.
								container.postDelayed( new Runnable()
								{
									AppViewControllerActivity activity = AppViewControllerActivity.this;

									@Override
									public void run()
									{
										boolean handledEvent = false;
										ArrayList<Setting> tabSettings = app.getNav( null ).getSettings();
										if( tabSettings.size() > 0 )
										{
											Setting tabSetting = tabSettings.get( 0 );
											handledEvent = tabSetting.handleEvent( activity, "switch", null );
										}
										//if we were able to perform the switch view, or are in progress of doing so
										//then don't show the confirmation exit dialog
										if( handledEvent )
										{
											if( !activity.isFinishing() )
											{
												finish();
											}
										}
										else
										{
											showExitDialog();
										}
									}
								}, 170 );
							}
							else
							{
								//reached the end of history, so fade in the exit dialog and set the back button
								//as handled so that it can bubble out to the home screen
								showExitDialog();
							}
						}
						else if( mBackBlock != null )
						{
							if( mContainsMap )
							{
								appRes.setIsMapBlockInHistory( false );
							}
							// "back" is tried first and "tapLeft" second; the activity finishes
							// only if neither is handled by the block.
							if( !mBackBlock.handleEvent( this, "back", null ) && !mBackBlock.handleEvent( this, "tapLeft", null ) )
							{
								AppResource.getInstance().setCurrentActivity( null );
								finish();
							}
						}
						else if( mAudioPlayerController != null )
						{
							// back button for audio block
							AudioPlayerController tempController = mAudioPlayerController;
							mAudioPlayerController = null;

							retval = tempController.handleBackHit();

						}
						else
						{
							AppResource.getInstance().setCurrentActivity( null );
							finish();
						}
					}
				}
			}
			// pass the key on unless it is a search the app handled
			else if( KeyEvent.KEYCODE_SEARCH != keyCode || null == esView || esView.isSearchEnabled() || !handleAppEvent( "search" ) )
			{
				retval = super.onKeyUp( keyCode, event );
			}
		}

		return retval;
	}
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) 
	{
		boolean result = handleIrisKeyPadPush( event );
		if( result == false )
		{
			// Back key-down is reported as handled so the back logic runs once, in onKeyUp.
			if( KeyEvent.KEYCODE_BACK == keyCode ) //set as handled - allows onKeyUp to bubble up to home screen
			{
				result = true;
			}
			else 
			{
				return super.onKeyDown( keyCode, event );
			}
		}

		return result;
	}
	private void showExitDialog()
	{
		appViewWrapper.showExitDialog( this );
	}

	/**
	 * Only the main view's blocks may set the back handler; blocks created while a layer is being
	 * added are ignored.
	 */
	public void setBackBlock( Block block )
	{
		// dont set the back block if this view is a layer
		if( mAddingLayerViewId == null )
			mBackBlock = block;
	}

	public void setContentView( ViewGroup view )
	{
		super.setContentView( view );

		// mCurrentContainer is non-null only when some other view group replaces the root
		// container, and new layers then go into that view group.
		if( view != null && view != container )
		{
			mCurrentContainer = view;
		}
		else
		{
			mCurrentContainer = null;
		}
		// When an AR controller is present, setting content replaces the window's views, so the AR
		// layer and every recorded layer are rebuilt on top of the new content.
		if( mARController != null )
		{
			mARController.addARLayer();

			// need to add layers if relevant
			if( mLayersViewIdList != null )
			{
				mARCreateNewLayers = true;
				for( String layerId : mLayersViewIdList )
				{
					addLayer( layerId );
				}
				mARCreateNewLayers = false;
			}
		}
	}

	public void restoreRootContentView()
	{
		setContentView( container );
	}

	public boolean getContainsMap()
	{
		return mContainsMap;
	}

	public void setContainsMap( boolean isMapBlock )
	{
		mContainsMap = isMapBlock;
	}

	public String getImageCacheBusKey()
	{
		// The cache bus and its receiver are opened lazily once per activity and closed in
		// onDestroy.
		if( mBusKey == null )
		{
			mBusKey = ImageCache.getBusKey( this );

			// create callback when bus has item on it
			mOnCache = ImageCache.openCache( mBusKey, this );
		}
		return mBusKey;
	}

	public boolean showsStatusBar()
	{
		return esView != null && esView.showStatusBar();
	}

	public void setResultsHandleScript( Script resultsHandleScript )
	{
		mResultsHandleScript = resultsHandleScript;
	}

	public void removeLayerByBlock( Block block )
	{
		if( mLayersViewIdList != null && mLayersViewIdList.size() > 0 )
		{
			for( String layerId : mLayersByViewId.keySet() )
			{
				for( BlockViewController controller : mLayersByViewId.get( layerId ).mBlockControllers )
				{
					if( controller.getBlock().equals( block ) )
					{
						removeLayer( layerId );
						return;
					}
				}
			}
		}
	}

	public void toggleLayer( String layerId )
	{
		if( mLayersByViewId.get( layerId ) == null )
		{
			addLayer( layerId );
		}
		else
		{
			// Toggling an existing layer only flips its visibility; each time it is shown its
			// blocks get beforeDraw and refresh so their data is current.
			View layerView = container.findViewById( Integer.parseInt( layerId ) );

			if( layerView != null )
			{
				if( layerView.getVisibility() == View.GONE )
				{
					// need to do update each time the layer is shown
					for( BlockViewController controller : mLayersByViewId.get( layerId ).mBlockControllers )
					{
						controller.getBlock().handleEvent( this, "beforeDraw", null );

						controller.refresh();
					}
					layerView.setVisibility( View.VISIBLE );
					TrackingMgr.getInstance().logLayer(esView);

				}
				else
					layerView.setVisibility( View.GONE );
			}
		}
	}
	public void addLayer( String layerViewId )
	{
		// Before loadView has set the container, the id is only recorded; loadView adds every
		// recorded layer once the container exists.
		if( mIsContainerSet )
		{
			// mAddingLayerViewId is set only while the layer's controllers are created, so
			// addCallbackController and setBackBlock attribute them to the layer rather than the
			// main view; it must be cleared right after.
			mAddingLayerViewId = layerViewId;

			View layerLayout = getLayerLayout( layerViewId );

			mAddingLayerViewId = null;

			ViewGroup layerContainer = null;
			if( mCurrentContainer == null )
				layerContainer = container;
			else
				layerContainer = mCurrentContainer;

			ESView layerEsView = app.getViewByViewID( layerViewId );

			if( layerLayout != null )// newly created layout
			{
				if( layerContainer instanceof RelativeLayout )
				{
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT );

					// center the view in the middle
					lp.addRule( RelativeLayout.CENTER_IN_PARENT );
					layerLayout.setLayoutParams( lp );
				}

				// A filled layer swallows clicks so taps do not reach the views beneath it.
				if( layerEsView.getFillColor() != 0 )
				{
					layerLayout.setBackgroundColor( layerEsView.getFillColor() );

					layerLayout.setOnClickListener( new View.OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							// do nothing - prevent click event from bubbling up
						}
					} );
				}

				if( mARController != null )
				{
					addContentView( layerLayout, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT ) );
				}
				else
				{
					layerContainer.addView( layerLayout );
				}
			}
			else
			// layout already exists, show it again
			{
				if( mARController != null )
				{
					layerLayout = findViewById( Integer.parseInt( layerViewId ) );
				}
				else
				{
					layerLayout = layerContainer.findViewById( Integer.parseInt( layerViewId ) );
				}

				if( layerLayout != null )
				{
					// need to do update each time the layer is shown
					for( BlockViewController controller : mLayersByViewId.get( layerViewId ).mBlockControllers )
					{
						controller.getBlock().handleEvent( this, "beforeDraw", null );

						controller.refresh();
					}
					layerLayout.setVisibility( View.VISIBLE );
					layerLayout.bringToFront();
				}
			}
			TrackingMgr.getInstance().logLayer(layerEsView);
		}

		if( mLayersViewIdList == null )
		{
			mLayersViewIdList = new CopyOnWriteArrayList<String>();
		}
		// The list keeps each layer id once, in first-added order, which is the order the
		// lifecycle loops and reporting-name lookup walk.
		if( !mLayersViewIdList.contains( layerViewId ) )
		{
			mLayersViewIdList.add( layerViewId );
		}
	}

	public boolean removeLayer( String layerViewId )
	{
		if( !TextUtils.isEmpty( layerViewId ) )
		{

			ViewGroup layerContainer = null;
			if( mCurrentContainer == null )
				layerContainer = container;
			else
				layerContainer = mCurrentContainer;

			View scrollView = null;
			if( mARController != null )
			{
				scrollView = (View) findViewById( Integer.parseInt( layerViewId ) );
			}
			else
			{
				scrollView = (View) layerContainer.findViewById( Integer.parseInt( layerViewId ) );
			}

			// A layer already hidden is treated as not removed, so this returns false and back
			// handling moves on to history.
			if( scrollView != null && scrollView.getVisibility() != View.GONE )
			{
				scrollView.setVisibility( View.GONE );
				if( mLayersViewIdList != null )
				{
					mLayersViewIdList.remove( layerViewId );

					// stop audio and videos
					if( mCallbackControllersByViewId != null )
					{
						List<BlockViewController> controllers = mCallbackControllersByViewId.get( layerViewId );
						if( controllers != null )
						{
							for( BlockViewController controller : controllers )
							{
								if( controller instanceof VideoController )
								{
									((VideoController) controller).stopVideo();
									// Only the first video controller is stopped; the loop stops
									// there, so any audio controller after it in the list is not
									// stopped.
									break;
								}
								else if( controller instanceof AudioPlayerController )
								{
									((AudioPlayerController) controller).stopLayer();
								}
							}
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	public boolean removeAllLayers()
	{
		boolean result = false; 
		if( mLayersViewIdList != null && mLayersViewIdList.size() != 0 )
		{
			for( String layerId : mLayersByViewId.keySet() )
			{
				// Compares references, not string contents.
				if( layerId != viewId )
				{
					if( removeLayer( layerId ) )
					{
						result = true; 
					}
				}
			}
		}
		return result; 

	}
	public void addBitmapToRecycleList( Bitmap bitmap )
	{
		if( mBitmapToRecycleList == null )
		{
			mBitmapToRecycleList = new HashSet<Bitmap>();
		}
		if( bitmap != null )
			mBitmapToRecycleList.add( bitmap );
	}

	public void addESImageViewToRecycleList( ESImageView imageview )
	{
		if( mESImageViewToRecycleList == null )
		{
			mESImageViewToRecycleList = new HashSet<ESImageView>();
		}
		if( imageview != null )
			mESImageViewToRecycleList.add( imageview );
	}

	public void addScalingBackgroundDrawableToRecycleList( Drawable drawable )
	{
		if( mScalingBitmapDrawableToRecycleList == null )
		{
			mScalingBitmapDrawableToRecycleList = new HashSet<ScalingBackgroundBitmapDrawable>();
		}
		if( drawable != null && drawable.getClass().equals( ScalingBackgroundBitmapDrawable.class ) )
			mScalingBitmapDrawableToRecycleList.add( (ScalingBackgroundBitmapDrawable) drawable );
	}

	public void addCallbackController( BlockViewController controller )
	{
		if( mCallbackControllersByViewId == null )
		{
			mCallbackControllersByViewId = new HashMap<String, List<BlockViewController>>();
		}
		// Controllers are grouped by the view or layer being built at call time, which decides
		// which lifecycle callbacks they receive and what removeLayer can stop.
		String layerViewId = ((mAddingLayerViewId == null) ? viewId : mAddingLayerViewId);

		// if this is a layer and the controller is a video or audio view, then set the
		// layer flag to true.
		if( mAddingLayerViewId != null && controller instanceof VideoController )
		{
			((VideoController) controller).setIsLayer( true );
		}
		else if( mAddingLayerViewId != null && controller instanceof AudioPlayerController )
		{
			((AudioPlayerController) controller).setIsLayer( true );
		}

		List<BlockViewController> controllers = mCallbackControllersByViewId.get( layerViewId );

		if( controllers == null )
		{
			controllers = new ArrayList<BlockViewController>();

			mCallbackControllersByViewId.put( layerViewId, controllers );
		}


		controllers.add( controller );
	}

	public void setArController( ARImageOverlayController arController )
	{
		mARController = arController;
	}

	private LinearLayout getLayerLayout( String layerViewId )
	{
		return getLayerLayout( new AppViewLayer(), layerViewId, true );
	}

	public LinearLayout getLayerLayout( AppViewLayer layer, String layerViewId, boolean addToLayersList )
	{
		LinearLayout layerLayout = null;

		ESView esView = AppResource.getInstance().getViewWithId( layerViewId );
		// A layer's layout is built only once per id unless mARCreateNewLayers forces a rebuild
		// after the AR controller has replaced the content view; a null return means "already
		// built, reuse the existing view".
		if( esView != null && (mLayersByViewId.get( layerViewId ) == null || mARCreateNewLayers) )
		{

			layerLayout = new LinearLayout( this );
			// The view id doubles as the Android view id, so layer view ids must parse as
			// integers; findViewById(Integer.parseInt(id)) elsewhere relies on this and throws
			// NumberFormatException otherwise.
			layerLayout.setId( Integer.parseInt( layerViewId ) );
			layerLayout.setOrientation( LinearLayout.VERTICAL );
			if( layer == null )
			{
				layer = new AppViewLayer();
			}
			ArrayList<BlockViewController> topBlockViewControllers = layer.createControllersForSegment( esView.getSegmentByAnchor( "top" ) );
			ArrayList<BlockViewController> midBlockViewControllers = layer.createControllersForSegment( esView.getSegmentByAnchor( "middle" ) );
			ArrayList<BlockViewController> bottomBlockViewControllers = layer.createControllersForSegment( esView.getSegmentByAnchor( "bottom" ) );

			if( addToLayersList && mLayersByViewId.get( layerViewId ) == null )
			{
				mLayersByViewId.put( layerViewId, layer );
			}
			// Top and bottom segments get fixed heights; their summed heights are used to size a
			// static map in the middle segment.
			int topBlocksHeight = setLayoutBySegment( layer, layerLayout, topBlockViewControllers, true, -1 );

			if( midBlockViewControllers.size() > 0 )// expand layout to lock/fill
													// all the remaining space
			{
				// Middle controllers are inserted right after the top ones (index = top controller
				// count) with weight 1 so they fill the space left between top and bottom.
				setLayoutBySegment( layer, layerLayout, midBlockViewControllers, false, topBlockViewControllers.size() );

				int bottomBlocksHeight = setLayoutBySegment( layer, layerLayout, bottomBlockViewControllers, true, -1 );

				BlockViewController midController = midBlockViewControllers.get( 0 );

				if( ESMapController.class.equals( midController.getClass() ) )
				{
					ESMapController esMapController = (ESMapController) midController;

					// Example: screen height 800, top blocks 100, bottom blocks 50 gives a 650
					// pixel map image.
					esMapController.setStaticMapImage( AppResource.getInstance().getHeight() - topBlocksHeight - bottomBlocksHeight );
				}
			}
			else
			// add filler space. stays on top if bottom controllers is empty
			{
				setLayoutBySegment( layer, layerLayout, bottomBlockViewControllers, true, -1 );
				// With no middle segment, an empty weighted FrameLayout fills the gap at the
				// position after the top blocks so bottom blocks are pushed to the bottom edge.
				int leftPosition = topBlockViewControllers.size() > 0 ? topBlockViewControllers.size() : 0;

				// add an empty view to take up the remaining space
				int count = layerLayout.getChildCount();

				// if the leftPosition is more than the size of the container,
				// move it to the last position
				int layerPosition = leftPosition > count ? count : leftPosition;

				layerLayout.addView( new FrameLayout( this ), layerPosition, new LinearLayout.LayoutParams( 0, 0, 1.0f ) );
			}
		}
		return layerLayout;
	}

	public void showPopup( View anchor, View contentView, boolean useHoneyCombBackground )
	{
		appViewWrapper.showPopup( anchor, contentView, useHoneyCombBackground );
	}

	public void updatePopupPosition()
	{
		appViewWrapper.updatePopupPosition();
	}

	public void dismissPopup()
	{
		appViewWrapper.dismissPopup();
	}

	/**
	 * refresh all block views of the view and its layers.
	 */
	public void refresh()
	{
		ArrayList<BlockViewController> allControllers = getBlockControllersTopLevel();

		for( BlockViewController controller : allControllers )
		{
			controller.refresh();
		}
	}

	public void refreshBlock( String blockID, Animation animation )
	{
		List<BlockViewController> controllers = getControllersForBlock( blockID );
		for( BlockViewController controller : controllers )
		{
			controller.refresh( animation );
		}
	}

	public List<BlockViewController> getControllersForBlock( String blockID )
	{
		List<BlockViewController> controllerList = new ArrayList<BlockViewController>();

		ArrayList<BlockViewController> allControllers = getBlockControllersAll();

		if( allControllers != null )
		{
			for( BlockViewController controller : allControllers )
			{
				if( controller.getBlock().getBlockID().equals( blockID ) )
				{
					controllerList.add( controller );
				}
			}
		}
		return controllerList;
	}

	public BlockViewController getControllerForBlock( String blockID )
	{
		ArrayList<BlockViewController> allControllers = getBlockControllersAll();

		for( BlockViewController controller : allControllers )
		{
			if( controller.getBlock().getBlockID().equals( blockID ) )
			{
				return controller;
			}
		}
		return null;
	}

	public void replaceBlockInContainer( String containerBlockId, String blockId )
	{
		View cv = (View) container.findViewById( Integer.parseInt( containerBlockId ) );

		if( cv == null )
		{
			LogMgr.warn( CLASS_TAG, String.format( "Container Block Missing: %s", containerBlockId ) );
		}
		else
		{
			Object obj = cv.getTag();

			if( obj == null )
			{
				ViewGroup vg = (ViewGroup) cv;

				View v = vg.getChildAt( 0 );

				if( v == null )
				{
					LogMgr.warn( CLASS_TAG, String.format( "Container Block Controller Missing: %s", containerBlockId ) );
					return;
				}

				obj = v.getTag();
			}

			if( obj == null )
			{
				LogMgr.warn( CLASS_TAG, String.format( "Container Block Controller Missing2: %s", containerBlockId ) );

			}
			else
			{
				ContainerController controller = (ContainerController) obj;

				controller.replaceBlock( blockId );
			}
		}
	}

	public void adjustVerticalSizer( VerticalSizerController vsController, int diff )
	{
		final int MIN_SIZER_EXTRAS_HEIGHT = 10;

		AppViewLayer layer = getLayerForController( vsController );

		if( layer != null )
		{
			VerticalSizerBlock vsBlock = (VerticalSizerBlock) vsController.getBlock();
			BlockViewController controller = getControllerForBlock( vsBlock.getParentBlockId() );

			int m = layer.mBlockControllers.indexOf( controller );

			// The sizer's parent block must have a neighbour on both sides; the first and last
			// blocks in the layer cannot be resized.
			if( m != 0 && m != (layer.mBlockControllers.size() - 1) )
			{
				BlockViewController north = layer.mBlockControllers.get( m - 1 );
				BlockViewController south = layer.mBlockControllers.get( m + 1 );

				View v1 = (View) container.findViewById( Integer.parseInt( north.getBlock().getBlockID() ) );
				View v2 = (View) container.findViewById( Integer.parseInt( south.getBlock().getBlockID() ) );
				View v3 = (View) container.findViewById( Integer.parseInt( controller.getBlock().getBlockID() ) );

				// diff is clamped so neither neighbour shrinks below 10 pixels. Example: diff 40
				// with a south view 30 high gives finalDiff 20; a south view 10 high gives 0 and
				// nothing changes.
				int finalDiff = diff;

				if( diff > 0 )
				{
					finalDiff = Math.min( diff, v2.getHeight() - MIN_SIZER_EXTRAS_HEIGHT );

					if( finalDiff <= 0 )
						return;
				}
				else
				{
					finalDiff = Math.max( diff, MIN_SIZER_EXTRAS_HEIGHT - v1.getHeight() );

					if( finalDiff >= 0 )
						return;
				}

				// The north view grows by finalDiff and the south view shrinks by it, while the
				// sizer view is shifted by finalDiff without a relayout.
				ViewGroup.LayoutParams lp = v1.getLayoutParams();

				lp.height += finalDiff;
				v1.setLayoutParams( lp );

				v3.layout( v3.getLeft(), v3.getTop() + finalDiff, v3.getRight(), v3.getBottom() + finalDiff );

				lp = v2.getLayoutParams();
				lp.height -= finalDiff;
				v2.setLayoutParams( lp );
			}
		}
	}

	/**
	 * Called by the ES bridge views.
	 * @param eventName the string event name
	 * @return true if event was handled according to the client script setup
	 */
	public boolean handleESViewEvent( String eventName )
	{
		boolean retval = false;

		if( esView != null )
		{
			//the view will handle any designer script evnets for the view level
			//this will also call handle event on all of the blocks, this way we
			//ensure that any block level events that have been configured are also called
			//we do not want to send a reference to this because we don't need the view to
			//disseminate the event later, just want it to perform the event at this level
			retval = esView.handleEvent( this, eventName, null );
		}


		return retval;
	}

	/**
	 * Sends a reference to the override menu settings collection to the bridge
	 * @return a list of override menu settings if specified, and null otherwise
	 */
	public List<Setting> getViewCustomMenus()
	{
		List<Setting> list = (esView != null ? esView.getSettings() : null);

		return list;
	}

	/**
	 * Sends an app event to the top level view controller, these are generally stuff like "back" button,
	 * "periodic notification" events
	 */
	protected boolean handleAppEvent( String eventName )
	{
		return appViewWrapper.handleAppEvent( this, eventName );
	}

	/**
	 * Gets a list of all the view controllers for the layers on this screen
	 * @return the list of controllers for the current view + layers
	 */
	private ArrayList<BlockViewController> getBlockControllersAll()
	{
		ArrayList<BlockViewController> allControllers = new ArrayList<BlockViewController>();

		if( mLayersByViewId != null )
		{
			for( AppViewLayer layer : mLayersByViewId.values() )
			{
				allControllers.addAll( layer.mBlockControllers );
				//also add controllers that are specified INSIDE the collection here

				//at this time, we probably don't need the 'top level' designator?
				for( BlockViewController topLevelController : layer.mBlockControllers )
				{
					ArrayList<BlockViewController> subControllers = topLevelController.getSubBlockControllers();

					if( subControllers != null )
					{
						allControllers.addAll( subControllers );
					}
				}
			}
		}

		return allControllers;
	}

	/**
	 * Gets the current top level view controllers (non-layered), controllers
	 * @return the list of all the controllers for a give view, with no recursion
	 */
	private ArrayList<BlockViewController> getBlockControllersTopLevel()
	{
		ArrayList<BlockViewController> controllers = new ArrayList<BlockViewController>();

		AppViewLayer viewLayer = mLayersByViewId.get( viewId );
		if( viewLayer != null )
		{
			List<BlockViewController> viewControllers = viewLayer.getBlockViewControllers();
			controllers.addAll( viewControllers );
		}

		if( mLayersViewIdList != null )
		{
			for( String layerViewId : mLayersViewIdList )
			{
				AppViewLayer layerLayer = mLayersByViewId.get( layerViewId );

				if( layerLayer != null )
				{
					List<BlockViewController> layerViewControllers = layerLayer.getBlockViewControllers();
					controllers.addAll( layerViewControllers );
				}
			}
		}

		return controllers;
	}
	/**
	 * Registers additional system listeners for the OS, such as shake, orientation changed, and so on.
	 */
	private void registerListeners()
	{
		initOrientationEventListener();
		// The listener is recreated on every resume and enabled only where the device has an
		// orientation sensor.
		if( mOrientationEventListener.canDetectOrientation() )
		{
			mOrientationEventListener.enable();
		}

		appViewWrapper.registerListeners( this );
	}

	/**
	 * Unsubscribes from the OS level listeners. Optimization to conserve resources.
	 */
	private void unregisterListners()
	{
		//TODO: have a listener list that is cleared instead of doing this hack?
		if( mOrientationEventListener != null )
		{
			mOrientationEventListener.disable();
			mOrientationEventListener = null;
		}

	}

	/**
	 * Finds the layer that holds the given controller
	 */
	private AppViewLayer getLayerForController( BlockViewController controller )
	{
		AppViewLayer layer = null;

		for( AppViewLayer aLayer : mLayersByViewId.values() )
		{
			if( aLayer.mBlockControllers.contains( controller ) || aLayer.mSizerControllersByParentBlockId.values().contains( controller ) )
			{
				layer = aLayer;
				break;
			}
		}

		return layer;
	}

	/**
	 * Override the layouts background image and dependencies
	 */
	private void setLayoutBackground( ViewGroup layout, ESView esview )
	{
		if( esview != null )
		{
			if( esview.getFillColor() != 0 )
			{
				layout.setBackgroundColor( esview.getFillColor() );
			}
			if( !TextUtils.isEmpty( esview.getBackgroundImage() ) )
			{
				ImageView background = new ImageView( this );
				AppImage.setCropGravity( background, esview.getBackgroundImage(), esview.getBackgroundImageCrop(), esview.getBackgroundImageGravity() );
				layout.addView( background );
			}
		}

	}

	/**
	 * Given a segment on a view level of the app, places the controller piece into the parent
	 * layout at the specified position
	 * @return the summed height of the fixed height blocks
	 */
	private int setLayoutBySegment( AppViewLayer layer, LinearLayout parent, ArrayList<BlockViewController> controllers, boolean expand, int pos )
	{

		// a pos of -1 appends the views to the end of the parent
		int count = 0;

		for( BlockViewController controller : controllers )
		{
			View tempView = controller.getView( this );

			//some blocks don't care enough to make their own views
			if( tempView != null )
			{
				Block block = controller.getBlock();

				// A block that owns a vertical sizer is wrapped in a horizontal layout with the
				// sizer at its right, and the wrapper takes the block's id.
				VerticalSizerController vsController = (VerticalSizerController) layer.mSizerControllersByParentBlockId.get( block.getBlockID() );

				// if a sizer was located for this block view
				if( vsController != null )
				{
					// create a horizontal layout because we add our event handling to it
					LinearLayout horizontalLayout = new LinearLayout( this );
					horizontalLayout.setOrientation( LinearLayout.HORIZONTAL );

					// add the current block view and the vertical sizer
					horizontalLayout.addView( tempView, new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.FILL_PARENT, 1.0f ) );
					horizontalLayout.addView( vsController.getView( this ), new LinearLayout.LayoutParams( vsController.getWidth(), ViewGroup.LayoutParams.FILL_PARENT ) );

					tempView.setPadding( 0, tempView.getPaddingTop(), 0, tempView.getPaddingBottom() );

					tempView = horizontalLayout;
				}

				tempView.setId( Integer.parseInt( block.getBlockID() ) );

				LinearLayout.LayoutParams lp;

				if( expand )
				{
					// Fixed-height segments use the block's height, falling back to its default
					// when it is 0; the sum is returned for map sizing.
					int height = block.getHeight();

					if( height == 0 )
					{
						height = block.getDefaultHeight();
					}

					count += height;
					lp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, height );
				}
				else
				{
					lp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, 0, 1.0f );
				}
				if( pos == -1 )
				{
					parent.addView( tempView, lp );
				}
				else
				{
					// reset left position if it's greater than the size of the
					// container
					pos = parent.getChildCount() < pos ? parent.getChildCount() : pos;
					parent.addView( tempView, pos, lp );
				}
			}
		}

		return count;
	}
	
	/**
	 * Fires the view's orientationChange event once when the device is
	 * rotated away from the orientation of the view.
	 */
	private void initOrientationEventListener()
	{
		if( mOrientationEventListener == null )
		{
			mOrientationEventListener = new OrientationEventListener( this, SensorManager.SENSOR_DELAY_NORMAL )
			{
				// Captures the ESView current when the listener is built; the listener is
				// recreated on every resume because unregisterListners nulls it on pause.
				ESView esViewRef = esView;
				AppViewControllerActivity activity = AppViewControllerActivity.this;

				@Override
				public void onOrientationChanged( int orientation ) 
				{
					// mOrientationHandled makes orientationChange fire at most once per view; it
					// is reset only when returning to this activity via the back button in
					// onResume.
					if( !mOrientationHandled )
					{
						boolean isLandscape;

						// isLandscape means "the view's orientation differs from the device's
						// natural one"; on a device whose default is landscape the sense of
						// mIsLandscape is inverted.
						if( AppResource.DEFAULT_ORIENTATION == Configuration.ORIENTATION_PORTRAIT )
						{
							isLandscape = mIsLandscape;
						}
						else
						{
							isLandscape = !mIsLandscape;
						}

						// Readings within 30 degrees of 0 count as upright; 240 to 300 counts as
						// turned onto the side. Everything else, including ORIENTATION_UNKNOWN
						// (-1), is ignored, so the event fires only on a clear rotation.
						if( (0 <= orientation && orientation < 30) || (330 < orientation && orientation < 360) )
						{
							if( isLandscape && !mOrientationHandled )
							{
								mOrientationHandled = true;
								if( esViewRef != null )
								{
									esViewRef.handleEvent( activity, "orientationChange", null );
								}
							}
						}
						else if( 240 <= orientation && orientation < 300 )
						{
							if( !isLandscape && !mOrientationHandled )
							{
								mOrientationHandled = true;
								if( esViewRef != null )
								{
									esViewRef.handleEvent( activity, "orientationChange", null );
								}
							}
						}
					}
				}
			};
		}
	}
	public void sendHandleWhat ( int what )
	{
		handler.sendEmptyMessage( what );
	}
	public void sendHandleMsg( Message msg )
	{
		handler.sendMessage( msg );
	}

	private final Handler handler = new Handler()
	{
		AppViewControllerActivity activity = AppViewControllerActivity.this;

		@Override
		public void handleMessage( Message msg )
		{
			// LAUNCH_INT restarts the app from the splash screen with history cleared.
			if( msg.what == LAUNCH_INT )
			{
				AppResource.getInstance().clearHistory();
				AppResource.getInstance().setCurrentActivity( null );
				// finish the current page and restart from the splash screen
				activity.startActivity( new Intent( activity, SplashScreen.class ) );
				activity.finish();
			}
			else if( msg.what == 1242342 )
			{
				AlertDialog.Builder builder = new AlertDialog.Builder( activity )
				.setIcon( android.R.drawable.ic_dialog_alert )
				.setMessage( "low memory warning" )
				.setNegativeButton( "Okay", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int whichButton )
					{
						dialog.cancel();
					}
				} );
				activity.showDialog( 1242342, builder.create() );
			}
			else if( msg.what == EVENT )// handling events like when email or
										// text messages windows close
			{
				// EVENT and APP_EVENT messages carry their event name in a Bundle keyed by the
				// message code as a string.
				String eventName = msg.getData().getString( String.valueOf( EVENT ) );

				activity.handleESViewEvent( eventName );
			}
			else if( msg.what == APP_EVENT )
			{
				activity.handleAppEvent( msg.getData().getString( String.valueOf( APP_EVENT ) ) );
			}
		}
	};

	public String getCurrentViewId() 
	{
		if( esView != null ){
			return esView.getViewID();
		}else{
			return null;
		}
	}

	public ESView getCurrentESView() 
	{
		return esView;

	}

	public void notifyDSCursorChanged( DataSourcePath dataSource, int pos )
	{
		if( dataSource != null )
		{
			mKeyValueChangeMgr.notifyDSCursorChanged( dataSource, pos );
			return;
		}
	}

	public void notifyDSCursorChanged( DataSourcePath dataSource, int pos, int listPos )
	{
		if( dataSource != null )
		{
			mKeyValueChangeMgr.notifyDSCursorChanged( dataSource, pos, listPos );
			return;
		}
	}

	public void addDSCursorChangedListener( DataSourcePath dataSource, OnKeyValueChangeListener listener )
	{
		if( dataSource != null )
		{
			mKeyValueChangeMgr.addDSCursorChangedListener( dataSource, listener );
			return;
		}
	}

	public void addKeyChangedListener( String key, OnKeyValueChangeListener listener )
	{
		if( key != null )
		{
			mKeyValueChangeMgr.addOnKeyValueChangeListener( key, listener );
			return;
		}
	}

	public void notifyKeyChanged( String key, int position )
	{
		mKeyValueChangeMgr.notifyValueChanged( key, position );
	}

	protected boolean isRouteDisplayed()
	{
		// intended to be overridden by subclasses
		return false;
	}

	/**
	 * Recursively passes through any Views and clears their image and background
	 * drawables, making sure we aren't leaking their contents
	 */
	public static final void cleanupView(View v)
	{
		// Clears image and background drawables down the whole view tree so views no longer
		// reference bitmaps that are about to be recycled.
		if (v == null)
			return;
		
		if (v instanceof ImageButton)
		{
			ImageButton ib = (ImageButton)v;
			ib.setImageDrawable(null);
		}
		else if (v instanceof ImageView)
		{
			ImageView iv = (ImageView)v;
			iv.setImageDrawable(null);
		}

		v.setBackgroundDrawable(null);

		if (v instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup)v;
			int size = vg.getChildCount();
			for (int i = 0 ; i < size ; i++)
			{
				cleanupView(vg.getChildAt(i));
			}
		}
	}

	@Override
	public void onUserInteraction()
	{
		if (mPowerManager != null) {
			mPowerManager.onUserInteraction( this );	
		}
	}
}
