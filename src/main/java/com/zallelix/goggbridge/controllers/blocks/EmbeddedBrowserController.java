/*
 * Shows an embedded-browser block's HTML markup in a WebView and turns taps on specially prefixed
 * links into app actions. getViewLayout keeps the activity and builds the WebView with JavaScript,
 * zoom, a transparent background and the two clients below. refreshView needs that WebView and
 * loads the block's markup into it. The WebViewClient intercepts link loads: "script:" links run
 * the scripts for a derived custom event name, and "event" links go to the block's handleEvent.
 * Query-string pairs on either kind are first copied into the DictMgr dictionary, and other links
 * load normally.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.EmbeddedBrowserBlock;
import com.zallelix.goggbridge.models.other.EventHandler;
import com.zallelix.goggbridge.models.other.scripts.ESEventScripts;
import com.zallelix.goggbridge.models.other.scripts.Script;
import com.zallelix.goggbridge.util.HtmlUtil;
import com.zallelix.goggbridge.util.Util;

import java.util.ArrayList;
import java.util.Map;

public class EmbeddedBrowserController extends BlockViewController
{
	private static final String CLASS_TAG = EmbeddedBrowserController.class.getSimpleName();
	private static final String SCRIPT = "script:";
	private static final String EVENT = "event";
	private static final String CUSTOM = "custom";
	
	/**
	 * Forwards each JavaScript console message from the page to LogMgr at INFO level with its line
	 * number; nothing is formatted when INFO is not loggable.
	 */
	private WebChromeClient chromeClient = new WebChromeClient()
	{
		@Override
		public void onConsoleMessage(String aMessage, int aLineNumber, String aCurrentPage)
		{
			if (LogMgr.isLoggable(Log.INFO))
				LogMgr.info(CLASS_TAG, String.format("[Line: %d] Msg: %s", aLineNumber, aMessage));
		}
	};
	
	private WebViewClient webViewClient = new WebViewClient()
	{
		public boolean multiTouchZoom = true;
		public boolean buttonsZoom = false;
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView aView, String url)
		{
			// Returning true tells the WebView the link was handled, so it does not navigate; this
			// covers a finishing or missing activity and a bare "script:" with nothing after it.
			boolean retval = true;
			// If the override call was made after the context has finished
			// swallow it
			if (mContext == null || mContext.isFinishing())
			{
				// Nothing to do
			}
			else
			{
				if (url.startsWith(SCRIPT))
				{
					int indexOf = SCRIPT.length();
					if (url.length() > indexOf)
					{
						// eg. script:runHelloWorld1
						// The first letter after the prefix is upper-cased and
						// the rest lower-cased
						String scriptName = url;
						Map<String, String> queryStrings;
						int qmarkIndex = scriptName.indexOf("?");
						if (qmarkIndex > 0)
						{
							// The query pairs are written to DictMgr before the scripts run, so
							// they are already set when the scripts execute.
							queryStrings = Util.getMapWithQueryString(scriptName.substring(qmarkIndex + 1, scriptName.length()));

							for (String key : queryStrings.keySet())
							{
								DictMgr.getInstance().setDictValue(key, queryStrings.get(key));
							}
							scriptName = scriptName.substring(0, qmarkIndex);
						}
						// Worked example: "script:runHelloWorld1?a=1" stores a=1, leaves
						// "script:runHelloWorld1", then builds "custom" + "R" + "unhelloworld1" =
						// "customRunhelloworld1", the event whose scripts are run.
						StringBuilder eventName = new StringBuilder(CUSTOM);
						eventName.append(scriptName.substring(indexOf, indexOf + 1).toUpperCase());
						eventName.append(scriptName.substring(indexOf + 1, scriptName.length()).toLowerCase());
						
						// Lookup or run failures are only logged, and the link still counts as
						// handled.
						try
						{
							ArrayList<Script> scripts = ESEventScripts.getEventScript(eventName.toString());
							
							if (scripts != null)
								EventHandler.runScripts(mContext, scripts, aView);
							else
								LogMgr.error(CLASS_TAG, "CUSTOM SCRIPT DOES NOT EXIST: " + eventName.toString());
						}
						catch (Exception e)
						{
							LogMgr.error(CLASS_TAG, "CUSTOM SCRIPT ERROR: " + e.getLocalizedMessage());
						}
					}
				}
				// If the click did not involve a script
				else
				{
					// EVENT has no colon, so the name passed to handleEvent starts one character
					// after "event": "event:tap?x=1" stores x, then passes "tap" with the WebView.
					// A URL that is exactly "event", or any other URL, returns false and the
					// WebView loads it itself.
					if (url.startsWith(EVENT))
					{
						int indexOf = EVENT.length();
						if (url.length() > indexOf)
						{							
							// eg. event:runHelloWorld1
							String scriptName = url;
							Map<String, String> queryStrings;
							int qmarkIndex = scriptName.indexOf("?");
							if (qmarkIndex > 0)
							{
								queryStrings = Util.getMapWithQueryString(scriptName.substring(qmarkIndex + 1, scriptName.length()));

								for (String key : queryStrings.keySet())
								{
									DictMgr.getInstance().setDictValue(key, queryStrings.get(key));
								}
								scriptName = scriptName.substring(0, qmarkIndex);
							}
							StringBuilder eventName = new StringBuilder(CUSTOM);
							eventName.append(scriptName.substring(indexOf, indexOf + 1).toUpperCase());
							eventName.append(scriptName.substring(indexOf + 1, scriptName.length()).toLowerCase());
							
							Block block = getBlock();
							block.handleEvent(mContext,
											  scriptName.substring((EVENT).length()+1),
											  aView);
						}
						else
							retval = false;
					}
					else
						retval = false;
				}
			}
			return retval;
		}

	};
	

	/**
	 * Set by getViewLayout; while it is null or finishing, link clicks are swallowed.
	 */
	private AppViewControllerActivity mContext;
	
	private WebView mWebView;
	
	public EmbeddedBrowserController(Block aBlock)
	{
		super(aBlock);
	}
	
	@Override
	public View getViewLayout(AppViewControllerActivity aContext)
	{
		// mContext must be set before getWebView, because the Iris key listener reads it.
		mContext = aContext;
		
		mWebView = getWebView(aContext);
		mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		return mWebView;
	}
	
	@Override
	public void refreshView()
	{
		if (LogMgr.isLoggable(Log.INFO))
		{
			EmbeddedBrowserBlock blk = (EmbeddedBrowserBlock)block;
			LogMgr.info(CLASS_TAG, String.format("Markup: %s", HtmlUtil.forHTML(blk.getMarkUp())));
		}
		
		// Load some blank data to stop the previous one from showing
		// while the new one loads
		mWebView.loadDataWithBaseURL(null, "", null, "UTF-8", "about:blank");
		// The asset folder as base URL lets relative references in the markup resolve to the app's
		// asset files; block must be an EmbeddedBrowserBlock for the cast.
		mWebView.loadDataWithBaseURL("file:///android_asset/", 
				 ((EmbeddedBrowserBlock)block).getMarkUp(), 
				 null, 
				 "utf-8", 
				 "about:blank");
	}
	
	@SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	@SuppressWarnings("deprecation")
	private WebView getWebView(AppViewControllerActivity aContext)
	{
		WebView webView = new WebView(aContext);
		Util.setLayerTypeSoftware(webView);
		
		// Wide viewport plus overview mode lay the page out at its own viewport width and zoom out
		// to fit the view.
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		
		// A transparent background lets whatever is behind the WebView show through the page.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        
        webView.getSettings().setPluginsEnabled(true);
		
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(chromeClient);
		
		if (AppResource.getInstance().getApp().isIris())
		{
			// On Iris apps each key event goes to the activity, whose return value decides whether
			// the key is consumed.
			webView.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View aV, int aKeyCode, KeyEvent aEvent)
				{
					return mContext.handleIrisKeyPadPush(aEvent);
				}
			});
		}
        
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		
		return webView;
	}
	
	// Wraps the web view in a frame with its (hidden) zoom controls
	@SuppressWarnings("deprecation")
	protected ViewGroup getLayoutWithZoom(WebView aWebView)
	{
		// Uses mContext, so getViewLayout must have run first; the controls are also given a 0x0
		// size.
		FrameLayout layout = new FrameLayout(mContext);
		layout.addView(aWebView);
		
		View zoom = aWebView.getZoomControls();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
		layout.addView(zoom, params);
		zoom.setVisibility(View.GONE);
		
		return layout;
	}
}
