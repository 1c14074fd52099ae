/*
 * Shows a block's HTML markup or URL in one or more WebViews and turns taps, flings and special
 * link schemes into block events, scripts, dictionary values or ACTION_VIEW intents. The
 * constructor picks a gesture listener from the events the block handles, and getViewLayout builds
 * one of three layouts: a single WebView, a ViewFlipper that gains one page per datasource cursor
 * position, or a flipper holding two WebViews that alternate when before-swipe events are handled.
 * getWebView gives each WebView the shared chrome client, web client and touch listeners.
 * getViewLayout must run before refreshView, onPause, onResume or onHide, because it sets mContext
 * and creates the views they use.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.HtmlBlock;
import com.zallelix.goggbridge.models.other.EventHandler;
import com.zallelix.goggbridge.models.other.scripts.ESEventScripts;
import com.zallelix.goggbridge.models.other.scripts.Script;
import com.zallelix.goggbridge.util.ConnectionChangeReceiver;
import com.zallelix.goggbridge.util.HtmlUtil;
import com.zallelix.goggbridge.util.Util;
import com.keyes.youtube.YouTubeUtility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * 
 * The HtmlController class builds a web view block.
 * 
 */

public class HtmlController extends BlockViewController {

	private final static String CLASS_TAG = HtmlController.class
			.getSimpleName();

	/**
	 * Prefix put in front of the capitalised name taken from a script: link to form the event
	 * script name.
	 */
	private static final String CUSTOM = "custom";
	/**
	 * Hook links take the form hook:class|method or hook:class|method|param, split on SEPARATOR.
	 */
	public static final String HOOK = "hook:";
	public static final String EXTERNAL = "external:";
	public static final String SEPARATOR = "|";
	/**
	 * Player links take the form player:url|altUrl; getUrl decides which of the two is opened.
	 */
	private static final String PLAYER = "player:";
	private static final String SCRIPT = "script:";
	private static final String MARKET = "market:";
	private static final String RTSP = "rtsp:";
	private static final String YOU_TUBE = "vnd.youtube";
	private static final String YOUTUBE_PLAYER = "playeryoutube:";
	private static final String MP4 = ".mp4";

	private static final String VIDEO_MP4_MIMETYPE = "video/mp4";

	private AppViewControllerActivity mContext;
	private GestureDetector gestureDetector = null;

	private WebView mWebView;

	/**
	 * Cursor index of the flipper page most recently reached through canFlip; it is sent to the
	 * activity with notifyDSCursorChanged after each flip.
	 */
	private int mCurrentPosition;

	private ViewFlipper flipper;
	private boolean allowsNavigation = false; // Used for Datasource Swipe
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;

	/**
	 * Set by onHide in two-view mode and cleared by the next before-swipe fling, which then skips
	 * the flip and clears refreshAfterSwipe so that the next refreshView does nothing once.
	 */
	private boolean onHideHit;
	private boolean refreshAfterSwipe = true;
	/**
	 * These two fields hold the lowest and highest cursor indices that have pages in the flipper;
	 * canFlip adds a page only when a move goes outside this range.
	 */
	private int mHighestPosition;
	private int mLowestPosition;

	/**
	 * Loading page read once for the class; clearMarkUp shows it in a new WebView before that view
	 * slides in.
	 */
	private static final String HTML_TEMPLATE = Util.getStringFromRawDirectoryFile(R.raw.htmlblockloading);
	private WebView mWebView1;
	private WebView mWebView2;
	/**
	 * Flips on every before-swipe flip. While true, mWebView2 is treated as the page on screen and
	 * mWebView1 as the hidden one.
	 */
	private boolean mIsFirstWebView;
	

	private boolean mBeforeSwipe;

	public HtmlController(Block block) {
		super(block);
		allowsNavigation = block.allowsNavigation();
		// Before-swipe handling takes precedence, so a block that handles both kinds of event gets
		// only MyGestureDetectorBeforeSwipe.
		mBeforeSwipe = block.handlesEvent("beforeSwipeLeft") || block.handlesEvent("beforeSwipeRight");
		if (mBeforeSwipe) {
			gestureDetector = new GestureDetector(new MyGestureDetectorBeforeSwipe());	
		} else if (allowsNavigation || block.handlesEvent("swipeLeft")
				|| block.handlesEvent("swipeRight")
				|| block.handlesEvent("tap")) {
			gestureDetector = new GestureDetector(new MyGestureDetector());
		}
	}

	/**
	 * A fling counts as a swipe when it moves more than 120 px horizontally, less than 250 px
	 * vertically and faster than 200 px/s. For example, from x=400 to x=250 with dY=40 and
	 * velocityX=-900 it is a left swipe.
	 */
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (block.handleEvent(mContext, "tap", null)) {
				return true;
			} else {
				return super.onSingleTapConfirmed(e);
			}
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean flipped = false;
			float dY = Math.abs(e1.getY() - e2.getY());
			// Limit swipe off path
			try {
				if (dY < SWIPE_MAX_OFF_PATH) {
					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						if (allowsNavigation) {
							final boolean canflip = canFlip(false);
							if (canflip) {
								// A left swipe moves the cursor forward, so the next page slides
								// in from the right.
								flipper.setInAnimation(slideRightIn);
								flipper.setOutAnimation(slideLeftOut);
								flipper.showNext();
								flipped = true;
								mContext.notifyDSCursorChanged(
										block.getNavigationDatasource(),
										mCurrentPosition);
							}
						}
						// swipeLeft is fired even when the cursor could not move.
						block.handleEvent(mContext, "swipeLeft", null);
					} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						if (allowsNavigation) {
							final boolean canflip = canFlip(true);
							if (canflip) {
								flipper.setInAnimation(slideLeftIn);
								flipper.setOutAnimation(slideRightOut);
								// canFlip puts a new lowest page at index 0, so that child is
								// shown directly instead of stepping back from the current index.
								if (mLowestPosition == mCurrentPosition) {
									flipper.setDisplayedChild(0);
								} else {
									flipper.showPrevious();
								}
								flipped = true;
								mContext.notifyDSCursorChanged(
										block.getNavigationDatasource(),
										mCurrentPosition);
							}
						}
						block.handleEvent(mContext, "swipeRight", null);
					}
				}
			} catch (Exception e) {
				// nothing
			}

			// Returns true only when the page changed, so the touch listener consumes only those
			// flings.
			return flipped;
		}
	}
	
	/**
	 * Uses the same swipe thresholds as MyGestureDetector, but the beforeSwipe handlers decide
	 * whether to flip, and the flip alternates between the two fixed WebViews rather than moving a
	 * datasource cursor.
	 */
	private class MyGestureDetectorBeforeSwipe extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (block.handleEvent(mContext, "tap", null)) {
				return true;
			} else {
				return super.onSingleTapConfirmed(e);
			}
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean flipped = false;
			float dY = Math.abs(e1.getY() - e2.getY());
			// Limit swipe off path
			try {
				if (dY < SWIPE_MAX_OFF_PATH) {
					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						// The handler result decides the flip. The handlers run before
						// clearMarkUp, so the page is blanked only when they allow the swipe.
						boolean swipe = block.handleEvent(mContext, "beforeSwipeLeft", null);
						// When onHide has run, the flip is cancelled and the refresh that would
						// follow is suppressed once.
						if (onHideHit) {
							refreshAfterSwipe = false;
							onHideHit = false;
						} else if (swipe){
							clearMarkUp();
							flipper.setInAnimation(slideRightIn);
							flipper.setOutAnimation(slideLeftOut);
							flipper.showNext();
							mIsFirstWebView = !mIsFirstWebView;
							flipped = true;
						}
						block.handleEvent(mContext, "swipeLeft", null);
					} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						boolean swipe = block.handleEvent(mContext, "beforeSwipeRight", null);
						if (onHideHit) {
							refreshAfterSwipe = false;
							onHideHit = false;
						} else if (swipe) {
							clearMarkUp();
							flipper.setInAnimation(slideLeftIn);
							flipper.setOutAnimation(slideRightOut);
							// Both directions call showNext because, with only two children, next
							// and previous are the same view; only the animations differ.
							flipper.showNext();
							mIsFirstWebView = !mIsFirstWebView;
							flipped = true;
						}
						block.handleEvent(mContext, "swipeRight", null);
					}
				}
			} catch (Exception e) {
				// nothing
			}

			return flipped;
		}
	}

	/**
	 * Used instead of gesture detection when the block handles tap. It runs eventTriggered before
	 * firing tap with the clicked view.
	 */
	private View.OnClickListener onClickededListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			eventTriggered();
			block.handleEvent(mContext, "tap", v);
		}
	};

	/**
	 * Attached only when gestureDetector exists and tap is not handled, so gestureDetector is
	 * non-null here.
	 */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (gestureDetector.onTouchEvent(event)) {
				return true;
			} else {
				return false;
			}
		}
	};

	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// When the activity is missing or finishing, control falls through to return true, so
			// the WebView loads nothing.
			if (mContext != null && !mContext.isFinishing()) {
				// For example, script:openmenu?x=1 stores x=1 in the dictionary, trims the URL to
				// script:openmenu and runs the event script customOpenmenu.
				if (url.startsWith(SCRIPT)) {
					int index = SCRIPT.length();
					if (url.length() > index) {
						// check for query string, if exists
						int QS_index = url.indexOf("?");
						// Any query string is moved into the dictionary before the script runs, so
						// the script can read those values.
						if (QS_index > 0) {
							Map<String, String> qsMap = Util.getMapWithQueryString(url
									.substring(QS_index + 1, url.length()));
							for (String key : qsMap.keySet()) {
								DictMgr.getInstance().setDictValue(key,
										qsMap.get(key));
							}
							// re-set the URL
							url = url.substring(0, QS_index);
						}

						StringBuilder builder = new StringBuilder(
								CUSTOM);
						// Only the first letter of the name is upper-cased and the rest is
						// lower-cased, so OPENMENU and openMenu both map to customOpenmenu.
						builder.append(url.substring(index, index + 1)
								.toUpperCase());
						builder.append(url.substring(index + 1, url.length())
								.toLowerCase());

						try {
							ArrayList<Script> scripts = ESEventScripts
									.getEventScript(builder.toString());
							if (scripts != null) {
								EventHandler.runScripts(mContext, scripts, null);
							} else {
								LogMgr.error(CLASS_TAG,
										"CUSTOM SCRIPT DOES NOT EXIST: "
												+ builder.toString());
							}
						} catch (Exception e) {
							LogMgr.error(CLASS_TAG, "CUSTOM SCRIPT ERROR: "
									+ e.getLocalizedMessage());
						}

					}
				} else if (url.startsWith("event")) {
					// Drops "event" and the one character after it, so event:myEvent fires myEvent
					// on the block; the method then returns true.
					getBlock().handleEvent(mContext,
							url.substring("event".length() + 1), view);
				} else if (url.startsWith(HOOK)) {
					// For example, hook:Cls|run|42 builds a pre_hook script with class Cls, method
					// run and paramValue 42. The pipe is escaped because split takes a regular
					// expression.
					url = url.substring(HOOK.length());
					HashMap<String, String> values = new HashMap<String, String>();
					values.put("action", "pre_hook");
					String[] components = url.split("\\" + SEPARATOR);
					// paramValue is set only when there are exactly three parts; any other count
					// leaves it unset.
					switch (components.length) {
					case 3:
						values.put("paramValue", components[2]);
						break;
					}
					try {
						values.put("class", components[0]);
						values.put("method", components[1]);
						Script.getScriptWithDict(values).exec(mContext, view);
						// Returns true once the hook script has run. When building or running the
						// script throws, it returns false and the WebView handles the URL itself.
						return true;
					} catch (Exception e) {
						LogMgr.error(CLASS_TAG, "Failed Trying to call Hook script: " + e.getMessage());
					}
					return false;
				} else if (url.startsWith(EXTERNAL)
						|| url.startsWith(PLAYER)
						|| url.startsWith(WebView.SCHEME_TEL)
						|| url.startsWith(YOU_TUBE)
						|| url.startsWith(YOUTUBE_PLAYER)
						|| url.contains(MP4) 
						|| url.startsWith(RTSP)
						|| url.startsWith(MARKET)) {

					// The rest of an external: link is opened unchanged through the ACTION_VIEW
					// intent below.
					if (url.startsWith(EXTERNAL)) {
						url = url.substring(EXTERNAL.length());
					} else if (url.startsWith(PLAYER) || url.startsWith(YOUTUBE_PLAYER)) {
						// When the block handles invokePlayer, the resolved URL is stored under
						// the dictionary key from getPlayerURL and the event is fired; no intent
						// is started.
						if (block.handlesEvent("invokePlayer")) {
							String playerDict = ((HtmlBlock)block).getPlayerURL();
							if (url.startsWith(PLAYER)) {
								url = getUrl(url);
							} else {
								url = url.substring(YOUTUBE_PLAYER.length(), url.length());
								url = getUrlVideoRTSP(url);
							}
							if (!TextUtils.isEmpty(playerDict) && !TextUtils.isEmpty(url)) {
								DictMgr.getInstance().setDictValue(playerDict, url);
							} else {
								LogMgr.warn(CLASS_TAG, 
								String.format("Missing Value - PlayerUrlDict: %s Url: %s", playerDict, url));
							}
							block.handleEvent(mContext, "invokePlayer", view);
							return true;
						}
						// Without an invokePlayer handler, the resolved URL is opened by intent;
						// an empty result is consumed without any action.
						if (url.startsWith(PLAYER)) {
							url = getUrl(url);
						} else {
							url = url.substring(YOUTUBE_PLAYER.length(), url.length());
							url = getUrlVideoRTSP(url);
						}
						if (TextUtils.isEmpty(url)) {
						   return true;
						}
						
					}
					// tel:, vnd.youtube, rtsp:, market: and any URL containing .mp4 arrive here
					// unchanged. Only URLs ending in .mp4 get the explicit video type.
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					if (url.endsWith(MP4)) {
						intent.setDataAndType(Uri.parse(url), VIDEO_MP4_MIMETYPE);
					} else {
						intent.setData(Uri.parse(url));
					}
					mContext.startActivity(intent);
					// Return true so the WebView does not keep processing the url
					return true;
				} else {
					// All other URLs are loaded by the WebView itself.
					return false;
				}
			}
			return true;
		}
		
		// Splits player:a|b into a and b. b is used when a is empty, or when the connection is
		// Wi-Fi and b is not empty. On Wi-Fi, player:low.mp4|high.mp4 gives high.mp4; on other
		// connections it gives low.mp4.
		private String getUrl(String url) {
			url = url.substring(PLAYER.length(), url.length());
			String[] components = url.split("\\" + SEPARATOR);
			int count = 1;
			String altUrl = null;
			for (String component : components) {
				if (count == 1) {
					url = component;
				} else if (count == 2){
					altUrl = component;
					break;
				}
				count++;
			}
			if (TextUtils.isEmpty(url) || 
					(ConnectionChangeReceiver.getConnectivityType() == ConnectivityManager.TYPE_WIFI && !TextUtils.isEmpty(altUrl))) {
				url = altUrl;
			}
			return url;
		}
		

	};

	/**
	 * One instance is shared by every WebView this controller creates.
	 */
	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onConsoleMessage(String message, int lineNumber,
				String sourceID) {
			// Log web console messages if the log level allows it.
			if (LogMgr.isLoggable(4)) {
				LogMgr.info(CLASS_TAG,
						String.format("[Line: %d] Msg: %s", lineNumber, message));
			}
		}

	};
	
	/**
	 * Passes the extracted video id to YouTubeUtility.calculateYouTubeUrl. If anything throws, the
	 * input URL is returned unchanged.
	 */
	protected static String getUrlVideoRTSP(String url) {
		String newUrl = url;
		try {
			String videoId = extractYoutubeId(url);
			newUrl = YouTubeUtility.calculateYouTubeUrl("18", true, videoId);
		} catch (Exception e) {
		}
		return newUrl;
	}

	/**
	 * An /embed/ URL yields the text after the last /embed/, cut at any ?, so a path ending in
	 * /embed/abc123?rel=0 gives abc123. Any other URL yields the value of its v query parameter;
	 * the last one wins, and the result is null when none exists.
	 */
	protected static String extractYoutubeId(String url)
			throws MalformedURLException {
		String id = null;
		if (url.contains("/embed/")) {
			// 7 is the length of "/embed/".
			id = url.substring(url.lastIndexOf("/embed/") + 7, url.length());
			if (id.contains("?")) {
				id = id.substring(0, id.indexOf("?"));
			}
		} else {
			URL youtubeUrl = new URL(url);
			String query = youtubeUrl.getQuery();
			String[] param = query.split("&");
			for (String row : param) {
				String[] param1 = row.split("=");
				if (param1[0].equals("v")) {
					id = param1[1];
				}
			}
		}
		return id;
	}

	@Override
	public View getViewLayout(AppViewControllerActivity context) {
		ViewGroup layout;
		mContext = context;
		// Registers this controller for the activity's lifecycle callbacks (onPause, onResume,
		// onHide, refreshView).
		mContext.addCallbackController(this);
		if (allowsNavigation || mBeforeSwipe) {
			slideRightIn = AnimationUtils.loadAnimation(context,
					R.anim.slide_in_right);
			slideLeftOut = AnimationUtils.loadAnimation(context,
					R.anim.slide_out_left);
			slideLeftIn = AnimationUtils.loadAnimation(context,
					R.anim.slide_in_left);
			slideRightOut = AnimationUtils.loadAnimation(context,
					R.anim.slide_out_right);
			// In cursor-navigation mode the flipper starts empty. refreshView adds the first page
			// through setMarkUp(null), and canFlip adds later pages.
			flipper = new ViewFlipper(context);
			layout = flipper;
			if (mBeforeSwipe) {
				//add two webviews to allow before swipe animation to finish and then show next view
				mWebView1 = getWebView(context);
				mWebView2 = getWebView(context);
				// mWebView2 goes in at index 0, so it is shown first; this matches mIsFirstWebView
				// being true, which makes onPause and onResume target mWebView2.
				flipper.addView(mWebView2);
				flipper.addView(mWebView1);
				mIsFirstWebView = true;
			}

		} else {
			mWebView = getWebView(context);
			if (((HtmlBlock) block).enableZoom()) {
				layout = getLayoutWithZoom(mWebView);
			} else if (block.hasPadding()) {
				// With padding, the block background is set on this frame; getWebView then leaves
				// the WebView transparent.
				layout = new FrameLayout(context);
				((FrameLayout) layout).addView(mWebView);
			} else {
				layout = mWebView;
			}
		}
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		if (block.hasPadding()) {
			setLayoutBackground(context, layout, block);
		}
		Util.setLayerTypeSoftware(layout);
		return layout;
	}

	/**
	 * allows calling onPause or onResume even if the actual calling in WebView is hidden
	 * @param webView
	 * @param name
	 */
	private void callHiddenWebViewMethod(WebView webView, String name) {
  	if (webView != null) {
  		try {
        Method method = WebView.class.getMethod(name);
        method.invoke(webView);
      } catch (NoSuchMethodException e) {
      	LogMgr.error("No such method: " + name, e);
      } catch (IllegalAccessException e) {
      	LogMgr.error("Illegal Access: " + name, e);
      } catch (InvocationTargetException e) {
      	LogMgr.error("Invocation Target Exception: " + name, e);
      }
  	}
  }

	@Override
	public void refreshView() {
		// Skips exactly one refresh after onHide interrupted a before-swipe fling, then re-arms.
		if (!refreshAfterSwipe) {
			refreshAfterSwipe = true;
		} else {
			if (mWebView != null) {
				setMarkUp(mWebView);
			} else {
				// An empty flipper has no current view, and setMarkUp(null) then creates the first
				// page at the current cursor index.
				View currentWebview = flipper.getCurrentView();
				if (currentWebview == null) {
					setMarkUp(null);
				} else {
					setMarkUp((WebView) currentWebview);
				}
			}
		}
	}
	
	@Override
	public void onPause() {
		// Picks the single WebView, or in two-view mode the one currently shown. In
		// cursor-navigation mode all three fields are null and nothing is called.
		WebView webView = null;
		if (mWebView != null) {
			webView = mWebView;
		} else if (mIsFirstWebView && mWebView2 != null ) {
			webView = mWebView2;
		} else if (!mIsFirstWebView && mWebView1 != null) {
			webView = mWebView1;
		}
		if (webView != null) {
			callHiddenWebViewMethod(webView, "onPause");
		}
	}
	
	@Override
	public void onResume() {
		WebView webView = null;
		if (mWebView != null) {
			webView = mWebView;
		} else if (mIsFirstWebView && mWebView2 != null ) {
			webView = mWebView2;
		} else if (!mIsFirstWebView && mWebView1 != null) {
			webView = mWebView1;
		}
		if (webView != null) {
			callHiddenWebViewMethod(webView, "onResume");
		}
	}

	@Override
	public void onHide() {
		// Only in two-view mode: both views are blanked and onHideHit is flagged for the next
		// before-swipe fling.
		if (mWebView == null && mBeforeSwipe) {
			onHideHit = true; // always reset html controller if in a after swipe state.
			mWebView1.loadDataWithBaseURL(null, "<html><body></body></html>", null, "UTF-8", "about:blank");
			mWebView2.loadDataWithBaseURL(null, "<html><body></body></html>", null, "UTF-8", "about:blank");
		}
	}
	
	/**
	 * Runs before showNext and before mIsFirstWebView flips. It blanks both views, then replaces
	 * the hidden view with a new WebView at the end of the flipper that shows HTML_TEMPLATE, and
	 * that view is the one that then slides in.
	 */
	private void clearMarkUp() {
		mWebView1.loadDataWithBaseURL(null, "<html><body></body></html>", null, "UTF-8", "about:blank");
		mWebView2.loadDataWithBaseURL(null, "<html><body></body></html>", null, "UTF-8", "about:blank");
		if (mIsFirstWebView) {
			flipper.removeView(mWebView1);
			mWebView1 = getWebView(mContext);
			flipper.addView(mWebView1);
			mWebView1.loadDataWithBaseURL("file:///android_asset/", HTML_TEMPLATE, null, "utf-8",
					"about:blank");
		} else {
			flipper.removeView(mWebView2);
			mWebView2 = getWebView(mContext);
			flipper.addView(mWebView2);
			mWebView2.loadDataWithBaseURL("file:///android_asset/", HTML_TEMPLATE, null, "utf-8",
					"about:blank");
		}
	}
	
	/**
	 * With null, a new page is created and tagged with the current cursor index, which becomes
	 * both the lowest and highest position. Then the given or new page is blanked and loaded from
	 * the block.
	 */
	private void setMarkUp(WebView webView) {
		if (webView == null) {
			webView = getWebView(mContext);
			mHighestPosition = mLowestPosition = getCurrentPosition();
			webView.setTag(mLowestPosition);
			if (((HtmlBlock) block).enableZoom()) {
				flipper.addView(getLayoutWithZoom(webView));
			} else {
				flipper.addView(webView);
			}
		}
		webView.loadDataWithBaseURL(null, "", null, "UTF-8", "about:blank");	
		String url = ((HtmlBlock) block).getUrl();
		if (LogMgr.isLoggable(4)) {
			if (!TextUtils.isEmpty(url)) {
				LogMgr.info(CLASS_TAG, String.format("URL Loaded: %s", url));
			} else {
				LogMgr.info(CLASS_TAG, String.format("Markup: %s", HtmlUtil.forHTML(((HtmlBlock) block).getMarkUp())));
			}
		}
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		} else {
			// With no URL, the markup is loaded with the app's asset folder as its base, so
			// relative paths in it resolve to bundled assets.
			webView.loadDataWithBaseURL("file:///android_asset/", ((HtmlBlock) block).getMarkUp(), null, "utf-8",
					"about:blank");
		}
	}

	/**
	 * Wraps the WebView in a RelativeLayout with its zoom controls pinned bottom-centre and
	 * initially hidden.
	 */
	protected ViewGroup getLayoutWithZoom(WebView webView) {
		RelativeLayout layout = new RelativeLayout(mContext);
		layout.addView(webView);
		View zoomControls = webView.getZoomControls();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(zoomControls, params);
		zoomControls.setVisibility(View.GONE);
		return layout;
	}

	/**
	 * Every WebView, including those created later by clearMarkUp, setMarkUp and canFlip, gets
	 * this same setup.
	 */
	private WebView getWebView(AppViewControllerActivity context) {
		final WebView webView = new WebView(context);
		webView.setWebChromeClient(chromeClient);
		if (((HtmlBlock) block).enableZoom()) {
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setLoadWithOverviewMode(true);
		}
		// Fall back to a transparent background if none could be set
		boolean bkUpdated = false;
		// The block background goes on the WebView only when there is no padding; when it is not
		// set here, the WebView falls back to transparent.
		if (!block.hasPadding()) {
			bkUpdated = setLayoutBackground(context, webView, block);
		}
		if (!bkUpdated) {
			webView.setBackgroundColor(Color.TRANSPARENT);
		}
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setPluginsEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		boolean overrideTap = block.handlesEvent("tap");
		// A tap handler takes priority: such WebViews get only the click listener, so swipe
		// gestures are not detected on them.
		if (gestureDetector != null && !overrideTap) {
			webView.setOnTouchListener(onTouchListener);
		} else if (overrideTap) {
			webView.setOnClickListener(onClickededListener);
		}
		webView.setWebViewClient(webViewClient);
		
		// On IRIS, key presses are forwarded to the activity.
		if (AppResource.getInstance().getApp().isIris()) {
			webView.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					return mContext.handleIrisKeyPadPush(event);
				}
			});
		}
		
		return webView;
	}

	private int getCurrentPosition() {
		QueryResults results = getQueryResults();
		// Falls back to 0 when no query manager exists for the navigation datasource.
		return (results != null) ? results.getCursorIndex() : 0;
	}

	private QueryResults getQueryResults() {
		QueryMgr qryMgr = AppResource.getQueryMgrWithDataSourcePath(block
				.getNavigationDatasource());
		if (qryMgr == null) {
			return null;
		}
		return qryMgr.getCurrentQueryResults();
	}

	/**
	 * Moves the datasource cursor one step back or forward. For example, at cursor 3 with
	 * previous=true it sets 2; if the index then reads 2, the page tagged 2 is found or created, a
	 * new page is put at index 0 only when 2 is below mLowestPosition, and setMarkUp reloads it
	 * after the cursor has moved.
	 */
	private boolean canFlip(boolean previous) {
		QueryResults qry = getQueryResults();
		final int prevCursorIndex = qry.getCursorIndex();
		final int newCursorIndex = (previous) ? prevCursorIndex - 1
				: prevCursorIndex + 1;
		qry.setCursorIndex(newCursorIndex);

		boolean success = false;
		// If the stored index did not change, no page is added or reloaded and false is returned.
		if (prevCursorIndex != qry.getCursorIndex()) {
			mCurrentPosition = newCursorIndex;
			// findViewWithTag also searches inside zoom wrappers, where the tag sits on the inner
			// WebView.
			WebView view = (WebView) flipper.findViewWithTag(mCurrentPosition);
			if (view == null) {
				view = getWebView(mContext);
				view.setTag(mCurrentPosition);
				if (previous) {
					if (mCurrentPosition < mLowestPosition) {
						mLowestPosition = mCurrentPosition;
						if (((HtmlBlock) block).enableZoom()) {
							flipper.addView(getLayoutWithZoom(view), 0);
						} else {
							flipper.addView(view, 0);
						}
					}
				} else {
					if (mCurrentPosition > mHighestPosition) {
						mHighestPosition = mCurrentPosition;
						if (((HtmlBlock) block).enableZoom()) {
							flipper.addView(getLayoutWithZoom(view),
									flipper.getChildCount());
						} else {
							// Appending at getChildCount keeps pages in ascending cursor order.
							flipper.addView(view, flipper.getChildCount());
						}
					}
				}	
			}
			setMarkUp(view);
			success = true;
		}
		return success;
	}

}
