/*
 * Plays the shared app-shell role that activities delegate to: it caches dialogs by id, keeps one
 * popup window, routes options-menu taps and forwards app events to the loaded App. showDialog
 * stores a dialog in a map before calling Activity.showDialog, and the activity's own
 * onCreateDialog hands the framework that cached instance through onCreateDialog here. Menu item
 * ids pick the route: 9999 opens Settings, ids of 10 and up go to the activity's custom menu
 * settings, and lower ids go to the nav settings. registerListeners is called on resume and is
 * paired with onPause, which unregisters the shake listener and purchase observer and then pauses
 * AppResource.
 */
package com.zallelix.goggbridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.managers.ProductMgr;
import com.zallelix.goggbridge.models.other.App;
import com.zallelix.goggbridge.models.other.settings.Setting;
import com.zallelix.goggbridge.other.inapppurchase.ProductPurchaseObserver;
import com.zallelix.goggbridge.other.popups.PopupWindow;
import com.zallelix.goggbridge.reporting.FlurryReportingMgr;
import com.zallelix.goggbridge.util.ShakeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reusable class to handle the app wrapper code for each View activity
 * 
 */
public class AppViewWrapper {

    /**
     * Id under which the exit confirmation dialog is cached and shown.
     */
    private static final int DIALOG_EXIT = 1000;

    private static final String TAG = AppViewWrapper.class.getSimpleName();

    /**
     * Created on the first showPopup call and reused afterwards, re-anchored each time.
     */
    private PopupWindow mPopup;
    private ShakeListener.OnShakeListener mShakeListener;
    /**
     * Dialogs keyed by id and handed back through onCreateDialog; stays null until the first
     * showDialog on a running activity.
     */
    private HashMap<Integer, Dialog> mDialogMap;
	private ShakeListener shaker;
	private ProductPurchaseObserver mProductPurchaseObserver;

    /**
     * Returns the dialog cached by showDialog, or null when nothing was stored for that id; the
     * framework calls the activity's onCreateDialog when showDialog(id) has no managed dialog, so
     * the activity must delegate here.
     */
    protected Dialog onCreateDialog(int id) {
        return (mDialogMap == null) ? null : mDialogMap.get(id);
    }

    /**
     * Wrapper method for showDialog. It caches created dialog. If any of the
     * dialog updates it's state, remove the dialog and recreate the dialog
     */
    public void showDialog(Activity context, int id, Dialog dialog) {
        // A finishing activity gets nothing cached or shown.
        if (!context.isFinishing()) {
            if (mDialogMap == null) {
                mDialogMap = new HashMap<Integer, Dialog>();
            }
            // put returns the previous dialog for the id; when there was one, the framework still
            // holds its managed copy, so removeDialog drops it and the showDialog below calls
            // onCreateDialog again and gets the new instance instead of the old one.
            if (mDialogMap.put(id, dialog) == null) {
            } else {
                // need to remove the dialog first
                context.removeDialog(id);
            }
            context.showDialog(id);
        }
    }

    /**
     * Returns false if the menu does not have any items
     */
    public boolean onOptionsItemSelected(Activity context, MenuItem item) {
        // Handle item selection
        boolean eventhandled = true;
        // Example: with Settings' menu, id 9999 opens Settings; id 12 goes to custom menu index 2;
        // id 3 goes to nav setting index 3.
        int order = item.getItemId();
        if (order == 9999) {
            // The Settings screen counts as a history entry before it is started.
            AppResource.getInstance().incrementHistoryStackCounter(context);
        	context.startActivity(new Intent(context, Settings.class));
        } else if (order > 9) {
            // The context must be an AppViewControllerActivity for this cast; the index is the
            // item id minus 10.
            List<Setting> settingCommands = ((AppViewControllerActivity)context).getViewCustomMenus();
            // Unhandled when there are no custom menus or the chosen setting does not handle
            // "androidMenuTap".
            if (settingCommands == null || settingCommands.size() == 0
                    || !settingCommands.get(order - 10).handleEvent(context, "androidMenuTap", null)) {
                eventhandled = false;
            }
        } else {
            
        	// History is cleared before the switch, so afterwards it holds only what handling the
        	// switch added.
        	AppResource.getInstance().clearHistory();
			ArrayList<Setting> cmds = AppResource.getInstance().getApp().getNav(null).getSettings();
			// The item id is used directly as the nav setting index.
			if(cmds.size() ==0 || !cmds.get(order).handleEvent(context, "switch", null)) {
				eventhandled = false;
			}
			// A handled switch that leaves history empty finishes this activity; the finishing
			// check avoids a second finish.
			if (!AppResource.getInstance().hasHistory() && eventhandled ) {
				if (!context.isFinishing())
					context.finish(); // close this app
			}

        }
        return eventhandled;
    }

    /**
     * The dismiss before setContentView closes any popup already showing, so the new content is
     * shown fresh at the current anchor.
     */
    public void showPopup(View anchor, View contentView, boolean useHoneyCombBackground) {
        if (mPopup == null) {
            mPopup = new PopupWindow(anchor);
        } else {
            mPopup.setAnchor(anchor);
        }
        mPopup.setUseHoneyComb(useHoneyCombBackground);
        mPopup.dismiss();
        mPopup.setContentView(contentView);
        mPopup.show();
    }

    public void updatePopupPosition() {
        if (mPopup != null) {
            mPopup.updatePopupPosition();
        }
    }

    public void dismissPopup() {
        if (mPopup != null) {
            mPopup.dismiss();
        }
    }

    /**
     * Returns false and logs a warning when no App is loaded; otherwise the App's own result.
     */
    protected boolean handleAppEvent(Activity context, String eventAction) {
        App app = AppResource.getInstance().getApp();
        boolean handled = false;
        if (app != null) {
            handled = app.handleEvent(context, eventAction, null);
        } else {
            LogMgr.warn(TAG, "Handle Event: App should not be null");
        }
        return handled;
    }

    /**
     * True only after the user confirmed the exit dialog; nothing here resets it.
     */
    public boolean exitApp() {
        return exitApp;
    }

    private boolean exitApp;

    /**
     * Builds a new dialog on each call and shows it through showDialog, so a cached earlier exit
     * dialog is replaced; OK sets exitApp and finishes the activity, Cancel only dismisses.
     */
    public void showExitDialog(final Activity context) {
        Dialog dialog = new AlertDialog
        .Builder(context)
        .setTitle("Exit")
        .setMessage("Exit App?")
        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                exitApp = true;
                context.finish(); // close this app
            }
        }).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // User clicked cancel so do some stuff
                dialog.dismiss();
            }
        }).create();
        showDialog(context, DIALOG_EXIT, dialog);
    }

    protected void onStart(Activity context) {
        // Notify FlurryAgent of this activity start
        FlurryReportingMgr.onStartSession(context);
    }

    protected void onStop(Activity context) {
        // Notify FlurryAgent of this activity end
        FlurryReportingMgr.onEndSession(context);
    }

    /**
     * A new ShakeListener is made only when the device supports the accelerometer and the App
     * handles "shake"; otherwise the field is cleared. getApp() must return an App here, since its
     * result is dereferenced.
     */
    public void registerListeners(final Activity context) {
    	if (AppResource.getInstance().getSupportsAccelerometer() && AppResource.getInstance().getApp().handlesEvent("shake")){
			shaker = new ShakeListener();
			mShakeListener = new ShakeListener.OnShakeListener() {
				@Override
				public void onShake() {
					handleAppEvent(context, "shake");
					}
				};
				shaker.setOnShakeListener(mShakeListener);
				shaker.resume();
    	} else {
    		shaker = null;
    	}
    	
    	// The purchase observer is created once and registered again on every call.
    	if(AppResource.getInstance().getApp().isInAppPurchaseEnabled()) {
    		if(mProductPurchaseObserver == null)
    			mProductPurchaseObserver = new ProductPurchaseObserver(new Handler());
    		ProductMgr.registerProductPurchaseObserver(mProductPurchaseObserver);
    	}
   
    }
    
    /**
     * Undoes registerListeners: the shaker is paused and detached, and with in-app purchase
     * enabled the observer is unregistered and the product service unbound.
     */
    private void unregisterListners(){
    	if(shaker != null) {
			shaker.pause();
			shaker.setOnShakeListener(null);
			shaker = null;
		}
    	mShakeListener = null;
    	
    	if(AppResource.getInstance().getApp().isInAppPurchaseEnabled()) {
    		if(mProductPurchaseObserver != null)
    			ProductMgr.unregisterProductPurchaseObserver(mProductPurchaseObserver);
    		ProductMgr.getInstance().unbindService();
    	}
    }
    
    /**
     * Listeners are released before AppResource is paused.
     */
    protected void onPause() {
    	unregisterListners();
		AppResource.getInstance().onPause();
	}
}
