/*
 * Shows the app settings screen built from R.xml.settings, with a push-notification checkbox whose
 * changes register or unregister with C2DM. Dialogs, popups, menu taps, app events and listener
 * setup go through an AppViewWrapper created in onCreate. onResume records this activity in
 * AppResource, undoes one history count after back navigation, registers listeners and fires a
 * pending "pushNotification" event. The back key with empty history tries the first nav setting's
 * switch event and falls back to an exit dialog. A Handler lets callers post either a low memory
 * alert or a named app event to be run on the activity's thread.
 */
package com.zallelix.goggbridge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.models.other.App;
import com.zallelix.goggbridge.models.other.settings.Setting;
import com.zallelix.goggbridge.util.Util;
import com.zallelix.goggbridge.views.TextViewPreference;
import com.google.android.c2dm.C2DMessaging;

import java.util.ArrayList;

/**
 * This activity is just to show App settings.
 *
 */
public class Settings extends PreferenceActivity {
	/**
	 * Key of the push checkbox; its stored boolean, default false, chooses the summary shown in
	 * onCreate.
	 */
	public static final String PUSH_PREF = "push_notification";
	public static final String PUSH_PREF_SOUND = "push_notification_sound";
	public static final String PUSH_PREF_LED = "push_notification_led";
	private static final String TAG = Settings.class.getSimpleName();
	private AppViewWrapper appViewWrapper;
	
	 /**
	  * Set when back is pressed with no history; read through isGoToHomePage.
	  */
	 private boolean mGoToHomePage; // check if we should go to next view
	 /**
	  * Created with the activity, so messages from sendHandleMsg run on the activity's thread;
	  * what 1242342 shows a "low memory warning" alert cached under that same id, and what 9098801
	  * runs a named app event.
	  */
	 private final Handler handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        	if(msg.what == 1242342 ) {
	        		 AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this)
	                 .setIcon(android.R.drawable.ic_dialog_alert)
	                 .setMessage("low memory warning")
	                 .setNegativeButton("Okay", new DialogInterface.OnClickListener() {
	                     @Override
	                     public void onClick(DialogInterface dialog, int whichButton) {
	                         dialog.cancel();
	                     }
	                 });
	        		 	appViewWrapper.showDialog(Settings.this, 1242342, builder.create());
	        	} 
	        	else if(msg.what == 9098801) {
	            // The event name is stored in the message data under the code itself as a string
	            // key, "9098801".
	            String handleEvent = msg.getData().getString(String.valueOf(9098801));
	            handleAppEvent(handleEvent);
	        	}
	        }
	    };
	    
	public void sendHandleMsg(Message msg) {
		handler.sendMessage(msg);
	}
    public boolean isGoToHomePage() {
    	return mGoToHomePage;
    }

	@Override
	protected void onStart() {
		super.onStart();
		 appViewWrapper.onStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		appViewWrapper.onStop(this);
	}
	
	@Override
	protected void onPause() {
		// Listeners are released before super.onPause.
		appViewWrapper.onPause();
		super.onPause();
	}

	/**
	 * AppResource is resumed and this activity recorded as current before super.onResume.
	 */
	@Override
	protected void onResume() {
		// call app onResume()
		AppResource.getInstance().onResume();
		AppResource.getInstance().setCurrentActivity(this);
		// Coming back here via the back key logs the visit again and removes one history count;
		// the flag is cleared so the next resume is not taken as a back return.
		if (AppResource.getInstance().isFromBackButton()) {
			TrackingMgr.getInstance().logActivity("0", "Settings");
			AppResource.getInstance().decrementHistoryStackCounter();
			AppResource.getInstance().setIsFromBackButton(false); // need to reset
		}
		super.onResume();
		appViewWrapper.registerListeners(this);
		// The pending push flag is cleared before handling, so a failing handler is not retried on
		// the next resume; its exception is only logged.
		if(AppResource.getInstance().hasPushEvent()) {
			AppResource.getInstance().setHasPushEvent(false);
			try {
				handleAppEvent("pushNotification");
			} catch (Exception e) {
				LogMgr.error(TAG, e);
			}
		}

	}
 
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Lets Activity.showDialog find dialogs cached by the wrapper.
		return appViewWrapper.onCreateDialog(id);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App currentApp = AppResource.getInstance().getApp(); 
		// Without a loaded App the history is cleared and SplashScreen is started again; the
		// return skips preference setup and wrapper creation.
		if(currentApp==null){
			AppResource.getInstance().clearHistory();
			Intent intent = new Intent(Settings.this, SplashScreen.class); // need to go to first screen
			startActivity(intent);
			AppResource.getInstance().setCurrentActivity(null);
			finish(); // finish this activity
			return;			
		}
		
		addPreferencesFromResource(R.xml.settings);

		final CheckBoxPreference pushToggle = (CheckBoxPreference) findPreference(PUSH_PREF);
		
		if (pushToggle != null) {
			// Remove push if not supported
			if (Build.VERSION.SDK_INT < 8) {
				pushToggle.setDefaultValue(false);
				pushToggle.setEnabled(false);
				pushToggle.setSummary(R.string.settings_unsupported);
			} else {	
				if (pushToggle.getSharedPreferences().getBoolean(PUSH_PREF, false)) {
					pushToggle.setSummary(R.string.settings_active);
				} else {
					pushToggle.setSummary(R.string.settings_inactive);
				}
				pushToggle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					// Set the listener to watch for value changes.
					@Override
					public boolean onPreferenceChange(Preference pref, Object newVal) {
						// The checkbox passes its new value as a Boolean; returning true lets the
						// preference store it.
						if ((Boolean) newVal) {
							pushToggle.setSummary(R.string.settings_active);
							C2DMessaging.register(Settings.this, "");
						} else {
							pushToggle.setSummary(R.string.settings_inactive);
							C2DMessaging.unregister(Settings.this);
						}
	
						// Saves into preferences
						return true;
					}
				});
			}
		}
		// Opens AppViewControllerActivity with this preference's dialog title as the view id; the
		// history count goes up first so the next back press counts it down.
		final TextViewPreference aboutClientPref = (TextViewPreference) findPreference("aboutclient");
		if(aboutClientPref!= null) {
			aboutClientPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(Settings.this, AppViewControllerActivity.class);
			    	intent.putExtra("view", aboutClientPref.getDialogTitle());
					AppResource.getInstance().incrementHistoryStackCounter(Settings.this);
			    	startActivity(intent);
					return true;
				}
				
			});
		}
		
        TrackingMgr.getInstance().logActivity("0", "Settings");	
        // Runs only after the early return above, so an activity sent back to SplashScreen never
        // gets a wrapper.
        if(appViewWrapper == null) {
        	appViewWrapper = new AppViewWrapper();
        }
        
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {       
	    // Item id 9999 is the one AppViewWrapper.onOptionsItemSelected routes to Settings; the
	    // return value comes from Util.setMenuItems, not from super.
	    boolean isMenuCreated = Util.setMenuItems(menu, getResources(),
	    		9999, null, true);
		 super.onCreateOptionsMenu(menu);
		 return isMenuCreated;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return appViewWrapper.onOptionsItemSelected(this, item);       
    }
    
	// if there is an anchor view set, then don't pass in a null to anchor
    public void showPopup(View anchor, View contentView, boolean useHoneyCombBackground) {
    		appViewWrapper.showPopup(anchor, contentView, useHoneyCombBackground);
    }
    
    public void updatePopupPosition() {
    	appViewWrapper.updatePopupPosition();
    }
    
    public void dismissPopup() {
    	appViewWrapper.dismissPopup();
    }
    
    protected boolean handleAppEvent(String eventAction) {
        return appViewWrapper.handleAppEvent(this, eventAction);
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Held-down repeats of back are consumed without acting.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (event.getRepeatCount() > 0)
				return true;

			AppResource appRes = AppResource.getInstance();
			// Read by the next activity's onResume to undo one history count.
			appRes.setIsFromBackButton(true);
			if (!appRes.hasHistory()) { // need to handle based on nav
				mGoToHomePage = true; // next screen will be the home page
				// no history, need to send switch event	
				ArrayList<Setting> cmds = AppResource.getInstance().getApp().getNav(null).getSettings();
				// Only the first nav setting is tried; if it handles "switch" this screen closes,
				// otherwise the user is asked whether to exit.
				if(cmds.size() > 0 && cmds.get(0).handleEvent(this, "switch", null)) {
					if (!isFinishing())
						finish(); // close this app
				} else {
					appViewWrapper.showExitDialog(this);
				}
				ret = true;
			} else {
				// With history left, the default back handling applies.
				ret = super.onKeyDown(keyCode, event);
			}

		} else if (KeyEvent.KEYCODE_SEARCH == keyCode && event.getRepeatCount() == 0 && handleAppEvent("search")) {
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	public void showDialog(int id, Dialog dialog) {
		appViewWrapper.showDialog(this, id, dialog);
	}
}
