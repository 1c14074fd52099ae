/*
 * Holds, for one owner, a map from event name to an ordered list of Script objects, and runs that
 * list when the event fires. addEvent stores a list after moving the scripts that must run after a
 * view switch to its end and tagging them with the target view. handleEvent and handleWidgetEvent
 * look the list up, log the event through TrackingMgr with the subclass's tracking type and id,
 * and pass the list to runScripts or runWidgetScripts. Both runners stop at the first script that
 * returns false. The string constants are the event names used as map keys.
 */
package com.zallelix.goggbridge.models.other;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.models.other.scripts.Script;
import com.zallelix.goggbridge.models.other.scripts.ShowAlertScript;
import com.zallelix.goggbridge.models.other.scripts.SwitchViewScript;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses supply getTrackingType and getTrackingID, which the short handleEvent overload and
 * handleWidgetEvent pass to TrackingMgr with each handled event.
 */
public abstract class EventHandler {

    /**
     * Event names: lookups compare these string values exactly through the HashMap, so case and
     * spelling of the value matter, not the constant's name.
     */
    public static final String ROTAT_COUNTER_CLOCKWISE = "rotateCounterclockwise";
    public static final String ROTATE_CLOCKWISE = "rotateClockwise";

    public static final String LAUNCH = "launch";
    public static final String TIME_TRIGGER = "timed";
    public static final String TIMER_EXPIRATION = "timerExpiration";
    public static final String PURCHASE_SUCCESS = "purchaseSuccess";
    public static final String PURCHASE_FAILURE = "purchaseFailure";
    public static final String ON_CHANGE = "change";

    public static final String IMAGE_SAVE_SUCCESS = "imageSaveSuccess";
    public static final String IMAGE_SAVE_FAILURE = "imageSaveFailure";
	
    public static final String SUBMIT = "submit";
    public static final String CLOSE = "close";
    public static final String FAILURE = "failure";
    public static final String SUCCESS = "success";
	public static final String INVOKE_PLAYER = "invokePlayer";
	public static final String MEDIA_CONTROL_HIDDEN = "hideControl";
	public static final String MEDIA_CONTROL_SHOWN = "showControl";
	public static final String MEDIA_PLAYER_DONE = "mediaPlayerDone";
	public static final String PLAY = "play";
    public static final String PLAYBACK_SUCCESS = "playbackSuccess";
    public static final String PLAYBACK_CANCEL = "playbackCancel";
    public static final String PLAYBACK_FAILURE = "playbackFailure";
	public static final String ORIENTATION_CHANGE = "orientationChange";

	public static final String TWITTER_LOGIN_SUCCESS = "twitterLoginSuccess";
	public static final String TWITTER_LOGIN_FAILURE = "twitterLoginFailure";
	public static final String TWITTER_POST_SUCCESS = "twitterPostSuccess";
	public static final String TWITTER_POST_FAILURE = "twitterPostFailure";
    
    public static final String LOCATION_UPDATE_SUCCESS = "locationUpdateSuccess";
    public static final String LOCATION_UPDATE_FAILURE = "locationUpdateFailure";

    public static final String SWIPE_LEFT = "swipeLeft";
    public static final String SWIPE_RIGHT = "swipeRight";

    public static final String UNAUTHORIZED = "remoteQueryAuthFailure";

    public static final String FACEBOOK_LOGIN_SUCCESS = "facebookLoginSuccess";
    public static final String FACEBOOK_LOGIN_FAILURE = "facebookLoginFailure";
    public static final String FACEBOOK_STATUS_UPDATE_SUCCESS = "facebookStatusUpdateSuccess";
    public static final String FACEBOOK_STATUS_UPDATE_FAILURE = "facebookStatusUpdateFailure";

    public static final String EMAIL_CLOSE_EVENT = "emailWindowClosed";
    public static final String TEXT_MSG_CLOSE = "textMessageWindowClosed";

    public static final String FOURSQUARE_LOGIN_SUCCESS = "foursquareLoginSuccess";
    public static final String FOURSQUARE_LOGIN_FAIL = "foursquareLoginFailure";

    public static final String FOURSQUARE_CHECKIN_SUCCESS = "foursquareCheckinSuccess";
    public static final String FOURSQUARE_CHECKIN_FAIL = "foursquareCheckinFailure";

    public static final String FIRST_USE_EVENT_NAME = "firstUse";
    public static final String BACK = "back";

    public static final String SEARCH = "search";

    public static final String TAP_POI = "tapPOI";
    public static final String TAP_DISCLOSURE = "tapDisclosure";
    public static final String TAP_GPS = "tapGPS";
    public static final String TAP_MARKER = "tapMarker";

    public static final String BEFORE_DRAW = "beforeDraw";
    public static final String AFTER_UPDATE = "afterUpdate";

    public static final String BEFORE_SWIPE_LEFT = "beforeSwipeLeft";
    public static final String BEFORE_SWIPE_RIGHT = "beforeSwipeRight";

    public static final String DONE = "done";
    public static final String SELECT = "select";

    public static final String PUSH_NOTIFICATION = "pushNotification";

    public static final String BUTTON_UP = "buttonUp";
    public static final String BUTTON_DOWN = "buttonDown";

    public static final String TAP = "tap";
    public static final String TAP_LEFT = "tapLeft";
    public static final String TAP_RIGHT = "tapRight";

    public static final String TILT_UP = "tiltUp";
    public static final String TILT_DOWN = "tiltDown";
    public static final String TILT_LEFT = "tiltLeft";
    public static final String TILT_RIGHT = "tiltRight";
    public static final String SHAKE = "shake";
    
    public static final String FLOCK_RIGHT = "flickRight";

    public static final String NO_RESPONSE = "noResponse";
    
    public static final String SELECT_PHOTO_DONE = "selectPhotoDone";
    public static final String SELECT_PHOTO_CANCEL = "selectPhotoCancel";

    public static final String IRIS_HOME_PRESSED = "irisHomeTap";
    public static final String IRIS_MENU_PRESSED = "irisMenuTap";
    public static final String IRIS_SEARCH_PRESSED = "irisSearchTap";
    public static final String IRIS_KEYPAD_PRESSED  = "irisKeyPress";
    
    public static final String REFRESH_REQUESTED = "refreshRequested";
    
    public static final String IMAGE_CHANGE = "imageChange";
    
    public static final String FLICK_LEFT = "flickLeft";

    // maps each handled event name to the scripts it runs
    protected HashMap<String, ArrayList<Script>> eventMap = new HashMap<String, ArrayList<Script>>();
		
	public EventHandler() {
		// do nothing
	}
	
	/**
	 * Returns the live map, not a copy, so a caller that changes it changes which events this
	 * handler answers.
	 */
	public HashMap<String, ArrayList<Script>> getEventMap() {
		return eventMap;		
	}	
	
	/**
	 * Stores the given list itself, not a copy, after reordering it in place, and replaces any
	 * list already stored for the event. Example: [A, SwitchView(view=v2), B, Alert] becomes [A,
	 * SwitchView, B, Alert] with B and Alert tagged postSwitchView=v2, while [Alert,
	 * SwitchView(view=v2), B] becomes [SwitchView, Alert, B], since an alert is moved even when it
	 * comes first.
	 */
	public void addEvent(String event, ArrayList<Script> scripts) {
        ArrayList<Script> executeAfterSwitchView = new ArrayList<Script>();
        String switchViewId = null;
        boolean orderScriptsForSwitchView = false;

        // The first pass only records whether the list has a SwitchViewScript; class equality
        // means a subclass does not count.
        for (Script script : scripts) {
            if (script.getClass().equals(SwitchViewScript.class)) {
                orderScriptsForSwitchView = true;
            }
        }

        // scripts after a switch view, and alerts in any event with a switch view,
        // are moved to the end and tagged with the target view
        for (Script script : scripts) {
            // A later switch view overwrites switchViewId, so every moved script is tagged with
            // the last switch view's target, not necessarily the one it followed.
            if ((!script.getClass().equals(SwitchViewScript.class) && switchViewId != null) ||
                    (orderScriptsForSwitchView && script.getClass().equals(ShowAlertScript.class))) {
                executeAfterSwitchView.add(script);
            }
            else if (script.getClass().equals(SwitchViewScript.class)) {
                switchViewId = script.getAttribute("view");
            }
        }
        if (executeAfterSwitchView.size() > 0) {
            for (Script script: executeAfterSwitchView) {
                // Removing and then appending keeps the moved scripts in their original relative
                // order at the end of the list.
                scripts.remove(script);
                script.putAttribute("postSwitchView", switchViewId);
                scripts.add(script);
            }
        }
        eventMap.put(event, scripts);
    }
	
	/**
	 * Uses this handler's own tracking type and id for the log entry.
	 */
	public boolean handleEvent(Activity context, String event, View trigger) {
		return handleEvent(context, event, getTrackingType(), getTrackingID(), trigger);
	}
	
	/**
	 * Returns false without logging when no list is stored for the event; otherwise it logs before
	 * any script runs and returns true even if a script stops the run early.
	 */
	public boolean handleEvent(Activity context, String event, String trackingType, String trackingID, View trigger) {
        ArrayList<Script> scripts = eventMap.get(event);
        
        if (scripts == null)
            return false;
        
        TrackingMgr.getInstance().logEvent(event, trackingType, trackingID);
        
        // if there are scripts to run as a result of the event, then run them    	
        runScripts(context, scripts, trigger);    
        return true;
    }

    /**
     * Used where there is only a Context and no trigger view, so execIfEnabled gets a null
     * trigger; null entries are skipped and no switch-view handling is done.
     */
    public static void runWidgetScripts(Context context, List<Script> scripts) {
        for (Script script : scripts) {
            if (script != null) {
                if (script.execIfEnabled(context, null) == false)
                {
                    // a script returning false stops the remaining scripts
                    return;
                }
            }
        }

    }

    /**
     * Walks the list in order, keeping a flag for whether an enabled SwitchViewScript has been
     * reached in this pass and handing it to each script's handlePostSwitchView; a true answer
     * skips that script. A switch view is run with exec only when isEnabled is true, and a
     * disabled one is passed over without ending the run. Every other script goes through
     * execIfEnabled.
     */
    public static void runScripts(Activity context, List<Script> scripts, View trigger) {
        boolean switchViewFound = false;
        for (Script script : scripts) {  // execute each script handler with the enabled condition set
            if (script != null)
            {
                if (script.handlePostSwitchView(switchViewFound)) {
                    continue;
                }
                if (script.getClass().equals(SwitchViewScript.class)) {
                    if (script.isEnabled()) {
                        switchViewFound = true;
                        if (!script.exec(context, trigger)) {
                            // a script returning false stops the remaining scripts
                            return;
                        }
                    }
                    continue;
                }
                if (!script.execIfEnabled(context, trigger)) {
                    // a script returning false stops the remaining scripts
                    return;
                }
            }
        }
    }

    public abstract String getTrackingType();

    public abstract String getTrackingID();

    // tells whether there is an event handler set for the given event
    public boolean handlesEvent(String event) {
		return eventMap.containsKey(event);
	}
    
    /**
     * Answers true only when the event has a list holding a script whose class is exactly aClass;
     * subclasses do not match, null entries are skipped, and an unknown event gives false.
     */
    public boolean handlesEvent(String event, Class aClass) {
		ArrayList<Script> theScripts = eventMap.get(event);			
		boolean found = false;
		
		if (theScripts != null)
		{
			for (Script localScript : theScripts)    			
			{
				if (localScript != null)
				{
					if (localScript.getClass().equals(aClass))
					{
						found = true;
						break;
					}
				}
			}
		}
		
		return found;
	}    

	// returns the description of the event handler
	public String getDescription() {
		String description = "";
        // Events appear in HashMap iteration order, which need not match the order of addEvent
        // calls; an empty map gives an empty string.
        for (String event : eventMap.keySet()) {
            description += "\n" + "   " + "event" + " \"" + event + "\"";
            for (Script script : eventMap.get(event)) {
				description += "\n" + "     " + script.getDescription();
			}
		}
		
		return description;
	}

    /**
     * Same lookup, logging and boolean result as handleEvent, but with a plain Context and the
     * widget runner, so there is no trigger view and no switch-view ordering in the run.
     */
    public boolean handleWidgetEvent(Context context, String event) {

        ArrayList<Script> scripts = eventMap.get(event);

        if (scripts == null)
            return false;

        TrackingMgr.getInstance().logEvent(event, getTrackingType(), getTrackingID());

        // if there are scripts to run as a result of the event, then run them
        runWidgetScripts(context, scripts);

        return true;
    }
}
