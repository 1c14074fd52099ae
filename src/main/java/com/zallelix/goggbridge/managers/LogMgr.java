/*
 * Sends log calls either to Android logcat under a per-app tag or, for warnings and errors,
 * through a java.util.logging Logger that writes to a file on the SD card once one can be opened.
 * The info, debug and verbose calls are filtered by LOG_LEVEL, while warn and error always go
 * through log(), which tries to open the file handler on each call. uploadLogFile dumps the app's
 * logcat lines, caps their size and posts them to a build server, with this object acting as the
 * request delegate. handleSDCardMount and handleSDCardUnmount open and close the shared file
 * handler.
 */
package com.zallelix.goggbridge.managers;

import android.util.Log;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.util.URLRequest;
import com.zallelix.goggbridge.util.URLRequestDelegate;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LogMgr implements URLRequestDelegate {

    private static final String CLASS_TAG = LogMgr.class.getSimpleName();
    /**
     * Ad hoc builds pass every level; other builds pass WARN and above. For example, Log.DEBUG is
     * below Log.WARN, so debug calls are dropped in those builds.
     */
    private static final int LOG_LEVEL = (AppResource.getInstance().isAdHocBuild()) ? Log.VERBOSE : Log.WARN;
    /**
     * The tag is "log_" plus the last segment of the package name, so a package named a.b.c gives
     * "log_c".
     */
    public static final String APPLICATION_LOG_PREFIX = "log_" + getLastPackageString();

    /**
     * The read loop checks this limit only after appending a chunk, so the collected text can
     * exceed it by up to one 8192-char buffer.
     */
    private static final int MAX_LOG_FILE_SIZE = 64000;
    private static final String LOG_FILE_NAME = "console.txt";
    private static final String SERVER_HOST = "builder.vendor.example";
    private static final String SERVER_ADHOC_HOST = "builder.staging.vendor.example";
    private static final String SERVER_UPLOAD_PATH = "/uploads/android";
    private static final String ERROR_DELIMITER = ": ";
    /**
     * These are shared by all static calls; handleSDCardMount creates them and handleSDCardUnmount
     * closes the handler.
     */
    private static FileHandler FILE_HANDLER = null;
    private static Logger LOGGER = null;
    private static final String SD_LOG_PATH_FILE = "/sdcard/.vendor_tmp/com.zallelix.goggbridge/" + AppResource.getInstance().getPackageName() + "." + APPLICATION_LOG_PREFIX;

    private static final String getLastPackageString() {
        final String packageName = AppResource.getInstance().getPackageName();
        // If the package name has no dot, lastIndexOf returns -1 and the whole name is returned.
        return packageName.substring(packageName.lastIndexOf(".") + 1, packageName.length());
    }

    public static boolean isLoggable(int level) {
        return level >= LOG_LEVEL;
    }

    public void uploadLogFile(){
        BufferedReader br = null;
        try {
            // The -d flag dumps the buffer and exits, and "-v time" adds timestamps. The filter
            // keeps AndroidRuntime errors and this app's tag at Info and above, and silences every
            // other tag.
            Process mLogcatProc = Runtime.getRuntime().exec(new String[]{"logcat","-dv","time","AndroidRuntime:E " + APPLICATION_LOG_PREFIX + ":I *:S"});
            br = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));
            StringBuilder sb = new StringBuilder();
            char[] data = new char[8192];
            int read = 0;
            // Reads until end of stream or until the size cap is passed, whichever comes first.
            while ( (read = br.read(data)) > 0) {
                sb.append(data, 0, read);
                if (sb.length() > MAX_LOG_FILE_SIZE) { break; }
            }

            // The capped log text is sent as the "data" form field next to the device, app and
            // file identifiers.
            List <NameValuePair> nvps = new ArrayList <NameValuePair>(4);
            nvps.add(new BasicNameValuePair("udid", AppResource.DEVICE_ID));
            nvps.add(new BasicNameValuePair("app", AppResource.getInstance().getApp().getAppID()));
            nvps.add(new BasicNameValuePair("file", LOG_FILE_NAME));
            nvps.add(new BasicNameValuePair("data", sb.toString()));

            final String host = (AppResource.getInstance().isAdHocBuild()) ? SERVER_ADHOC_HOST : SERVER_HOST;
            final String url = "https://" + host + SERVER_UPLOAD_PATH + "?file=" + LOG_FILE_NAME;
            URLRequest urlReq = new URLRequest(url, nvps, false);
            // The request reports back through the URLRequestDelegate callbacks below.
            urlReq.start(this);
        } catch (IOException e) {
            // An exception thrown while starting logcat or reading its output is logged, and
            // nothing is uploaded.
            warn(CLASS_TAG, e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Success callbacks ignore the server response; only a failure is logged.
     */
    @Override
    public void finishWithData(URLRequest urlRequest, StringBuilder data) {

    }

    @Override
    public void finishWithFile(String fileLocation) {

    }

    @Override
    public void failedWithError(URLRequest urlRequest, String error) {
        warn(CLASS_TAG, "log upload failed with error " + error);
    }

    // Mainly for handling and logging Exception
    public static void warn(final String tag, final Exception e) {
        // An exception passed to warn is logged at SEVERE, the same level as error.
        LogMgr.log(Level.SEVERE, tag + ERROR_DELIMITER + Log.getStackTraceString(e));
    }

    public static void info(final String tag, final Exception e) {
        if (isLoggable(Log.INFO)) {
            android.util.Log.i(APPLICATION_LOG_PREFIX, tag + ERROR_DELIMITER + Log.getStackTraceString(e));
        }
    }

	public static void debug(final String tag, final Exception e) {
		if (isLoggable(Log.DEBUG)) {
			android.util.Log.d(APPLICATION_LOG_PREFIX, tag + ERROR_DELIMITER + Log.getStackTraceString(e));
		}
	}

    // Mainly for handling and logging Exception
    public static void error(final String tag, final OutOfMemoryError e) {
        LogMgr.log(Level.SEVERE, tag + ERROR_DELIMITER + Log.getStackTraceString(e));
    }

    // Mainly for handling and logging Exception
    public static void error(final String tag, final String msg, final Exception e) {
        LogMgr.log(Level.SEVERE, tag + ERROR_DELIMITER + " " + msg + ": " + " StackTrace: " + Log.getStackTraceString(e));
    }

    public static void error(final String tag, final Exception e) {
        LogMgr.log(Level.SEVERE, tag + ERROR_DELIMITER + Log.getStackTraceString(e));
    }

    public static void warn(final String tag, final String msg) {
        LogMgr.log(Level.WARNING, tag + ERROR_DELIMITER + msg);
    }

    public static void info(final String tag, final String msg) {
        if (isLoggable(Log.INFO)) {
            android.util.Log.i(APPLICATION_LOG_PREFIX, tag + ERROR_DELIMITER + msg);
        }
    }

    public static void verbose(final String tag, final String msg) {
        if (isLoggable(Log.VERBOSE)) {
            android.util.Log.v(APPLICATION_LOG_PREFIX, tag + ERROR_DELIMITER + msg);
        }
    }

    public static void debug(final String tag, final String msg) {
        if (isLoggable(Log.DEBUG)) {
            android.util.Log.d(APPLICATION_LOG_PREFIX, tag + ERROR_DELIMITER + msg);
        }
    }

    public static void error(final String tag, final String msg) {
        LogMgr.log(Level.SEVERE, tag + ERROR_DELIMITER + msg);
    }

    /**
     * No isLoggable check is made here. Once LOGGER exists every message goes to it. Without it,
     * only SEVERE and WARNING reach logcat and other levels are dropped.
     */
    public static void log(final Level level, final String msg) {
        handleSDCardMount();
        if (LOGGER != null) {
            LOGGER.log(level, msg);
        } else if (level == Level.SEVERE) {
            android.util.Log.e(APPLICATION_LOG_PREFIX, msg);
        } else if (level == Level.WARNING) {
            android.util.Log.w(APPLICATION_LOG_PREFIX, msg);
        }
    }

    public static void handleSDCardMount() {
        try {
             // Opens the handler at most once while it stays open, and only when the SD card is
             // mounted.
             if ((FILE_HANDLER == null) && AppResource.getInstance().isSDCardMounted()) {
                final File file = new File("/sdcard/.vendor_tmp/com.zallelix.goggbridge");
                if (!file.exists()) {
                    file.mkdirs();
                }
                // Writes a single log file of up to 65000 bytes, appending to any content from
                // earlier runs.
                FILE_HANDLER = new FileHandler(SD_LOG_PATH_FILE, 65000, 1, true);
                // Records below WARNING are not written to the file.
                FILE_HANDLER.setLevel(Level.WARNING);
                if (LOGGER == null) {
                    // The logger is named after the file path, and getLogger returns that same
                    // named logger on every call.
                    LOGGER = Logger.getLogger(SD_LOG_PATH_FILE);
                }
                if (FILE_HANDLER != null) {
                    LOGGER.addHandler(FILE_HANDLER);
                }
             }
        } catch (final IOException e) {
            // When the file cannot be opened, LOGGER stays as it was, and log() falls back to
            // logcat if no logger was ever created.
            if (LogMgr.isLoggable(Log.INFO)) {
                android.util.Log.i(CLASS_TAG, "Cannot open file handler: " + SD_LOG_PATH_FILE);
            }
        }
    }

    public static void handleSDCardUnmount() {
        // Clearing the handler lets the next log() call open a new one once the card is mounted
        // again.
        if (FILE_HANDLER != null) {
            FILE_HANDLER.close();
            FILE_HANDLER = null;
        }
    }
}
