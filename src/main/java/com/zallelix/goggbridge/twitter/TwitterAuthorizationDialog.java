package com.zallelix.goggbridge.twitter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zallelix.goggbridge.managers.TwitterMgr;

/**
 * Sign-in dialog: a WebView on the authorization URL that catches the redirect to
 * TwitterMgr.CALLBACK_URL and hands the verifier, or the error, to the listener.
 */
public class TwitterAuthorizationDialog extends Dialog {
	private final TwitterAuthorizationListener mListener;
	/**
	 * Set by the first outcome, so a callback seen twice, an error or a cancel only ends the login
	 * once.
	 */
	private boolean mFinished;

	public TwitterAuthorizationDialog(Context context, String url, TwitterAuthorizationListener listener) {
		super(context);
		mListener = listener;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the callback URL.
				return handleCallback(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (handleCallback(url)) {
					// Catches the callback when a load starts without passing
					// shouldOverrideUrlLoading; stopping keeps the page from loading.
					view.stopLoading();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (!mFinished) {
					mFinished = true;
					mListener.didFailWithError(description);
				}
			}
		});
		// Closing the dialog ends the login with a null error, so no alert is shown.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (!mFinished) {
					mFinished = true;
					mListener.didFailWithError(null);
				}
			}
		});
		setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.loadUrl(url);
	}

	/**
	 * The callback URL carries oauth_verifier when the user allowed access; without it the user
	 * refused, which also drops the stored login.
	 */
	private boolean handleCallback(String url) {
		// A prefix match, so the callback's query string is allowed.
		if (url == null || !url.startsWith(TwitterMgr.CALLBACK_URL)) {
			return false;
		}
		if (!mFinished) {
			mFinished = true;
			String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
			// On refusal the listener gets didFailWithError(null) first, then didCancelLogin.
			if (TextUtils.isEmpty(verifier)) {
				mListener.didFailWithError(null);
				mListener.didCancelLogin();
			} else {
				mListener.didFinishWithOauthVerifier(verifier);
			}
		}
		return true;
	}
}
