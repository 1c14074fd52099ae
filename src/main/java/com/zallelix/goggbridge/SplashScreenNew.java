/*
 * Runs app startup on a background thread and shows its progress, errors, optional launch ad and
 * expansion-file download prompts on the splash layout. onResume starts run() on a new thread, and
 * run() calls AppResource.startApp with the shared handler. Startup reports back through Message
 * codes: status text, the loading indicator, an ad request, error alerts and finally FINISHED,
 * which leads to LAUNCH and launchApp(). The ad listener and the handler share mDelayLaunch,
 * mStartTime and mAdTookOver to hold the launch while an interstitial is on screen. mDialog holds
 * the alert on screen so that onPause can dismiss it and onResume can show it again.
 */
package com.zallelix.goggbridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.managers.DownloadMgr;
import com.zallelix.goggbridge.managers.DownloadMgrWrapper;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.other.scripts.ESPrivateData;
import com.zallelix.goggbridge.other.c2dm.PushNotificationManager;
import com.zallelix.goggbridge.reporting.FlurryReportingMgr;
import com.zallelix.goggbridge.util.ConnectionChangeReceiver;
import com.zallelix.goggbridge.util.LauncherUtils;
import com.zallelix.goggbridge.util.TemplateExpander;
import com.zallelix.goggbridge.util.Util;
import com.comscore.analytics.Census;
import com.google.android.c2dm.C2DMessaging;
import com.rhythmnewmedia.sdk.AdParameters;
import com.rhythmnewmedia.sdk.NoAdReason;
import com.rhythmnewmedia.sdk.display.AdEventListener;
import com.rhythmnewmedia.sdk.display.AdUnit;
import com.rhythmnewmedia.sdk.display.AdView;
import com.rhythmnewmedia.sdk.display.InterstitialAdView;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.impl.cookie.DateUtils;
import org.json.JSONObject;

/**
 * Launch screen and content update logic. 
 * Manages the flow for initially downloading resources as well as updating application.
 * 
 *
 */
public class SplashScreenNew extends Activity implements Runnable{
	private static final String TAG = "SplashScreenNew";
	private static final String CLASS_TAG = SplashScreenNew.class.getSimpleName();
	/**
	 * The alert currently on screen, or null. Button handlers and FINISHED clear it so that
	 * onResume does not show an alert that has already been handled.
	 */
	private AlertDialog mDialog;
	/**
	 * Message "what" codes that the handler below acts on. Some are also passed back as alert
	 * codes through alertViewDelegate.
	 */
	public static final int SQL_UPDATE_FAIL = 7;
	public static final int REQUIRED_UPDATE_FAIL = 8;
	public static final int SQL_UPDATE_OUT_OF_SPACE = 71;
	public static final int FINISHED = 9; 
	public static final int REQUIRED_UPDATE_OUT_OF_SPACE = 82;
	public static final int REQUIRED_DOWNLOAD_FAIL = 81;
	public static final int NO_INTERNET = 83;
	public static final int EXTERNAL_OBB_DOWNLOAD_ERROR = 53;
	public static final int EXTERNAL_OBB_DOWNLOAD = 54;
	public static final int EXTERNAL_OBB_DOWNLOAD_COMPLETE = 55;
	/**
	 * Set from the intent extra in onCreate. When true, run() restarts startup even if the launch
	 * status has already left NOT_STARTED.
	 */
	private boolean mExpansionDownloadRestart;
	/**
	 * Used as an intent extra key holding a boolean, not as a displayed value.
	 */
	public static final String EXTERNAL_OBB_DOWNLOAD_COMPLETED = "yes";
	public static final int SET_VERSION = 52;
	/**
	 * Result codes from ESDownloaderActivity, which onActivityResult maps to handler messages.
	 */
	public static final int EXPANSION_FAILED = 2600;
	public static final int EXPANSION_SUCCESS = 2601;

	public static final int DISPLAY_LOADING = 51;
	public static final int DISPLAY_AD = 50;
	public static final String MSG = "msg";
	public static final String MESSAGE = "msg";
	public static final String TITLE = "title";
	/**
	 * Counts REQUIRED_DOWNLOAD_FAIL messages. The first three show a retry alert; the fourth, when
	 * the counter reaches 4, shows an alert that can only exit.
	 */
	private int mRequiredDownloadFailCounter;

	/**
	 * Time at which the launch ad was shown, or -1 when none was shown. FINISHED uses it so that
	 * launch comes no sooner than 5 s after the ad appeared.
	 */
	private long mStartTime = -1L;
	/**
	 * Delay in ms between FINISHED and LAUNCH. It is 1000 unless an ad's 5-second window leaves
	 * longer to wait.
	 */
	private long mDelayLaunchTime = 1000L;
	/**
	 * True while an ad is requested or showing. While it is set, FINISHED keeps posting itself
	 * again instead of launching.
	 */
	private boolean mDelayLaunch = false;
	/**
	 * Widget block id from the starting intent. It is tapped once on the first "launch" event and
	 * then cleared.
	 */
	private String mWidgetBlockIdLaunch;
	private String mRhythmAppId;
	/**
	 * Set when the ad takes over the screen, so that the next onResume only releases the launch
	 * hold and does not start another worker.
	 */
	private boolean mAdTookOver;
	public static final int PUSH_DIALOG = 12309;
	public static final int PUSH_MISSING_CTDM_DIALOG = 12319;

	private static final int LAUNCH = 66;
	private int requestCode;
	private String pushNotificationMsg;
	/**
	 * Created lazily and shared by onCreateDialog and onKeyDown.
	 */
	private AppViewWrapper appViewWrapper;

	/**
	 * Created in a field initializer, so it is bound to the thread that builds the activity.
	 * Messages posted by the worker thread are therefore handled here, where views may be touched.
	 */
	private final Handler handler = new Handler(){
		public void handleMessage (Message msg) {
			// The bundle carries the indicator position as a percentage of screen height (see
			// displayLoadingNotification).
			if(msg.what == DISPLAY_LOADING){
				Bundle b = msg.getData();
				int updatePos = b.getInt("updateNoticePosition");
				displayLoadingNotification(updatePos);
			}else if(msg.what == FINISHED){
				// While an ad holds the launch, FINISHED is checked again every 1000 ms. Removing
				// first keeps only one queued copy.
				if(mDelayLaunch){
					handler.removeMessages(FINISHED);
					handler.sendEmptyMessageDelayed(FINISHED, 1000);
				}else{
					// Example: the ad appeared at t=10000 and FINISHED arrives at t=12000, so
					// timeDiff is 3000 and launch waits 3000 ms. When timeDiff is 0 or less, the
					// delay set before is kept.
					if(mStartTime > 0){
						long timeDiff = mStartTime + 5000 - System.currentTimeMillis();
						if(timeDiff > 0){
							mDelayLaunchTime = timeDiff;
						}
					}
					// The check skips sending LAUNCH when one is already queued from an earlier
					// FINISHED.
					postDelayed(new Runnable() {
						public void run() {
							if(!handler.hasMessages(LAUNCH)){
								handler.sendEmptyMessage(LAUNCH);
							}
						}
					}, mDelayLaunchTime);
					// Cleared so that a later onResume does not show the alert again.
					mDialog = null;
				}
			}else if(msg.what == LAUNCH){
				launchApp();
			}else if(msg.what == REQUIRED_UPDATE_OUT_OF_SPACE){
				showAlertExitMsg(R.string.required_download_out_of_space);	
			}else if(msg.what == REQUIRED_UPDATE_FAIL){
				showAlertMsg (R.string.required_update_failed_message, REQUIRED_UPDATE_FAIL);
			}else if(msg.what == SQL_UPDATE_FAIL){
				showAlertMsg (R.string.sql_update_failed_message, SQL_UPDATE_FAIL);
			}else if(msg.what == SQL_UPDATE_OUT_OF_SPACE){
				showAlertMsg (R.string.sql_update_out_of_space, SQL_UPDATE_FAIL);
			}else if(msg.what == NO_INTERNET){
				showAlertExitMsg (R.string.no_network_failed_message);
			}else if(msg.what == EXTERNAL_OBB_DOWNLOAD_ERROR){
				// Reads the error text under the "msg" key, posts a notification whose intent
				// reopens the splash screen, then exits the app.
				Bundle b = msg.getData();
				String errorMsg = b.getString("msg");
				
				Intent intent = DownloadMgr.getSplashIntentPostDownload(SplashScreenNew.this);
				String title = getString(R.string.notificationDownloadFailedTitle);
				LauncherUtils.generateNotification(intent, SplashScreenNew.this, title, errorMsg, 0, null, false, true);
				AppResource.exitApp();
			}else if(msg.what == EXTERNAL_OBB_DOWNLOAD_COMPLETE){
				// Ad-hoc builds also post a notification. The dialog below appears only once an
				// app model is loaded, and its button restarts this screen with the completed
				// flag, so that run() calls startApp again.
				if(AppResource.getInstance().isAdHocBuild()){
					Intent intent = DownloadMgr.getSplashIntentPostDownload(SplashScreenNew.this);
					intent.putExtra(EXTERNAL_OBB_DOWNLOAD_COMPLETED, true);
					String msgString = getString(R.string.notificationDownloadCompleteMsg);
					String title = getString(R.string.notificationDownloadCompleteTitle);
					LauncherUtils.generateNotification(intent, SplashScreenNew.this, title, msgString, 0, null, false, true);
				}
				
				if(AppResource.getInstance().getApp() != null){
					AlertDialog alertDialog = new AlertDialog.Builder(SplashScreenNew.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.downloadCompletedAlertMsg))
					.setPositiveButton(getString(R.string.downloadCompletedAlertButton), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            dialog.cancel();
							
							Intent intent = DownloadMgr.getSplashIntentPostDownload(SplashScreenNew.this);
                            intent.putExtra(EXTERNAL_OBB_DOWNLOAD_COMPLETED, true);
                            
                            startActivity(intent);
							finish();
                        }
                    })
                    .create();
					alertDialog.setCancelable(false);
                		alertDialog.show();
				}
			}else if(msg.what == EXTERNAL_OBB_DOWNLOAD){
				// check storage state
				if(!AppResource.getInstance().isSDCardMounted()){
					showAlertExitMsg(R.string.expansionExternalStorageRequired);
				}else{
					// Scales the byte size by 1024 until it is at most 1024 and counts the steps
					// to choose a unit. Example: 157286400 bytes becomes 153600 KB and then 150
					// with count 2, shown as "150MB".
					float sizeKB = AppResource.getInstance().getApp().getExpansionBaseSize() / 1024.0f;
					int count = 1;
					while(sizeKB > 1024){
						sizeKB = sizeKB / 1024;
						count++;
					}
					String sizeB;
					switch (count){
					case 2:
						sizeB ="MB";
						break;
					case 3:
						sizeB ="GB";
						break;
					default:
						sizeB ="KB";
						break;
					}
					
					DecimalFormat df = new DecimalFormat("#.##");
					
					// Free space is available blocks times block size. It is computed in double
					// because the int product can overflow on large cards.
					StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
					double sdAvailSize = (double)stat.getAvailableBlocks()
						 * (double)stat.getBlockSize();
				
					// Compares against the unscaled byte size. The no-space message formats the
					// scaled number without a unit.
					if(sdAvailSize < AppResource.getInstance().getApp().getExpansionBaseSize()){
						showAlertExitMsg(String.format(getString(R.string.expansionExternalNoSpace), df.format(sizeKB)));
					}else{

						AlertDialog alertDialog = new AlertDialog.Builder(SplashScreenNew.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(String.format("%s %s%s", getString(R.string.downloadAlertMsg), df.format(sizeKB), sizeB))
                        .setNegativeButton("Exit App", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.cancel();
                                AppResource.exitApp();
                            }
                        })
                        .setPositiveButton(getString(R.string.downloadText), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                dialog.cancel();
                                TextView msg = (TextView) findViewById(R.id.splash_loading_msg);
                                msg.setText(getString(R.string.notificationDownloadingMsg));
                                
                                // Ad-hoc builds download through DownloadMgr, which reports to
                                // this handler. Other builds use ESDownloaderActivity, whose
                                // result reaches onActivityResult.
                                if(AppResource.getInstance().isAdHocBuild()){
  									boolean sdcardMounted = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
  									if(!sdcardMounted){
  										showAlertExitMsg(getString(R.string.expansionExternalStorageRequired));
  									}else{
  										DownloadMgr mgr;
  										// DownloadMgrWrapper is used from API level 9 on
  										if(Build.VERSION.SDK_INT < 9){
  											mgr = new DownloadMgr (SplashScreenNew.this, handler);
  										}else{
  											mgr = new DownloadMgrWrapper (SplashScreenNew.this, handler);
  											((DownloadMgrWrapper)mgr).registerReceiver(SplashScreenNew.this);
  										}
									
  										mgr.download(SplashScreenNew.this, AppResource.getInstance().getApp().getExpansionBaseUrl());
  									}
  								}else{
  			                		Intent intent = new Intent(SplashScreenNew.this, ESDownloaderActivity.class);
  			                		startActivityForResult(intent, requestCode);
  								}	
                            }
                        })
                        .create();
					alertDialog.setCancelable(false);
						alertDialog.show();
					}
				}
				
			}else if(msg.what == SET_VERSION){
				TextView v = (TextView) findViewById(R.id.splash_version);
				v.setText(TemplateExpander.sys("version"));
			}else if(msg.what == REQUIRED_DOWNLOAD_FAIL){
				// Incremented before the test, so calls one to three retry and the fourth exits.
				mRequiredDownloadFailCounter++;
				if(mRequiredDownloadFailCounter < 4){
					showAlertMsg (R.string.required_download_failed_message, REQUIRED_DOWNLOAD_FAIL);
				}else{
					showAlertExitMsg (R.string.required_download_limit_failed_message);
				}
			}else if(msg.what == DISPLAY_AD){
				// The app id is kept in a field so that the ad listener can report it in its
				// targeting JSON.
				Bundle b = msg.getData();
				mRhythmAppId = b.getString("appId");
				
				setUpRhythmAd(mRhythmAppId);
			}else if (msg.what == SET_VERSION) {
				TextView v = (TextView) findViewById(R.id.splash_version);
				v.setText(TemplateExpander.sys("version"));
			} else {
				// Any other code is treated as status text: an optional title line, then the MSG
				// text. Example: title "Updating" and msg "Step 2" display as "Updating\nStep 2".
				Bundle b = msg.getData();
				if(b != null){
					
					TextView msgView = (TextView) findViewById(R.id.splash_loading_msg);
					String title = "";
					if(b.getString(TITLE) != null){
						title = b.getString(TITLE) + "\n";
					}
					msgView.setText(title + b.getString(MSG));
				}
			}
			
		}
	};
	
	/**
	 * The reporting session opened here is closed in onStop, so each visible period of the screen
	 * is one session.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryReportingMgr.onStartSession(this);
	}

	@Override
	protected void onStop(){
		super.onStop();
		FlurryReportingMgr.onEndSession(this);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Extras arrive when the screen is opened from a push, a widget or a download
		// notification.
		Bundle extras =  getIntent().getExtras();
		
		if (extras != null) {
			pushNotificationMsg = extras.getString("pushNotificationEvent");
			mExpansionDownloadRestart = extras.getBoolean(EXTERNAL_OBB_DOWNLOAD_COMPLETED); 
			
			// Cancels three fixed notification ids, so reopening from a notification clears it
			// from the bar.
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(0);	
			nm.cancel(123324);
			nm.cancel("DownloadNotification".hashCode());
					
			mWidgetBlockIdLaunch = extras.getString("widgetBlockId");
		}
		
		setContentView(R.layout.splash_screen_layout);
		
		// Builds a WebView only to read the default user-agent string into DictMgr.
		DictMgr.getInstance().setDictValue("User-agent",  (new WebView(this)).getSettings().getUserAgentString());
		
		String comScoreId = Util.getESPrivateString(ESPrivateData.ESComscoreAppId);
		String comScoreSecret = Util.getESPrivateString(ESPrivateData.ESComscoreAppSecret);
		
		// comScore starts only when both the id and the secret are non-empty.
		if(!TextUtils.isEmpty(comScoreId) && !TextUtils.isEmpty(comScoreSecret)){

			if(LogMgr.isLoggable(Log.INFO))
				LogMgr.info(CLASS_TAG, String.format("ComScore Selected: App Name is: %s", getResources().getString(R.string.app_name)));
			
			Census.getInstance().notifyStart(getApplicationContext(), comScoreId, comScoreSecret);
		}			
	}

	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig); 
	}
	

	/**
	 * Dismisses the alert without clearing mDialog, so onResume can show the same alert again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if(mDialog != null)
			mDialog.dismiss();
	}

	/**
	 * The two push dialog ids are built by PushNotificationManager. Every other id goes to the
	 * shared AppViewWrapper.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialogs = null;
		switch(id) {
		case PUSH_DIALOG:
			dialogs = PushNotificationManager.displayPushConfirmationDialog(this);
			break;
		case PUSH_MISSING_CTDM_DIALOG:
			dialogs = PushNotificationManager.displayPushMissingEmailDialog(this);
			break;
		default:
			if(appViewWrapper == null) appViewWrapper =new AppViewWrapper();
			dialogs = appViewWrapper.onCreateDialog(id);
			break;
		}
		return dialogs;
	}
	
	/**
	 * Shows a kept alert again, then either releases an ad's launch hold or starts startup on a
	 * new worker thread. Each such resume starts another thread, and run() uses the launch status
	 * to decide whether startup actually restarts.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if(mDialog != null)
			mDialog.show();
		
		// Returning from the ad: clearing mDelayLaunch lets the queued FINISHED loop reach LAUNCH
		// within about a second.
		if(mAdTookOver){
			mAdTookOver = false;
			mDelayLaunch = false;
		}else{
		    if(AppResource.getInstance().isAdHocBuild()){
		     
         	findViewById(R.id.splash_text_banner).setVisibility(View.VISIBLE);

		     // -1 means the build date could not be read, and it is treated as day 0.
		     long diffInDays = getAdhocDiffInDays();
		     if(diffInDays == -1){
		      diffInDays = 0;
		     }
		     
		     ((TextView) findViewById(R.id.splash_daysleft)).setText(String.format("%d days until expiration", 30 - diffInDays));
		     
      		   // Example: a build dated 25 days ago shows "5 days until expiration" and a warning,
      		   // and the worker starts only after "Okay". After 30 days the worker is never
      		   // started and only an exit alert is shown.
      		   if(diffInDays > 30){
      			 showAlertExitMsg(R.string.adhoc_license_expired);
      		   }else if(diffInDays > 20){
      		    AlertDialog alertDialog = new AlertDialog.Builder(SplashScreenNew.this)
      		    .setIcon(android.R.drawable.ic_dialog_alert)
      		    .setMessage("This is a test app build and will expire in " + (30 - diffInDays) + " days")
      		    .setNegativeButton("Okay", new DialogInterface.OnClickListener()
      		    {
      		     public void onClick(DialogInterface dialog, int whichButton)
      		     {
      		      dialog.cancel();
      		      mDialog = null;
      		      Thread thread = new Thread(SplashScreenNew.this);
      		      thread.start();
      		     }
      		    })
      		    .create();
      		    alertDialog.setCancelable(false);
      		     
      		    mDialog = alertDialog;
      		    mDialog.show();
      		   }else{
      		    Thread thread = new Thread(SplashScreenNew.this);
      		    thread.start();
      		   }
      		  }else{
      		   Thread thread = new Thread(SplashScreenNew.this);
      		   thread.start();
      		  }
      
  	    	// The frame animation is started from a timer 500 ms later, on the UI thread.
  	    	Timer timer = new Timer(false);
  		    timer.schedule(new AnimationRoutine(), 500 );
		}
		
   }
	
	/**
	 * Turns the downloader activity's result into the same handler messages the DownloadMgr path
	 * uses, so both paths share one handling.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(resultCode == EXPANSION_SUCCESS){
            Message msg = new Message();
            msg.what = EXTERNAL_OBB_DOWNLOAD_COMPLETE;
            
            SplashScreenNew.this.handler.sendMessage(msg);
            
        }else if (resultCode == EXPANSION_FAILED){
        	Message msg = new Message();
            msg.what = EXTERNAL_OBB_DOWNLOAD_ERROR;
            
            SplashScreenNew.this.handler.sendMessage(msg);
        	LogMgr.error("SplashScreenNew", String.format("Download of Expansion File failed"));
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Runs on a worker thread started by onResume. An IOException from startup is reported as
	 * REQUIRED_UPDATE_OUT_OF_SPACE.
	 */
	public void run() {
		try{
			if(AppResource.getInstance().isLaunch()){
				// While launchApp is running, startup restarts only for a download restart or a
				// status still at NOT_STARTED. Setting RUNNING first stops later worker threads
				// from starting it again.
				if(mExpansionDownloadRestart || AppResource.getInstance().mLaunchStatus == AppResource.LaunchStatus.NOT_STARTED) {
					AppResource.getInstance().mLaunchStatus = AppResource.LaunchStatus.RUNNING;
				AppResource.getInstance().startApp(this, handler);
			}
		}else	if(!mExpansionDownloadRestart && AppResource.getInstance().getApp() != null){
				// An app model is already loaded. With no history and a back-button return, the
				// launch flow runs again through FINISHED. Otherwise the pending push text is
				// handed to the app and this screen closes.
				if(!AppResource.getInstance().hasHistory() && AppResource.getInstance().isFromBackButton()){
					// need to launch widgetBlock if it exists
					this.handler.sendEmptyMessage(FINISHED);
				}else{
					if(pushNotificationMsg != null){
						AppResource.getInstance().setHasPushEvent(true);
						DictMgr.getInstance().setDictValue("_pushNotificationMsg", pushNotificationMsg);
						pushNotificationMsg = null;
					}
					
		   		finish();
			}
		}else if ( mExpansionDownloadRestart || AppResource.getInstance().mLaunchStatus == AppResource.LaunchStatus.NOT_STARTED) {
			mExpansionDownloadRestart = false;
			AppResource.getInstance().mLaunchStatus = AppResource.LaunchStatus.RUNNING;
			AppResource.getInstance().clearHistory();
			AppResource.getInstance().startApp(this, handler);
		}
		}catch(IOException e){
			this.handler.sendEmptyMessage(REQUIRED_UPDATE_OUT_OF_SPACE);
		}
	}

	/**
	 * Back is always consumed. Only the first press shows the exit dialog, and repeats from a held
	 * key are ignored.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
				if(event.getRepeatCount() <= 0){
					if(appViewWrapper == null) appViewWrapper =new AppViewWrapper();
					appViewWrapper.showExitDialog(this);
			}
			break;
		default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}

	/**
	 * updatePos is a percentage of screen height from -100 to 100, and values outside that range
	 * are ignored. Positive values use the top layout with a top margin, negative values use the
	 * bottom layout with a bottom margin, and 0 uses the centered layout with no margins.
	 */
	private void displayLoadingNotification(int updatePos) {
		
		if(updatePos > 100 || updatePos < -100)
			return ;
		
		int locId = R.id.loading_center;
		int margin = 0;
		int marginBottom = 0;
		// Example: with a height of 800, updatePos 25 gives a top margin of 200, and updatePos -10
		// gives -80, negated to a bottom margin of 80.
		if(updatePos > 0){
			locId = R.id.loading_top;
			margin = Double.valueOf((updatePos / 100.0) * AppResource.getInstance().getHeight()).intValue();
		}else if(updatePos < 0){
			locId = R.id.loading_bottom;
			marginBottom = Double.valueOf((updatePos / 100.0) * AppResource.getInstance().getHeight()).intValue() * -1;
		}	
		
		View loadingLayout = findViewById(locId);
		if(updatePos != 0){
			// The cast requires the chosen layout's parent to be a LinearLayout.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)loadingLayout.getLayoutParams();
			params.setMargins(0, margin, 0, marginBottom);
		}
		
		loadingLayout.setVisibility(View.VISIBLE);
		ImageView img = (ImageView) loadingLayout.findViewById(R.id.splash_loading_img);

		// The image's drawable must be an AnimationDrawable, or the cast throws. setVisible with
		// restart true asks it to start again from its first frame.
		AnimationDrawable frameAnimation =
	            (AnimationDrawable) img.getDrawable();
		frameAnimation.setCallback(img);
		frameAnimation.setVisible(true, true);
		
	}
	
	/**
	 * Scheduled by onResume through a Timer. It finds splash_loading_img at activity level, which
	 * is the first view with that id.
	 */
	private class AnimationRoutine extends TimerTask {
		
        AnimationRoutine() {
               
        }

        public void run() {
        	// The timer's thread hands the start to the UI thread, which alone may touch the view.
        	runOnUiThread(new Runnable() {
        		public void run() {
        			ImageView img = (ImageView) findViewById(R.id.splash_loading_img);
        			AnimationDrawable frameAnimation =
        					(AnimationDrawable) img.getDrawable();
        			frameAnimation.start();
        		}
        	});
        }
	}
	
	/**
	 * Lets AppResource decide what follows once the user has dismissed an alert with this code.
	 */
	private void alertViewDelegate(int alertCode){
		AppResource.getInstance().alertViewDelegate(alertCode);
	}
	
	/**
	 * An OK-only alert that cannot be cancelled. After OK it hands alertCode to AppResource 100 ms
	 * later on the UI thread.
	 */
	private void showAlertMsg(int msg, final int alertCode){
		AlertDialog alertDialog = new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(msg)
        .setNegativeButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.cancel();
                mDialog = null;
                findViewById(R.id.splash_img).postDelayed(new Runnable(){
					public void run() {
						alertViewDelegate(alertCode);							
					}
                }, 100);
            }
        })
        .create();
		alertDialog.setCancelable(false);
		mDialog = alertDialog;
		mDialog.show();
	}

	/**
	 * Takes ready-formatted text. Closing the alert exits the app.
	 */
	private void showAlertExitMsg(String msg){
		AlertDialog alertDialog = new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(msg)
        .setNegativeButton("Close", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.cancel();
                mDialog = null;
                AppResource.exitApp();
            }
        })
        .create();
		alertDialog.setCancelable(false);
		mDialog = alertDialog;
		mDialog.show();
	}
	
	/**
	 * Takes a string resource id. Closing the alert exits the app.
	 */
	private void showAlertExitMsg(int msg){
		AlertDialog alertDialog = new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(msg)
        .setNegativeButton("Close", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.cancel();
                mDialog = null;
                AppResource.exitApp();
            }
        })
        .create();
		
		alertDialog.setCancelable(false);
		mDialog = alertDialog;
		mDialog.show();
	}
	
	/**
	 * Runs on the UI thread through LAUNCH. The launch flag stays set while the launch triggers
	 * run, so that run() on another worker restarts startup only under its own conditions.
	 */
	private void launchApp(){
		AppResource app = AppResource.getInstance();

		app.setLaunch(true);
		
		ConnectionChangeReceiver.setConnectivityType(this);
		AppResource.AppLaunchType launchType = app.getLaunchType();
		
		// "firstUse" or "afterUpdate" fires before "launch", depending on how AppResource
		// classifies this start.
		if(launchType == AppResource.AppLaunchType.AppLaunchTypeNew)
			handleEvent("firstUse");
		else if(launchType == AppResource.AppLaunchType.AppLaunchTypeUpdated)
			handleEvent("afterUpdate");

		// With no sender email, only the missing-email dialog is shown and no "launch" event
		// fires. On the first run with push, when there is no "push_notification" preference, the
		// email is stored and the confirmation dialog replaces the "launch" event.
		if(AppResource.getInstance().getApp().usesPushNotifications()){
			if(TextUtils.isEmpty(AppResource.getInstance().getApp().getPushSenderEmail())){
				showDialog(PUSH_MISSING_CTDM_DIALOG);
				app.setLaunch(false);
				return;
			}else{
			
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				if(!prefs.contains("push_notification")){
					prefs.edit().putString("emailKey", AppResource.getInstance().getApp().getPushSenderEmail()).commit();
					showDialog(PUSH_DIALOG);
				}else{
					// Registers with the server only when a registration id exists and the
					// "push_server_updated" flag is not yet set.
					if(!TextUtils.isEmpty(C2DMessaging.getRegistrationId(this))
							&& !prefs.getBoolean("push_server_updated", false)){
						PushNotificationManager.registerOnServer();

					}
					
					handleEvent("launch");
				}
			}
		}else{
			handleEvent("launch");
		}

		// Also cleared on the early return above, so both exits leave the flag false.
		app.setLaunch(false);
	}

	/**
	 * Returns the app's result for the trigger. The widget block's own result is not used.
	 */
	public boolean handleEvent(String triggerName) {
		// The widget block gets a "tap" only on the first "launch" after the screen was opened
		// from a widget, and then the id is dropped.
		if(mWidgetBlockIdLaunch !=null && triggerName.equals("launch")){
			if(mWidgetBlockIdLaunch != null){
				Block widgetBlock = AppResource.getInstance().getBlockWithID(mWidgetBlockIdLaunch);
				if ( widgetBlock != null ) {
					widgetBlock.handleEvent(this, "tap", null);
				}
			}
			mWidgetBlockIdLaunch = null;
		}
		return AppResource.getInstance().getApp().handleEvent (this, triggerName, null);
	}
	
	/**
	 * Returns whole days since the date in the adhocApp.txt asset, or -1 on any failure.
	 */
	private long getAdhocDiffInDays(){

		long adHocDiffInDays = -1;
		try {
			InputStream is = getResources().getAssets().open("adhocApp.txt");
			// Reads 10 bytes, the length of an MM-dd-yyyy date.
			byte[] dateBytes = new byte[10];
			is.read(dateBytes);
			
			String adhocDate = new String(dateBytes);
			if(adhocDate != null && adhocDate.length() != 0){
				String [] dateFormat = {"MM-dd-yyyy"};
				// Integer division truncates. Example: 10 days and 5 hours gives 10.
				Date date = DateUtils.parseDate(adhocDate, dateFormat);
				// milliseconds per day
				adHocDiffInDays = 
						(System.currentTimeMillis() - date.getTime()) / 86400000L;
			}
				
		} catch (Exception e) {
			LogMgr.error(SplashScreen.class.getSimpleName(), e);		
		} 

		return adHocDiffInDays;
	}
	
	/**
	 * Requests a launch interstitial. With an empty id it shows a toast and the launch is not
	 * held.
	 */
	private void setUpRhythmAd(String rhythmAppId){
		
		if(TextUtils.isEmpty(rhythmAppId)){
			Toast.makeText(this, "Rhythm App Id Missing", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Held before the request, so FINISHED waits until the listener reports an ad or no ad.
		mDelayLaunch = true;

		if(AppResource.getInstance().isAdHocBuild()){
			AdParameters.setTestMode(true);
		}
		AdParameters.setAppId(rhythmAppId);
		
		AdUnit adUnit = AdUnit.interstitial;
		// When Util.checkScreenSize(this, 6.5) passes, the full-page unit is used, and targeting
		// is set only for the interstitial unit.
		if(Util.checkScreenSize(this, 6.5)){
			adUnit = AdUnit.fullPageGlossy;
		}
		
		AdView mAdView = new InterstitialAdView(this, adUnit);
		mAdView.setAdEventListener(adListener);
		
		if(adUnit == AdUnit.interstitial)
			mAdView.setTargeting("applaunch");
		mAdView.requestNewAd();
	}

	
	/**
	 * Listener that holds or releases the launch depending on whether an ad arrives.
	 */
	protected AdEventListener<InterstitialAdView> adListener = new AdEventListener<InterstitialAdView>() {
        /**
         * If the ad was successfully received, then show it fullscreen.
         * @param ad
         */
        public void onAdReady(InterstitialAdView ad) {// show initial Ad
        	// Starts the 5-second minimum that FINISHED counts from.
        	mStartTime = System.currentTimeMillis();
        	mDelayLaunch = true;
        	
        	if(LogMgr.isLoggable(Log.DEBUG))
    	    	LogMgr.debug(CLASS_TAG, "Rhythm onAdReady");
        	
        	TrackingMgr.getInstance().logAdRequestServed("rhythm", "launch", getAdReportingTargetting());
        	// mAdTookOver makes the onResume after the ad release the hold rather than start
        	// another worker.
        	ad.showAsTakeover();
        	mAdTookOver = true;
        }

        public void onAdReceived(InterstitialAdView ad) {
        }

        public void onNoAdReceived(InterstitialAdView ad, NoAdReason reason) {
           //proceed to launch
        	TrackingMgr.getInstance().logAdRequestNoAd("rhythm", "launch", getAdReportingTargetting());
        	 
        	if(LogMgr.isLoggable(Log.DEBUG))
        	    	LogMgr.debug(CLASS_TAG, "Rhythm onNoAdAvailable");
   		
        	 // Without an ad the hold ends, so the FINISHED loop launches at its next check.
        	 mDelayLaunch = false;
        }
        public void onWillRequestAd(InterstitialAdView ad) {
        }

        // Reports the Rhythm app id, or a blank value when it is null. A failure is logged and an
        // empty object is returned.
        public JSONObject getAdReportingTargetting(){
    		JSONObject array = new JSONObject();
    		try {    			
    			array.put("appId", Util.blankIfNull(mRhythmAppId));
    		} catch (Exception e) {
    			LogMgr.error(CLASS_TAG, e);
    		}
    		
    		return array;		
    	}	
    };  

}
