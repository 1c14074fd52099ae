/*
 * Handles Twitter login and status posting through signpost OAuth, a user lookup and an optional
 * image upload through twitter4j. The OAuth consumer and provider, tokens, screen name, picture
 * URL and pending action are static, so they are shared by every instance, and each new instance
 * replaces the consumer and provider and resets the pending action. Login runs request token, then
 * the authorization dialog, then the verifier, access token and user lookup. Each step runs on a
 * worker thread and resumes on the UI thread through finishWithData or a runOnUiThread block. A
 * post joins that chain when no access token is held, then goes through optional URL shortening,
 * the post dialog, and either a status update or an image upload. Results are reported as the view
 * events "twitterLoginSuccess", "twitterLoginFailure", "twitterPostSuccess" and
 * "twitterPostFailure".
 */
package com.zallelix.goggbridge.managers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.controllers.blocks.BlockViewController;
import com.zallelix.goggbridge.models.other.scripts.ESPrivateData;
import com.zallelix.goggbridge.models.parsers.XmlDocument;
import com.zallelix.goggbridge.reporting.ReportingMgr;
import com.zallelix.goggbridge.twitter.TwitterAuthorizationDialog;
import com.zallelix.goggbridge.twitter.TwitterAuthorizationListener;
import com.zallelix.goggbridge.twitter.TwitterPostDialog;
import com.zallelix.goggbridge.twitter.TwitterPostDialogListener;
import com.zallelix.goggbridge.urlshorteners.URLShortener;
import com.zallelix.goggbridge.urlshorteners.URLShortenerDelegate;
import com.zallelix.goggbridge.util.URLRequest;
import com.zallelix.goggbridge.util.URLRequestDelegate;
import com.zallelix.goggbridge.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import twitter4j.auth.OAuthAuthorization;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;

/**
 * One instance serves as the listener for its own HTTP requests, the authorization dialog and the
 * post dialog, so all their callbacks land in the methods below.
 */
public class TwitterMgr implements URLRequestDelegate,TwitterAuthorizationListener,TwitterPostDialogListener {
	/**
	 * Passed to retrieveRequestToken as the OAuth callback, so the authorization dialog can return
	 * the verifier.
	 */
	public static final String CALLBACK_URL = "http://www.oauth-callback.example/oauth_callback";	
	private static final String REQUEST_TOKEN_URL = "https://api.twitter.com/oauth/request_token";
	private static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
	private static final String ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";	
	/**
	 * The XML replies from the lookup and update URLs are read with the XPaths
	 * /user/profile_image_url and /status/created_at in finishWithData.
	 */
	private static final String USERS_SHOW_URL = "https://api.twitter.com/1/users/show.xml";
	private static final String UPDATE_STATUS_URL = "https://api.twitter.com/1/statuses/update.xml";	
	private static final String TWITTER_LOGIN_FAILED_MSG = "Your Twitter account could not be accessed.";
	private static final String TWITTER_POST_FAILED_MSG = "Your Twitter status could not be updated.";
	private static final String URL_PATTERN = "http:s?//[^ ]*";	
	private static final String CLASS_TAG = TwitterMgr.class.getSimpleName();
	/**
	 * Written by startTwicPicUpload when the image comes from a block id; each such upload
	 * overwrites it.
	 */
	protected static final String TMP_TWITPIC_PATH = AppResource.getTempDir() + "twitpic.png";
	
    /**
     * At most one non-silent action is in flight; None means login or post may start.
     */
    private enum TwitterMgrAction {
    	None,
    	Login,
    	Post,
    }
    
	/**
	 * The consumer holds the request token after retrieveRequestToken and the access token after
	 * retrieveAccessToken; postToTwitter sets the access token on it again before signing.
	 */
	private static OAuthConsumer consumer;
	private static OAuthProvider provider;
	private static TwitterMgrAction mPendingAction;
	private static String mOauthRequestToken;
	private static String mOauthRequestSecret;
	private static String mOauthVerifier;
	/**
	 * Kept across failures by cleanup, so once set, a later post skips the whole login chain.
	 */
	private static String mOauthAccessToken;
	private static String mOauthAccessSecret;
	/**
	 * Filled from the "screen_name" parameter of the access-token reply and used to build the user
	 * lookup URL.
	 */
	public static String mScreenName;	
	/**
	 * Null until the user lookup replies; finishWithData also uses null here as its stage marker.
	 */
	public static String mPictureUrl;
			
	private TwitterAuthorizationDialog mAuthorizationView;
	private TwitterPostDialog mPostView;
	private AppViewControllerActivity mContext;
	private ProgressDialog mBusyDialog;
	/**
	 * Holds the text to post; it is rewritten when a URL is shortened or the dialog text is
	 * accepted, and cleared when a post finishes.
	 */
	private String mPendingStatusText;
	/**
	 * Empty or null means a text-only post; digits only mean an on-screen block id; anything else
	 * is a file path.
	 */
	private String mImageBlockPathOrId;
	private String mPendingReportingValue;
	private URLRequest mRequest;	
	private URLShortener mUrlShortener;	
	private URLShortenerDelegate mUrlShortenerDelegate;	
	private URLShortenerDelegate mSilentUrlShortenerDelegate;	
	    
	/**
	 * The consumer key and secret come from Util.getESPrivateString, so a new instance always
	 * starts with a consumer that holds no token.
	 */
	public TwitterMgr(AppViewControllerActivity context) {
		mContext = context;
		mPendingAction = TwitterMgrAction.None;
		consumer  = new CommonsHttpOAuthConsumer(Util.getESPrivateString(ESPrivateData.ESTwitterConsumerKey),
                Util.getESPrivateString(ESPrivateData.ESTwitterConsumerSecret));
		// The app's shared client: the platform's own org.apache.http.conn.ssl classes don't fit the
		// DefaultHttpClient that the provider would make.
		provider = new CommonsHttpOAuthProvider(REQUEST_TOKEN_URL, ACCESS_TOKEN_URL, AUTHORIZE_URL, HttpManager.getClient());
    }
	
	/**
	 * Silent posts bypass the pending-action guard, the dialogs and login; without an access token
	 * sendPost sends nothing. Non-silent posts mark Post as pending; without an access token they
	 * first run the login chain, which continues into the post after the user lookup.
	 */
	public void post(String imageBlockPathOrId, String statusText,String reportingValue,boolean silent,String urlShortenerType) {
		mImageBlockPathOrId = imageBlockPathOrId;
		mPendingReportingValue= reportingValue;
		mUrlShortener = URLShortener.getUrlShortenerWithType(urlShortenerType);
		if(silent){
			mPendingStatusText = statusText;
			// A true result means the shortener was started and its delegate will post; false
			// means there was nothing to shorten.
			if(!startUrlShortener(true)){
				postSilent(statusText);	
			}	
		}
		else{
			// A second non-silent request while one is pending is turned away at once with a
			// failure event, and the pending one keeps running.
			if (mPendingAction != TwitterMgrAction.None) {
				if (LogMgr.isLoggable(Log.INFO)) {
					LogMgr.info(CLASS_TAG, "action already pending " + mPendingAction);
				}
				AppResource.getInstance().handleViewEventUsingHandler("twitterPostFailure");
				return;
			}
			mPendingAction = TwitterMgrAction.Post;
			mPendingStatusText = statusText;
			if (mOauthAccessToken == null) {
				getRequestToken();
			} else if(!startUrlShortener(false)){
				showPostView();
			}	
		}
	}
	
	public void login() {
		if (mPendingAction != TwitterMgrAction.None) {
			if (LogMgr.isLoggable(Log.INFO)) {
				LogMgr.info(CLASS_TAG, "action already pending " + mPendingAction);
			}
			AppResource.getInstance().handleViewEventUsingHandler("twitterLoginFailure");
			return;
		}
		// With an access token already held, login succeeds without any network call.
		if (mOauthAccessToken == null) {
			mPendingAction = TwitterMgrAction.Login;
			getRequestToken();
		} else {
			AppResource.getInstance().handleViewEventUsingHandler("twitterLoginSuccess");
		}
	}
	
	/**
	 * Always hops to the UI thread because request callbacks may come from a worker thread; the
	 * alert is shown before finishWithFailure resets the action that picks its message.
	 */
	public void failedWithError(URLRequest req, String error) {
		LogMgr.error(CLASS_TAG, "request failed with error " + error);
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				if (mBusyDialog != null) {
					removeBusyDialog();
				}
				showFailureAlert();
				finishWithFailure();
			}
		});
	}
	
	public void finishWithData(URLRequest req, final StringBuilder data) {
		// Cleared before the UI hop, so the request is dropped even if the activity never runs the
		// block.
		mRequest = null;
		// All responses are handled on the UI thread
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				if (mBusyDialog != null) {
					removeBusyDialog();
				}
				// finishWithData tells its stage apart by which static is still null: no request
				// token and no access token means the request-token call just finished (request
				// tokens are only asked for while no access token is held), no picture URL means
				// the user lookup finished, anything else is a status update. Changing when these
				// fields are set or cleared changes how the next response is read.
				if (mOauthRequestToken == null && mOauthAccessToken == null) {
					String response = data.toString();
					// The token is read from the consumer, which retrieveRequestToken filled in
					// getRequestToken; the body of this reply is only logged when the token is
					// missing.
					mOauthRequestToken = consumer.getToken();
			        mOauthRequestSecret = consumer.getTokenSecret();
			        if (mOauthRequestToken != null && mOauthRequestSecret != null) {			        	
			        	showAuthorizationView();
			        } else {
						LogMgr.warn(CLASS_TAG, "request token failed with response " + response);
						showFailureAlert();
						finishWithFailure();			        	
			        }
				} else if (mPictureUrl == null) {
					String response = data.toString();
					XmlDocument doc = new XmlDocument(response);
					mPictureUrl = Util.blankIfNull(doc.getStringForXPath("/user/profile_image_url"));					
					// When the login chain was started by post, the lookup reply continues the
					// post; otherwise login is done.
					if(mPendingAction == TwitterMgrAction.Post){
						if(!startUrlShortener(false)){
							showPostView();
						}	
					}
					else {
						finishWithSuccess();
					}
				} else {
					String response = data.toString();
					XmlDocument doc = new XmlDocument(response);
					String created = doc.getStringForXPath("/status/created_at");
					// A reply counts as a successful update only when it carries a non-empty
					// created_at.
					if(!TextUtils.isEmpty(created)){
						finishWithSuccess();
					}
					else{
						LogMgr.warn(CLASS_TAG, String.format("post failed with response %s", response));
						showFailureAlert();
						finishWithFailure();
					}
				}
			}
		});
	}
	
	/**
	 * Does nothing; no request here is started to fetch a file.
	 */
	public void finishWithFile(String filename) {
	}
	
	/**
	 * A null error still ends the action with failure, only without the alert.
	 */
	public void didFailWithError(String error) {
		String message = error == null ? "" : error;
		LogMgr.warn(CLASS_TAG, String.format("authorization failed with error %s", message));
		removeAuthorizationView();
		if(error != null) {
			showFailureAlert();			
		}
		finishWithFailure();
	}
	
	/**
	 * Beyond cleanup, the access token, its secret and the picture URL are dropped, so the next
	 * login or post starts again from a request token.
	 */
	public void didCancelLogin() {
		cleanup();
		mPictureUrl = null;
		mOauthAccessToken = null;
		mOauthAccessSecret = null;
	}
	
	/**
	 * The dialog is hidden before the worker thread starts; getAccessToken reads the verifier from
	 * the static field.
	 */
	public void didFinishWithOauthVerifier(String verifier) {
		mOauthVerifier = verifier;
		removeAuthorizationView();
		getAccessToken();
	}

	/**
	 * Cancelling the post dialog counts as a failed post; cleanup keeps the access token, so a
	 * later post can skip login.
	 */
	public void didCancel() {
		removePostView();
		finishWithFailure();
	}
	
	/**
	 * The dialog text replaces the pending text. The busy dialog stays up until finishWithData,
	 * failedWithError or the upload result removes it.
	 */
	public void didFinishWithText(String text) {
		removePostView();
		mPendingStatusText = text;
		showBusyDialog();
		if(TextUtils.isEmpty(mImageBlockPathOrId)) {
			sendPost();
		} else {
			startTwicPicUpload(text);
		}
	}
	
	/**
	 * Runs on a worker thread because retrieveRequestToken does network I/O. After it succeeds, a
	 * second POST to the request-token URL goes through URLRequest, so its reply reaches
	 * finishWithData while both token fields are still null.
	 */
	private void getRequestToken() {
		new Thread() {
		    public void run() {
        		String authUrl = null;
	        	try {
	        		authUrl = provider.retrieveRequestToken(consumer,CALLBACK_URL);
	        	} catch (Exception e) {
        			LogMgr.warn(CLASS_TAG, "request token failed with " + e.getMessage());
					mContext.runOnUiThread(new Runnable() {
	        			public void run() {
	       					showFailureAlert();
	        	        	finishWithFailure();					
	        			}
					});
	        	}
	        	if (authUrl != null) {
        			HttpPost req = new HttpPost(REQUEST_TOKEN_URL);
        			// Turns off the "Expect: 100-continue" handshake, so HttpClient sends the body
        			// without waiting for an interim reply.
        			req.getParams().setBooleanParameter("http.protocol.expect-continue", false);
        			mRequest = new URLRequest(req);        			
        			mRequest.start(TwitterMgr.this);
	        	}
		    };
		}.start();        
	}
	
	/**
	 * Exchanges the verifier for the access token on a worker thread. It then starts the user
	 * lookup, for example ".../users/show.xml?screen_name=sample", whose reply reaches
	 * finishWithData with mPictureUrl still null.
	 */
	private void getAccessToken() {
		new Thread() {
		    public void run() {
	            try {
	            	provider.retrieveAccessToken(consumer, mOauthVerifier);
	            	mOauthAccessToken = consumer.getToken();
	            	mOauthAccessSecret = consumer.getTokenSecret();
					// getResponseParameters returns the extra parameters of the provider's last
					// reply, here the access-token reply.
					mScreenName = TwitterMgr.provider.getResponseParameters().getFirst("screen_name");
					String url = String.format("%s?screen_name=%s", USERS_SHOW_URL, TwitterMgr.mScreenName);
					mRequest = new URLRequest(url);					
					mRequest.start(TwitterMgr.this);					
				} catch (Exception e) {
					LogMgr.warn(CLASS_TAG, "access token failed with " + Log.getStackTraceString(e));
					mContext.runOnUiThread(new Runnable() {
	        			public void run() {
	       					showFailureAlert();
	        	        	finishWithFailure();					
	        			}
					});
				}
		    };
		}.start();
	}
	
	private void sendPost() {
		sendPost(mPendingStatusText,false);
	}

	private void postSilent(String statusText) {
		sendPost(statusText, true);
	}
	
	/**
	 * Without an access token nothing is sent and no finish callback follows.
	 */
	private void sendPost(String statusText,boolean isSilent) {
		if(mOauthAccessToken != null) {
    		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
    		// A 200-character text is cut to its first 139 characters.
    		if (statusText.length() > 140) {
    			statusText = statusText.substring(0, 139);
    		}
            // A user lookup that failed after the access token came leaves mPictureUrl null; it is
            // set so that finishWithData reads this reply as the status update, not as the lookup.
            if (!isSilent) {
            	// Silent posts leave mPictureUrl alone, since their requests start with no
            	// delegate.
            	mPictureUrl = Util.blankIfNull(mPictureUrl);
            }
            nvps.add(new BasicNameValuePair("status", statusText));
            postToTwitter(UPDATE_STATUS_URL, nvps,isSilent);    		
		}
	}
	
	/**
	 * A dialog is built only when none is held, so a held dialog keeps the URL it was built with;
	 * cleanup drops it.
	 */
	private void showAuthorizationView() {
		String url = String.format("%s?oauth_token=%s", AUTHORIZE_URL, mOauthRequestToken);
		if (mAuthorizationView == null) {
			mAuthorizationView = new TwitterAuthorizationDialog(mContext,url,this);
		}
		mAuthorizationView.show();
	}

	private void removeAuthorizationView() {
		if (mAuthorizationView != null) {
			mAuthorizationView.hide();
		}	
	}
	
	/**
	 * The image flag passed at creation comes from whether an image id or path is pending. The
	 * dialog is not shown while the activity is finishing, and the text is set only after show.
	 */
	private void showPostView() {
		if (mPostView == null) {
			mPostView = new TwitterPostDialog(mContext,this,!TextUtils.isEmpty(mImageBlockPathOrId));
		}		
		if (mContext != null && !mContext.isFinishing()) {
			mPostView.show();
			mPostView.setTwitterTitleText(mPendingStatusText);
			mPostView.showKeyboard();
		}
	}
	
	private void removePostView() {
		if (mPostView != null) {
			mPostView.dismiss();
		}		
	}
	
	/**
	 * The single progress dialog is reused and cannot be cancelled by the user; it is shown
	 * through the activity under a fixed id.
	 */
	private void showBusyDialog() {
		if(mBusyDialog == null){
			mBusyDialog = new ProgressDialog(mContext);
			mBusyDialog.setCancelable(false);
		}
		mBusyDialog.setMessage(" ... ");
		mContext.showDialog(61430,mBusyDialog);
	}
	
	private void removeBusyDialog() {
		if(mBusyDialog!= null){
			mBusyDialog.dismiss();
		}
	}
	
	/**
	 * Builds an "Error" alert whose only button cancels it.
	 */
	private AlertDialog getAlertBuilder(String msg){

		AlertDialog.Builder builder =  new AlertDialog.Builder(mContext)
		.setTitle("Error")
		.setMessage(msg)
		.setNegativeButton("Okay",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {									
					dialog.cancel();
				}});
		
		return builder.create();
	}
	
	/**
	 * Picks the message from the pending action, so every caller runs it before finishWithFailure
	 * resets that action to None.
	 */
	private void showFailureAlert() {
		if (mPendingAction == TwitterMgrAction.Post) {
			mContext.showDialog(61431,getAlertBuilder(TWITTER_POST_FAILED_MSG));
		} else {
			mContext.showDialog(61432,getAlertBuilder(TWITTER_LOGIN_FAILED_MSG));
		}
	}
	
	/**
	 * Shortens only the first URL in the pending text. A non-silent start shows the busy dialog
	 * that the delegate later removes. Both delegates are built once and reused.
	 */
	private boolean startUrlShortener(boolean isSilent){
		String url = null;
		boolean audit = false;
		
		if(mUrlShortener != null){
			Pattern pattern = Pattern.compile(URL_PATTERN);
			Matcher myMatcher  = pattern.matcher(mPendingStatusText);
			while (myMatcher.find())  {
				url = mPendingStatusText.substring(myMatcher.start(), myMatcher.end());
				break;
			}		
			if(!TextUtils.isEmpty(url)){
				audit = true;
				mUrlShortener.setUrl(url);

				URLShortenerDelegate urlShortenerDelegate;
				if(isSilent){
					if(mSilentUrlShortenerDelegate == null){
						mSilentUrlShortenerDelegate = new TwitterSilentURLShortenerDelegate();
					}
					urlShortenerDelegate = mSilentUrlShortenerDelegate;
				}
				else {
					showBusyDialog();
					if(mUrlShortenerDelegate == null){
						mUrlShortenerDelegate = new TwitterURLShortenerDelegate();
					}
					 urlShortenerDelegate = mUrlShortenerDelegate;
				}				

				mUrlShortener.start(urlShortenerDelegate);
			}
		}
		
		return audit;
	}
	
    /**
     * Runs on the UI thread. A post logs a Success share with the reporting value before clearing
     * it; a login only resets the action.
     */
    private void finishWithSuccess() {
    	if (mPendingAction == TwitterMgrAction.Post) {
    		if (LogMgr.isLoggable(Log.INFO)) {
    			LogMgr.info(CLASS_TAG, "post succeeded");
    		}
    		mPendingAction = TwitterMgrAction.None;
    		mPendingStatusText = null;
    		TrackingMgr.getInstance().logShare("twitter", mPendingReportingValue, ReportingMgr.ReportingLogResult.Success);
    		mPendingReportingValue = null;
			AppResource.getInstance().handleViewEventUsingHandler("twitterPostSuccess");
    	} else {
    		if (LogMgr.isLoggable(Log.INFO)) {
    			LogMgr.info(CLASS_TAG, "login succeeded");
    		}
    		mPendingAction = TwitterMgrAction.None;
			AppResource.getInstance().handleViewEventUsingHandler("twitterLoginSuccess");
    	}    	
    }

    /**
     * Calls cleanup first. A failed post logs no share and leaves mPendingReportingValue for the
     * next post to overwrite.
     */
    private void finishWithFailure() {
		cleanup();
    	if (mPendingAction == TwitterMgrAction.Post) {
    		if (LogMgr.isLoggable(Log.INFO)) {
    			LogMgr.info(CLASS_TAG, "post failed");
    		}
    		mPendingAction = TwitterMgrAction.None;
    		mPendingStatusText = null;
			AppResource.getInstance().handleViewEventUsingHandler("twitterPostFailure");
    	} else {
    		if (LogMgr.isLoggable(Log.INFO)) {
    			LogMgr.info(CLASS_TAG, "login failed");
    		}    		
    		mPendingAction = TwitterMgrAction.None;
			AppResource.getInstance().handleViewEventUsingHandler("twitterLoginFailure");
    	}    	
    }
    
    /**
     * Drops the request-token state and both dialogs, so the next show builds fresh dialogs; the
     * access token and secret are kept.
     */
    private void cleanup() {
		mRequest = null;
		mOauthRequestToken = null;
		mOauthRequestSecret = null;
		mOauthVerifier = null;
		mAuthorizationView = null;
		mPostView = null;
    }
	
	/**
	 * Reads the reporting value before the thread starts. A silent post logs a Requested share and
	 * starts the request with no delegate; a normal post's reply reaches finishWithData.
	 * Exceptions are only logged here.
	 */
	private void postToTwitter(final String url, final List<NameValuePair> nvps,final boolean isSilent) {
		final String reportingValue = mPendingReportingValue;
        new Thread() {
		    public void run() {
		    	try {
	        		HttpPost req = new HttpPost(url);
	        		if (nvps != null) {
	        			req.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
	        		}
	        		req.getParams().setBooleanParameter("http.protocol.expect-continue", false);
	        		// The shared consumer may still hold the request token from login, so the
	        		// access token is set on it before each signature.
	        		TwitterMgr.consumer.setTokenWithSecret(mOauthAccessToken, mOauthAccessSecret);
	        		TwitterMgr.consumer.sign(req);
		            mRequest = new URLRequest(req);		        			
	    			if(isSilent){
	    				TrackingMgr.getInstance().logShare("twitter", reportingValue, ReportingMgr.ReportingLogResult.Requested);
		    	        mRequest.start(null);
					}
	    			else {
	    		        mRequest.start(TwitterMgr.this);
	    			}		
		    	} catch (IOException e) {
		    		LogMgr.error(CLASS_TAG, "IOException",e);
		    	} catch (OAuthMessageSignerException e){
		    		LogMgr.error(CLASS_TAG, "AndroidOAuth: OAuthMessageSignerException: " + e.getMessage());
		    	} catch (OAuthExpectationFailedException e){
		    		LogMgr.error(CLASS_TAG, "AndroidOAuth: OAuthExpectationFailedException: " + e.getMessage());
		    	} catch (OAuthCommunicationException e){
		    		LogMgr.error(CLASS_TAG, "AndroidOAuth: OAuthCommunicationException: " + e.getMessage());
		    	}        		
		    };
	    }.start();	
		// This runs on the calling thread right after the thread starts; the silent branch logs the
		// value read before the thread started.
		if (isSilent) {
			mPendingReportingValue = null;
		}
	}
	
	/**
	 * Returns true once an upload thread is started. A missing block, a missing file or a failed
	 * upload falls back to a text-only sendPost; any other exception ends the post with failure.
	 */
	private boolean startTwicPicUpload(final String msg){
		boolean audit = false;
		if (!TextUtils.isEmpty(mImageBlockPathOrId)) {
			audit = true;
			new Thread() {
			    public void run() {
			    	try {
			    		File file;
		    			// A numeric id refers to an image block on screen
		    			if(TextUtils.isDigitsOnly(mImageBlockPathOrId)){
		    				BlockViewController controller = mContext.getControllerForBlock(mImageBlockPathOrId);
		    				if(controller == null){
		    					mContext.runOnUiThread(new Runnable() {
		    						public void run() {
		    							sendPost();
		    						}
		    					});		    					
		    					return;
		    				}
		    				Bitmap bitmap = controller.getCurrentImage();
		    				file = new File(TMP_TWITPIC_PATH);
		    				FileOutputStream fOut = new FileOutputStream(file);
		    				// PNG is lossless, so the quality argument has no effect.
		    				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		    				fOut.flush();
		    				fOut.close();	    					
		    			}
		    			// Otherwise, it's a file path
		    			else {
		    				file = new File(mImageBlockPathOrId);		
		    			}
		    			
		    			// Couldn't locate the image
		    			if(!file.exists()){
			    			mContext.runOnUiThread(new Runnable() {
	    						public void run() {
	    							sendPost();
	    						}
	    					});
		    			}
		    			else {
							// twitter4j is given the same consumer key, consumer secret and access
							// token as the signpost consumer, plus a media provider key from the
							// private data.
							Configuration conf = new ConfigurationBuilder()
								.setOAuthConsumerKey(consumer.getConsumerKey())
								.setOAuthConsumerSecret(consumer.getConsumerSecret())
								.setOAuthAccessToken(mOauthAccessToken)
								.setOAuthAccessTokenSecret(mOauthAccessSecret)
							  .setMediaProviderAPIKey(Util.getESPrivateString(ESPrivateData.ESTwitpicApiKey))
							  .build();
				            OAuthAuthorization auth = new OAuthAuthorization(conf);
				            ImageUploadFactory factory = new ImageUploadFactory(conf);
				            ImageUpload upload = factory.getInstance(auth);
				            try {
								// On success the message travels with the upload, so no separate
								// status update is sent.
								upload.upload(file,msg);							
								mContext.runOnUiThread(new Runnable() {
		   							public void run() {
		   								if(mBusyDialog!= null){
		   									mBusyDialog.dismiss();
		   								}
		   								finishWithSuccess();
		       			        	}
		  						}); 								
							} 
				            catch (Exception e) {				            	
								LogMgr.error(CLASS_TAG, "Failed to send twitpic img", e);
								mContext.runOnUiThread(new Runnable() {
	    							public void run() {
	    								sendPost();
	    		    				}
	    						});
							}
		    			}
		    		} catch (Exception e) {
		    			// Other errors, such as a failed write of the temp file, end the post with
		    			// failure.
		    			LogMgr.error(CLASS_TAG, e);
		    			mContext.runOnUiThread(new Runnable() {
		    				public void run() {
		    					removeBusyDialog();
		    					showFailureAlert();
		    					finishWithFailure();
		    				}
		    			});
		    		}
			    }
		    }.start();
		 }	
		return audit;
	}

	/**
	 * Used for silent posts; its methods post the text whether or not shortening worked.
	 */
	protected class TwitterSilentURLShortenerDelegate implements URLShortenerDelegate {			
		public void finishWithResult(String response){
			mPendingStatusText = mPendingStatusText.replace(mUrlShortener.getUrl(), response);
			mUrlShortener = null;
			postSilent(mPendingStatusText);
		}	

		public void failedWithError(final String error){
			mContext.runOnUiThread(new Runnable() {
    			public void run() {
    				mUrlShortener = null;
        			LogMgr.error(CLASS_TAG, String.format("url shortener failed with error %s", error));
        			postSilent(mPendingStatusText);
        		}
			});	
		}
	}
	
	/**
	 * Used for non-silent posts. Both results remove the busy dialog on the UI thread and open the
	 * post dialog, with the short URL on success and the original text on failure.
	 */
	protected class TwitterURLShortenerDelegate implements URLShortenerDelegate {			
		public void finishWithResult(final String response){
			mContext.runOnUiThread(new Runnable() {
    			public void run() {
    				removeBusyDialog();
	    			// Every copy of the matched URL in the text is replaced with the shortened one
	    			// before the dialog shows it.
	    			mPendingStatusText = mPendingStatusText.replace(mUrlShortener.getUrl(), response);
		    		mUrlShortener = null;
		    		showPostView();
        		}
			});	
		}	

		public void failedWithError(final String error){
			mContext.runOnUiThread(new Runnable() {
    			public void run() {
    				removeBusyDialog();
	    			mUrlShortener = null;
	    			LogMgr.error(CLASS_TAG, String.format("url shortener failed with error %s", error));
		    		showPostView();
        		}
			});		
		}
	}
		
}
