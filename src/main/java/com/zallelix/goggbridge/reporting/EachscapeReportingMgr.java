/*
 * Records analytics events as JSON objects appended to a local log file, and periodically sends
 * that file to a reporting server. Each public log call builds one record, and writeToLog appends
 * it followed by a comma, so the file holds an unterminated JSON array that starts with "[". A
 * Timer calls uploadTimerFired, which either posts the log over HTTP (startUpload) or, when
 * isIris() is true and there is no connection, writes a JSON report to external storage
 * (saveUpload). Both paths first move the live log to the upload path through prepareUploadFile,
 * which closes and reopens the shared static writer so logging continues into a fresh file.
 */
package com.zallelix.goggbridge.reporting;

import android.text.TextUtils;
import android.util.Log;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.managers.HttpManager;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.other.ESView;
import com.zallelix.goggbridge.util.TemplateExpander;
import com.zallelix.goggbridge.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EachscapeReportingMgr extends ReportingMgr {

	private static final String CLASS_TAG = EachscapeReportingMgr.class.getSimpleName();
	public static final String TYPE = "type";
	private String mHost;
	public static final String SESSION_TYPE = "session_type";
	// Ads
    public static final String AD_MARVEL = "admarvel";
    public static final String AD_RHYTHM = "rhythm";
    public static final String AD_GOOGLE_AD_SENSE = "google.adsense";
    public static final String AD_GOOGLE_DBL_CLK = "google.doubleclick";
	private static final String AD_TYPE = "adtype";
	private static final String AD_REQUEST_EVENT = "_adrequest_";
	public static final String AD_TYPE_BANNER = "banner";
    public static final String AD_TYPE_INTERSTITIAL = "interstitial";
    public static final String AD_TYPE_SPLASH = "launch";
    public static final String AD_TYPE_PREROLL = "pre-roll";
	
    // Event Tracking
    private static final String NETWORK = "network";
    private static final String NAME = "name";
    private static final String DEVICE_TIME = "device_time";
    private static final String EVENT_ID = "event_id";
    private static final String VALUE = "value";
	private static final String OBJECT_TYPE = "obj_type";
	private static final String RESULT = "result";
	private static final String TARGETING = "targeting";
	private static final String DURATION = "duration";
	private static final String REASON = "reason";
	private static final String URL = "url";
	
	// Logging
	private static final String REPORT_FILENAME = "tracking";
	/**
	 * Static, so every instance shares the paths and the writer; each constructor reassigns both
	 * paths.
	 */
	private static String logPath;
	private static final String LOG_FILENAME = "tracking.txt";
	private static String uploadPath;
	private static final String UPLOAD_FILENAME = "tracking.up";
	/**
	 * Append-mode writer on logPath; it is null while the log is being moved, and writers reopen
	 * it on demand.
	 */
	private static BufferedWriter fileHandle;
	/**
	 * Checked only when openLogFile runs: a larger existing log is deleted and an _overflow_ event
	 * is recorded in the new file.
	 */
	private static final int MAX_LOG_FILE_SIZE = 524288; // 512KB
	private static final int MAX_LOG_FILE_SIZE_IRIS = 1048576; // 1 MB
	
	// HTTP Upload
	private static final String SERVER_UPLOAD_PATH = "/uploads/android";
	/**
	 * Used when there is no connection or the screen is off; otherwise the one-minute interval
	 * applies.
	 */
	private static final int UPLOAD_TIMER_INTERVAL_NO_INTERNET = 720000; // 12 min
	private static final int UPLOAD_TIMER_INTERVAL = 60000; // 1 min
	/**
	 * Null until startUploadTimer runs; resetUploadTimer reschedules only when this is non-null.
	 */
	private Timer uploadTimer;
	private static final String DEFAULT_HOST = "stats.staging.eachscape.com";
	/**
	 * Set only while the HTTP request runs, so a timer tick that arrives mid-upload skips
	 * startUpload.
	 */
	private boolean isUploading = false;

	/**
	 * Takes the host from the "reportingDomain" entry, falling back to DEFAULT_HOST when it is
	 * missing or empty. The log is opened here so events are recorded at once, but no timer starts
	 * until logLaunch or logResume.
	 */
	public EachscapeReportingMgr(HashMap<String, String> hm) {
		super();
		mHost = hm.get("reportingDomain");
		if (TextUtils.isEmpty(mHost)) {
			mHost = DEFAULT_HOST;
		}

		logPath = AppResource.getDocumentsPathForFile(LOG_FILENAME);
		uploadPath = AppResource.getDocumentsPathForFile(UPLOAD_FILENAME);
		openLogFile();
	}

	@Override
	public String getType() {
		return "eachscape";
	}

	@Override
	public void logEvent(String eventID, String objectType, String value) {
		// A null JSON object makes the value a plain string, blank when null.
		logEvent(eventID, objectType, value, null);
	}

	@Override
	public void logLaunch() {
		logEvent("_launch_", null, null);
		// Passing false schedules the first upload attempt with no delay.
		startUploadTimer(false);
	}
	
	@Override
	public void logResume() {
		logEvent("_resume_", null, null);
		startUploadTimer(false);
	}

	@Override
	public void logTerminate() {
		logEvent("_terminate_", null, null);
	}
	
	@Override
	public void logMemoryWarning() {
		logEvent("_memory_", null, null);
	}
	
	@Override
	public void logActivity(final String id, final String name) {
		// Only the id is recorded, with object type "v"; the name argument is not written.
		logEvent("_view_", "v", id);
	}
	
	@Override
	public void logLayer(final ESView layerView) {
		// Layers are recorded only when trackLayer() reports true.
		if (layerView.trackLayer()) {
			logEvent("_view_", "v", layerView.getTrackingID());
		}
	}

	@Override
	public void logView(final ESView view) {
		logEvent("_view_", view.getTrackingType(), view.getTrackingID());
	}

	@Override
	public void logBack(final ESView view) {
		logEvent("_back_", view.getTrackingType(), view.getTrackingID());
	}

	@Override
	public void logUserObjectType(final String objType, final String objId) {
		logEvent("_user_", objType, objId);
	}

	@Override
	public void logShare(final String type, final String value, final ReportingLogResult result) {
		// Only Requested and Success results produce a record; every other result is dropped.
		if (result == ReportingLogResult.Requested || result == ReportingLogResult.Success) {
			logEvent("_share_", type, value);
		}
	}

	@Override
	public void logVideoStart(final String url, final String reportingValue) {
		try {
			// The value becomes a JSON object holding url and name, with nulls turned into blanks;
			// any failure is logged, not thrown.
			JSONObject dataObj = new JSONObject();
			dataObj.put(URL, Util.blankIfNull(url));
			dataObj.put(NAME, Util.blankIfNull(reportingValue));
			logEvent("_videostart_", null, null, dataObj);
		} catch (Exception e) {
			LogMgr.error(CLASS_TAG, e);
		}
	}

	@Override
	public void logVideoCancelled(final String url, final String reportingValue, final int executionTimeSec) {
		// All three end variants share the _videoend_ event and differ only in the reason string.
		logVideoOver("_videoend_", url, reportingValue, executionTimeSec, "cancel");
	}

	@Override
	public void logVideoEnd(final String url, final String reportingValue, final int executionTimeSec) {
		logVideoOver("_videoend_", url, reportingValue, executionTimeSec, "completion");
	}

	@Override
	public void logVideoError(final String url, final String reportingValue, final int executionTimeSec) {
		logVideoOver("_videoend_", url, reportingValue, executionTimeSec, "error");
	}

	/**
	 * AD Tracking
	 */
	@Override
	public void logAdRequestError(final String adNetwork, final String adType, final JSONObject targeting) {
		// Request outcomes share AD_REQUEST_EVENT and differ by result (error, no-ad, served);
		// taps use _adtapped_ and carry no result.
		logAd(AD_REQUEST_EVENT, adNetwork, adType, targeting, "error");
	}

	@Override
	public void logAdRequestNoAd(final String adNetwork, final String adType, final JSONObject targeting) {
		logAd(AD_REQUEST_EVENT, adNetwork, adType, targeting, "no-ad");
	}

	@Override
	public void logAdRequestServed(final String adNetwork, final String adType, final JSONObject targeting) {
		logAd(AD_REQUEST_EVENT, adNetwork, adType, targeting, "served");
	}

	@Override
	public void logAdTapped(final String adNetwork, final String adType, final JSONObject targeting) {
		logAd("_adtapped_", adNetwork, adType, targeting, null);
	}

	/**
	 * SESSION
	 */
	@Override
	public void logSession(final String sessionJSON) {
		// The session JSON is appended as-is with a trailing comma, so it must be a complete JSON
		// value to form a valid array element.
		writeToLog(String.format("%s,", sessionJSON));
	}

	/**
	 * Upload methods
	 */
    public void startUpload() {
    	// With no connection, the timer is rescheduled and nothing is read or moved.
    	if (!Util.hasInternetConnection()) {
    		if (LogMgr.isLoggable(Log.DEBUG)) {
    			LogMgr.debug(CLASS_TAG, "No Internet");
    		}
    		resetUploadTimer();
    		return;
    	}
    	
    	// Ensure we don't upload twice at once.
    	if (isUploading) {
    		return;
    	}
    	
    	// Don't try to upload if Log File does not exist or does not have proper data.
    	File f = new File(logPath);
    	// An empty or absent log is skipped; a fresh log holding only "[" still has length 1 and
    	// passes this check.
    	if (!f.exists() || f.length() == 0) {
    		resetUploadTimer();
    		return;
    	}
    	
    	// If we cannot properly prepare the upload file, reset and wait to retry again.
    	if (!prepareUploadFile()) {
    		resetUploadTimer();
    		return;
    	}

        // Form fields sent with the data; the data field is added only after the file content is
        // validated.
        HttpPost request = new HttpPost("http://" + mHost + SERVER_UPLOAD_PATH);
        List<NameValuePair> values = new ArrayList<NameValuePair>(5);
        values.add(new BasicNameValuePair("udid", AppResource.DEVICE_ID));
        values.add(new BasicNameValuePair("app", AppResource.getInstance().getApp().getAppID()));
        values.add(new BasicNameValuePair("format", "2"));
        values.add(new BasicNameValuePair("version", TemplateExpander.sys("versionClean")));
        
        String jsonString = null;
        File file = new File(uploadPath);
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            StringBuilder data = new StringBuilder();

        	char[] buf = new char[8192];
        	int n = 0;
        	// Reads the whole upload file into memory.
        	while ((n = br.read(buf)) > 0) {
        		data.append(buf, 0, n);
        	}
        	
        	// Fewer than 2 characters means at most the opening "[", so the file is deleted
        	// instead of sent.
        	if (data.length() < 2) {
        		if (LogMgr.isLoggable(Log.DEBUG)) {
        			LogMgr.debug(CLASS_TAG, "Nothing in log");
        		}
        		resetUploadTimer();
        		file.delete();
        		return;
        	}
        	
        	// Turns the trailing separator into the array close: `[{"a":1},{"b":2},` becomes
        	// `[{"a":1},{"b":2}]`. A missing "[" is then added at the front.
        	int lastCommaIndex = data.lastIndexOf(",");
        	jsonString = data.replace(lastCommaIndex , lastCommaIndex + 1, "]").toString();
            if (!jsonString.startsWith("[")) {
            	jsonString = String.format("[%s", jsonString);
            }
            // Validate the log contents as a JSON array.
            new JSONArray(jsonString);
            
            // Add Data to Request.
            	values.add(new BasicNameValuePair("data", jsonString));
            	request.setEntity(new UrlEncodedFormEntity(values));
        } catch (IOException e) {
        	// A read failure keeps the upload file, so the next tick retries it.
        	LogMgr.warn(CLASS_TAG, e);
        	resetUploadTimer();
        	return;
        } catch (JSONException e) {
        	LogMgr.warn(CLASS_TAG, String.format("Invalid JSON LOG FORMAT: %s", jsonString));
        	file.delete();
        	resetUploadTimer();
        	return;
        }
        
        try {
        	// Execute Request to Server.
        	isUploading = true;
	        HttpResponse response = HttpManager.execute(request);
	        // Any status other than 200 or 201 keeps the file; the next attempt finds it through
	        // prepareUploadFile's early return.
	        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK && response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
	        	// Log the failed response; keep the file for a later retry
	        	LogMgr.error(CLASS_TAG, "ERROR: URL: " + "http://" + mHost + " - Response Status line code: " + response.getStatusLine());
	        } else {
	        	file.delete();
	        }
	        if (LogMgr.isLoggable(Log.INFO)) {
	        	LogMgr.info(CLASS_TAG, "Tracking Log File Sent to: " + mHost);
	        }
        } catch (IOException e) {
            LogMgr.warn(CLASS_TAG, "Tracking Log Failed: " + e.getMessage());
        } finally {
        	// Finally, reset the timer and upload check.
        	isUploading = false;
        	resetUploadTimer();
        }
    }
    
    /**
     * Writes the pending log to the external "Reports" directory as a JSON report holding the
     * server URL and an entity with the same fields as the HTTP form. Here data is a parsed array
     * rather than a string.
     */
    public void saveUpload() {
    	// Save the JSON report to external storage instead of uploading it
    	File baseDir = AppResource.getInstance().getExternalFilesDir(null);
    	if (baseDir == null) {
    		resetUploadTimer();
    		return;
    	}
    	
    	// Verify if we actually have valid log data to upload
    	File logFile = new File(logPath);
    	// Needs at least one record beyond "[" and a prepared upload file.
    	if (logFile.length() < 2 || !prepareUploadFile()) {
    		resetUploadTimer();
    		return;
    	}
    	
    	// Set file name
    	File upFile = new File(uploadPath);
    	// For example, an upload file last modified at 12345 ms gives the name "tracking.12345".
    	String uploadFileName = REPORT_FILENAME + '.' + upFile.lastModified();
    	
    	// Ensure path is created.
    	if (!baseDir.exists()) {
    		baseDir.mkdirs();
    	}
    	
    	File reportFile = new File(AppResource.getInstance().getExternalFilesDir("Reports"), uploadFileName);
    	Writer writer = null;
    	try {
        	// Create JSON payload.
    		JSONObject jsonReport = new JSONObject();
    		JSONObject jsonData = new JSONObject();
    		jsonData.put("udid", AppResource.DEVICE_ID);
    		jsonData.put("app", AppResource.getInstance().getApp().getAppID());
    		jsonData.put("format", "2");
    		jsonData.put("version", TemplateExpander.sys("versionClean"));
			// parseLogFile closes the array text before it is parsed.
			JSONArray jsonArray = new JSONArray(parseLogFile(upFile));
			jsonData.put("data", jsonArray);
			jsonReport.put("server", "http://" + mHost + SERVER_UPLOAD_PATH);
			jsonReport.put("entity", jsonData);

			// Write to File
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(reportFile), "UTF-8"));
			writer.write(jsonReport.toString(2));
			
		} catch (JSONException e) {
			LogMgr.warn(CLASS_TAG, e);
		} catch (UnsupportedEncodingException e) {
			LogMgr.warn(CLASS_TAG, e);
		} catch (FileNotFoundException e) {
			LogMgr.warn(CLASS_TAG, e);
		} catch (IOException e) {
			LogMgr.warn(CLASS_TAG, e);
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				LogMgr.warn(CLASS_TAG, e);
			}
			
			// Reset Timers and delete local files.
			resetUploadTimer();
			// The upload file is deleted on every outcome, including JSON or write failures, so
			// those events are not retried.
			upFile.delete();
		}
    }
    
    /**
     * Reads the whole file, replaces a final comma with "]" and prepends "[" when absent. Only the
     * last character is checked, unlike the lastIndexOf search in startUpload. A read error is
     * rethrown after the reader is closed.
     */
    private String parseLogFile(final File file) throws IOException {
    	String jsonString = null;
        BufferedReader br = null;
        IOException ioe = null;
        try {
            br = new BufferedReader(new FileReader(file));
            StringBuilder data = new StringBuilder();
        	char[] buf = new char[8192];
        	int n = 0;
        	while ((n = br.read(buf)) > 0) {
        		data.append(buf, 0, n);
        	}
        	
        	int len = data.length() - 1;
        	if (data.charAt(len) == ',') {
        		data.setCharAt(len, ']');
        	}
        	if (data.charAt(0) != '[') {
        		data.insert(0, '[');
        	}
        	jsonString = data.toString();
        } catch (IOException e) {
        	ioe = e;
        } finally {
        	try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				LogMgr.warn(CLASS_TAG, e);
			}
        	
	        // Finally, rethrow IOException if available
	        if (ioe != null) {
	        	throw ioe;
	        }
        }
        
        return jsonString;
    }
    
    private void resetUploadTimer() {
    	// Cancels every scheduled task and starts a new schedule that waits one interval first.
    	// The interval is chosen again from the current connection and screen state.
    	if (uploadTimer != null) {
			uploadTimer.cancel();
			uploadTimer.purge();
			uploadTimer = null;
			startUploadTimer(true);
		}
    }
    
	/**
	 * Private Utility Methods
	 */
    private void logAd(String event, String network, String name, JSONObject targeting, String result) {
    	try {
        	JSONObject dataObj = new JSONObject();
        	dataObj.put(NETWORK, network);
			dataObj.put(AD_TYPE, name);
        	// org.json treats a null value in put as removing the key, so a null targeting is
        	// simply left out.
        	dataObj.put(TARGETING, targeting);
        	if (result != null) {
        		dataObj.put(RESULT, result);
        	}
			logEvent(event, null, null, dataObj);
		} catch (Exception e) {
			LogMgr.error(CLASS_TAG, e);
		}
    }
    
    private void logVideoOver(String event, String url, String name, int duration, String reason) {
    	try {
        	JSONObject dataObj = new JSONObject();
        	dataObj.put(URL, Util.blankIfNull(url));
        	dataObj.put(NAME, Util.blankIfNull(name));
			// Duration is stored exactly as passed, in seconds per the callers' parameter name.
			dataObj.put(DURATION, duration);
        	dataObj.put(REASON, reason);
			logEvent(event, null, null, dataObj);
		} catch (Exception e) {
			LogMgr.error(CLASS_TAG, e);
		}
    }

    /**
     * Private Logging Methods
     */
    private synchronized void openLogFile() {
		// Synchronized on this instance. It trims an oversized log, creates the file if needed,
		// and opens an append writer only when none is held.
		File file = new File(logPath);
		boolean errorLogSize = false;
		
		if (file.exists()) {
			// Approx 512KB, 1 MB for Iris apps
			int maxLogSize = (AppResource.getInstance().getApp().isIris()) ? MAX_LOG_FILE_SIZE_IRIS : MAX_LOG_FILE_SIZE;
			// For example, a 600000-byte log in an app where isIris() is false exceeds 524288 and
			// is deleted.
			boolean deleteErrorFile = (file.length() > maxLogSize);

			if (deleteErrorFile) {
				file.delete();
				errorLogSize = true;
			}
		}
		
		try {
			boolean fileExists = file.exists();
			if (!fileExists) {
				file = new File(logPath);
				file.createNewFile();
			}
			
			BufferedWriter newWriter = null;
			// An existing writer is kept, so a repeat call does not reopen the file or write a
			// second "[".
			if (fileHandle == null) {
				newWriter = new BufferedWriter(new FileWriter(logPath, true));
			}
			
			// Start a new JSON array only in a freshly opened file
			if (!fileExists && newWriter != null) {
				newWriter.write("[");
				newWriter.flush();
			}
			
			if (newWriter != null) {
				fileHandle = newWriter;
			}
		} catch (IOException e) {
			LogMgr.error(CLASS_TAG, e);
		}

		if (errorLogSize) {
			// Logged after the writer is set, so the overflow record becomes the first entry of
			// the new file.
			logEvent("_overflow_", null, null);
		}
	}
	
	/**
	 * 
	 * @return true if UPLOAD_FILENAME can be uploaded to server
	 */
	private boolean prepareUploadFile() {
		// Returns whether a file is ready at the upload path. On the first call it closes the
		// writer, moves the live log there and reopens a new log.
		File upFile = new File(uploadPath);
		if (upFile.exists()) {
			return true;
		}

		boolean error = false;
		try {
			// Ensure Log File is Created OR Rename LOG_FILENAME to UPLOAD_FILENAME
			if (fileHandle == null) {
				openLogFile();
			}
			
			synchronized (fileHandle) {
				// Close and Set Null for Renaming
				fileHandle.close();
				fileHandle = null;
				
				// Move the log file to the upload path
				Process p = Runtime.getRuntime().exec("mv " + logPath + " " + uploadPath);
				// Any byte on the mv command's error stream counts as failure.
				if (p.getErrorStream().read() != -1) {
					error = true;
					LogMgr.error(CLASS_TAG, "Couldn't move log to upload path!!");
				}
			}
		} catch (IOException e) {
			LogMgr.error(CLASS_TAG, e);
		}
		
		// Reopen original log file and Recreate.
		if (!error) {
			openLogFile();
		}
		
		// Return boolean if log file, copy or renamed, exists for upload
		return upFile.exists();
	}

	/**
	 * Timer 
	 * Start a Timer that uploads every minute if there is internet and the screen is on,
	 * otherwise every 12 minutes.
	 * @param shouldWaitBeforeStarting wait one interval before the first run
	 */
	public void startUploadTimer(boolean shouldWaitBeforeStarting) {
		// Uses scheduleAtFixedRate with a start delay of zero or one interval. For example, when
		// online with the screen on and true passed, the first run is at 60000 ms and then every
		// 60000 ms.
		TimerTask postTimerTasks = new TimerTask() {
			public void run() {
				uploadTimerFired();
			}
		};
		if (uploadTimer == null) {
			uploadTimer = new Timer();
		}
		int delay = 0;
		int delayInterval = 0;
		// Either no connection or the screen being off picks the 12-minute interval.
		if (!Util.hasInternetConnection() || !Util.isScreenOn()) {
			delayInterval = UPLOAD_TIMER_INTERVAL_NO_INTERNET;
		} else {
			delayInterval = UPLOAD_TIMER_INTERVAL;
		}
		if (shouldWaitBeforeStarting) {
			delay = delayInterval;
		}
		uploadTimer.scheduleAtFixedRate(postTimerTasks, delay, delayInterval);
	}

	/**
	 * Private Analytics Tracking Methods
	 */
	private void logEvent(final String eventId, final String objectType, final String value, final JSONObject jsonObject) {
		// Each record holds device_time, event_id, obj_type and value. A launch is written as
		// {"device_time":…,"event_id":"_launch_","obj_type":"","value":""} followed by a comma.
		Object obj = null;
		if (jsonObject == null) {
			obj = Util.blankIfNull(value);
		} else {
			obj = jsonObject;
		}
		try {
			JSONObject dataObj = new JSONObject();
			// The millisecond clock is converted and divided by 1000, so the field is in seconds.
			dataObj.put(DEVICE_TIME, Util.convertLocalTimeToUTC(System.currentTimeMillis()) / 1000);
			dataObj.put(EVENT_ID, eventId);
			dataObj.put(OBJECT_TYPE, Util.blankIfNull(objectType));
			dataObj.put(VALUE, obj);
			writeToLog(String.format("%s,", dataObj.toString(), ","));
		} catch (Exception e) {
			LogMgr.error(CLASS_TAG, e);
		}
	}
	
	private void uploadTimerFired() {
		// Runs on the Timer thread. Offline apps where isIris() is true save to storage; otherwise
		// an upload starts unless one is running.
		if (AppResource.getInstance().getApp().isIris() && !Util.hasInternetConnection()) {
			saveUpload();
		} else if (!isUploading) {
			startUpload();
		}
    }
	
	// NOT THREAD SAFE - use Wisely
	private void writeToLog(final String json) {
		// Reopens the log when the writer is null, for example after a failed move.
		try {
			if (fileHandle == null) {
				openLogFile();
			}
			synchronized (fileHandle) {
				if (fileHandle == null) {
					openLogFile();
				}
				fileHandle.write(json);
				// Flushed on every write so the record is on disk before prepareUploadFile closes
				// and moves the file.
				fileHandle.flush();
			}
		} catch (IOException e) {
			LogMgr.error(CLASS_TAG, json, e);
		}
	}
}
