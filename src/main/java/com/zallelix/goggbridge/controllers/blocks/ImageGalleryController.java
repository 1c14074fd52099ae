/*
 * Shows the current image of a data feed as a swipeable gallery, alternating between two WebViews
 * held in a ViewFlipper. getViewLayout builds the flipper and both views, and refreshView loads
 * the cursor's current row into whichever view is showing. A swipe, or a one-shot Timer task when
 * a slideshow delay is set, moves the feed cursor, loads the new row into the hidden view and
 * animates to it. mIsFirstWebView records which view is showing and is flipped on every move.
 * Caption visibility, tap-toggled layers and ad hooks are kept as shared fields across these
 * calls.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.blocks.AbstractGalleryBlock;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.ImageGalleryBlock;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.util.ImageCache;
import com.zallelix.goggbridge.util.Util;
import com.commonsware.cwac.bus.AbstractBus;
import com.commonsware.cwac.thumbnail.ThumbnailMessage;

import java.util.Timer;
import java.util.TimerTask;

public class ImageGalleryController extends BlockViewController
{
	/**
	 * Loaded once for the class; setImage fills its placeholders with the image source, width and
	 * height in that order.
	 */
	private final static String HTML_TEMPLATE = Util.getStringFromRawDirectoryFile(R.raw.imagegallery);
	
	private WebChromeClient chromeClient = new WebChromeClient()
	{
		// Both callbacks log each page console message with its line number; they are only
		// attached when INFO logging is enabled.
		public void addMessageToConsole(java.lang.String message, int lineNumber, java.lang.String sourceId)
		{
			LogMgr.info(TAG, String.format("[Line: %d] Msg: %s", lineNumber, message));
		} 
	
		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID)
		{
			LogMgr.info(TAG, String.format("[Line: %d] Msg: %s", lineNumber, message));
		}
	}; 

	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_MOVE is reported as consumed even when the detector does not handle it, so
            // drags are kept by this listener.
            return ( mGestureDetector.onTouchEvent(event) || event.getAction()== MotionEvent.ACTION_MOVE );
        }
    };
	
	private static final String TAG = ImageGalleryController.class.getSimpleName();

	/**
	 * Holds the activity from getViewLayout; getWebView, setImage and getCaptionLayout all read
	 * it, so it must be set before they run.
	 */
	protected AppViewControllerActivity mContext;
	private GestureDetector mGestureDetector;
	protected boolean mShowCaption = true;	
	/**
	 * Stays -1 until getCaptionLayout picks the top or bottom caption id; with no captions,
	 * lookups by it find no view and setCaption does nothing.
	 */
	private int mCaptionViewId = -1;
	protected boolean mLayerShowing;
	/**
	 * Created only when the slideshow delay is positive; a null timer turns off automatic
	 * advancing.
	 */
	protected Timer mTimer;
	protected int mTimerDelay;
	protected int mAdCounter;
	protected int mCurrentTotal;
	private boolean mIsPaused;
	private MyGestureDetector mMyGestureDetector;
	private QueryResults mQueryResults;
	private ViewFlipper flipper;
	protected WebView mWebView1;
	protected WebView mWebView2;
	protected boolean mIsFirstWebView;
	private String mBusKey;
	private AbstractBus.Receiver<ThumbnailMessage> mOnCache;
	private Animation slideRightIn;
	private Animation slideLeftOut;
	private Animation slideLeftIn;
	private Animation slideRightOut;
	
	public ImageGalleryController(Block block)
	{
		super(block);
	}
	
	public ImageGalleryBlock getBlock()
	{
		return (ImageGalleryBlock) this.block;
	}
	
	@Override
	public void onDestroy()
	{
		ImageCache.closeCache(mOnCache);
	}
	
	@Override
	public void onPause()
	{
		mMyGestureDetector.cancelTimer();
		mIsPaused = true;
	}
	
	@Override
	public void onResume()
	{
		mIsPaused = false;
		mMyGestureDetector.startTimer();
		
		// The alternation expects both WebViews in the flipper; when only one remains, the view
		// not marked as current is added back.
		if (flipper.getChildCount() == 1)
		{
			//add missing view
			if (mIsFirstWebView)
				flipper.addView(mWebView2);
			else
				flipper.addView(mWebView1);
		}
	}
	
	/**
	 * Hooks for subclasses; displayInterstitialAd returns false here, so displayAd is never
	 * reached unless it is overridden.
	 */
	protected void displayAd()
	{
		//override this for ads
	}
	
	protected void refreshAd(boolean forceRequest)
	{
		//override this for ads
	}
	
	protected boolean displayInterstitialAd()
	{
		//override this for interstitial ads
		return false;
	}
	
	@Override
	protected View getViewLayout(AppViewControllerActivity context)
	{
		//Structure of this code
		//ViewFlipper
		//-WebView1
		//  || 
		//  ||--RelativeLayout <- caption layout
		//-WebView2
		//  || 
		//  ||--RelativeLayout <- caption layout
		
		mTimerDelay = getBlock().getSlideShowDelay();
		
		// A zero or negative delay leaves mTimer null, so startTimer returns at once and only
		// swipes change images.
		if (mTimerDelay > 0)
		{
			context.addCallbackController(this);
			mTimer = new Timer();
		}
		
		mIsFirstWebView = true;
		
		mContext = context;
		
		// The receiver returned here is what onDestroy passes back to ImageCache.closeCache.
		mBusKey = ImageCache.getBusKey(this);
        mOnCache = ImageCache.openCache(mBusKey, context);
        
		// Both detectors are created before getWebView runs, because getWebView attaches the touch
		// listener only when mGestureDetector is non-null.
		mMyGestureDetector = new MyGestureDetector();
        mGestureDetector = new GestureDetector(mMyGestureDetector);
		
		slideRightIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
        slideLeftOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
        
        slideLeftIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
        slideRightOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
    	
        flipper = new ViewFlipper(context);
        flipper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        flipper.setOnTouchListener(onTouchListener);
        flipper.setLongClickable(true);
        Util.setLayerTypeSoftware(flipper);
		
		mWebView1 = getWebView(new WebView(mContext));
		mWebView2 = getWebView(new WebView(mContext));
		
        // Child 0 is mWebView1, which matches mIsFirstWebView being true.
        flipper.addView(mWebView1);
        flipper.addView(mWebView2);
        
        flipper.setDisplayedChild(0);
        
		return flipper;
	}
	
	public Bitmap getCurrentImage()
	{
		return getBitmapFromLayout(flipper);
	}

	@Override
	public void refreshView() 
	{
		// The counter restarts at 1 and goes up by one on each successful forward or backward
		// move.
		mAdCounter = 1;
		
		QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(getBlock().getFeed());
		mQueryResults = queryMgr.getCurrentQueryResults();
		
		WebView currentWebView;
		
		if (mIsFirstWebView)
			currentWebView = mWebView1;
		else
			currentWebView = mWebView2;
		
		// Caption and image come from the block for the feed's current cursor row and go into the
		// view now showing, not into the hidden one.
		setCaption(currentWebView.findViewById(mCaptionViewId));
		setImage(currentWebView);
		
		refreshAd(true);
		
		// Schedules the first slideshow step; each later step is scheduled again from
		// setFlipperImage.
		mMyGestureDetector.startTimer();
	}
	
	private WebView getWebView(WebView webView)
	{
		if (LogMgr.isLoggable(Log.INFO))
			webView.setWebChromeClient(chromeClient);
		webView.setBackgroundColor(Color.TRANSPARENT);
		setLayoutBackground(mContext, webView, this.block);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setPluginsEnabled(true);
		
		if (mGestureDetector != null)
			webView.setOnTouchListener(onTouchListener);
		
		// Each WebView gets its own caption layout, so both views contain a caption with the same
		// mCaptionViewId.
		if (getBlock().hasCaptions())
			webView.addView(getCaptionLayout());
		
		return webView;
	}
	
	protected boolean setImage(WebView webView)
	{
		String width;
		String height;
		
		if (mContext.isLandscapeMode())
		{
			width = "auto";
			height = "10%";
		}
		else
		{
			width = "10%";
			height = "auto";
		}
		
		String str = getBlock().getImage();
		
	    // Strings longer than 2000 characters are taken as raw base64 PNG data and wrapped in a
	    // data URI; shorter ones are used as a path or URL.
	    if (str != null && str.length() > 2000)	//using this length to determine if it is a base64 image or not
	    {
	    	str = "data:image/png;base64," + str;
	    }
		
		// An empty or null source falls back to es_transparent.png, resolved against the asset
		// base URL; other values are HTML-encoded before being placed in the template.
		webView.loadDataWithBaseURL("file:///android_asset/", String.format(HTML_TEMPLATE, TextUtils.isEmpty(str) ? "es_transparent.png": TextUtils.htmlEncode(str), width, height), null, "utf-8", "about:blank");
		
		return true;
	}

	protected RelativeLayout getCaptionLayout()
	{
		LayoutInflater layoutInflater =  LayoutInflater.from(mContext);

		RelativeLayout relativeLayout = (RelativeLayout) layoutInflater.inflate(R.layout.image_gallery_adapterview, null);
		AbstractGalleryBlock block = getBlock();

		String captionPosition = block.getCaptionPosition(); // Top|Bottom
		FontSpec fs = block.getCaptionFontSpec();
		
		// Top is the default; only the exact string "Bottom" selects the bottom caption view.
		mCaptionViewId = R.id.image_gallery_textview_top;

		if(captionPosition.equals("Bottom"))
			mCaptionViewId = R.id.image_gallery_textview_bottom;
		
		TextView tv = (TextView) relativeLayout.findViewById(mCaptionViewId);

		if(fs != null)
		{
			tv.setTextColor(fs.getColor());
			tv.setTextSize(fs.getPointSize());
			tv.setTypeface(fs.getTypeface(), fs.getStyle());
		}
		
		mContext.getResources().getDrawable(R.drawable.rounded_corner_rectangle);
		
		GradientDrawable gradientDrawable = (GradientDrawable) mContext.getResources().getDrawable(R.drawable.rounded_corner_rectangle);
		// Gives the caption a 2-pixel gray border, a fill of the block's caption background color
		// and alpha 128, about half opacity.
		gradientDrawable.setStroke(2, Color.GRAY);
		gradientDrawable.setAlpha(128);
		gradientDrawable.setColor(block.getCaptionBackgroundColor());
		
    	tv.setBackgroundDrawable(gradientDrawable);
		
		return relativeLayout;
	}

	protected void setCaption(View view)
	{
		if(view!=null)
		{
			int visibility = View.INVISIBLE;
			
			String string = getBlock().getCaption();

			if(string!=null)
			{
				visibility = View.VISIBLE;
				
				((TextView)view).setText(string.replaceAll("\\\\n", "\n"));
				
				view.bringToFront();
			}
			
			// A caption hidden by tap stays hidden on later images, because mShowCaption persists;
			// an empty caption is hidden even though it was set.
			if (!mShowCaption || string == null || string.equals(""))
				visibility = View.INVISIBLE;

			view.setVisibility(visibility);
		}
	}

	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		private TimerTask timerTask;
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		public MyGestureDetector()
		{
			super();
		}
		
		public void cancelTimer()
		{
			if (timerTask != null)
				timerTask.cancel();
		}
		
		public void startTimer()
		{
			// No timer exists when the slideshow delay is zero or negative, and none may be
			// scheduled while paused; onResume clears the paused flag before calling startTimer.
			if (mTimer == null || mIsPaused)
				return;
			
			if (timerTask != null)
				timerTask.cancel();
			
			timerTask = new TimerTask()
			{
			    @Override
			    public void run()
			    {
			    	// Timer tasks run on a background thread, so the move is posted to the UI
			    	// thread before it touches views.
			    	mContext.runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							goToNextItem();
						} 
					});
			    }
			};
			
			// Runs once after mTimerDelay milliseconds; repeats happen only because
			// setFlipperImage calls startTimer after each change.
			mTimer.schedule(timerTask, mTimerDelay);
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			boolean result = false;
			
			if (getBlock().hasCaptions() && getBlock().tapToHideShowCaption())
			{
				//toggle caption on/off
				//try to grab the current caption id (could have just been swiped)
				View captionView = flipper.getCurrentView().findViewById(mCaptionViewId);
				
				if (captionView.getVisibility() == View.INVISIBLE)
				{
					captionView.setVisibility(View.VISIBLE);
					mShowCaption = true;
				}
				else
				{
					captionView.setVisibility(View.INVISIBLE);
					mShowCaption = false;
				}
			}
			
			// The block's own tap handling sets the result, which a configured layer then
			// overrides to true.
			result = block.handleEvent(mContext, "tap", flipper);

			String layerId = getBlock().getLayerId();

			// Each tap alternately adds and removes the same layer, with mLayerShowing tracking
			// which one comes next.
			if (!TextUtils.isEmpty(layerId))
			{
				if(mLayerShowing)
					mContext.removeLayer(layerId);
				else
					mContext.addLayer(layerId);

				result = true;
				mLayerShowing = !mLayerShowing;
			}
			
			return result;
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY)
		{
			if(mQueryResults!=null)
			{
				// A fling counts only when vertical drift is under 250 px and horizontal travel is
				// over 120 px at more than 200 px/s; leftward motion goes forward, rightward goes
				// back.
				if (Math.abs(e1.getY() - e2.getY()) < SWIPE_MAX_OFF_PATH)
				{
					try
					{
						if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
						{
							goToNextItem();
						}
						else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
						{
							int currentPosition = mQueryResults.getCursorIndex();
							int newPosition = currentPosition - 1;

							// With a loop, position 0 wraps to the last row, for example 4 of 5
							// rows; without one, -1 fails the next check and nothing changes.
							if (getBlock().isInifiteLoop() && newPosition == -1)
							{
								newPosition = mQueryResults.getCount() - 1;
							}

							if (newPosition > -1)
							{
								if (displayInterstitialAd())
									displayAd();
								
								refreshAd(false);							

								setFlipperImage(newPosition);
								
								block.handleEvent(mContext, "swipeRight", flipper);
								flipper.setInAnimation(slideLeftIn);
								flipper.setOutAnimation(slideRightOut);

								flipper.showPrevious();
								
								mAdCounter++;
							}
						}
					}
					catch (Exception e)
					{
						LogMgr.error(TAG, e);
					}
				}
			}

			// Returns false even after a move, so the detector does not report the fling as
			// consumed.
			return false;
		}
		
		private void goToNextItem()
		{
			int currentPosition = mQueryResults.getCursorIndex();
			int newPosition = currentPosition + 1;
			
			// With 5 rows, moving from cursor 4 gives 5; a loop wraps it to 0, otherwise 5 is not
			// below the count and the move is skipped.
			if (getBlock().isInifiteLoop() && newPosition == mQueryResults.getCount())
			{
				newPosition = 0;
			}
			
			
			if(newPosition < mQueryResults.getCount())
			{
				
				if (displayInterstitialAd())
					displayAd();
				
				refreshAd(false);
				
				setFlipperImage(newPosition);
				
				block.handleEvent(mContext, "swipeLeft", flipper);
				
				flipper.setInAnimation(slideRightIn);
				flipper.setOutAnimation(slideLeftOut);

				flipper.showNext();
				
				mAdCounter++;
			}
		}
		
		/**
		 * Switches the current-view flag first, so the chosen view is the one that was hidden;
		 * showNext or showPrevious in the caller then brings it on screen.
		 */
		private void setFlipperImage(int newPosition)
		{
			WebView view;
			
			if (mIsFirstWebView)
			{
				mIsFirstWebView = false;
				view = mWebView2;
			}
			else
			{
				mIsFirstWebView = true;
				view = mWebView1;
			}
			
			// The cursor must move before setCaption and setImage, because both read their values
			// from the block for the current row.
			mQueryResults.setCursorIndex(newPosition);

			getBlock().handleEvent(mContext, "imageChange", flipper);
			
			setCaption(view.findViewById(mCaptionViewId));
			setImage(view);
			
			mContext.notifyDSCursorChanged(getBlock().getFeed(), newPosition);
			
			// Restarting here resets the slideshow countdown after every change, whether it came
			// from a swipe or from the timer.
			startTimer();
		}
	}

}
