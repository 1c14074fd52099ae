/*
 * Downloads an expansion file over HTTP on a background thread, shows a progress notification, and
 * reports the result to a splash-screen handler. The two-argument download prepares the target
 * location under AppResource.OBB_PATH, clearing the files in its parent directory. It then calls
 * the three-argument download, which subclasses can override. On success the worker cancels the
 * notification and sends a message with what set to 55; on any exception it sends what 53 with the
 * exception message under the "msg" key. The static intent helpers pick the splash activity to
 * reopen.
 */
package com.zallelix.goggbridge.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.SplashScreen;
import com.zallelix.goggbridge.SplashScreenNew;
import com.zallelix.goggbridge.util.LauncherUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;

public class DownloadMgr {
	
	protected static final String TAG = DownloadMgrWrapper.class.getSimpleName();
	
	public static final int NOTIFICATION_PROGRESS_DOWNLOAD_ID = 123324;

	/**
	 * Receives the single result message from each download; subclasses send to it too.
	 */
	protected Handler splashScreenHandler;

	public DownloadMgr(Context ctx, Handler splashScreenHandler) {
		this.splashScreenHandler = splashScreenHandler;		
	}
	
	public void download(Context ctx, String url) {
		
			// mkdirs creates OBB_PATH and its parents, so the parent directory exists to be
			// listed.
			File expPath = new File(AppResource.OBB_PATH);
			expPath.mkdirs();
			
			// Delete previously downloaded files
			File file = new File(AppResource.OBB_PATH.substring(0, AppResource.OBB_PATH.lastIndexOf(File.separator)));
			// Deletes every entry of the parent directory of OBB_PATH, so files from earlier
			// downloads do not remain.
			for (File f : file.listFiles()) {
				f.delete();
			}
			
			// In both branches the entry at OBB_PATH is deleted, so the download writes a fresh
			// file at that path.
			if (expPath.exists()) {
				// delete old file
				expPath.delete();
			} else {
				expPath.mkdirs();
				expPath = new File(AppResource.OBB_PATH);
				expPath.delete();
			}
			// Start download
			download(ctx, url, expPath);
	}
	
	public static Intent getSplashIntentPostDownload(Context ctx) {
		Intent reopen = getSplashIntent(ctx);
		// NEW_TASK together with CLEAR_TASK starts the splash activity in a fresh task and ends
		// the activities already in that task.
		reopen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		reopen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		reopen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		return reopen;
	}
	
	private static Intent getSplashIntent(Context ctx) {
    	Intent splashIntent = null;
    	// SplashScreen is used while AppResource has no app loaded, and SplashScreenNew once it
    	// has one.
    	if (AppResource.getInstance().getApp() == null) {
    		splashIntent = new Intent(ctx, SplashScreen.class);
    	} else {
    		splashIntent = new Intent(ctx, SplashScreenNew.class);
    	}
    	return splashIntent;
	}
	
	protected void download(final Context ctx, final String url, final File expPath) {
		Intent reopen = getSplashIntent(ctx);
		final Notification notification = 
				LauncherUtils.generateProgressNotification(reopen, ctx, NOTIFICATION_PROGRESS_DOWNLOAD_ID, ctx.getResources()
						.getString(R.string.notificationDownloadingMsg));
		
		Thread thread = new Thread(new Runnable() {
		    @Override
		    public void run() {
				Message msg = new Message();
		        try {
		        	
		        	HttpResponse response = HttpManager.executeGet(url, 60000);
			        InputStream is = response.getEntity().getContent();

		    		if (is != null) {
		    			byte buf[] = new byte[4096];
		    			int numRead;
		    			
		    			BufferedInputStream bis = new BufferedInputStream(is);
		    			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(expPath));
		    			int percent = 0;
		    			float count = 0;
		    			// Progress is measured against the app's expansion base size when an app
		    			// is loaded, and otherwise against the response's content length.
		    			float total = AppResource.getInstance().getApp() != null
		    					? (float) AppResource.getInstance().getApp().getExpansionBaseSize()
		    					: (float) response.getEntity().getContentLength();
		    			while ((numRead = bis.read(buf)) >= 0) {
		    				bos.write(buf, 0, numRead);
		    				count = count + numRead;
		    				
		    				// Example: with a total of 1,000,000 and 102,400 bytes read, 0.1024 ×
		    				// 100 gives 10. The notification is updated only when this whole
		    				// percent rises, so at most about 100 updates are posted.
		    				int newPercent = (int) ((count / total) * 100); 
		    				if (newPercent > percent) {
		    					percent = newPercent;
		    					LauncherUtils.updateProgressNotification(notification, ctx, NOTIFICATION_PROGRESS_DOWNLOAD_ID, percent);
		    				}
		    			}

		    			bos.flush();
		    			bos.close();
		    			is.close();
		    		}
		    		
		    		// Cancel notification
		    		NotificationManager mNotificationManager =
		    		    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		    		mNotificationManager.cancel(NOTIFICATION_PROGRESS_DOWNLOAD_ID);
		    		
		    		// Expansion download finished
		    		msg.what = 55;
		        	
		        } catch (Exception e) {
		        	LogMgr.error(TAG, e);
		        	String error = e.getMessage(); 
					
		        	Bundle b = new Bundle();
					b.putString("msg", error);
		        	msg.setData(b);
		        	// Expansion download failed
		        	msg.what = 53;
		        }
	        	// Sent on both paths, after the try or the catch has set what.
	        	splashScreenHandler.sendMessage(msg);
		    }
		});
		thread.start();
	}
}
