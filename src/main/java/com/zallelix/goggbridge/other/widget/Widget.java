/*
 * Home-screen widget that builds its views from the blocks in the app's widget view, refreshes
 * their data sources, then renders them through UpdateService. Broadcasts reach onReceive, which
 * clears the image cache on non-content actions and waits for every QueryMgr tied to a widget
 * block to report through queryDelegate. When all have reported, or none were found, it starts
 * UpdateService. That service runs any tapped block's event, fills text and images, attaches tap
 * intents, and pushes one RemoteViews to the widget.
 */
package com.zallelix.goggbridge.other.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.SplashScreen;
import com.zallelix.goggbridge.datasource.QueryDelegate;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.datasource.local.LocalQueryResults;
import com.zallelix.goggbridge.datasource.remote.RemoteQueryResults;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.WidgetButtonBlock;
import com.zallelix.goggbridge.models.blocks.WidgetImageBlock;
import com.zallelix.goggbridge.models.blocks.WidgetTextBlock;
import com.zallelix.goggbridge.models.other.App;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.ESView;
import com.zallelix.goggbridge.models.other.scripts.LaunchAppScript;
import com.zallelix.goggbridge.models.other.scripts.Script;
import com.zallelix.goggbridge.models.parsers.AppParser;
import com.zallelix.goggbridge.util.FileCache;
import com.zallelix.goggbridge.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Widget extends AppWidgetProvider
{
	protected static final String TAG = Widget.class.getSimpleName();
	/**
	 * Shared cache from R.id field names such as "b12" to resource ids; a failed lookup is stored
	 * as -1 so reflection runs once per key.
	 */
	protected static final HashMap<String, Integer> mResourceId = new HashMap<String, Integer>();
	protected Context mContext;
	
	/**
	 * Pending data-source managers, each mapped to its "database/table" path; the refresh is
	 * complete once this map is empty.
	 */
	protected static Map<QueryMgr, String> mQueryMgrUpdateList;
	/**
	 * Null until the first full data-source refresh finishes, after which content broadcasts go
	 * straight to UpdateService.
	 */
	protected static Boolean mDataSourcesUpdated;
	/**
	 * Image file cache shared by the provider and UpdateService, created lazily by whichever needs
	 * it first.
	 */
	protected static FileCache mCache;
	
	public static class UpdateService extends Service
	{
		/**
		 * A null intent yields null extras, so the widget is rebuilt without running any tap
		 * event.
		 */
		@Override
		public void onStart(Intent intent, int startId) 
		{
			// Fetch the values from the extras and do any backend processing
			Bundle extras = intent == null ? null : intent.getExtras();
			
			// This is the main update of app widget
			RemoteViews updateViews = buildUpdate(this, extras);            
				
			// Push update for this widget to the home screen
			ComponentName thisWidget = new ComponentName(this, Widget.class);
			// Updating by ComponentName pushes the same views to every instance of this widget
			// provider.
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(thisWidget, updateViews);
		}
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	
		public RemoteViews buildUpdate(Context context, Bundle extras)
		{
			// Extras arrive from onReceive, which copies the tap broadcast's "blockId" so that the
			// block's tap scripts run before the views are rebuilt.
			if(extras != null)
			{
				String blockId = extras.getString("blockId");
				if(blockId != null)
				{
					// Tap on the block. Attempt to run the 'tap event' on the block and update the Widget
					Block block = AppResource.getInstance().getBlockWithID(blockId);
					if(block != null)
					{
						block.handleWidgetEvent(context, "tap");
					}
				}
			}			
			
			// Build the widget update
	        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget1_layout);
	        // Returns an empty list when the app has no widget view, which leaves the base layout
	        // unchanged.
	        List<Block> blocks = getWidgetBlocks();
	        
	        // Set the content on all blocks and update the view accordingly
			for(Block block: blocks)
			{
				int resId = getResourceId(block.getBlockID());
				if(block instanceof WidgetImageBlock)
				{
					String img = ((WidgetImageBlock) block).getImageSource();
					// Local file URLs are not passed to setImageView, so only non-local sources go
					// through the file cache.
					if(!Util.isLocalFileURL(img))
					{
						setImageView(updateViews, resId, img);
					}
					setIntent(context, updateViews, block, resId);
				}
				else if(block instanceof WidgetTextBlock)
				{
					setTextView(updateViews, resId, ((WidgetTextBlock) block).getText());
					setIntent(context, updateViews, block, resId);
				}
				else if(block instanceof WidgetButtonBlock)
				{
					setIntent(context, updateViews, block, resId);
				}
			}
			
			return updateViews;
		}
		
		public void setIntent(Context context, RemoteViews updateView, Block block, int resId)
		{
			// 1. There must be a resource id for the block
			// 2. The block must handle the tap event
			if(resId > -1 && block.handlesEvent("tap"))
			{
				PendingIntent intent = null;
				
				// If the block launches the app then launch the app w/Intent
				boolean uiUpdateBlock = false;
				List<Script> scripts = (List<Script>) block.getEventMap().get("tap");
				for(Script script: scripts)
				{
					// A single LaunchAppScript among the tap scripts is enough to make the tap
					// open the app rather than refresh the widget.
					if(script instanceof LaunchAppScript)
					{
						uiUpdateBlock = true;
						break;
					}
				}
				
				// Launch the app on tap if it's a UI block
				if(uiUpdateBlock)
				{
					Intent defineIntent = new Intent(context, SplashScreen.class);
			    	defineIntent.putExtra("widgetBlockId", block.getBlockID());
			    	// The request code comes from the block id's hash, so each block gets its own
			    	// PendingIntent and its own "widgetBlockId" extra instead of sharing one.
			    	intent = PendingIntent.getActivity(context, block.getBlockID().hashCode(), defineIntent, 0);
				}
				// Load the content on the widget
				else
				{
					String blockId = block.getBlockID();
					Intent defineIntent = new Intent(context, Widget.class);
			    	defineIntent.setAction("com.zallelix.goggbridge.action.UPDATE_CONTENT");
			    	defineIntent.putExtra("blockId", blockId);
			    	// The broadcast loops back to onReceive with the block id, and the id parsed
			    	// as an integer serves as a distinct request code per block.
			    	intent = PendingIntent.getBroadcast(context, Integer.parseInt(blockId), defineIntent, 0);
				}
				// Attach the pending intent to the view's tap
				updateView.setOnClickPendingIntent(resId, intent);
			}
		}
		
		// Get the resource id
		public final int getResourceId(String localId)
		{
			Integer resId = null;
			// The layout id is looked up by name: block id "12" becomes field R.id.b12.
			String key = String.format("b%s", localId);
			resId = mResourceId.get(key);
			if(resId == null)
			{	
				try
				{
					resId = (Integer) R.id.class.getDeclaredField(key).get(null);
					mResourceId.put(key, resId);
				}
				catch(Exception e)
				{
					LogMgr.warn(TAG, String.format("Widget Id: %s Exception: %s", key, e));
					mResourceId.put(key, -1);
				}
			}
			// On the first failure resId is still null here, so -1 is returned; later calls read
			// the cached -1.
			return resId == null ? -1 : resId;
		}
		
		public void setImageView(RemoteViews updateViews, int resId, String source)
		{
			try
	    	{
				// Cache the image bitmap if it can
		    	if(mCache == null)
				{
		    		mCache = new FileCache(AppResource.getInstance());
				}
				
				// The source is downloaded and saved only on a cache miss, so a saved path is
				// reused until the cache is cleared.
				String file = mCache.getFilePathFromCache(source);
				if(file == null)
				{
					file = mCache.saveBitmap(source);
				}
				
				if(file != null)
				{
					updateViews.setImageViewUri(resId, Uri.parse(file));
				}
				// Failure
				else
				{
					LogMgr.warn(TAG, String.format("Image could not be downloaded: %s", source));
				}	
	    	}
	    	catch(Exception e)
	    	{
	    		// The exception is caught here, so a failing image does not stop buildUpdate from
	    		// handling the remaining blocks.
	    		LogMgr.error(TAG, e);
	    	}
		}
		
		public void setTextView(RemoteViews updateViews, int resId, String value)
		{
			updateViews.setTextViewText(resId, value);
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		context.startService(new Intent(context, UpdateService.class));
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		mContext = context;
	    // The widget framework's own broadcasts (any other action) take the else branch, which
	    // clears cached images and refreshes all data sources.
	    if (intent.getAction().equals("com.zallelix.goggbridge.action.UPDATE_CONTENT")) 
	    {
	    	// Load the data sources first if they have not been updated yet
	    	if(mDataSourcesUpdated == null)
	    	{
	    		// On the first content broadcast the data sources are refreshed instead, and the
	    		// service is started later without extras, so that tap's block id is not
	    		// forwarded.
	    		initialize();
	    		updateDataSources();
	    	}
	    	else
	    	{
	    		initialize();
	    		Intent updateIntent = new Intent(context, UpdateService.class);
	    		if(intent.getExtras() != null)
	    		{
	    			Bundle extras = intent.getExtras();
	    			for(String key: extras.keySet())
	    			{
	    				// Each extra is copied with getString; the tap broadcast built in
	    				// setIntent carries only the string "blockId".
	    				updateIntent.putExtra(key, extras.getString(key));
	    			}
	    		}
	    		context.startService(updateIntent);
	    	}
	    }
	    else
	    {
	    	initialize();
	    	if(mCache != null)
	    	{
	    		mCache.clear();
	    	}
	    	updateDataSources();
	    }
	}
	
	public void initialize()
	{
		if(mQueryMgrUpdateList == null)
		{
			mQueryMgrUpdateList = new HashMap<QueryMgr, String>();
		}
		
		if(mCache == null)
		{
			mCache = new FileCache(AppResource.getInstance());
		}
	}
	
	protected QueryDelegate queryDelegate = new QueryDelegate()
	{
    	@Override
		public void didFinishUpdateWithResults(QueryMgr queryMgr, QueryResults queryResults)
    	{
    		// Update the item
    		String path = mQueryMgrUpdateList.remove(queryMgr);
    		if(path != null)
    		{
    			QueryResults model = null;
    			if(queryResults instanceof RemoteQueryResults)
    			{
    				model = new RemoteQueryResults((RemoteQueryResults) queryResults);
    			}
    			else
    			{
    				model = new LocalQueryResults(((LocalQueryResults) queryResults));
    			}
    			model.setCursorIndex(0);
    			
    			// Update all the sources and trigger update in UpdateService when done
    			if(mQueryMgrUpdateList.size() == 0)
    			{
    				// The last manager to report sets the flag and triggers the rebuild; mContext
    				// is the context saved by the most recent onReceive.
    				mDataSourcesUpdated = new Boolean(true);
    				mContext.startService(new Intent(mContext, UpdateService.class));
    			}
    		}
    	}
    	
    	@Override
		public void queryMgrDidBeginUpdate(QueryMgr queryMgr)
    	{
    		
    	}
    	
    	@Override
		public int getDelegateId()
    	{
    		return 0;
    	}
    	
    	@Override
		public void didFailUpdateWithError(QueryMgr queryMgr, Exception error)
    	{
    		// Update the item
    		mQueryMgrUpdateList.remove(queryMgr);
    			
	        if(mQueryMgrUpdateList.size() == 0)
			{
        		mDataSourcesUpdated = new Boolean(true);
        		mContext.startService(new Intent(mContext, UpdateService.class));
			}
    	}
    	
    	@Override
		public void queryMgrDidBeginAppend(QueryMgr queryMgr)
    	{
    		
    	}
    	
    	@Override
		public void didFinishAppendWithResults(QueryMgr queryMgr, QueryResults queryResults)
    	{

    		
    	}
    	
    	@Override
		public void didFailAppendWithError(QueryMgr queryMgr, String error)
    	{
    		
    	}
    };
    
    public void updateDataSources()
    {
    	App app = AppResource.getInstance().getApp();
    	if(app == null)
    	{
    		AppParser.parseAppJson(false);
    		AppParser.parseXML(AppResource.getInstance());
    		app = AppResource.getInstance().getApp();
    	}
    	
    	// Starting from an empty map means only the managers registered below can complete this
    	// refresh.
    	mQueryMgrUpdateList.clear();
    	List<Block> blocks = getWidgetBlocks();
    	for(Block block: blocks)
    	{
    		for(String pathStr: block.getDataSourcePaths())
    		{
    			DataSourcePath path = new DataSourcePath(pathStr);
    			QueryMgr mgr = AppResource.getQueryMgrWithDataSourcePath(path);
    			if(mgr != null)
    			{
    				// Blocks that share a manager put the same key again, so that manager needs to
    				// report only once.
    				mQueryMgrUpdateList.put(mgr, String.format("%s/%s", path.getDatabase(), path.getTable()));
    				mgr.addDelegate(queryDelegate, true);
    			}
    		}
    	}
    	
    	// Nothing to wait for, so build the widget straight away
    	if(mQueryMgrUpdateList.size() == 0)
    	{
    		mDataSourcesUpdated = new Boolean(true);
    		// This runs synchronously in onReceive when no block names a resolvable data source.
    		mContext.startService(new Intent(mContext, UpdateService.class));
    	}
    }
    
    protected static App getApp()
    {
    	App app = AppResource.getInstance().getApp();
    	if(app == null)
    	{
    		// Ensure app.json has been parsed, and load the App from XML
    		AppParser.parseAppJson(false);
    		AppParser.parseXML(AppResource.getInstance());
    		app = AppResource.getInstance().getApp();
    	}
    	return app;
    }
    
    protected static List<Block> getWidgetBlocks()
    {
    	ESView view = getApp().getWidgetView1();
    	// Only the blocks of the segment anchored "top" are placed on the widget.
    	return view == null ? new ArrayList<Block>() : view.getSegmentByAnchor("top").getBlocks();
    }
}
