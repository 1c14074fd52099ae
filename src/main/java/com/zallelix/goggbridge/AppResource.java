package com.zallelix.goggbridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.zallelix.goggbridge.datasource.DataSource;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.local.LocalDataSource;
import com.zallelix.goggbridge.datasource.local.LocalQueryMgr;
import com.zallelix.goggbridge.datasource.remote.RemoteDataSource;
import com.zallelix.goggbridge.datasource.remote.RemoteQueryMgr;
import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.managers.ProductMgr;
import com.zallelix.goggbridge.managers.SessionMgr;
import com.zallelix.goggbridge.managers.SqlUpdateMgr;
import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.managers.UpdateMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.other.App;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.ESView;
import com.zallelix.goggbridge.models.other.Nav;
import com.zallelix.goggbridge.models.other.scripts.Script;
import com.zallelix.goggbridge.models.other.scripts.SwitchViewScript;
import com.zallelix.goggbridge.models.other.settings.Setting;
import com.zallelix.goggbridge.models.parsers.AppParser;
import com.zallelix.goggbridge.other.WrapStrictMode;
import com.zallelix.goggbridge.util.ConnectionChangeReceiver;
import com.zallelix.goggbridge.util.Constants;
import com.zallelix.goggbridge.util.SDCardBroadcastReceiver;
import com.zallelix.goggbridge.util.ShakeListener;
import com.zallelix.goggbridge.util.Util;
import com.zallelix.goggbridge.util.WebServer;
import com.commonsware.cwac.cache.CacheBase;
import com.commonsware.cwac.cache.SimpleWebImageCache;
import com.commonsware.cwac.thumbnail.ThumbnailBus;
import com.commonsware.cwac.thumbnail.ThumbnailMessage;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.impl.cookie.DateUtils;

public class AppResource extends Application {

   	public static final String SOUND_TRACK = "track";
   	private static final long SESSION_TIMEOUT = 10*60*1000;
   	private static final String CLASS_TAG = AppResource.class.getSimpleName();
   	public static final int LOW_MEMORY = 1242342;

   	private static BroadcastReceiver mConnectionChangeReceiver = new ConnectionChangeReceiver();
   	private static BroadcastReceiver mSDCardReceiver = new SDCardBroadcastReceiver();

   	private static AppResource instance = null;
   	
   	private static boolean mHasStrictMode = false;
   	
   	public static String DEVICE_ID;
    
   	public enum AppLaunchType{
   		AppLaunchTypeNew,
   		AppLaunchTypeUpdated,
   		AppLaunchTypeNormal
   	}
   	
   	public enum LaunchStatus {
   		NOT_STARTED,
   		RUNNING,
   		FINISHED
   	}
   	
   	private ThumbnailBus mBus = new ThumbnailBus();
	private SimpleWebImageCache<ThumbnailBus, ThumbnailMessage> mImageCache;
    static{
    	try {
    		WrapStrictMode.checkAvailable();
    		mHasStrictMode = true;
    	} catch (Throwable ignore) {
    		mHasStrictMode = false;
    	}
    }
    
    private App app = null;
    
    private boolean mIsLaunch = false;
    private boolean mSupportsAccelerometer = true;
    private Long mDimTimer;
    private static boolean mHasPhysicalKeyboard;

    private Timer mTimer = null;
    private TimerTask mViewTimerTask = null;
    private TimerTask mAppCloseTimerTask = null;
    private TimerTask mSessionExpireTimerTask = null;
    private TimerTask mWebServerCloseTimerTask = null;
    
    private Activity mCurrentActivity = null;
    private Handler mSplashScreenHandler;
    
    private final Stack<Activity> mActivityStack = new Stack<Activity>();
    
    private AppLaunchType mLaunchType;
    private String homePageViewId;
    private int mCurrentSelectedNav;

    private float scale;
    
    private boolean mIsMapBlockInHistory;
    private boolean mIsOutOfSpace;
    private Timer mUpdateTimer;
    private ArrayList<Script> mPostSwitchViewScripts;

    private boolean mHasPushEvents;
    
    public LaunchStatus mLaunchStatus;
    
    private boolean mIsFromBackButton;
    private boolean mIsSmallTablet;
    
    public static Long mDimTimerStart;

    public static int DEFAULT_ORIENTATION = 1;
    
    public static final String ADHOC_FILE = "adhocApp.txt";
	public static final String SD_CARD_TMP_PATH = "/sdcard/.eachscape_tmp/com.zallelix.goggbridge";
	public static String OBB_PATH;
	
	private boolean mIsResumed;
	
	public static AppResource getInstance()
	{
		AppResource.checkInstance();
		return instance;
	}
	
	public ThumbnailBus getBus()
	{
		if (mBus == null)
		{
			mBus = new ThumbnailBus();
		}
		
		return mBus;
	}

	private boolean mIsSDCardMounted = false;
	
	/**
	 * A cached image file is evicted once it is older than SESSION_TIMEOUT (10 minutes) since its
	 * last modification.
	 */
	private final CacheBase.DiskCachePolicy policy=new CacheBase.DiskCachePolicy() {
	    @Override
	    public boolean eject(File f) {
	      return((System.currentTimeMillis()-f.lastModified()) > SESSION_TIMEOUT);
      }
    };
    
	public SimpleWebImageCache<ThumbnailBus, ThumbnailMessage> getCache()
	{
		if (mImageCache == null)
		{
			// The cache lives in the app cache directory and shares the thumbnail bus with
			// getBus().
			mImageCache=new SimpleWebImageCache<ThumbnailBus, ThumbnailMessage>(this.getCacheDir(),
			        policy, 101, getBus());
		}
		
		return mImageCache;
	}
	
	
	/**
	 * Gets the data model for the current application.
	 * @param attributesMap The xml attributes for the "app" element.
	 * @return The data model for the current application.
	 */
	public App getApp(HashMap<String, String> attributesMap)
	{
		// Only the first call builds the model; later attribute maps are ignored until resetApp
		// clears it.
		if (app == null)
		{
			AppResource.checkInstance();
			app = new App(attributesMap);
		}

		return app;
	}
	
	/**
	 * Gets the data model for the current application.
	 * @return The data model for the current application.
	 */
	public App getApp(){
		return app;
	}
	
	/**
	 * Ensures the application data model was instantiated.
	 * @throws IllegalStateException Throws an exception if the application was not
	 * created yet.
	 */
	private static void checkInstance(){
		if (instance == null){
			throw new IllegalStateException("Application not created yet!!");
		}
	}
	
	/**
	 * Checks if the history stack is empty.
	 * @return true if the history stack has more than 0 elements.
	 */
	public boolean hasHistory(){
		int size = mActivityStack.size();
		return (size > 0);
	}
	
	/**
	 * Gets the history stack.
	 * @return The history stack.
	 */
	public Stack<Activity> getHistory(){
		return mActivityStack;
	}
	
	/**
	 * Clears the history stack.
	 */
	public void clearHistory(){
		setIsMapBlockInHistory(false);
		// Each popped activity is finished. Every query manager's state stack is then cleared, so
		// query state stays in step with the emptied history.
		while (!mActivityStack.empty()){
			Activity item = (Activity) mActivityStack.pop();
			
			item.finish();
		}
		
		App app = getApp();
		if (app != null) {
			for (DataSource dataSource : app.getDataSources().values()) {
				for (QueryMgr queryMgr : dataSource.getAllQueryMgrs()) {
					if (queryMgr != null)
						queryMgr.clearQueryStateStack();
				}
			}
		}
	}
	
	/**
	 * Increments the history counter
	 * @param aActivity The activity to push on the activity stack.
	 */
	public void incrementHistoryStackCounter(Activity aActivity){
		mActivityStack.push(aActivity);

		// Settings screens do not push query state, and decrementHistoryStackCounter skips the pop
		// for them, keeping pushes and pops paired.
		if (!aActivity.getClass().equals(Settings.class)) {
			pushQueryMgrState();			
		}
	}

	/** 
	 * Pops the activity stack.
	 */
	public void decrementHistoryStackCounter(){
		if (!mActivityStack.empty()) {
			Activity item = (Activity) mActivityStack.pop();

			if (!item.getClass().equals(Settings.class)) {
				popQueryMgrState();
			}
		}
		//if moving back to a view that does not have a map
		if (mActivityStack.empty() && mCurrentActivity != null &&
				mCurrentActivity instanceof AppViewControllerActivity) {
			
			if (!((AppViewControllerActivity) mCurrentActivity).getContainsMap()) {
				setIsMapBlockInHistory(false);
			}
		}

	}
	
	/**
	 * Deletes the application data model.
	 */
	public void resetApp(){
		app = null;
	}
	
	public boolean hasPhysicalKeyboard(){
		return mHasPhysicalKeyboard;
	}
	
	/**
	 * Gets the ID of the application
	 * @return The ID of the the application.
	 */
	public String getAppID(){
		return getApp().getAppID();
	}
	
	/**
	 * Gets the version of the application.
	 * @return The version of the application.
	 */
	public String getAppVersion(){
		return getApp().getVersion();
	}

	/**
	 * Gets the build of the application.
	 * @return The build of the application.
	 */
	public String getAppBuild(){
		return getApp().getBuild();
	}

	/**
	 * Gets the ESView with the given view ID.
	 * @param  String viewID The view ID.
	 * @return ESView associated with the given view ID, null if not found.
	 */
	public ESView getViewWithId(String viewID){
		return getApp().getViewByViewID(viewID);
	}
	
	/**
	 * Gets the view id for a view with a given name.
	 * @param name The view name.
	 * @return The view id or null if the view is not found.
	 */
	public String getViewIdByViewName(String name)
	{
		return getApp().getViewIdByViewName(name);
	}
	
	/**
	 * Gets the Block with the given block ID.
	 * @param blockID The block id.
	 * @return The Block associated with the given block ID, null if not found.
	 */
	public Block getBlockWithID(String blockID){
		return getApp().getBlockByBlockID(blockID);
	}
	
	public Block getBlockWithName(String name)
	{
		for (Block block : getApp().getBlocksByIdList())
		{
			if (block.getName().equals(name))
			{
				return block;
			}
			
		}
		
		return null;
	}
	
	public boolean isLaunch() {
		return mIsLaunch;
	}

	/**
	 * Gets the ID of the home page
	 * @return The ID of the home page.
	 */
	public String getHomePageViewId() {
		return homePageViewId;
	}
	
	/**
	 * Converts pixels to scaled pixels, rounding to the nearest integer, e.g. 25 px at scale 1.5
	 * gives 37.5 + 0.5, which truncates to 38.
	 */
	public int getScaledDimension(int iPixels)
	{	
		if (scale == 0)
			getScale();
		
		if (scale != 1)
			return (int)((iPixels * getScale()) + 0.5f);
		
		return iPixels;
	}
	
	private boolean mIsUpdatedDisplayMetrics;
	private int mDensityDpi;
	
	/*
	 * On GTV a scale of 2.0 is changed to 1.5, any other scale to 1.0.
	 * If the scale is slightly larger than 1 on a tablet then use 1 and set the density to 160.
	 * If the smallest side is between 3.5 and 4 inches at a density of 160, this is treated as a small tablet with density 240.
	 * */
	public float getScale()
	{
		// Scale is computed once and cached; 0 means "not yet computed". The DisplayMetrics
		// override below is re-applied on every call because the system can reset the metrics.
		if (scale == 0)
		{
			scale = this.getResources().getDisplayMetrics().density;
			
			// app must already be parsed, because this dereferences it on first computation.
			if (app.getDeviceClass() == App.DEVICE_CLASS.GTV)
			{
				if (scale == 2.0f)
				{
					scale = 1.5f;
				}
				else
				{
					scale = 1.0f;
				}
			}
			else if (Util.isTablet() && (scale > 1 && scale < 1.35))
			{
				mIsUpdatedDisplayMetrics = true;
				mDensityDpi = DisplayMetrics.DENSITY_DEFAULT;
				scale = 1f;
			}
			else
			{
				int screenWidth = getWidth();
				int screenHeight = getHeight();	
				int smallestSide = screenWidth < screenHeight ? screenWidth : screenHeight;

				DisplayMetrics dm = this.getResources().getDisplayMetrics();
				
				// Physical size of the smallest side, e.g. 600 px at 160 xdpi gives 3.75 inches,
				// which falls in the small-tablet band.
				float inches = smallestSide / dm.xdpi;
				
				// if the smallest side is about 3.5 to 4 inches and density is 160, set density to 240
				if (inches > 3.5 && inches < 4.0 && dm.densityDpi == DisplayMetrics.DENSITY_DEFAULT)
				{
					mIsSmallTablet = true;
					mIsUpdatedDisplayMetrics = true;
					mDensityDpi = DisplayMetrics.DENSITY_HIGH;
					scale = 1.5f;
				}
			}
		}
		
		//if we updated the scale or density, update DisplayMetrics
		if (mIsUpdatedDisplayMetrics)
		{
			DisplayMetrics dm = this.getResources().getDisplayMetrics();
			
			if (dm.density != scale)
				dm.density = scale;
			
			if (dm.scaledDensity != scale)
				dm.scaledDensity = scale;
			
			if (dm.densityDpi != mDensityDpi)
				dm.densityDpi = mDensityDpi;
		}
		
		return scale;
	}
	
	/*
	 * Whether getScale detected a small tablet.
	 * */
	public boolean isSmallTablet()
	{
		return mIsSmallTablet;
	}
	
	public boolean getSupportsAccelerometer()
	{
		return mSupportsAccelerometer;
	}
	
	public void setSupportAccelerometer(boolean supportsAccelerometer)
	{
		mSupportsAccelerometer = supportsAccelerometer;
	}

	public void setLaunch(boolean isLaunch) {
		
		AppResource.getInstance().mIsLaunch = isLaunch;
		
		clearHistory();
	}
	
	/**
	 * Adds a post intent switch view script to the array list.
	 * @param Script script The script.
	 */
	public void addPostSwitchViewScript(Script script){
		if (mPostSwitchViewScripts == null){
			mPostSwitchViewScripts = new ArrayList<Script>();
		}
		
		mPostSwitchViewScripts.add(script);
	}
	
	/**
	 * Gets the list of post intent switch view scripts.
	 * @return The list of post intent switch view scripts.
	 */
	public ArrayList<Script> getPostSwitchViewScripts(){
		return mPostSwitchViewScripts;
	}
	
	public String getDocumentsDir()
	{
		return "/data/data/com.zallelix.goggbridge/";
	}
	
	/**
	 * Sets a boolean which specifies that an event request has been received.
	 * @param boolean hasPushEvents Flags that says we've received a push event.
	 */
	public void setHasPushEvent(boolean hasPushEvents){
		mHasPushEvents = hasPushEvents;
	}
	
	/**
	 * Specifies if we've received a push event.
	 * @return boolean True if a push event was received, false otherwise.
	 */
	public boolean hasPushEvent(){
		return mHasPushEvents;
	}
	
	/**
	 * Exit the app.
	 */
	public static void exitApp(){
		AppResource.getInstance().clearHistory();
		
		// Finalizers are requested before the process kills itself, so pending finalization can
		// run.
		System.runFinalization();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Enables listeners for SD card state changes an network connectivity changes.
	 */
	public static void enableBroadcastReceivers(){
		//Network state change
        IntentFilter intentFilter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        getInstance().registerReceiver(mConnectionChangeReceiver, intentFilter);

        //SDCard receiver
        intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addDataScheme("file");
        // The same SD card receiver handles both mount and eject broadcasts.
        getInstance().registerReceiver(mSDCardReceiver, intentFilter);
        
        intentFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addDataScheme("file");
        getInstance().registerReceiver(mSDCardReceiver, intentFilter);
	}
	
	/**
	 * Gets the path to the local app directory.
	 * @return The path to the local app directory.
	 */
	public static String getDocumentsAppDir(){
		return "/data/data/com.zallelix.goggbridge/databases/app/";
	}
	
	/**
	 * Gets the default database path for the given file name.
	 * @param String filename The filename.
	 * @return The default database path for the given file name.
	 */
	public static String getDefaultDatabasePathForFile(String filename){
		return "/data/data/com.zallelix.goggbridge/databases/" + filename;
	}

	/**
	 * Gets the path to the temp directory and creates it if it doesn't exist.
	 * @return The path to the temp directory.
	 */
	public static String getTempDir(){
		String tempDir = "/data/data/com.zallelix.goggbridge/tmp/";
		File file = new File(tempDir);
		
		if (!file.exists()){
			file.mkdirs();
		}
		
		return tempDir;
	}
	
	/**
	 * Gets the path to the SD Card temp directory
	 * @return The path to the temp SD Card directory
	 */
	public static String getTempDirSDCard()
	{
		return SD_CARD_TMP_PATH;
	}
	
	/**
	 * Gets the path for the given file name in the temp directory.
	 * @param String filename The filename
	 * @return The path for the given file name in the temp directory.
	 */
	public static String getTempPathForFile(String filename){
		return getTempDir() + filename;
	}

	/**
	 * Gets the path for the given file name in the documents directory.
	 * @param String filename The filename.
	 * @return The path for the given file name in the documents directory.
	 */
	public static String getDocumentsPathForFile(String filename){
		return "/data/data/com.zallelix.goggbridge/" + filename;
	}
	
	/**
	 * Gets the path to the directory where the new version file will be stored.  This is kept as a record of what version is being run.
	 * This file is used to determine when an app needs to be updated to a new version.
	 * @param String filename The filename.
	 * @return The path for the given file name in the Version directory.
	 */
	public static String getDocumentsPathForVersion(String filename){
		return "/data/data/com.zallelix.goggbridge/Version/" + filename;
	}
	
	/**
	 * Gets the path to the local app directory for the given file name.
	 * @param String filename The filename.
	 * @return The path to the local app directory for the given file name.
	 */
	public static String getDocumentsAppPathForFile(String filename){
		return getDocumentsAppDir() + filename;
	}

	/**
	 * Gets the readable name of a data source that is referred to the 
	 * data source path. 
	 * @param DataSourcePath path Datasource path to lookup data source.
	 * @return The name of the data source.
	 */
	public static String getDatabaseNameForDataSourcePath(DataSourcePath path){
		String name = path.getDatabase();
		
		DataSource ds = AppResource.getInstance().getApp().getDataSourceByDataSourceID(name);
		
		if (ds != null){
			name = ds.getName();
		}

		return name;
	}
	
	/**
	 * Gets the query mgr for the given data source path.
	 * @param DataSourcePath dataSourcePath Data source path.
	 * @return The query mgr for the given data source path.
	 */
	public static QueryMgr getQueryMgrWithDataSourcePath(DataSourcePath dataSourcePath){
		QueryMgr queryMgr = null;
		DataSource dataSource = getDataSourceWithDataSourcePath(dataSourcePath);
		
		if (dataSource != null){
			queryMgr = dataSource.getQueryMgrWithTableName(dataSourcePath.getTable());
		}
		
		return queryMgr;
	}
	
	/**
	 * Gets the local query mgr for a given data source path.
	 * @param dataSourcePath Data source path.
	 * @return The local query mgr for a given data source path.
	 */
	public static LocalQueryMgr getLocalQueryMgrWithDataSourcePath(DataSourcePath dataSourcePath){
		LocalQueryMgr queryMgr = null;
		
		QueryMgr queryMgrTmp = getQueryMgrWithDataSourcePath(dataSourcePath);
		// Exact class match: subclasses of LocalQueryMgr are not returned.
		// getRemoteQueryMgrWithDataSourcePath below does the same for RemoteQueryMgr.
		if (queryMgrTmp != null && queryMgrTmp.getClass().equals(LocalQueryMgr.class)){
			queryMgr = (LocalQueryMgr) queryMgrTmp;
		}
		
		return queryMgr;
	}
	
	/**
	 * Gets the remote query mgr for the given data source path.
	 * @param dataSourcePath Data source path.
	 * @return The remote query mgr for the given data source path.
	 */
	public static RemoteQueryMgr getRemoteQueryMgrWithDataSourcePath(DataSourcePath dataSourcePath){
		RemoteQueryMgr queryMgr = null;
		
		QueryMgr queryMgrTmp = getQueryMgrWithDataSourcePath(dataSourcePath);
		if (queryMgrTmp != null && queryMgrTmp.getClass().equals(RemoteQueryMgr.class)){
			queryMgr = (RemoteQueryMgr) queryMgrTmp;
		}
		
		return queryMgr;
	}
	
	/**
	 * Gets an array of the local data sources.
	 * @return Array of the local data sources.
	 */
	public static ArrayList<LocalDataSource> getLocalDataSources(){
		ArrayList<LocalDataSource> localDataSources = new ArrayList<LocalDataSource>();
		
		Collection<DataSource> dataSources = AppResource.getInstance().getApp().getDataSources().values();
		
		for (DataSource dataSource : dataSources) {
			if (dataSource.getClass().equals(LocalDataSource.class)){
				localDataSources.add((LocalDataSource)dataSource);
			}
		}
		
		return localDataSources;
	}
	
	/**
	 * Gets the remote data sources.
	 * @return The remote data sources.
	 */
	public static ArrayList<RemoteDataSource> getRemoteDataSource(){
		ArrayList<RemoteDataSource> remoteDataSources = new ArrayList<RemoteDataSource>();
		
		Collection<DataSource> dataSources = AppResource.getInstance().getApp().getDataSources().values();
		
		for (DataSource dataSource : dataSources) {
			// Unlike getLocalDataSources, this uses instanceof, so subclasses of RemoteDataSource
			// are included.
			if (dataSource instanceof RemoteDataSource){
				remoteDataSources.add((RemoteDataSource)dataSource);
			}
		}
		
		return remoteDataSources;
	}
	
	/**
	 * Gets the data source with the given id.
	 * @param dataSourceID The id of the data source
	 * @return The data source with the given id.
	 */
	public static DataSource getDataSourceByID(String dataSourceID){
		return getInstance().getApp().getDataSourceByDataSourceID(dataSourceID);
	}
	
	public static DataSource getDataSourceByName(String dataSourceName)
	{
		return getInstance().getApp().getDataSourceByDataSourceName(dataSourceName);
	}
	
	/**
	 * Gets the local data source with the given id.
	 * @param dataSourceID The id of the local data source.
	 * @return The local data source with the given id.
	 */
	public static LocalDataSource getLocalDataSourceByID(String dataSourceID){
		LocalDataSource localDataSource = null;
		
		DataSource dataSource = getInstance().getApp().getDataSourceByDataSourceID(dataSourceID);
		
		// Throws NullPointerException if no data source has this id.
		if (dataSource.getClass().equals(LocalDataSource.class)){
			localDataSource = (LocalDataSource) dataSource;
		}
		
		return localDataSource;
	}
	
	/**
	 * Gets the data source for the given data source path.
	 * @param dataSourcePath The data source path.
	 * @return The data source for the given data source path.
	 */
	public static DataSource getDataSourceWithDataSourcePath(DataSourcePath dataSourcePath){
		DataSource dataSource = null;

		String dsId = dataSourcePath.getDatabase();
		// A missing database id is only logged, and null is returned.
		if (dsId == null){
			LogMgr.warn(CLASS_TAG, "Database does not exist: " + dataSourcePath.getTable());
		}
		else {
			dataSource = getDataSourceByID(dsId);
			// Falls back to a case-insensitive name match, so a path may name its data source by
			// id or by name.
			if (dataSource == null){// check using the name instead.
				Collection<DataSource> dataSources = getInstance().getApp().getDataSources().values();
				for (DataSource ds : dataSources) {
					if (ds.getName().equalsIgnoreCase(dsId)){
						dataSource = ds;
						break;
					}
				}
			}
		}
		
		return dataSource;
	}
	
	/**
	 * Notify the app that the view timer expired.
	 */
	public void viewTimerFired(){
		handleViewEventUsingHandler("timerExpiration");
	}
	
	/**
	 * Removes all of the files in the temp directory.
	 */
	public void clearTmpDir(){
		File[] filelist = new File(getTempDir()).listFiles();
		
		if (filelist != null){
			for (File file : filelist){
				file.delete();
			}
		}
		
		filelist = new File(getTempDirSDCard()).listFiles();
		
		if (filelist != null){
			for (File file : filelist){
				file.delete();
			}
		}
	}
	
	/**
	 * Start the timer to close the app.
	 */
	private void startAppCloseTimerTask(){
		if (app == null || !app.isIris()) {
			cancelAppCloseTimerTask();
    		
    		if (mTimer == null) {
    			mTimer = new Timer(); 
    		}
    		
    		mAppCloseTimerTask = new TimerTask() {
    			@Override
    			public void run() {
    				AppResource.exitApp();
    			}
    		};

    		mTimer.schedule(mAppCloseTimerTask, 7200000L);
    		
    		if (isAdHocBuild()) {
	    		mWebServerCloseTimerTask = new TimerTask() {
	    			@Override
	    			public void run() {
	    				WebServer.getInstance().stop();
	    			}
	    		};
	    		
	    		mTimer.schedule(mWebServerCloseTimerTask, SESSION_TIMEOUT);
    		}
    		
    		mSessionExpireTimerTask = new TimerTask() {
    			@Override
    			public void run() {
    				SessionMgr.getInstance().endSession();
    			}
    		};
    		
    		mTimer.schedule(mSessionExpireTimerTask, SESSION_TIMEOUT);

		}
	}
	
	/**
	 * Stop the timer responsible for closing the app.
	 */
	private void cancelAppCloseTimerTask(){
		if (mAppCloseTimerTask != null){
			mAppCloseTimerTask.cancel();
		}

		if (mWebServerCloseTimerTask != null){
			mWebServerCloseTimerTask.cancel();
		}
		
		if (mSessionExpireTimerTask != null){
			mSessionExpireTimerTask.cancel();
		}
	}
	
	/**
	 * @param duration The duration of the timer in seconds. 
	 */
	public void startViewTimer(BigDecimal duration)
	{
		// The previous view timer is cancelled so only one is pending at a time. mTimer is created
		// in onCreate and must exist here.
		cancelViewTimer();
		
		mViewTimerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				viewTimerFired();
			}
		};
		
		// duration is in seconds; for example 2.5 becomes 2500 ms. Any fraction of a millisecond
		// is truncated.
		mTimer.schedule(mViewTimerTask, duration.multiply(new BigDecimal(1000)).longValue());
	}
	
	public void cancelViewTimer()
	{
		if (mViewTimerTask != null)
		{
			mViewTimerTask.cancel();
		}
	}
	
	/**
	 * Gets the current activity or a parent activity that extends Activity.
	 * @return The activity.
	 */
	public Activity getCurrentActivity()
	{
		return mCurrentActivity;
	}

	/**
	 * Gets the current app view controller activity or a parent activity that extends Activity.
	 * @return The app view controller activity.
	 */
	public Activity getCurrentAppViewControllerActivity()
	{
		return mCurrentActivity;
	}

	public void setCurrentActivity(Activity activity)
	{
		mCurrentActivity = activity;
	}
	
	/**
	 * Handles an app level event with the given name by sending a handle 
	 * message to the current activity signaling that an app level 
	 * event occurred.
	 * @param eventName The name of the event.
	 */
	public void handleAppEventUsingHandler(String eventName){
		handleEventUsingHandler(eventName, 9098801);
	}
	
	/**
	 * Handles a view level event with the given name by sending a handle 
	 * message to the current activity signaling that a view level 
	 * event occurred.
	 * @param eventName The name of the event.
	 */
	public void handleViewEventUsingHandler(String eventName){
		handleEventUsingHandler(eventName, 9098800);
	}
	
	/**
	 * Handles an event with the given name by sending a handle 
	 * message to the current activity.
	 * @param eventName The name of the event.
	 * @param eventType The event type.
	 */
	private void handleEventUsingHandler(String eventName, int eventType)
	{
		if (mCurrentActivity != null)
		{
			Bundle bundle = new Bundle();
			// The event name is stored under the event type as its key. For example, a view event
			// is stored under "9098800" with msg.what set to 9098800.
			String key = String.valueOf(eventType);
			bundle.putString(key, eventName);

			Message msg = new Message();
			msg.what = eventType;
			msg.setData(bundle);
			
			// Any current activity that is not an AppViewControllerActivity is cast to Settings. A
			// different activity type here would throw ClassCastException.
			if (mCurrentActivity instanceof AppViewControllerActivity)
			{
				((AppViewControllerActivity)mCurrentActivity).sendHandleMsg(msg);
			}
			else
			{
				((Settings)mCurrentActivity).sendHandleMsg(msg);
			}
		}
	}
	
	@Override
	public void onCreate(){
		// instance is set first; getInstance() throws IllegalStateException before this point.
		instance = this;
		mIsLaunch = true;
		mLaunchStatus = LaunchStatus.NOT_STARTED;
		
		mTimer = new Timer();

		// Falls back to "simulator" when the platform returns no ANDROID_ID, so _deviceIdentifier
		// is never null.
		DEVICE_ID = android.provider.Settings.Secure.getString(instance.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		
        if (DEVICE_ID == null)
        	DEVICE_ID = "simulator";
        
        if (Util.hasStorage(true))
        {
        	mIsSDCardMounted = true;
        }
        
        DictMgr dictMgr = DictMgr.getInstance();
        
        dictMgr.setDictValue("_deviceIdentifier", DEVICE_ID);
        dictMgr.setDictValue("_os", "android");
	}

	@Override
	public void onLowMemory()
	{
		if (LogMgr.isLoggable(Log.INFO))
			LogMgr.info(CLASS_TAG, "low memory warning");
		
		TrackingMgr.getInstance().logMemoryWarning();
		
		super.onLowMemory();
	}
	
	@Override
	public void onTerminate()
	{
    	SessionMgr.getInstance().endSession();
    	TrackingMgr.getInstance().logTerminate();
	
		super.onTerminate();
	}
	
	public static int getWidth()
	{		
		return ((WindowManager) AppResource.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
	}
	
	/**
	 * Usable height. On phones, 25 scaled px are subtracted only when the current view shows the
	 * status bar. Tablets and Google TV always lose 48 scaled px.
	 */
	public int getHeight(){
		int height = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
		
		if (!Util.isTablet() && !Util.isGoogleTV())
		{
			if (mCurrentActivity != null && mCurrentActivity instanceof AppViewControllerActivity) 
			{
				if (((AppViewControllerActivity)mCurrentActivity).showsStatusBar())
					height -= getScaledDimension(25);
			}
		}
		//tablets always show status bar
		else
		{
			height -= getScaledDimension(48);
		}
			
		return height;
	}
	
	/**
	 * Marks whether the app is being exited through the back button.
	 * */
	public void setIsFromBackButton(boolean isFromBackButton){
		mIsFromBackButton = isFromBackButton;
	}
	
	/*
	 * Used to determine if the app was exited from the back button.
	 * */
	public boolean isFromBackButton(){
		return mIsFromBackButton;
	}
	
	/**
	 * Startup sequence run after app.xml parsing; on any expansion-file problem it reports to the
	 * splash handler and returns before sensors, updates, databases or the web server are touched.
	 */
	private void startApp(Handler splashScreenHandler) throws IOException{
		// parse the app.xml file
    	AppParser.parseXML(this);
    
    	// check the expansion file before initializing everything else
        if (getApp() != null && getApp().usesExpansionFile())
        {
        	File file;
        	
        	// OBB_PATH is static, so the path is computed once per process and reused on later
        	// calls.
        	if (OBB_PATH == null)
        	{
		        int versionNumber = 0; 
		        
		        try {
					PackageInfo packageInfo;
					packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0 );
					versionNumber = packageInfo.versionCode;
		        }catch (Exception ex) {
					LogMgr.error(AppResource.class.getSimpleName(), ex);
					
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("msg", "Problem getting Manifest Version Code");
					msg.setData(bundle);
					// The splash handler receives code 53 when the version code cannot be read,
					// and code 54 when the expansion file is missing or the wrong size.
					msg.what = 53;
					splashScreenHandler.sendMessage(msg);
		
					return;
				}
		        
		        File eFilePath = Environment.getExternalStorageDirectory();
		        // Expected expansion path is <external
		        // storage>/Android/obb/<package>/main.<versionCode>.<package>.obb, e.g. version
		        // code 12 gives main.12.<package>.obb.
		        file = new File(eFilePath.toString() + "/Android/obb/" + getPackageName() + File.separator + "main." + versionNumber + "." + getPackageName() + ".obb");
		        OBB_PATH = file.getAbsolutePath();
        	}
        	else
        	{
        		file = new File(OBB_PATH);
        	}

	        // The expansion file counts as usable only if it exists and its byte length equals the
	        // size the app model expects; a partial or stale file fails this check.
	        if (!file.exists() || file.length() != app.getExpansionBaseSize()) 
	        {
	        	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	        	{
	        		file.mkdirs();
	        		
		        	// Deletes every file in the expansion directory (the path up to the last
		        	// separator) so a mismatched file cannot be picked up on the next launch. This
		        	// runs only when external storage is mounted.
		        	File dir = new File(OBB_PATH.substring(0, OBB_PATH.lastIndexOf(File.separator)));
		        	
		        	for (File f : dir.listFiles()) 
		        	{
		        		f.delete();
		        	}
	        	}
 	            
            	Message msg = new Message();
				msg.what = 54;
				splashScreenHandler.sendMessage(msg);
		
            	return;
	        }
        }
    	
		if (getApp() != null)
		{
			Bundle bundle = new Bundle();
			
			Message msg = new Message();
			msg.what = 52;
			splashScreenHandler.sendMessage(msg);
						
			bundle.putInt("updateNoticePosition", getApp().getUpdateNoticePos());
			
			Message msg2 = new Message();
			msg2.what = 51;
			msg2.setData(bundle);
			splashScreenHandler.sendMessage(msg2);
						
			if (!TextUtils.isEmpty(getApp().getRhythmLaunchId()))
			{
				Bundle bundle3 = new Bundle();
				bundle3.putString("appId", getApp().getRhythmLaunchId());

				Message msg3 = new Message();
				msg3.what = 50;
				msg3.setData(bundle3);
				splashScreenHandler.sendMessage(msg3);
			}
		}
    	    	
    	SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    	List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
    	
    	// sensorManager is dereferenced on the line above, so this null test does not prevent a
    	// crash when the service is absent.
    	if (sensorManager == null || list.size() == 0)
    	{
    		mSupportsAccelerometer = false;
    		if (LogMgr.isLoggable(Log.INFO))
    			LogMgr.info(ShakeListener.class.getSimpleName(), "Sensors not supported");
    	}
    	
    	clearTmpDir();
		
		// On a new or updated install the version record is rewritten after UpdateMgr runs; on a
		// normal launch only optional updates are installed.
		if (mLaunchType != AppLaunchType.AppLaunchTypeNormal){
			createAndShowBusyView("Initializing...", null);
			UpdateMgr.getInstance().updateVersion();
			
			updateVersion();
		}
		else{
			UpdateMgr.getInstance().installOptionalUpdates();
		}
		
		loadApp();
		
		List<LocalDataSource> localds = AppResource.getLocalDataSources();
		for (LocalDataSource ds : localds)
		{
			File file = new File(ds.getDatabasePath());
			
			if (file.exists())
			{
				ds.openDatabase();
			}
		}
		
		ProductMgr.getInstance().start();
        
		checkForRequiredDownloads();
		
		if (isAdHocBuild())
		{
			WebServer.getInstance().start();
		}
		
		// Once startup is done, the thread policy is relaxed in non-adhoc builds, and only where
		// StrictMode was found by the static initializer.
		if (mHasStrictMode && !isAdHocBuild())
		{
			WrapStrictMode.setThreadPolicyPermitAll();
		}
	}
	
	/**
	 * Determines the launch type and starts the app.
	 * @param context App context.
	 * @param splashScreenHandler Handler to send progress messages back to the splash screen.
	 * @throws IOException Exception if app.xml could not be read
	 */
	public void startApp(Activity context, Handler splashScreenHandler) throws IOException
	{
		setCurrentActivity(context);
		// Missing Version directory means a fresh install. Otherwise the single file name in it
		// holds the versionName last recorded by updateVersion.
		if (!(new File(getDocumentsPathForVersion(""))).exists()){
			mLaunchType = AppLaunchType.AppLaunchTypeNew;
		}
		else if (!getOldVersionFileName().equals(getNewVersionFileName())){
			mLaunchType = AppLaunchType.AppLaunchTypeUpdated;
		}
		else{
			mLaunchType = AppLaunchType.AppLaunchTypeNormal;
		}
		
		if (mLaunchType != AppLaunchType.AppLaunchTypeNormal){
			AppParser.clearOldDocs();
		}
		
    	mSplashScreenHandler = splashScreenHandler;
    	
    	mCurrentSelectedNav = -1;
    	
    	if (LogMgr.isLoggable(Log.INFO))
    		LogMgr.info(CLASS_TAG, "startup at " + DateUtils.formatDate(Calendar.getInstance().getTime(), Constants.METADATA_DATE_FORMATS[0]));
    
		final Handler lHandler = mSplashScreenHandler;
		final Activity lActivity = context;
		
		boolean isNewUpdate = false;
		
    	// TextUtils.isEmpty("") is always true, so this branch never runs and the final else is
    	// the path actually taken.
    	if (getInstance().isAdHocBuild() && !TextUtils.isEmpty(""))
    	{
    		isNewUpdate = AppParser.checkIfNewUpdateOnServer();
    		
    		displayLoading(mSplashScreenHandler);
    		
    		if (isNewUpdate)
    		{
	    		// Looper.prepare and Looper.loop let this worker thread show a dialog. Looper.loop
	    		// blocks this thread until its looper is quit.
	    		Looper.prepare();
	    		AlertDialog dialog = new AlertDialog.Builder(context)
		    		.setTitle("New Update Available") 
				    .setMessage("Would you like to update to latest changes?")
				    .setPositiveButton("Update", 
				    new DialogInterface.OnClickListener() { 
				    	public void onClick(DialogInterface dialog, int which) {
				    		dialog.dismiss();
				    		new Thread(
				    		new Runnable() { 
		                        public void run() {
		             				try {
		                	   			AppParser.parseAppJson(true);
		                	   			startApp(lHandler);
		             				} catch (Exception e) {
		             					LogMgr.error(CLASS_TAG, e);
		             				}
		                        } 
				    		}).start(); 
				    	} }) 
				    .setNegativeButton("Cancel", 
				    new DialogInterface.OnClickListener() { 
				    	public void onClick(DialogInterface dialog, int which) {
				    		dialog.dismiss();
				    		new Thread(
				    		new Runnable() { 
		                        public void run() {
		                   			try {
		             	   				AppParser.parseAppJson(false);
		             	   				startApp(lHandler);
		             				} catch (Exception e) {
		             					LogMgr.error(CLASS_TAG, e);
		             				}
		                        } 
				    		}).start(); 
				    	} }) .create();
		    		// Either button re-parses on a new thread so the dialog's click handler does
		    		// not block while startApp runs.
		    		Util.showDialog(lActivity, 14461543, dialog);
		    		Looper.loop();
    		}
    		else
    		{
        		AppParser.parseAppJson(isNewUpdate);
        		
        		startApp(lHandler);
    		}
    	}
    	else
    	{
    		AppParser.parseAppJson(isNewUpdate);
    		
    		startApp(lHandler);
    	}
	}
	
	private void displayLoading(Handler splashScreenHandler)
	{
		Message msg = new Message();
		msg.what = 51;
		splashScreenHandler.sendMessage(msg);
	}
	
	/**
	 * Checks the parsed app and only logs problems; it never stops the launch. If getApp() is
	 * null, the first check logs an error and the next line throws a NullPointerException.
	 */
	public void loadApp(){
		if (getApp() == null){
			LogMgr.error(CLASS_TAG, "The application could not be created.");
		}
		
		if (!getApp().getXv().equals(getString(R.string.app_xml_version))){
			LogMgr.error(CLASS_TAG, "The application version is invalid. " + getApp().getXv());
		}

		if (AppParser.hadParseError()){
			LogMgr.error(CLASS_TAG, "The application format is invalid. " + AppParser.getErrorLineNumber());
		}
		
		if (!getApp().handlesEvent("launch", SwitchViewScript.class)){
			LogMgr.error(CLASS_TAG, "The application has no initial view.");
		}
	}
	
	/**
	 * Checks for sql updates. If app is dependent on updates, a busy view
	 * will be shown and then hidden once all updates complete.
	 */
	public void checkForSqlUpdates(){
		if (SqlUpdateMgr.getInstance().queueUpdates()){
			createAndShowBusyView("Downloading updates...", null);
			SqlUpdateMgr.getInstance().startNextUpdate();
			
			mUpdateTimer = createUpdateTimer(new TimerTask()
			{
				@Override
				public void run()
				{
					sqlUpdateTimerFired();
				}
			});
		}
		else {
			checkForFailedUpdates();
		}		
	}

	/**
	 * Checks the update status of all local data sources. If an update
	 * failed or ran out of space, the matching alert code is sent to the
	 * splash screen, otherwise the app is launched.
	 */
	public void checkForFailedUpdates(){
		// -11 is the "no failure" sentinel. The first data source with a problem decides the code,
		// and out-of-space wins over failures for that same source.
		int aertCode = -11;
		for (LocalDataSource localDataSource : getLocalDataSources()) {
			LocalDataSource.DataSourceUpdateStatus updateStatus = localDataSource.getUpdateStatus();
			LocalDataSource.DataSourceUpdateStatus sqlUpdateStatus = localDataSource.getSqlUpdateStatus();
			
			// Code order matters for the splash screen: 82 means out of space, 8 means a failed
			// download update, 7 means a failed SQL update. alertViewDelegate continues the launch
			// for 7 and 8.
			if (sqlUpdateStatus == LocalDataSource.DataSourceUpdateStatus.OUTOFSPACE ||
					updateStatus == LocalDataSource.DataSourceUpdateStatus.OUTOFSPACE) {
				aertCode = 82;
				break;
			}
			else if (updateStatus == LocalDataSource.DataSourceUpdateStatus.FAILED){
				aertCode = 8;
				break;
			}
			else if (sqlUpdateStatus == LocalDataSource.DataSourceUpdateStatus.FAILED){
				aertCode = 7;
				break;
			}
		}
		
		if (aertCode != -11){
			mSplashScreenHandler.sendEmptyMessage(aertCode);
		}
		else{
			launchApp();
		}
	}
	
	public void createAndShowBusyView(String title, String message){
		if (message == null){
			message = getString(R.string.progress_dialog_msg);			
		}
		
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("msg", message);
		
		Message msg = new Message();
		msg.setData(bundle);
		
		mSplashScreenHandler.sendMessage(msg);
	}
	
	/**
	 * Read-once launch type: it returns the stored value and then downgrades New or Updated to
	 * Normal, so only the first caller sees New or Updated.
	 */
	public AppLaunchType getLaunchType(){
		AppLaunchType tmpLaunchType = mLaunchType;
		if (mLaunchType == AppLaunchType.AppLaunchTypeNew || mLaunchType == AppLaunchType.AppLaunchTypeUpdated ){
			mLaunchType = AppLaunchType.AppLaunchTypeNormal;
		}
		return tmpLaunchType;
	}
		
	
	public boolean isMapBlockInHistory(){
		return mIsMapBlockInHistory;
	}
	
	public void setIsMapBlockInHistory(boolean isMapBlockInHistory){
		mIsMapBlockInHistory = isMapBlockInHistory;
	}
	
	public void setIsOutOfSpace(boolean isOutOfSpace){
		mIsOutOfSpace = isOutOfSpace;
	}
	
	/*
	 * Handles the result of an alert shown during launch. Code 81 retries the
	 * required downloads, codes 7 and 8 continue launching the app.
	 * */
	public void alertViewDelegate(int alertCode){
		// Code 81 retries the required downloads and polls for completion again using the same
		// timer flow as checkForRequiredDownloads.
		if (alertCode == 81){ 
	        UpdateMgr.getInstance().startNextUpdate();
	        mUpdateTimer = createUpdateTimer(new TimerTask() {
				@Override
				public void run() {
					requiredDownloadTimerFired();						
				}
			});
		}
		else if (alertCode == 7 || alertCode == 8){
			launchApp();
		}
	}
	
	/**
	 * Is the build a adhoc test build?
	 * @return True if the build is a adhoc test build.
	 */
	public boolean isAdHocBuild(){
		boolean isAdHoc = false;
		
		try {
			String[] fileList = getAssets().list("");

			if (fileList != null && fileList.length > 0) {
				for (int i = 0; i < fileList.length; i++){
					// A build counts as adhoc when the root asset folder contains adhocApp.txt.
					// The asset list is rescanned on every call.
					if (fileList[i].equals(ADHOC_FILE)){
						isAdHoc = true;
						break;
					}
				}
			}
		}
		catch (IOException e) {
			LogMgr.error(CLASS_TAG, "Adhoc asset list fail");
		}
		
		return isAdHoc;
	}
	
	public boolean isSDCardMounted(){
		return mIsSDCardMounted;
	}
	
	public void setIsSDCardMounted(boolean isMounted){
		mIsSDCardMounted = isMounted;
	}
	
	public String getCurrentViewReportingName()
	{
		if (mCurrentActivity != null && mCurrentActivity instanceof AppViewControllerActivity)
		{
			return ((AppViewControllerActivity)mCurrentActivity).getCurrentViewReportingName();
		}
		
		return "";
	}

	public String getCurrentLayerOrViewReportingName()
	{
		if (mCurrentActivity != null && mCurrentActivity instanceof AppViewControllerActivity)
		{
			return ((AppViewControllerActivity)mCurrentActivity).getCurrentLayerOrViewReportingName();
		}
		
		return "";
	}

	public DataSourcePath getProductIDDataSourcePath(){
		return getApp().getProductIDDatasourcePath();
	}
	
	public DataSourcePath getProductStateDataSourcePath(){
		return getApp().getProductStateDataSourcePath();
	}
	
	public DataSourcePath getProductPriceDataSourcePath(){
		return getApp().getProductPriceDataSourcePath();
	}
	
	public void onPause()
	{
		System.gc();
		
		mIsResumed = false;
		
		startAppCloseTimerTask();
	}
	
	public void onResume()
	{
		System.gc();
		
		mIsResumed = true;
		
		cancelAppCloseTimerTask();
		
		SessionMgr.getInstance().resumeSession();
	}

	public boolean isAppPaused()
	{
		return !mIsResumed;
	}
	
	public void setCurrentSelectedNav(int selectedNav){
		mCurrentSelectedNav = selectedNav;
	}
	
	public int getCurrentSelectedNav(){
		return mCurrentSelectedNav;
	}
	
	public void setUpdatedBadge(String navItemID, Integer badgeValue){
		if (mCurrentActivity != null && mCurrentActivity instanceof AppViewControllerActivity) {
			((AppViewControllerActivity)mCurrentActivity).notifyKeyChanged(navItemID, badgeValue);
		}
	}
	
	/**
	 * Checks for required downloads. If there are any, a busy view
	 * will be shown and then hidden once all downloads complete.
	 */
	private void checkForRequiredDownloads(){
		// Launch chain: required downloads, then required updates, then SQL updates, then the
		// failure check, and finally launchApp. Each stage polls its manager with a 100 ms timer
		// before moving on.
		if (UpdateMgr.getInstance().queueRequiredDownloads()){
			createAndShowBusyView("Downloading updates...", getString(R.string.progress_dialog_msg));
			UpdateMgr.getInstance().startNextUpdate();
			
			mUpdateTimer = createUpdateTimer(new TimerTask()
			{
				@Override
				public void run()
				{
					requiredDownloadTimerFired();
				}
			});
		}
		else {
			checkForRequiredUpdates();			
		}
	}
	
	/**
	 * Checks for required updates. If there are any, a busy view
	 * will be shown and then hidden once all updates complete.
	 */
	private void checkForRequiredUpdates(){
		if (LogMgr.isLoggable(Log.INFO)){
			LogMgr.info(CLASS_TAG, "checking for required updates");
		}
		
		if (UpdateMgr.getInstance().queueRequiredUpdates()){
			createAndShowBusyView("Downloading updates...", null);
			UpdateMgr.getInstance().startNextUpdate();
			
			mUpdateTimer = createUpdateTimer(new TimerTask()
			{
				@Override
				public void run()
				{
					requiredUpdateTimerFired();
				}
			});
		}
		else {
			checkForSqlUpdates();
		}
	}
	
	/**
	 * Updates the version file record.  This is used to determine when an app needs to have an update.
	 */
	private void updateVersion() {
		try {
			File f = new File(AppResource.getDocumentsPathForVersion(""));

			if (!f.exists()) {
				f.mkdir();
			}
			else{

				File[] fileList = f.listFiles();

				// Only the first file is removed. The Version directory is expected to hold
				// exactly one file named after the versionName.
				if (fileList.length > 0) {
					fileList[0].delete();
				}
				
			}

			f = new File(AppResource.getDocumentsPathForVersion(getNewVersionFileName()));
			f.createNewFile();

		} catch (Exception ex) {
			LogMgr.error(CLASS_TAG, ex.toString());

		}
	}

	/**
	 * Gets a new version file name.
	 * @return A new version file name.
	 */
	public static String getNewVersionFileName() {
		// If versionName cannot be read, "VERSION_FAILED" is used, and that still compares and
		// records as a version name.
		String versionName = "VERSION_FAILED";
		try {
			AppResource appResource = AppResource.getInstance();
			PackageInfo pInfo = appResource.getPackageManager().getPackageInfo(appResource.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (Exception ex) {
			LogMgr.error(CLASS_TAG, ex.toString());
		}
		return versionName;
	}

	/**
	 * Gets a old version file name.
	 * @return A old version file name.
	 */
	public static String getOldVersionFileName(){
		File f = new File(AppResource.getDocumentsPathForVersion(""));
		
		if (f.exists()){
			String[] fileList = f.list();
	
			// An empty existing directory yields "", which never equals a real versionName, so the
			// launch counts as an update.
			if (fileList.length > 0){
				return fileList[0];
			}
		}
		
		return "";
	}
	
	/**
	 * Each call creates a new Timer thread firing every 100 ms, the first time after 100 ms so the
	 * caller has stored it in mUpdateTimer before the tick handler cancels it. The tick handler
	 * must cancel it, or it keeps polling forever.
	 */
	private Timer createUpdateTimer(TimerTask timerTask)
	{
		Timer timer = new Timer();

		timer.scheduleAtFixedRate(timerTask, 100L, 100L);
		
		return timer;
	}
	
	public void requiredDownloadTimerFired(){
		if (!UpdateMgr.getInstance().isActive()){
			// Cancel and drop the polling timer before moving to the next stage, so the next stage
			// can store its own timer in mUpdateTimer.
			mUpdateTimer.cancel();
			mUpdateTimer.purge();
			mUpdateTimer = null;
			
			UpdateMgr.getInstance().installRequiredUpdates();

			// If required downloads are still queued after installing, they did not all finish.
			// The splash screen gets 82 for out of space, 83 for no connection, or 81 for a retry
			// prompt.
			if (UpdateMgr.getInstance().queueRequiredDownloads()){
				if (mIsOutOfSpace){
					mSplashScreenHandler.sendEmptyMessage(82);
				}
				else if (!Util.hasInternetConnection()){
					mSplashScreenHandler.sendEmptyMessage(83);
				}
				else {
					mSplashScreenHandler.sendEmptyMessage(81);
				}
			}
			else{
				checkForRequiredUpdates();
			}
		}
	}
	
	private void requiredUpdateTimerFired(){
		if (!UpdateMgr.getInstance().isActive()){
			mUpdateTimer.cancel();
			mUpdateTimer.purge();
			mUpdateTimer = null;
			
			UpdateMgr.getInstance().installRequiredUpdates();

			checkForSqlUpdates();
		}
	}
	
	private void sqlUpdateTimerFired(){
		if (!SqlUpdateMgr.getInstance().isActive()){
			mUpdateTimer.cancel();
			mUpdateTimer.purge();
			mUpdateTimer = null;
			
			checkForFailedUpdates();
		}
	}
	
	private void pushQueryMgrState() {
		for (DataSource dataSource : getApp().getDataSources().values()) {
			for (QueryMgr queryMgr : dataSource.getAllQueryMgrs()) {
				if (queryMgr != null) {
					queryMgr.pushQueryState();
				}
			}
		}
	}	
	
	private void popQueryMgrState() {
		for (DataSource dataSource : getApp().getDataSources().values()) {
			for (QueryMgr queryMgr : dataSource.getAllQueryMgrs()) {
				if (queryMgr != null) {
					queryMgr.popQueryState();
				}
			}
		}
	}	
	
	/**
	 * Final launch step. It publishes app identity values to DictMgr, resolves the home view,
	 * marks the launch FINISHED and tells the splash screen with code 9.
	 */
	private void launchApp(){
		enableBroadcastReceivers();
			        
        DictMgr dictMgr = DictMgr.getInstance();
        dictMgr.loadPreferences();
        dictMgr.setDictValue("_appIdentifier", getAppID());
        dictMgr.setDictValue("_appVersion", getAppVersion());
        dictMgr.setDictValue("_appBuild", getAppBuild());
        
        mHasPhysicalKeyboard = (getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS);

        // The home view comes from the first nav setting's "switch" scripts: the "view" attribute
        // of the first "view_change" action.
        if (homePageViewId == null && app != null){
        	Nav nav = app.getNav(null);
        	
        	if (nav != null){
            	ArrayList<Setting> settings = nav.getSettings();
            	
            	if (settings != null && settings.size() > 0){
            		ArrayList<Script> scripts = (ArrayList<Script>) settings.get(0).getEventMap().get("switch");
            		if (scripts != null){
                		for (Script script : scripts){
                			if (script.getAttribute("action").equals("view_change")){
                				homePageViewId = script.getAttribute("view");
                				break;
                			}
                		}
                	}
            	}
        	}
        }
        
        getInstance().mLaunchStatus = LaunchStatus.FINISHED;
        
        mSplashScreenHandler.sendEmptyMessage(9);
        
    	TrackingMgr.getInstance().logLaunch();
    	
    	SessionMgr.getInstance().startSession();
    	
    	UpdateMgr.getInstance().startOptionalUpdateTimer();
    	
    	// The splash handler is released here. Any later createAndShowBusyView or alert-code
    	// message would throw NullPointerException.
    	mSplashScreenHandler = null;
	}

}
