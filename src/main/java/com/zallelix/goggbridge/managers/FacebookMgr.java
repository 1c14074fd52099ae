/*
 * Drives one Facebook action at a time (login, a story posted through a dialog, or a photo upload)
 * through the SDK's single Facebook object, held in a process-wide instance. Each public entry
 * records the action in mPendingAction, then authorizes, fetches the user's name and picture on a
 * background thread, or goes straight to the dialog or upload. requestUserInfo then resumes
 * whichever action is pending. Listener callbacks end in finishWithSuccess or finishWithFailure,
 * which reset the action to None, drop the pending story or upload and raise a view event through
 * AppResource. Silent posts skip the pending state entirely and post to me/feed on their own
 * thread.
 */
package com.zallelix.goggbridge.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.models.other.scripts.ESPrivateData;
import com.zallelix.goggbridge.reporting.ReportingMgr.ReportingLogResult;
import com.zallelix.goggbridge.util.Util;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Holds one shared instance whose pending fields link the public entry points to the asynchronous
 * SDK callbacks, so a new action is accepted only after the previous one has reached a finish
 * method.
 */
public class FacebookMgr
{
	private static FacebookMgr mInstance;
	/**
	 * The action now in flight; None means a new action may start, and the finish methods switch
	 * on this value.
	 */
	private FacebookMgrAction mPendingAction;
	/**
	 * Set only for a Publish action and cleared by the finish methods; the stream dialog listener
	 * reads its reporting value.
	 */
	private FacebookStory mPendingStory;
	/**
	 * Set only for an Upload action; its bitmap is recycled and the reference cleared when the
	 * upload finishes.
	 */
	private FacebookUpload mPendingUpload;
	
	private Facebook mFacebook;
	/**
	 * Set by requestUserInfo after a successful "me" request; a non-null value plus a valid
	 * session lets an action skip authorization.
	 */
	private String mUserName;
	/**
	 * Set by requestUserInfo after mUserName; when it is still null, the user info is fetched
	 * again before the action proceeds.
	 */
	private String mUserPictureUrl;
	
	public static final int REQUEST_CODE_FB_STORY_POST = 888;
	private static final String CLASS_TAG = FacebookMgr.class.getSimpleName();
	/**
	 * Dialog id used both to show the upload progress dialog and to remove it from the upload
	 * listener.
	 */
	public static final int UPLOAD_IMAGE_LOADING_ID = 78905213;
	private static final String FIELDS_VALUES = "name,picture";
	private static final String FIELDS = "fields";
	private static final String NAME = "name";
	private static final String PICTURE = "picture";
	
	/**
	 * Permissions requested on every authorize call made by login, publish and upload.
	 */
	private static final String[] PERMISSIONS = { "publish_stream", "read_stream", "offline_access" };
	
	private enum FacebookMgrAction
	{
		None,
		Login,
		Publish,
		Upload
	}
	
	/**
	 * Returns null, after showing a warning dialog on the given activity, when no app id is
	 * configured; callers must handle that null. Otherwise it creates the instance on first use
	 * and returns it.
	 */
	public static FacebookMgr getInstance(Activity context)
	{
		FacebookMgr result = null;
		String fbAppId = Util.getESPrivateString(ESPrivateData.ESFacebookAppId);
		
		if(fbAppId == null)
		{
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
			alertBuilder.setTitle("Warning");
			alertBuilder.setMessage("A Facebook Applicaton ID must be specified");
			alertBuilder.create().show();
		}
		else
		{
			if(mInstance == null)
				mInstance = new FacebookMgr();
			
			// Rewired on every call so that the activity now in front forwards its activity
			// results to the SDK object during authorization.
			if(context instanceof AppViewControllerActivity)
				((AppViewControllerActivity) context).setOnActivityResult(mInstance.mFacebook);
			
			result = mInstance;
		}
		
		return result;
	}
	
	private FacebookMgr()
	{
		mPendingAction = FacebookMgrAction.None;
		mFacebook = new Facebook(Util.getESPrivateString(ESPrivateData.ESFacebookAppId));
	}
	
	/**
	 * A silent request is posted directly and never touches mPendingAction. Otherwise the story is
	 * stored, and the dialog opens now, after a user-info fetch, or after login.
	 */
	public void publishStoryWithPrompt(Activity context, String prompt, String linkText, String linkUrl, String imageUrl, String imageLinkUrl, String description, boolean isSilent, String reportingValue)
	{
		if(isSilent)
			publishSilentStoryWithPrompt(prompt, linkText, linkUrl, imageUrl, imageLinkUrl, description, reportingValue);
		else
		{		
			// Only one action may run at a time; a second request raises a failure event and
			// leaves the pending action untouched.
			if(mPendingAction != FacebookMgrAction.None)
			{
				if(LogMgr.isLoggable(Log.INFO))
					LogMgr.info(CLASS_TAG, "action already pending "+mPendingAction);
					
					AppResource.getInstance().handleViewEventUsingHandler("facebookStatusUpdateFailure");
			}
			else
			{
				mPendingAction = FacebookMgrAction.Publish;
				
				mPendingStory = new FacebookStory();
				mPendingStory.mPrompt = prompt;
				mPendingStory.mLinkText = linkText;
				mPendingStory.mLinkUrl = linkUrl;
				mPendingStory.mImageUrl = imageUrl;
				mPendingStory.mImageLinkUrl = imageLinkUrl;
				mPendingStory.mDescription = description;
				mPendingStory.mReportingValue = reportingValue;
				
				// Authorize when there is no cached name or the session has expired;
				// LoginDialogListener then fetches user info, which opens the dialog.
				if(mUserName != null && mFacebook.isSessionValid())
				{
					if(mUserPictureUrl == null)
						requestUserInfo(context);
					else
						showPublishDialog(context);
				}
				else
					mFacebook.authorize(context, PERMISSIONS, new LoginDialogListener(context));
			}
		}
	}
	
	/**
	 * Same flow as publishing, but it ends in the private uploadImage; a rejected request reports
	 * facebookLoginFailure.
	 */
	public void uploadImage(Activity context, Bitmap bitmap, String caption, String reportingValue)
	{		
		if(mPendingAction != FacebookMgrAction.None)
		{
			if(LogMgr.isLoggable(Log.INFO))
				LogMgr.info(CLASS_TAG, "action already pending "+mPendingAction);
				
				AppResource.getInstance().handleViewEventUsingHandler("facebookLoginFailure");
		}
		else
		{
			mPendingAction = FacebookMgrAction.Upload;
			mPendingUpload = new FacebookUpload();
			mPendingUpload.caption = caption;
			mPendingUpload.bitmap = bitmap;
			mPendingUpload.reportingValue = reportingValue;
			
			if(mUserName != null && mFacebook.isSessionValid())
			{
				if(mUserPictureUrl == null)
					requestUserInfo(context);
				else
					uploadImage(context);
			}
			else
				mFacebook.authorize(context, PERMISSIONS, new LoginDialogListener(context));
		}
	}
	
	public void login(Activity context)
	{
		if(mPendingAction != FacebookMgrAction.None)
		{
			if(LogMgr.isLoggable(Log.INFO))
				LogMgr.info(CLASS_TAG, "action already pending "+mPendingAction);
				
				AppResource.getInstance().handleViewEventUsingHandler("facebookLoginFailure");
		}
		else
		{
			// Already logged in with cached info: success is raised immediately and no pending
			// action is recorded.
			if(mUserName != null && mFacebook.isSessionValid())
				AppResource.getInstance().handleViewEventUsingHandler("facebookLoginSuccess");
			else
			{
				mPendingAction = FacebookMgrAction.Login;
				mFacebook.authorize(context, PERMISSIONS, new LoginDialogListener(context));
			}
		}
	}
	
	public void logout(final Activity context)
	{
		if (null != mFacebook)
		{
			// The SDK logout call runs off the UI thread; any exception is only logged, and no
			// view event is raised.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						mFacebook.logout(context);
					}
					catch (Exception e)
					{
						LogMgr.warn(CLASS_TAG, e);
					}
				}
			}).start();
		}
	}
	
	
	/**
	 * Fire-and-forget post to me/feed. Without a valid session it only logs, and no view event is
	 * raised in either case.
	 */
	public void publishSilentStoryWithPrompt(final String prompt, final String linkText, final String linkUrl, final String imageUrl, final String imageLinkUrl, final String description, String reportingValue)
	{		
		if(!mFacebook.isSessionValid())
		{
			if(LogMgr.isLoggable(Log.INFO))
				LogMgr.info(CLASS_TAG, "Facebook Silent not valid session/logged in yet");
		}
		else
		{
			new Thread()
			{
				@Override
				public void run()
				{		
					FacebookStory story = new FacebookStory();
					story.mPrompt = prompt;
					story.mLinkText = linkText;
					story.mLinkUrl = linkUrl;
					story.mImageUrl = imageUrl;
					story.mImageLinkUrl = imageLinkUrl;
					story.mDescription = description;
					
					try
					{
						if(LogMgr.isLoggable(Log.INFO))
							LogMgr.info(CLASS_TAG, "Facebook Silent Post");
				  		
				  		mFacebook.request("me/feed", story.getGraphAPIBundle(), "POST");

					} catch (Exception e)
					{
						LogMgr.warn(CLASS_TAG, e);
					}
					
				}
			}.start();
			
			// Tracked as Requested as soon as the thread starts; the post's outcome is never
			// tracked.
			TrackingMgr.getInstance().logShare("facebook", reportingValue, ReportingLogResult.Requested);
		}
	}
	
	public String getUserName()
	{
		return(mUserName);
	}
	
	public String getUserPictureUrl()
	{
		return(mUserPictureUrl);
	}
	
	/**
	 * Requests "me" with fields=name,picture on a background thread, so both cached fields are
	 * written off the UI thread. Any failure, such as a network error or a missing key in the
	 * JSON, ends the pending action as a failure.
	 */
	private void requestUserInfo(final Activity context)
	{		
		new Thread()
		{
			@Override
			public void run()
			{		
				try
				{					
					Bundle bundle = new Bundle();
					bundle.putString(FIELDS, FIELDS_VALUES);
					
					JSONObject jsonObject = new JSONObject(mFacebook.request("me", bundle));
					mUserName = jsonObject.getString(NAME);
					mUserPictureUrl = jsonObject.getString(PICTURE);
					
					if(LogMgr.isLoggable(Log.INFO))
						LogMgr.info(CLASS_TAG, String.format("got username %s picture %s", mUserName, mUserPictureUrl));
					
					// Resumes on the UI thread: Publish opens the dialog, Upload sends the photo,
					// and any other action (Login) finishes as a success.
					context.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if(mPendingAction == FacebookMgrAction.Publish)
								showPublishDialog(context);
							else if(mPendingAction == FacebookMgrAction.Upload)
								uploadImage(context);
							else
								finishWithSuccess();
						}
					});
				}
				catch(Exception e)
				{
					LogMgr.warn(CLASS_TAG, e);
					
					context.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							finishWithFailure();
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Posts through the legacy photos.upload method with the image as JPEG bytes at quality 100. A
	 * null bitmap posts nothing and ends the upload as a failure.
	 */
	private void uploadImage(final Activity context)
	{
		Bundle bundle = new Bundle();
		bundle.putString("method", "photos.upload");
		
		if(!TextUtils.isEmpty(mPendingUpload.caption))
			bundle.putString("caption", mPendingUpload.caption);
		
		Bitmap bitmap = mPendingUpload.bitmap;
		
		if(bitmap == null)
			finishWithFailure();
		else
		{
			// Shown under UPLOAD_IMAGE_LOADING_ID so that UploadImageListener can remove it once
			// the request ends.
			ProgressDialog dialog = new ProgressDialog(context);
			dialog.setMessage("Uploading Image...");
			Util.showDialog(context, UPLOAD_IMAGE_LOADING_ID, dialog);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(CompressFormat.JPEG, 100, baos);
			byte[] data = baos.toByteArray();
			bundle.putByteArray("picture", data);
			// The bitmap is recycled once its JPEG bytes are copied into the bundle; the finish
			// methods recycle the same bitmap again.
			bitmap.recycle();
					
			try
			{
				if(LogMgr.isLoggable(Log.INFO))
					LogMgr.info(CLASS_TAG, "Facebook Upload Image Post");
		  		
		  		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		  		// With a null graph path, the request is driven by the method entry in the bundle;
		  		// the result arrives on UploadImageListener off the UI thread.
		  		mAsyncRunner.request(null, bundle, "POST", new UploadImageListener(context), null);
			}
			catch (Exception e)
			{
				LogMgr.warn(CLASS_TAG, e);
			}
		}		
	}
	
	/**
	 * Opens the stream.publish dialog with the prompt as the message and the JSON attachment;
	 * StreamDialogListener reports the result.
	 */
	private void showPublishDialog(Activity context)
	{
		Bundle bundle = new Bundle();
		bundle.putString("message", mPendingStory.mPrompt);
		bundle.putString("attachment", mPendingStory.getAttachment());
		mFacebook.dialog(context, "stream.publish", bundle, new StreamDialogListener());
	}
	
	/**
	 * Each branch resets mPendingAction to None so the next request is accepted. Any action other
	 * than Publish or Upload is reported as a login success.
	 */
	private void finishWithSuccess()
	{
		if(mPendingAction == FacebookMgrAction.Publish)
		{
			if(LogMgr.isLoggable(Log.INFO))
			{
				LogMgr.info(CLASS_TAG, "Publish Succeeded");
			}
			
			mPendingAction = FacebookMgrAction.None;
			mPendingStory = null;
			AppResource.getInstance().handleViewEventUsingHandler("facebookStatusUpdateSuccess");
		}
		else if(mPendingAction == FacebookMgrAction.Upload)
		{
			if(LogMgr.isLoggable(Log.INFO))
			{
				LogMgr.info(CLASS_TAG, "Image Upload Succeeded");
			}
			
			mPendingAction = FacebookMgrAction.None;

			// The bitmap is read before mPendingUpload is nulled so that it can still be recycled
			// afterwards.
			Bitmap bitmap = mPendingUpload.bitmap;
			mPendingUpload = null;
			if (bitmap != null)
			{
				bitmap.recycle();
			}
			AppResource.getInstance().handleViewEventUsingHandler("facebookStatusUpdateSuccess");
		}
		else
		{
			if(LogMgr.isLoggable(Log.INFO))
			{
				LogMgr.info(CLASS_TAG, "Login Succeeded");
			}
			
			mPendingAction = FacebookMgrAction.None;
			AppResource.getInstance().handleViewEventUsingHandler("facebookLoginSuccess");
		}
	}
	
	/**
	 * Mirrors finishWithSuccess with failure events; a None action, for example after a login
	 * cancel, is reported as a login failure.
	 */
	private void finishWithFailure()
	{
		if(mPendingAction == FacebookMgrAction.Publish)
		{
			if(LogMgr.isLoggable(Log.INFO))
				LogMgr.info(CLASS_TAG, "Publish Failed");
			
			mPendingAction = FacebookMgrAction.None;
			mPendingStory = null;
			AppResource.getInstance().handleViewEventUsingHandler("facebookStatusUpdateFailure");
		}
		else if(mPendingAction == FacebookMgrAction.Upload)
		{
			if(LogMgr.isLoggable(Log.INFO))
				LogMgr.info(CLASS_TAG, "Image Upload Failed");
			
			mPendingAction = FacebookMgrAction.None;

			Bitmap bitmap = mPendingUpload.bitmap;
			mPendingUpload = null;
			if (bitmap != null)
			{
				bitmap.recycle();
			}
			AppResource.getInstance().handleViewEventUsingHandler("facebookStatusUpdateFailure");
		}
		else
		{
			if(LogMgr.isLoggable(Log.INFO))
				LogMgr.info(CLASS_TAG, "Login Failed");
			
			mPendingAction = FacebookMgrAction.None;
			AppResource.getInstance().handleViewEventUsingHandler("facebookLoginFailure");
		}
	}
	
	/**
	 * Receives the asynchronous upload result. Each callback tracks the share, removes the
	 * progress dialog and then finishes the action.
	 */
	private final class UploadImageListener implements AsyncFacebookRunner.RequestListener
	{
		private Activity context;
		
		public UploadImageListener(Activity context)
		{
			this.context = context;
		}
		
		private void removeDialog()
		{
			// Skips removal when the activity is already finishing; the removal itself is posted
			// to the UI thread because callbacks arrive on the runner's thread.
			if(context != null && !context.isFinishing())
			{
				context.runOnUiThread(new Runnable(){
					@Override
					public void run()
					{
						context.removeDialog(UPLOAD_IMAGE_LOADING_ID);
					}});
			}
		}
		
		@Override
		public void onComplete(String response, Object state)
		{	
			if(LogMgr.isLoggable(Log.INFO))
				LogMgr.info(CLASS_TAG, "Image Uploaded: " + response);
			
			// Must run before finishWithSuccess, which sets mPendingUpload to null.
			TrackingMgr.getInstance().logShare("facebook", mPendingUpload.reportingValue, ReportingLogResult.Success);
			
			removeDialog();
			finishWithSuccess();
		}

		@Override
		public void onIOException(IOException e, Object state)
		{	
			if(LogMgr.isLoggable(Log.INFO))
				LogMgr.info(CLASS_TAG, "UploadImageListener onFileNotFoundException: " + e.getLocalizedMessage());
			
			TrackingMgr.getInstance().logShare("facebook", mPendingUpload.reportingValue, ReportingLogResult.Failure);
			
			removeDialog();
			finishWithFailure();
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state)
		{
			if(LogMgr.isLoggable(Log.INFO))
				LogMgr.info(CLASS_TAG, "UploadImageListener onFileNotFoundException: " + e.getLocalizedMessage());

			TrackingMgr.getInstance().logShare("facebook", mPendingUpload.reportingValue, ReportingLogResult.Failure);
			
			removeDialog();
			finishWithFailure();
			
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state)
		{
			if(LogMgr.isLoggable(Log.INFO))
				LogMgr.info(CLASS_TAG, "UploadImageListener MalformedURLException: " + e.getLocalizedMessage());

			TrackingMgr.getInstance().logShare("facebook", mPendingUpload.reportingValue, ReportingLogResult.Failure);
			
			removeDialog();
			finishWithFailure();
		}

		@Override
		public void onFacebookError(FacebookError e, Object state)
		{
			if(LogMgr.isLoggable(Log.INFO))
				LogMgr.info(CLASS_TAG, "UploadImageListener onFacebookError: " + e.getLocalizedMessage());
			
			TrackingMgr.getInstance().logShare("facebook", mPendingUpload.reportingValue, ReportingLogResult.Failure);
			
			removeDialog();
			finishWithFailure();
		}
	}
	
    /**
     * Handles the authorize dialog. Success fetches user info, which continues the pending action;
     * errors and cancels finish it as a failure.
     */
    private final class LoginDialogListener implements DialogListener
    {
    	private Activity context;
    	/**
    	 * Prevents a cancel that arrives after a successful login from ending the action as a
    	 * failure.
    	 */
    	private boolean loggedIn;
    	
    	public LoginDialogListener(Activity context)
		{
    		this.context = context;
		}
    	
		public void onComplete(Bundle values)
		{			
			if(LogMgr.isLoggable(Log.INFO))
			{		
				LogMgr.info(CLASS_TAG, "Logged In");
			}
            
			loggedIn = true;
			requestUserInfo(this.context);
        }

		public void onFacebookError(FacebookError error)
		{	
			// The error text is shown to the user only in ad hoc builds; every build then finishes
			// as a failure.
			if(AppResource.getInstance().isAdHocBuild())
			{
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.context);
				alertBuilder.setTitle("Facebook Error");
				alertBuilder.setMessage("Error: " + error.getLocalizedMessage());
				alertBuilder.create().show();
			}
			
			loggedIn = false;
			finishWithFailure();
		}
		
		public void onError(DialogError error)
		{			
			if(AppResource.getInstance().isAdHocBuild())
			{	
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.context);
				alertBuilder.setTitle("Error");
				alertBuilder.setMessage("Error: " + error.getLocalizedMessage());
				alertBuilder.create().show();
			}
			
        	loggedIn = false;
        	finishWithFailure();
		}

		public void onCancel()
		{
			if(!loggedIn)
				finishWithFailure();
		}
    }
    
    /**
     * Maps the stream.publish dialog result to tracking and the finish methods. Only a non-empty
     * post_id counts as published.
     */
    private final class StreamDialogListener implements DialogListener
    {
    	private static final String POST_ID = "post_id";
    	
		public void onComplete(Bundle values)
		{
			// A null or empty result bundle means the user closed the dialog; it is tracked as
			// Cancel and ends as a failure.
			if(values != null && !values.isEmpty())
			{
				String postId = values.getString(POST_ID);
				if(!TextUtils.isEmpty(postId))
				{
					if(LogMgr.isLoggable(Log.INFO))
						LogMgr.info(CLASS_TAG, "story published");
					
					// Tracking reads mPendingStory before finishWithSuccess sets it to null, so
					// this order must stay.
					TrackingMgr.getInstance().logShare("facebook", mPendingStory.mReportingValue, ReportingLogResult.Success);
					
					finishWithSuccess();
				}
				else
				{
					if(LogMgr.isLoggable(Log.INFO))
						LogMgr.info(CLASS_TAG, "story failed to publish");
					
					TrackingMgr.getInstance().logShare("facebook", mPendingStory.mReportingValue, ReportingLogResult.Failure);
					
					finishWithFailure();
				}
			}
			else
			{
				if(LogMgr.isLoggable(Log.INFO))
					LogMgr.info(CLASS_TAG, "Publish Cancelled");
				
				TrackingMgr.getInstance().logShare("facebook", mPendingStory.mReportingValue, ReportingLogResult.Cancel);
				
				finishWithFailure();
			}
        }

		public void onFacebookError(FacebookError error)
		{
			if(LogMgr.isLoggable(Log.INFO))
				LogMgr.info(CLASS_TAG, "StreamDialogListener onFacebookError: " + error.getLocalizedMessage());

			finishWithFailure();
		}
		
		public void onError(DialogError error)
		{
			if(LogMgr.isLoggable(Log.INFO))
				LogMgr.info(CLASS_TAG, "StreamDialogListener onError: " + error.getLocalizedMessage());

			finishWithFailure();
			// finishWithFailure has already reset the action by this point, so this event is
			// raised in addition to the one it raised.
			AppResource.getInstance().handleViewEventUsingHandler("facebookStatusUpdateFailure");
		}

		public void onCancel()
		{
			if(LogMgr.isLoggable(Log.INFO))
				LogMgr.info(CLASS_TAG, "Publish Cancelled");
			
			finishWithFailure();
		}
    }
    
	/**
	 * Story contents, turned into either Graph API parameters for a silent post or a
	 * stream.publish attachment for the dialog.
	 */
	protected class FacebookStory
	{
		private String mPrompt;
		private String mLinkText;
		private String mLinkUrl;
		private String mImageUrl;
		private String mImageLinkUrl;
		private String mDescription;
		/**
		 * Used only by the dialog path for tracking; silent posts never set it.
		 */
		private String mReportingValue;
		
		public FacebookStory()
		{
		}
		
		/**
		 * Adds only non-empty values. The link text and image link have no Graph field here; for
		 * example, only prompt "Hi" and link L give message=Hi and link=L.
		 */
		public Bundle getGraphAPIBundle()
		{
			Bundle bundle = new Bundle();
			
			if(!TextUtils.isEmpty(mPrompt))
				bundle.putString("message", mPrompt);
			
			if(!TextUtils.isEmpty(mLinkUrl))
				bundle.putString("link", mLinkUrl);
			
			if(!TextUtils.isEmpty(mDescription))
				bundle.putString("description", mDescription);
			
			if(!TextUtils.isEmpty(mImageUrl))
				bundle.putString("picture", mImageUrl);
			
			return(bundle);
		}
		
		/**
		 * The JSON object is opened only when the first non-empty field is found. The result is
		 * null when link, description and image are all empty, so the dialog then gets a null
		 * attachment.
		 */
		public String getAttachment()
		{
			JSONStringer attachment = null;
			
			try
			{
				if(!TextUtils.isEmpty(mLinkUrl))
				{
					attachment = new JSONStringer();
					attachment.object();
					// The link text falls back to the URL; for example, link L with no text gives
					// {"name":"L","href":"L"}.
					String name = TextUtils.isEmpty(mLinkText) ? mLinkUrl : mLinkText;
					attachment.key("name").value(name).key("href").value(mLinkUrl);
				}
				
				if(!TextUtils.isEmpty(mDescription))
				{
					if(attachment == null)
					{	
						attachment = new JSONStringer();
						attachment.object();
					}
					
					attachment.key("description").value(mDescription);
				}
				
				if(!TextUtils.isEmpty(mImageUrl))
				{
					if(attachment == null)
					{
						attachment = new JSONStringer();
						attachment.object();
					}	
						
					// Image link falls back to the story link, then to the image itself
					String imageHref = mImageLinkUrl;
					
					if(TextUtils.isEmpty(imageHref))
					{				
						imageHref = mLinkUrl;
									
						if(TextUtils.isEmpty(imageHref))
							imageHref = mImageUrl;
					}
					
					attachment.key("media").array().object().key("type").value("image").key("src").value(mImageUrl).key("href").value(imageHref).endObject().endArray();
				}			
				
				if(attachment != null)
					attachment.endObject();
			}
			catch(JSONException e)
			{
				LogMgr.error(FacebookStory.class.getSimpleName(), e);
			}
			
			return(attachment != null ? attachment.toString() : null);
		}
	}
	
	/**
	 * Upload request held between uploadImage and the finish methods; the bitmap belongs to this
	 * manager until it is recycled.
	 */
	protected class FacebookUpload
	{
		protected String caption;
		protected Bitmap bitmap;
		protected String reportingValue;		
	}
}
