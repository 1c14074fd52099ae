/*
 * Drives Foursquare login and venue check-ins through one shared instance. login and
 * checkinVenueName authorize through the Foursquare library when no access token is held. The
 * authorization listener then either opens the comment dialog for a pending check-in or reports
 * login success. A check-in posts form parameters to the checkins/add endpoint on a background
 * thread, and the request callbacks parse the reply's meta code on the UI thread.
 * finishWithSuccess and finishWithFailure clear the pending state and emit a named view event, so
 * only one interactive check-in runs at a time.
 */
package com.zallelix.goggbridge.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.models.other.scripts.ESPrivateData;
import com.zallelix.goggbridge.reporting.ReportingMgr;
import com.zallelix.goggbridge.util.URLRequest;
import com.zallelix.goggbridge.util.URLRequestDelegate;
import com.zallelix.goggbridge.util.Util;
import com.jiramot.foursquare.android.DialogError;
import com.jiramot.foursquare.android.Foursquare;
import com.jiramot.foursquare.android.FoursquareError;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FoursquareMgr
{
	private static final String	TAG							= Foursquare.class.getSimpleName();
	private static FoursquareMgr	mInstance;
	/**
	 * Share type passed to the tracking manager when checkIn logs a share request.
	 */
	private static final String	SHARE_TYPE					= "foursquare";

	private ProgressDialog			mBusyDialog;
	private FoursquarePostDialog	mPostView;

	/**
	 * Tracks which interactive flow is under way; None lets a new login or non-silent check-in
	 * start, while Checkin routes the auth listener and the finish methods to the check-in branch.
	 */
	private enum FoursquareMgrAction { None, Login, Checkin };

	private String		CALLBACK_URL			= "callback://done";
	/**
	 * Built when the instance is constructed, which getInstance only does after confirming a
	 * client id is configured.
	 */
	private Foursquare			mFoursquare				= new Foursquare( Util.getESPrivateString( ESPrivateData.ESFoursquareClientId ), CALLBACK_URL );
	/**
	 * Assigned only in the auth listener's onComplete; once non-null, later logins and check-ins
	 * skip authorization.
	 */
	private String				mOauthAccessToken;
	private FoursquareMgrAction	mPendingAction			= FoursquareMgrAction.None;
	/**
	 * The check-in waiting for the user's comment or the server reply; the dialog prefills from
	 * its comment and both finish methods null it.
	 */
	private FoursquareCheckIn	mPendingCheckin;

	/* ===================================================================================
	 *
	 *
	 * 	INSTANCE
	 *
	 */
	private FoursquareMgr()
	{
	}

	/**
	 * Returns null, after showing a warning dialog, when no client id is configured, so callers
	 * must check the result; otherwise the instance is created on first use and reused afterwards.
	 */
	public static FoursquareMgr getInstance( Activity activity )
	{
		if ( Util.getESPrivateString( ESPrivateData.ESFoursquareClientId ) == null )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setTitle( "Warning" );
			builder.setMessage( "A Foursquare Applicaton ID must be specified" );
			builder.create().show();
			return null;
		}

		if ( mInstance == null ) mInstance = new FoursquareMgr();

		return mInstance;
	}


	/* ===================================================================================
	 *
	 *
	 * 	PUBLIC METHODS
	 *
	 */
	/**
	 * Logs in to Foursquare, authorizing only when no access token is held yet.
	 * 
	 * @param activity
	 */
	public void login( AppViewControllerActivity activity )
	{
		// While another action is pending, failure is reported straight to the activity rather
		// than through finishWithFailure, so the pending state is left untouched.
		if ( mPendingAction != FoursquareMgrAction.None )
		{
			LogMgr.warn( TAG, String.format( "Action already pending %s", mPendingAction ) );
			activity.handleESViewEvent( "foursquareLoginFailure" );
			return;
		}

		// login never sets mPendingAction, so it stays None; with a token success is reported at
		// once, otherwise onComplete stores the token and, since the action is not Checkin, calls
		// finishWithSuccess.
		if ( mOauthAccessToken == null )
			mFoursquare.authorize( activity, new FoursquareAuthenDialogListener() );
		else
			activity.handleESViewEvent( "foursquareLoginSuccess" );
		}


	/**
	 * Silent check-ins skip the pending-action guard, the dialog and the authorization step, and
	 * post straight away with the token held; without a token nothing is posted.
	 */
	public void checkinVenueName( final Context context, String venueName, String venueId, String comment, String reportingValue, boolean postSilently )
	{
		final FoursquareCheckIn newCheckin = new FoursquareCheckIn( venueName, venueId, comment, reportingValue );

		if ( postSilently )
		{
			if ( mOauthAccessToken != null )
				newCheckin.checkIn( true );
			else
				LogMgr.warn( TAG, "No Foursquare Access Token for silent checkin" );
		}
		else
		{
			if ( mPendingAction != FoursquareMgrAction.None )
			{
				LogMgr.warn( TAG, String.format( "Action is already pending %s", mPendingAction ) );
				// Failure goes to the passed context when it is an AppViewControllerActivity,
				// otherwise to the app's current activity.
				AppViewControllerActivity activity = (AppViewControllerActivity) ( context instanceof AppViewControllerActivity ? context : AppResource.getInstance().getCurrentActivity() );
				activity.handleESViewEvent( "foursquareCheckinFailure" );
				return;
			}

			// Set before the dialog and authorization so onComplete opens the comment dialog
			// instead of reporting login success.
			mPendingAction = FoursquareMgrAction.Checkin;
			mPendingCheckin = newCheckin;

			// Posting copies the typed text into the pending check-in, swaps the dialog for the
			// busy spinner and sends the request; cancelling resets state through
			// finishWithFailure.
			mPostView = new FoursquarePostDialog( context, new FoursquarePostDialogListener()
			{
				@Override
				public void didFinishWithText( String comment )
				{
					mPendingCheckin.comment = comment;
					mPostView.dismiss();

					showBusyDialog( context );
					mPendingCheckin.checkIn( false );
				}

				@Override
				public void didCancel()
				{
					mPostView.dismiss();
					finishWithFailure();
				}
			});
			// Without a token the dialog is shown later from onComplete; with one it is shown now.
			if ( mOauthAccessToken == null )
				mFoursquare.authorize( context, new FoursquareAuthenDialogListener() );
			else
				showPostView();
				}
			}


	/* ===================================================================================
	 *
	 *
	 * 	PRIVATE HELPERS
	 *
	 */
	private void showBusyDialog( Context context )
	{
		// A new non-cancelable dialog replaces the field on every call; it is shown only through
		// an unfinished AppViewControllerActivity, and removeBusyDialog dismisses whichever one
		// the field holds.
		mBusyDialog = new ProgressDialog( context );
		mBusyDialog.setCancelable( false );
		mBusyDialog.setMessage( " ... " );

		if ( context != null && context instanceof AppViewControllerActivity && !((AppViewControllerActivity)context).isFinishing() )
			((AppViewControllerActivity)context).showDialog( 61430, mBusyDialog );
	}


	private void removeBusyDialog()
	{
		if( mBusyDialog != null ) mBusyDialog.dismiss();
	}


	/**
	 * Show the Foursquare Post Activity to user's to type custom message
	 */
	private void showPostView()
	{
		Activity activity = null;

		// The dialog's context may be a ContextThemeWrapper around the activity, so its base
		// activity is unwrapped before checking isFinishing.
		Context context = mPostView.getContext();
		if ( context instanceof ContextThemeWrapper && ((ContextThemeWrapper)context).getBaseContext() instanceof Activity )
			activity = (Activity) ((ContextThemeWrapper)context).getBaseContext();
		else
			activity = (Activity) context;

		if ( activity != null && !activity.isFinishing() )
			mPostView.show();

		mPostView.showKeyboard();
	}


	private void finishWithSuccess()
	{
		// A check-in success also drops the pending check-in; any other state, including None left
		// by login, counts as login success. Events go through AppResource's handler rather than a
		// direct activity call.
		if ( mPendingAction == FoursquareMgrAction.Checkin )
		{
			if ( LogMgr.isLoggable( Log.INFO ) ) LogMgr.info( TAG, "Checkin Succeeded" );

			mPendingAction = FoursquareMgrAction.None;
			mPendingCheckin = null;

			AppResource.getInstance().handleViewEventUsingHandler( "foursquareCheckinSuccess" );
		}
		else
		{
			if ( LogMgr.isLoggable( Log.INFO ) ) LogMgr.info( TAG, "Login Succeeded" );

			mPendingAction = FoursquareMgrAction.None;

			AppResource.getInstance().handleViewEventUsingHandler( "foursquareLoginSuccess" );
		}
		mPendingAction = FoursquareMgrAction.None;
	}


	private void finishWithFailure()
	{
		// A check-in failure also clears mPendingCheckin and sends foursquareCheckinFailure, so a
		// cancelled authorization during a check-in reports a check-in failure; any other state
		// reports login failure.
		if ( mPendingAction == FoursquareMgrAction.Checkin )
		{
			if ( LogMgr.isLoggable( Log.INFO ) ) LogMgr.info( TAG, "Publish Failed" );

			mPendingAction = FoursquareMgrAction.None;
			mPendingCheckin = null;

			AppResource.getInstance().handleViewEventUsingHandler( "foursquareCheckinFailure" );
		}
		else
		{
			if ( LogMgr.isLoggable( Log.INFO ) ) LogMgr.info( TAG, "Login Failed" );

			mPendingAction = FoursquareMgrAction.None;

			AppResource.getInstance().handleViewEventUsingHandler( "foursquareLoginFailure" );
		}
	}


	/* ===================================================================================
	 *
	 *
	 * 	Class FoursquareCheckIn
	 * 
	 * 	Holds the checkin information and posts it
	 * 
	 */
	class FoursquareCheckIn implements URLRequestDelegate
	{
		String		venueName;
		String		venueId;
		String		comment;
		/**
		 * Logged with the share request, then set to null at the end of checkIn.
		 */
		String		reportingValue;

		/**
		 * @param venueName
		 * @param venueId
		 * @param comment
		 * @param reportingValue
		 */
		public FoursquareCheckIn(String venueName,
								String venueId,
								  String comment,
								  String reportingValue )
			{
				this.venueName = venueName;
				this.venueId = venueId;
				this.comment = comment;
				this.reportingValue = reportingValue;
			}


			/**
			 * After the data has been collected, do the checkin
			 */
		public void checkIn( final boolean postSilently )
			{
				// The share is logged and the method returns at once; the request is built and
				// sent on a new thread.
				TrackingMgr.getInstance().logShare( SHARE_TYPE, reportingValue, ReportingMgr.ReportingLogResult.Requested );


				new Thread()
			{
				@Override
				public void run()
				{
						try
						{
						List<NameValuePair> params = new ArrayList<NameValuePair>();

						// venueId takes precedence over venueName; with both empty no venue
						// parameter is sent.
						if ( !TextUtils.isEmpty( venueId ) )
								params.add( new BasicNameValuePair( "venueId", venueId ) );
						else if ( !TextUtils.isEmpty( venueName ) )
								params.add( new BasicNameValuePair( "venue", venueName ) );

						if ( !TextUtils.isEmpty( comment ) )
								params.add( new BasicNameValuePair( "shout", comment ) );

						// The device position is read from dictionary keys and sent as "lat,lon"
						// only when both are non-empty, e.g. 40.1 and -73.2 give ll=40.1,-73.2.
						String latitude = DictMgr.getInstance().getDictValueForKey( "_deviceLatitude" );
						String longitude = DictMgr.getInstance().getDictValueForKey( "_deviceLongitude" );
						if ( !TextUtils.isEmpty( latitude ) && !TextUtils.isEmpty( longitude ) )
								params.add( new BasicNameValuePair( "ll", String.format( "%s,%s", latitude, longitude ) ) );
							params.add( new BasicNameValuePair( "broadcast", "public" ) );

						// The stored token is URL-decoded here and form-encoded again by
						// UrlEncodedFormEntity.
						params.add( new BasicNameValuePair( "oauth_token", URLDecoder.decode( mOauthAccessToken ) ) );
							params.add( new BasicNameValuePair( "v", "20110329" ) );

						HttpPost request = new HttpPost( String.format( "%s/%s", "https://api.foursquare.com/v2", "checkins/add" ) );
							if ( params != null )
							request.setEntity( new UrlEncodedFormEntity( params, "UTF-8" ) );
							// Disables the Expect: 100-continue handshake so the body is sent with
							// the first request.
							request.getParams().setBooleanParameter( "http.protocol.expect-continue", false );

						URLRequest urlReq = new URLRequest( request );
						// Silent posts pass no delegate, so no reply is parsed and no finish event
						// fires; interactive posts get this object's callbacks.
						if ( postSilently )
							urlReq.start( null );
						else
							urlReq.start( FoursquareCheckIn.this );
							}
					catch( IOException e )
							{
						// An IOException, such as one from building the form entity, is only
						// logged; no finish method runs, so mPendingAction is left as it was.
						LogMgr.error( TAG, "IOException", e );
					}
				}
			}.start();

				TrackingMgr.getInstance().logShare( SHARE_TYPE, reportingValue, ReportingMgr.ReportingLogResult.Requested );
				reportingValue = null;
			}


		@Override
		public void finishWithData( URLRequest urlRequest, final StringBuilder stringBuilder )
		{
			// The reply handling is posted to the current activity's UI thread; with no current
			// activity nothing runs and the pending action stays set.
			Activity activity = AppResource.getInstance().getCurrentActivity();
			if ( activity != null )
			{
				activity.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					if ( mBusyDialog != null )
							removeBusyDialog();

					String response = stringBuilder.toString();
					try
					{
							JSONObject json = new JSONObject( response );
							JSONObject meta = json.getJSONObject( "meta" );

							// Success is judged only by meta.code 200; other codes log errorType
							// and errorDetail, and a reply that is not JSON or lacks these fields
							// falls into the catch, both ending in finishWithFailure.
							int code = meta.getInt( "code" );
							if ( code == 200 )
					{
						finishWithSuccess();
					}
					else
					{
								final String errorType = meta.getString( "errorType" );
								final String errorDetail = meta.getString( "errorDetail" );

								LogMgr.warn( TAG, String.format( "Checkin failed with [Code: %d] [errorType: %s] [errorDetail: %s]", code, errorType, errorDetail) );
						finishWithFailure();
					}
						}
					catch( Exception e )
						{
							LogMgr.warn( TAG, e );
							finishWithFailure();
						}
					}
				});
			}
			}


		/**
		 * No action is taken for file results.
		 */
		@Override
		public void finishWithFile( String filePath )
			{
			}


		@Override
		public void failedWithError( URLRequest urlRequest, final String error )
		{
			// Same threading as finishWithData: with a current activity the spinner is removed and
			// finishWithFailure runs on the UI thread, otherwise nothing happens.
			Activity activity = AppResource.getInstance().getCurrentActivity();
			if ( activity != null )
			{
				activity.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					if ( mBusyDialog != null )
							removeBusyDialog();

					LogMgr.warn( TAG, String.format( "post failed with response %s", error ) );
					finishWithFailure();
				}
			});
		}
			}
		}


	/* ===================================================================================
	 * 
	 * 
	 * 	Class FoursquarePostDialog
	 * 
	 * 	Class FoursquarePostDialog allows user to provide a custom message
	 * 
	 */
	class FoursquarePostDialog extends Dialog
	{
		private FoursquarePostDialogListener	mListener;

		private EditText				mEditText;
		/**
		 * Post length limit; the title shows this limit minus the text length, and
		 * setTitleText(String) cuts longer text to this many characters.
		 */
		private static final int		MAX_COUNT	= 140;
		private int						mMaxCount;


		public FoursquarePostDialog( Context context, FoursquarePostDialogListener listener )
		{
			super( context );
			mListener = listener;
			mMaxCount = MAX_COUNT;

			// Must come before setContentView, since Android requires window features to be
			// requested before content is added.
			requestWindowFeature( Window.FEATURE_NO_TITLE );

			setContentView( com.zallelix.goggbridge.R.layout.foursquare_checkin );

			mEditText = (EditText)findViewById( com.zallelix.goggbridge.R.id.foursquare_edittext );

		}


		@Override
		protected void onCreate( Bundle savedInstanceState )
		{
			super.onCreate( savedInstanceState );

			Button cancel_button = (Button) findViewById( com.zallelix.goggbridge.R.id.foursquare_cancel );
			cancel_button.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View view )
					{
					mListener.didCancel();
				}
			});

			Button publish_button = (Button) findViewById( com.zallelix.goggbridge.R.id.foursquare_post );
			publish_button.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View view )
					{
					mListener.didFinishWithText( mEditText.getText().toString() );
				}
			});

			// Refreshes the remaining count after each edit, e.g. 12 typed characters show "128
			// characters left".
			mEditText.addTextChangedListener( new TextWatcher()
			{
				@Override
				public void onTextChanged( CharSequence s, int start, int before, int count )
				{
				}


				@Override
				public void beforeTextChanged( CharSequence s, int start, int count, int after )
				{
				}


				@Override
				public void afterTextChanged( Editable s )
					{
					setTitleText( mEditText.getText().length() );
				}
			});

			// Prefills the pending check-in's comment; a null or empty comment leaves the box and
			// title unchanged until the first edit.
			setTitleText( mPendingCheckin != null ? mPendingCheckin.comment : "" );

			// Dismissing the dialog with Back goes through the same didCancel path as the Cancel
			// button.
			setOnCancelListener( new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
					{
					mListener.didCancel();
				}
			});
		}


		/*
		 *
		 *
		 * 	PUBLIC FUNCTION
		 *
		 */
		public void showKeyboard()
		{
			InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
			inputManager.showSoftInput( mEditText, InputMethodManager.SHOW_IMPLICIT );
		}


		public void setTitleText( String text )
		{
			if ( !TextUtils.isEmpty( text ) )
					{
				// Text longer than 140 characters keeps only its first 140 before being shown and
				// counted.
				if ( text.length() > mMaxCount ) text = text.substring( 0, mMaxCount );
				mEditText = (EditText)findViewById( com.zallelix.goggbridge.R.id.foursquare_edittext );
				mEditText.setText( text );
				setTitleText( text.length() );
				}
			}

		/*
		 *
		 *
		 * 	PRIVATES
		 *
		 *
		 */
		protected void setTitleText( int textSize )
		{
			final int remaining = mMaxCount - textSize;

			TextView title = (TextView) findViewById( com.zallelix.goggbridge.R.id.foursquare_title );
			// Uses the singular only at exactly 1 left, e.g. 139 characters give "1 character
			// left" and 140 give "0 characters left".
			String titleText = String.format( "Foursquare Status: (%d character%s left)", remaining, remaining == 1 ? "" : "s" );
			title.setText( titleText );
			}
		}


	/* ===================================================================================
	 * 
	 * 
	 * 	Class FoursquareAuthenDialogListener
	 * 
	 * 	Class FoursquareAuthenDialogListener implements Foursquare.DialogListener
	 * 
	 */
	private class FoursquareAuthenDialogListener implements Foursquare.DialogListener
	{
		@Override
		public void onComplete( Bundle values )
		{
			// A missing token reports failure; for a pending check-in the comment dialog is shown
			// directly; otherwise login success is reported.
			mOauthAccessToken = values.getString( "access_token" );

			if ( mOauthAccessToken == null )
					{
				LogMgr.error( TAG, "No Foursquare Access Token after it completed!" );
				finishWithFailure();
					}
			else if ( mPendingAction == FoursquareMgrAction.Checkin )
					{
				mPostView.show();
					}
			else
					{
				finishWithSuccess();
					}
			}


		@Override
		public void onFoursquareError( FoursquareError e )
		{
			// Error details appear in an alert only on ad hoc builds; every build then resets
			// through finishWithFailure.
			if ( AppResource.getInstance().isAdHocBuild() )
			{
				AlertDialog.Builder builder = new AlertDialog.Builder( AppResource.getInstance().getCurrentActivity() );
				builder.setTitle( "FourSquare Error" );
				builder.setMessage( "Error: " + e.getLocalizedMessage() );
				builder.create().show();
			}
			finishWithFailure();
			}


		@Override
		public void onError( DialogError e )
		{
			if ( AppResource.getInstance().isAdHocBuild() )
			{
				AlertDialog.Builder builder = new AlertDialog.Builder( AppResource.getInstance().getCurrentActivity() );
				builder.setTitle( "onError" );
				builder.setMessage( "Error: " + e.getLocalizedMessage() );
				builder.create().show();
			}
			finishWithFailure();
		}


		@Override
		public void onCancel()
		{
			// A cancelled authorization resets state and reports failure like any error.
			finishWithFailure();
		}
	}
}
