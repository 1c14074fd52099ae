/*
 * Tracks app sessions as start and end times in UTC seconds and keeps the current session as a
 * JSON string in the "_session" preference. Starting or ending a session first hands any saved
 * JSON to TrackingMgr and removes it, so each stored session is reported once. A mSessionStartTime
 * of 0 marks that no session is active, and resumeSession and saveSession use this to decide what
 * to do. endSession saves, reports and then resets all the fields.
 */
package com.zallelix.goggbridge.managers;

import android.text.TextUtils;
import android.util.Log;

import com.zallelix.goggbridge.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionMgr {

    private static final String CLASS_TAG = SessionMgr.class.getSimpleName();

    private static final String LAUNCH = "launch";
    private static final String RESUME = "resume";
    private static final String SESSION_END = "session_end";
    /**
     * The session start time is stored under the key "device_time".
     */
    private static final String SESSION_START = "device_time";
    private static final String SESSION_DURATION = "session_duration";

    private static SessionMgr sharedMgr = null;
    /**
     * Measured in UTC seconds; 0 means no session is active.
     */
    private long mSessionStartTime;
    private long mSessionEndTime;
    private long mSessionDuration;
    private boolean mIsResume;

    public static synchronized SessionMgr getInstance() {
        if (sharedMgr == null) {
            sharedMgr = new SessionMgr();
        }
        return sharedMgr;
    }

    private SessionMgr() {
    }

    public void startSession(){
        startSession(false);
    }

    public void resumeSession(){
        // After endSession the start time is 0, so a resume begins a new session marked as a
        // resume instead of extending the old one.
        if(mSessionStartTime == 0){
            startSession(true);
        }else{
            mIsResume = true;
            saveSession();
        }
    }

    public void saveSession(){
        if(mSessionStartTime == 0){
            LogMgr.error(CLASS_TAG, "Session hasn't been started. Can't save session!!");
        }else{
            // Example: a start of 1000 and a current time of 1090 give a duration of 90 seconds.
            final long currentTime = Util.convertLocalTimeToUTC(System.currentTimeMillis()) / 1000;
            if(LogMgr.isLoggable(Log.DEBUG)) {
                LogMgr.debug(CLASS_TAG, "Session saved");
            }

            mSessionEndTime = currentTime;
            mSessionDuration = mSessionEndTime - mSessionStartTime;

            final String strSavedSession = getSavedSession();
            JSONObject sessionData;

            try{
                // An existing saved session keeps its original type and start; only the end and
                // duration are overwritten. The type, the start and the resume log are written
                // only when the JSON is first created.
                if(!TextUtils.isEmpty(strSavedSession)){
                    sessionData = new JSONObject(strSavedSession);
                }else{
                    sessionData = new JSONObject();

                    sessionData.put("session_type", mIsResume? RESUME : LAUNCH);
                    sessionData.put(SESSION_START, mSessionStartTime);

                    if(mIsResume){
                        TrackingMgr.getInstance().logResume();
                        if(LogMgr.isLoggable(Log.DEBUG)){
                            LogMgr.debug(CLASS_TAG, "Logged resume");
                        }
                    }
                }

                sessionData.put(SESSION_END, mSessionEndTime);
                sessionData.put(SESSION_DURATION, mSessionDuration);

                // Saving on every call keeps the latest end time in the preference, so a session
                // left unfinished is still reported by the next startSession.
                PreferenceMgr.setPreference("_session", sessionData.toString());
            }catch (JSONException e){
                LogMgr.error(CLASS_TAG, e);
            }
        }
    }

    /**
     * saveSession must run before logSession so the final end time is part of the reported JSON;
     * the fields are then reset to mark that no session is active.
     */
    public void endSession(){
        saveSession();
        logSession();

        mIsResume = false;
        mSessionDuration = 0L;
        mSessionEndTime = 0L;
        mSessionStartTime = 0L;
    }

    private void startSession(final boolean isResume){
        if(LogMgr.isLoggable(Log.DEBUG)){
            LogMgr.debug(CLASS_TAG, String.format("Session Started: %b", isResume));
        }
        // Any leftover session is reported before the new start time is set, so its JSON is not
        // reused and extended by the new session.
        logSession();
        mSessionStartTime = Util.convertLocalTimeToUTC(System.currentTimeMillis()) / 1000;
        mIsResume = isResume;

        saveSession();
    }

    private void logSession(){
        final String strSession = getSavedSession();
        // A missing or empty preference means there is nothing to report.
        if (!TextUtils.isEmpty(strSession)) {
            TrackingMgr.getInstance().logSession(strSession);
            removeSavedSession();
            if(LogMgr.isLoggable(Log.DEBUG)) {
                LogMgr.debug(CLASS_TAG, "Session Logged");
            }
        }
    }

    private void removeSavedSession(){
        PreferenceMgr.removePreference("_session");
    }

    private String getSavedSession(){
        return PreferenceMgr.getPreferenceString("_session");
    }
}
