/*
 * Replaces the thread-based transfer of DownloadMgr with the system DownloadManager. The inherited
 * two-argument download still prepares the file path and then reaches the override here, which
 * enqueues the request and keeps its id. A completion receiver looks up that id and sends the
 * splash handler the same what codes as the superclass: 55 on success, and 53 with the reason on
 * failure. registerReceiver must be called with a context before these messages, and the
 * notification-click handling, can arrive.
 */
package com.zallelix.goggbridge.managers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.io.File;

public class DownloadMgrWrapper extends DownloadMgr {
	
	protected static final String TAG = DownloadMgrWrapper.class.getSimpleName();
	
	private DownloadManager dm;
	/**
	 * Static, so all instances share it and it holds the most recent destination.
	 */
	private static Uri externalObbUrl;
	/**
	 * Id returned by enqueue. The receiver and queryStatus filter on it, so only the last enqueued
	 * download is tracked.
	 */
	private long enqueue;

    // Download notification click receiver
    BroadcastReceiver onNotificationClick=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context ctxt, Intent intent) {			
			// A click on the download notification opens the system list of downloads.
			showDownload(ctxt);
		}
	};

	
    // Download complete intent receiver
    BroadcastReceiver receiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				
				DownloadManager.Query query = new DownloadManager.Query();
				// The broadcast is sent for any finished download, so the query is narrowed to the
				// id stored by download.
				query.setFilterById(enqueue);
				Cursor c = dm.query(query);
				// An empty cursor, or a status other than successful or failed, sends no message.
				if (c.moveToFirst()) {
					int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
					if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
						Message msg = new Message();
						// Expansion download finished
						msg.what = 55;
						splashScreenHandler.sendMessage(msg);
					} else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
						// The reason column holds a code, which is read here as a string and
						// passed on as the message text.
						columnIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
						String error = c.getString(columnIndex);
						LogMgr.error(TAG, String.format("Download of Expansion OBB failed: Reason [%s]", error));

						Message msg = new Message();
						Bundle b = new Bundle();
						b.putString("msg", error);
			        	msg.setData(b);
			        	// Expansion download failed
			        	msg.what = 53;
						splashScreenHandler.sendMessage(msg);						
					}
				}
			}
		} 
	};
	
	public DownloadMgrWrapper(Context ctx, Handler splashScreenHandler) {
		super(ctx, splashScreenHandler);
		dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
	}
	
	protected void download(Context ctx, String url, File expPath) {
		// The destination is given as a file URI, so the absolute path of expPath is prefixed with
		// the file scheme.
		externalObbUrl = Uri.parse("file://" + expPath.getAbsolutePath());
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setDestinationUri(externalObbUrl);
		enqueue = dm.enqueue(request);	
	}
	
	protected void showDownload(Context ctx) {
        Intent i = new Intent();
		i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
		ctx.startActivity(i);
	}

	protected void queryStatus(View v) {
		Cursor c = dm.query(new DownloadManager.Query().setFilterById(enqueue));

		// Logs the tracked download's id, byte count, timestamp, local URI, status and reason at
		// warning level, or a warning when no row matches.
		if (c == null || !c.moveToFirst()) {
			Log.w(getClass().getName(), "Download not found!");
		} else {
			// The cursor is positioned on the download's row.

			Log.w(getClass().getName(), "COLUMN_ID: "
					+ c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
			Log.w(getClass().getName(),
					"COLUMN_BYTES_DOWNLOADED_SO_FAR: "
							+ c.getLong(c
									.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
			Log.w(getClass().getName(),
					"COLUMN_LAST_MODIFIED_TIMESTAMP: "
							+ c.getLong(c
									.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)));
			Log.w(getClass().getName(),
					"COLUMN_LOCAL_URI: "
							+ c.getString(c
									.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
			Log.w(getClass().getName(), "COLUMN_STATUS: "
					+ c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)));
			Log.w(getClass().getName(), "COLUMN_REASON: "
					+ c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));
		}
	}
	
	public void registerReceiver(Context ctx) {
		ctx.registerReceiver(receiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		ctx.registerReceiver(onNotificationClick,
				new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
	}

}
