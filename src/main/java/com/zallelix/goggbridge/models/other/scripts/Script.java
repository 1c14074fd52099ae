/*
 * Base class for action scripts, and a factory that builds them from attribute maps. The static
 * initializer maps each action name to a class name in this package and loads that class once.
 * getScriptWithDict picks the class from the map's "action" value, creates it with its no-arg
 * constructor and gives it the map. Callers use execIfEnabled: it evaluates the condition
 * attributes through isEnabled, then calls the Activity or Context exec overload that subclasses
 * override. Values read through expandKey pass through Template.expand.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.util.Template;
import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;
import java.util.Map;

public class Script {
	private static final String CLASS_TAG = Script.class.getSimpleName();

	/**
	 * Format pattern that turns a simple class name into a fully qualified name in this package.
	 */
	private static final String SCRIPT_PKG = "com.zallelix.goggbridge.models.other.scripts.%s";

	/**
	 * These action constants are the values expected in the "action" attribute and key both lookup
	 * maps.
	 */
	public static final String SHARE = "share";
	public static final String TAB_SELECT = "tab_select";
	public static final String BLOCK_ADD_AS_POPUP = "block_add_modal";
	public static final String MODAL_REMOVE = "block_remove_modal";
	public static final String IMAGE_SNAPSHOT = "image_snapshot";
	public static final String CALL = "call";
	public static final String SMS = "sms";
	public static final String EMAIL = "email";
	public static final String URL_OPEN = "url_open";
	public static final String LAUNCH_APP = "app_launch";
	public static final String FACEBOOK_POST = "facebook_post";
	public static final String FACEBOOK_UPLOAD = "facebook_upload";
	public static final String FACEBOOK_LOGIN = "facebook_login";
	public static final String FACEBOOK_LOGOUT = "facebook_logout";
	public static final String TWITTER_LOGIN = "twitter_login";
	public static final String TWITTER_POST = "twitter_post";
	public static final String FOURSQUARE_LOGIN = "foursquare_login";
	public static final String FOURSQUARE_CHECKIN = "foursquare_checkin";
	public static final String URL_GET = "url_get";
	public static final String IMAGE_SAVE = "image_save";

	public static final String SET_PROPERTY = "prop_set";

	public static final String LAYER_ADD = "layer_add";
	public static final String LAYER_TOGGLE = "layer_toggle";
	public static final String LAYER_REMOVE_ALL = "layer_remove_all";
	public static final String LAYER_REMOVE = "layer_remove";
	public static final String LAYER_ADD_AS_POPUP = "layer_add_modal";

	public static final String CALENDAR_EVENT_ADD = "event_add";
	public static final String TODO_ADD = "todo_add";
	public static final String FAVE_ADD = "fave_add";
	public static final String LOC_ADD = "loc_add";

	public static final String VIEW_REFRESH = "view_refresh";
	public static final String VIEW_CHANGE = "view_change";
	public static final String SELECT_PHOTO = "photo_select";

	public static final String BLOCK_REFRESH = "block_refresh";
	public static final String CONTAINER = "container_set_block";

	public static final String LOG_CURRENT_VIEW = "view_log";
	public static final String FLURRY = "event_flurry";
	public static final String EVENT_LOG = "event_log";

	public static final String DIALOG = "dialog";
	public static final String ALERT = "alert";
	public static final String ACTION_SHEET = "action_sheet";

	public static final String PURCHASE = "purchase";
	public static final String PURCHASE_RESTORE = "purchase_restore";

	// timers
	public static final String TIMER_START = "view_timer_start";
	public static final String TIMER_CANCEL = "view_timer_cancel";

	// db actions
	public static final String DB_FILTER = "db_filter";
	public static final String DB_FILTER_CLEAR = "db_filter_clear";
	public static final String DB_SORT = "db_sort";
	public static final String DB_SAVE = "db_save";
	public static final String DB_RESTORE = "db_restore";
	public static final String DB_REFRESH = "db_refresh";
	public static final String DB_GOTO_FIRST = "db_goto_first";
	public static final String DB_GOTO_NEXT = "db_goto_next";
	public static final String DB_GOTO_PREVIOUS = "db_goto_previous";
	public static final String DB_GOTO_LAST = "db_goto_last";
	public static final String DB_GOTO_RANDOM = "db_goto_random";
    public static final String DB_RECORDSET_NEXT = "db_recordset_next";
    public static final String DB_RECORDSET_PREVIOUS = "db_recordset_previous";
	public static final String DB_GOTO_MATCHING = "db_goto_matching";
	public static final String DB_RESET_NEW = "db_reset_new";
	
	// pre/post script hooks
	public static final String HOOK_PRE = "pre_hook";
	public static final String HOOK_POST = "post_hook";

	// dictionary functions
	public static final String DICT_ADD = "dict_add";
	public static final String DICT_CLEAR = "dict_clear";

	public static final String RUN_AFTER_SCRIPT = "script_run_after";
	public static final String PREF_SAVE = "pref_save";
	public static final String PREF_CLEAR = "pref_clear";
	
	public static final String SOUND_PLAY = "sound_play";
	public static final String SOUND_STOP = "sound_stop";
	public static final String SOUND_STOP_ALL = "sound_stop_all";
	public static final String SOUND_PAUSE_ALL = "sound_pause_all";
	public static final String SOUND_PAUSE = "sound_pause";
	
	public static final String MEDIA_PLAY = "media_play";
	public static final String MEDIA_PLAY_RHYTHM = "media_play_rhythm";

	/**
	 * Filled only in the static block, and only with classes that loaded. An action with no entry,
	 * such as DB_RECORDSET_NEXT, or whose class is missing has no class here, so getScriptWithDict
	 * returns null for it.
	 */
	public static HashMap<String, Class> scriptClassesByAction = new HashMap<String, Class>();

	/**
	 * Action name to simple class name. Classes are resolved only once, in the static block, so
	 * entries added later never reach scriptClassesByAction.
	 */
	public static HashMap<String, String> scriptsByAction = new HashMap<String, String>();
	static {
		scriptsByAction.put(ACTION_SHEET, "ShowActionSheetScript");
		scriptsByAction.put(ALERT, "ShowAlertScript");
		scriptsByAction.put(BLOCK_ADD_AS_POPUP, "AddBlockAsPopupScript");
		scriptsByAction.put(BLOCK_REFRESH, "RefreshBlockScript");
		scriptsByAction.put(CALENDAR_EVENT_ADD, "AddCalendarEventScript");
		scriptsByAction.put(CALL, "CallNumberScript");
		scriptsByAction.put(CONTAINER, "SetContainerBlockScript");

		scriptsByAction.put(DB_FILTER, "AddFilterScript");
		scriptsByAction.put(DB_FILTER_CLEAR, "ClearFiltersScript");
		scriptsByAction.put(DB_GOTO_FIRST, "SetCursorFirstScript");
		scriptsByAction.put(DB_GOTO_LAST, "SetCursorLastScript");
		scriptsByAction.put(DB_GOTO_MATCHING, "GoToMatchingScript");
		scriptsByAction.put(DB_GOTO_NEXT, "SetCursorNextScript");
		scriptsByAction.put(DB_GOTO_PREVIOUS, "SetCursorPreviousScript");
		scriptsByAction.put(DB_GOTO_RANDOM, "SetCursorRandomScript");
		scriptsByAction.put(DB_RESTORE, "RestoreQueryParamScript");
		scriptsByAction.put(DB_REFRESH, "RefreshDataSourceScript");
		scriptsByAction.put(DB_SAVE, "SaveQueryParamScript");
		scriptsByAction.put(DB_SORT, "SetSortFieldScript");
		scriptsByAction.put(DB_RESET_NEW, "DBResetNewScript");

		scriptsByAction.put(DICT_ADD, "SetValueForKeyScript");
		scriptsByAction.put(DICT_CLEAR, "ClearValueForKeyScript");

		scriptsByAction.put(EMAIL, "SendEmailScript");
		scriptsByAction.put(EVENT_LOG, "LogUserEventScript");

		scriptsByAction.put(FACEBOOK_LOGIN, "FacebookLoginScript");
		scriptsByAction.put(FACEBOOK_LOGOUT, "FacebookLogoutScript");
		scriptsByAction.put(FACEBOOK_POST, "FacebookPostScript");
		scriptsByAction.put(FACEBOOK_UPLOAD, "FacebookUploadScript");
		scriptsByAction.put(FAVE_ADD, "AddFavoriteScript");
		scriptsByAction.put(FOURSQUARE_CHECKIN, "FoursquareCheckinScript");
		scriptsByAction.put(FOURSQUARE_LOGIN, "FoursquareLoginScript");
		scriptsByAction.put(FLURRY, "LogFlurryEventScript");

		scriptsByAction.put(HOOK_POST, "PostHookScript");
		scriptsByAction.put(HOOK_PRE, "PreHookScript");

		scriptsByAction.put(IMAGE_SAVE, "SaveImageScript");
		scriptsByAction.put(IMAGE_SNAPSHOT, "ImageSnapshotScript");

		scriptsByAction.put(LAYER_ADD, "AddLayerScript");
		scriptsByAction.put(LAYER_ADD_AS_POPUP, "AddLayerAsPopupScript");
		scriptsByAction.put(LAYER_REMOVE, "RemoveLayerScript");
		scriptsByAction.put(LAYER_REMOVE_ALL, "RemoveAllLayerScript");
		scriptsByAction.put(LAYER_TOGGLE, "ToggleLayerScript");
		scriptsByAction.put(LAUNCH_APP, "LaunchAppScript");
		scriptsByAction.put(LOC_ADD, "AddLocationScript");
		scriptsByAction.put(LOG_CURRENT_VIEW, "LogCurrentViewEventScript");

		scriptsByAction.put(MEDIA_PLAY, "PlayMediaScript");
		scriptsByAction.put(MEDIA_PLAY_RHYTHM, "PlayVideoRhythmScript");
		scriptsByAction.put(MODAL_REMOVE, "RemovePopupScript");

		scriptsByAction.put(PREF_SAVE, "SavePreferenceScript");
		scriptsByAction.put(PREF_CLEAR, "RemovePreferenceScript");

		scriptsByAction.put(PURCHASE, "PurchaseScript");
		scriptsByAction.put(PURCHASE_RESTORE, "PurchaseRestoreScript");

		scriptsByAction.put(RUN_AFTER_SCRIPT, "RunAfterScript");

		scriptsByAction.put(SELECT_PHOTO, "SelectPhotoScript");
		scriptsByAction.put(SET_PROPERTY, "SetPropertyScript");
		scriptsByAction.put(SHARE, "ShareScript");
		scriptsByAction.put(SMS, "SendSmsScript");

		scriptsByAction.put(SOUND_PLAY, "PlaySoundScript");
		scriptsByAction.put(SOUND_STOP, "StopSoundScript");

		scriptsByAction.put(TAB_SELECT, "SelectTabScript");
		scriptsByAction.put(TIMER_CANCEL, "CancelTimerScript");
		scriptsByAction.put(TIMER_START, "StartTimerScript");
		scriptsByAction.put(TODO_ADD, "AddToDoItemScript");
		scriptsByAction.put(TWITTER_LOGIN, "TwitterLoginScript");
		scriptsByAction.put(TWITTER_POST, "TwitterPostScript");

		scriptsByAction.put(URL_GET, "GetUrlScript");
		scriptsByAction.put(URL_OPEN, "OpenUrlScript");

		scriptsByAction.put(VIEW_REFRESH, "RefreshViewScript");
		scriptsByAction.put(VIEW_CHANGE, "SwitchViewScript");
		scriptsByAction.put(SOUND_PAUSE, "PauseSoundScript");
		scriptsByAction.put(SOUND_STOP_ALL, "StopAllSoundScript");
		scriptsByAction.put(SOUND_PAUSE_ALL, "PauseAllSoundScript");
		
		
		for (String key : scriptsByAction.keySet()) {
			try {
				// Example: "image_save" becomes
				// com.zallelix.goggbridge.models.other.scripts.SaveImageScript.
				scriptClassesByAction.put(key, Class.forName(String.format(
						SCRIPT_PKG, scriptsByAction.get(key))));
			} catch (Exception ex) {
				// A class that fails to load is skipped and logged at info level, so class
				// initialization still succeeds.
				if (LogMgr.isLoggable(Log.INFO)) {
					LogMgr.info(CLASS_TAG, String.format(
									"Class does not exist: %s",
									String.format(SCRIPT_PKG, scriptsByAction.get(key))));
				}
			}
		}
	}

	// activity result request codes
	public static final int EMAIL_RESULT = 1234;
	public static final int SEND_SMS_RESULT = 1235;
	public static final int SELECT_PHOTO_RESULT = 1236;
	public static final int CAPTURE_PICTURE_RESULT = 1237;

	/**
	 * Attribute key whose presence alone, whatever its value, makes handlePostSwitchView queue the
	 * script.
	 */
	public static final String POST_SWITCHVIEW = "postSwitchView";

	/**
	 * Holds the raw attribute values. getScriptWithDict replaces it with the caller's own map
	 * object, so later putAttribute calls write into that map.
	 */
	protected Map<String, String> attributesMap;

	public Script() {
		attributesMap = new HashMap<String, String>();
	}
	
	/**
	 * Returns null when the "action" key is missing or has no loaded class. Instantiation errors
	 * are logged and rethrown. Each script class needs an accessible no-arg constructor.
	 */
	public static Script getScriptWithDict(
			Map<String, String> action) throws InstantiationException, IllegalAccessException {
		
		Class scriptClass = scriptClassesByAction.get(action.get("action"));

		Script script = null;
		
		if (scriptClass != null) {
			try {
				script = (Script) scriptClass.newInstance();
			} catch (InstantiationException e) {
				LogMgr.error(CLASS_TAG, e);
				throw e;
			} catch (IllegalAccessException e) {
				LogMgr.error(CLASS_TAG, e);
				throw e;
			}
		}
		
		if (script != null) {
			// The reference is assigned, not copied.
			script.attributesMap = action;
		}
		
		return script;
	}
	
	/**
	 * With no condition the script is enabled. Example: condition "gtm" with values "5" and "3.5"
	 * gives 5 > 3.5, so the script is enabled. With "eq", "Yes" and "yes" match because the
	 * comparison ignores case.
	 */
	public boolean isEnabled() {
		boolean enabled = true;
		
		String condition = getAttribute("condition");

		if (!TextUtils.isEmpty(condition)) {

			// Both sides are expanded first; a null expansion becomes blank, so a missing value
			// compares as an empty string.
			final String leftValue = Util.blankIfNull(expandKey("when_value_1"));
			final String rightValue = Util.blankIfNull(expandKey("when_value_2"));	
	
			// string comparisons
			if (condition.equalsIgnoreCase("eq")) {
				enabled = (leftValue).equalsIgnoreCase(rightValue);
			} else if (condition.equalsIgnoreCase("ne")) {
				enabled = !(leftValue).equalsIgnoreCase(rightValue);
			} else if (condition.equalsIgnoreCase("empty")) {
				// The "empty" and "not empty" tests look only at the first value.
				enabled = (leftValue).length() == 0;
			} else if (condition.equalsIgnoreCase("not empty")) {
				enabled = (leftValue).length() != 0;
	
				// number comparisons
			} else {
				// Any condition that is not one of the four string tests goes here. Both values
				// must parse as floats; "abc" or a blank value throws, and the script becomes
				// disabled. Because parsing comes first, an unknown condition with unparseable
				// values is disabled without the log line.
				float leftFloat, rightFloat;
				try {
					leftFloat = Float.parseFloat(leftValue);
					rightFloat = Float.parseFloat(rightValue);
					if (condition.equalsIgnoreCase("gtm")) {
						enabled = (leftFloat > rightFloat);
					} else if (condition.equalsIgnoreCase("gem")) {
						enabled = (leftFloat >= rightFloat);
					} else if (condition.equalsIgnoreCase("ltm")) {
						enabled = (leftFloat < rightFloat);
					} else if (condition.equalsIgnoreCase("lem")) {
						enabled = (leftFloat <= rightFloat);
					} else if (condition.equalsIgnoreCase("eqm")) {
						// Equality is tested on the parsed floats, so "1" and "1.0" count as
						// equal.
						enabled = (leftFloat == rightFloat);
					} else if (condition.equalsIgnoreCase("nem")) {
						enabled = (leftFloat != rightFloat);
					} else {
						LogMgr.info(CLASS_TAG, String.format(
							"Condition error [Left %s] [Right %s] [Condition %s]",
							leftValue, rightValue, condition));
						enabled = false;
					}
				} catch (Exception e) {
					enabled = false;
				}
			}
		}
		return enabled;
	}
	
	/*
	 * This method should be used instead of exec when you want the script to
	 * check if it's enabled before executing. This way you can write one snippet
	 * of code in the base script class instead of starting every subclass exec
	 * method with an ifEnabled check
	 */
	public boolean execIfEnabled(Context context, View sender) {
		// A disabled script is not run and still reports true.
		boolean result = true;
		if (isEnabled()) {
			if (LogMgr.isLoggable(Log.DEBUG)) {
				LogMgr.debug(CLASS_TAG, String.format("Action: %s", getAction()));
			}

			// An Activity gets the Activity overload and any other Context the Context overload. A
			// subclass that overrides only one of them falls back to the base default, which
			// returns true, on the other path.
			if (context instanceof Activity) {
				result = exec((Activity) context, sender);
			} else {
				result = exec(context, sender);
			}
		}
		return result;
	}

	/**
	 * Null in the base class; subclasses return their action constant.
	 */
	public String getType() {
		return null;
	}

	/**
	 * Runs the Activity overload with no sender view.
	 */
	public boolean exec(Activity context) {
		return exec(context, null);
	}

	/**
	 * The default returns true without doing anything; subclasses override it with their action.
	 */
	public boolean exec(Activity context, View sender) {
		return true;
	}

	public boolean exec(Context context, View sender) {
		return true;
	}

	/**
	 * Queues this script with AppResource only when the flag is true and the POST_SWITCHVIEW
	 * attribute is present, and returns whether it was queued.
	 */
	public boolean handlePostSwitchView(boolean switchViewTabBar) {
		// queue script to be called after switch complete
		boolean isHandled = false;
		if (switchViewTabBar) {
			isHandled = (attributesMap.get(POST_SWITCHVIEW) != null);
			if (isHandled) {
				AppResource.getInstance().addPostSwitchViewScript(this);
			}
		}
		return isHandled;
	}

	public void putAttribute(String key, String value) {
		attributesMap.put(key, value);
	}

	/**
	 * Returns the raw value; use expandKey when placeholders should be resolved.
	 */
	public String getAttribute(String key) {
		return attributesMap.get(key);
	}

	/**
	 * A missing action comes back as blank through blankIfNull.
	 */
	public String getAction() {
		return Util.blankIfNull(attributesMap.get("action"));
	}

	/**
	 * Expands the raw value of the key with Template.expand; a missing key passes null to it.
	 */
	protected String expandKey(String key) {
		return Template.expand(attributesMap.get(key));
	}

	/**
	 * The simple class name followed by key="value" pairs, for example SavePreferenceScript
	 * action="pref_save" key="x". Pairs follow HashMap iteration order, which is not fixed.
	 */
	public String getDescription() {
		String desc = this.getClass().getSimpleName();
		for (String key : attributesMap.keySet()) {
			desc += " " + key + "=\"" + attributesMap.get(key) + "\"";
		}
		return desc;
	}

	/**
	 * Subclasses pass their own dialog ids, such as 100 or 101 in SaveImageScript, and the same id
	 * is used later to remove the dialog.
	 */
	protected void showDialog(Activity context, int dialogNum,
			Dialog dialog) {
		Util.showDialog(context, dialogNum, dialog);
	}

	/**
	 * Expanded "reporting_value" attribute; a null expansion is returned through blankIfNull.
	 */
	protected String getReportingValue() {
		return Util.blankIfNull(expandKey("reporting_value"));
	}

}
