package com.zallelix.goggbridge.managers;

import android.util.Log;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.Database.Database;
import com.zallelix.goggbridge.datasource.local.LocalDataSource;
import com.zallelix.goggbridge.datasource.local.LocalDataSource.DataSourceUpdateStatus;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Downloads a newline-separated SQL script for each data source that is due and runs it on a
 * worker thread inside one transaction. Sources are processed one at a time, each chained after
 * the last.
 */
public class SqlUpdateMgr {
	private final static String CLASS_TAG = SqlUpdateMgr.class.getSimpleName();

	// the maximum amount of time between receiving bytes from the server
	private final static int SQL_DATA_CONNECTION_TIMEOUT_INTERVAL = 10 * 1000; // milliseconds
	
	// how frequently the timer for processing sql message queue fires
	private final static int SQL_QUEUE_TIMER_INTERVAL = 100; // milliseconds

	// how much time is slept between processing sql queue messages
	private final static int SQL_QUEUE_THREAD_SLEEP_INTERVAL = 100; // milliseconds

	private enum ESSqlDataState {
		ESSqlDataUnknown,
		ESSqlDataReceiving,
		ESSqlDataFinished,
		ESSqlDataFailed,
		ESSqlDataOutOfSpace
	}
	
	private static SqlUpdateMgr sharedMgr;
	private Stack<LocalDataSource> mPendingDataSources = new Stack<LocalDataSource>();
	private LocalDataSource mActiveDataSource;
	private Thread mSqlQueueThread;
	private LinkedList<String> mSqlQueue;
	private Timer mSqlQueueTimer;
	private ESSqlDataState mSqlDataState;
	private HttpResponse mHttpResponse;
	
	private SqlUpdateMgr() {};
	
	/**
	 * Created lazily on the first call; every caller shares this instance.
	 */
	public static SqlUpdateMgr getInstance() {
		if (sharedMgr == null) {
			sharedMgr = new SqlUpdateMgr();
		}
		
		return sharedMgr;
	}

	public boolean isActive() {
		return (mActiveDataSource != null);
	}

	/**
	 * Rebuilds the pending list from scratch. A source qualifies only when its update-after date
	 * is set and strictly earlier than now, and its update URL is non-empty. Returns true if any
	 * source qualified.
	 */
	public boolean queueUpdates() {
		if (LogMgr.isLoggable(Log.INFO)) {
			LogMgr.info(CLASS_TAG, "checking for sql updates");
		}
		
		Date now = Calendar.getInstance().getTime();

		mPendingDataSources.clear();
		for (LocalDataSource dataSource : AppResource.getLocalDataSources()) {
			Date updateAfterDate = dataSource.getUpdateAfterDate();
			if (LogMgr.isLoggable(Log.INFO)) {
				LogMgr.info(CLASS_TAG, "checking " + dataSource.getName() + " now=" + now + " update=" + updateAfterDate);
			}
			if (updateAfterDate == null || updateAfterDate.compareTo(now) >= 0) {
				continue;
			}

			if (dataSource.getUpdateUrl().length() > 0) {
				if (LogMgr.isLoggable(Log.INFO)) {
					LogMgr.info(CLASS_TAG, "adding " + dataSource.getName() + " to updates");
				}
				// Pending sources are popped from a stack, so they run in the reverse of the order
				// returned by getLocalDataSources.
				mPendingDataSources.push(dataSource);
			}
			else if (LogMgr.isLoggable(Log.INFO)) {
				LogMgr.info(CLASS_TAG, "no updateUrl found for " + dataSource.getName());
			}
		}

		return (mPendingDataSources.size() > 0);
	}

	/**
	 * Does nothing while an update is running or none is pending. Later updates are started from
	 * the timer thread once the previous one finishes.
	 */
	public void startNextUpdate() {
		if (isActive()) { return; }
		if (mPendingDataSources.size() == 0) { return; }
		
		mActiveDataSource = mPendingDataSources.pop();
		
		if (LogMgr.isLoggable(Log.INFO)) {
			LogMgr.info(CLASS_TAG, "requesting sql for " + mActiveDataSource.getName());
		}
		
		// A fresh queue is made for each update. BEGIN; goes first so every downloaded statement
		// falls inside the transaction.
		mSqlQueue = new LinkedList<String>();
		// put the transaction start command on the queue
		mSqlQueue.add("BEGIN;");
		
		// create the sql queue thread
		mSqlQueueThread = new Thread() {
			@Override
			public void run () {
				processSqlCommands(mActiveDataSource.getDatabase());
			}
		};
		
		// The worker starts before the download so statements can run while data is still
		// arriving.
		mSqlQueueThread.start();
		
		mSqlDataState =  ESSqlDataState.ESSqlDataUnknown;

		try {
			mHttpResponse = HttpManager.executeGet(mActiveDataSource.getUpdateUrl(), 
				SQL_DATA_CONNECTION_TIMEOUT_INTERVAL);
		} catch (IOException e) {
			didFailWithError(e.toString());
			
			return;
		}
			
		// See if we received a 200 response.
		if (		(mHttpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				||	(mHttpResponse.getEntity() == null)) {
			didFailWithError("Http status " + mHttpResponse.getStatusLine().getStatusCode());
			
			return;
		}
	
		this.didReceiveData();
		// Only a read error marks the download failed; a completed read commits.
		this.connectionEndedWithState(mSqlDataState == ESSqlDataState.ESSqlDataFailed
				? ESSqlDataState.ESSqlDataFailed : ESSqlDataState.ESSqlDataFinished);
	}
	
	private void didReceiveData() {
		BufferedReader sIn = null;
		char[] buffer = new char[8192];
		int bytesRead = -1;
		StringBuilder sqlData = null;

		// Handle the data by creating a reader on it.
		try {
			sIn = new BufferedReader(new InputStreamReader(mHttpResponse.getEntity().getContent(), "UTF-8"));
			
			// Example: chunks "INSERT 1;\nINS" and "ERT 2;\n" queue "INSERT 1;", carry "INS" over,
			// then queue "INSERT 2;".
			while ( (bytesRead = sIn.read(buffer)) > 0) {
				if (sqlData == null) {
					sqlData = new StringBuilder();
				}
				sqlData.append(buffer, 0, bytesRead);
				
				sqlData = parseSqlData(sqlData);
			}
			// the last statement may end without a newline
			parseSqlData(sqlData == null ? null : sqlData.append('\n'));
		} catch (IOException ex) {
			LogMgr.error(CLASS_TAG, ex);
			mSqlDataState = ESSqlDataState.ESSqlDataFailed;
		} finally {
			closeStream(sIn);
		}
	}
	
	private void didFailWithError(String errorMsg) {
		if (LogMgr.isLoggable(Log.INFO)) {
			LogMgr.info(CLASS_TAG, "request for " + mActiveDataSource.getName() + " failed with error " + errorMsg);
		}

		// Out-of-space is recognised only from the error text; any other error counts as an
		// ordinary failure.
		if (errorMsg.contains("No space left on device")) {
			connectionEndedWithState(ESSqlDataState.ESSqlDataOutOfSpace);
		}
		else {
			connectionEndedWithState(ESSqlDataState.ESSqlDataFailed);
		}
	}
	
	/**
	 * Queues every complete line and returns the unterminated tail, or null when there is none.
	 */
	private StringBuilder parseSqlData(StringBuilder sqlData) {
		StringBuilder remainingData = null;
		
		if (sqlData == null || sqlData.length() == 0) {
			return remainingData;
		}
		
		String dataAsString = sqlData.toString();
		
		// keep a trailing empty component so a chunk ending in a newline leaves no partial line
		String[] components = dataAsString.split("\n", -1);
		if (components.length == 0) {
			return remainingData;
		}
		
		String lastComponent = components[components.length - 1];
		if (lastComponent.length() != 0) {
			remainingData = new StringBuilder(lastComponent);
			components[components.length - 1] = null;
		}
		
		// The manager supplies its own BEGIN; and END;. A server END; would stop the worker early,
		// and SQLite cannot run VACUUM inside a transaction.
		for (String record : components) {
			if (record == null) {
				continue;
			}
			if (record.length() == 0) {
				continue;
			}
			// do not queue these statements
			if (record.equals("BEGIN;") || record.equals("END;") || record.equals("VACUUM;")) {
				continue;
			}
			
			this.queueSqlStatement(record);
		}
		
		return remainingData;
	}
	
	/**
	 * Runs on the worker thread until END; is dequeued. END; becomes ROLLBACK; unless the download
	 * finished, so a partial script is undone as a whole.
	 */
	private void processSqlCommands(Database database) {
		String sqlStatement;
		
		// create a local flag that will get cleared when the END; statement is processed
		boolean waitingForSqlQueueToFinish = true;
		
		while (waitingForSqlQueueToFinish) {
			while ( (sqlStatement = dequeueSqlStatement()) != null) {
				// a download that did not finish is rolled back rather than committed
				database.executeSQL(sqlStatement.equals("END;") && mSqlDataState != ESSqlDataState.ESSqlDataFinished
						? "ROLLBACK;" : sqlStatement);
				// if this is the end of the data then exit
				if (sqlStatement.equals("END;")) {
					waitingForSqlQueueToFinish = false;
					break;
				}
			}
			
			if (waitingForSqlQueueToFinish) {
				// give the main thread a chance to queue more data
				try {
					Thread.sleep(SQL_QUEUE_THREAD_SLEEP_INTERVAL);
				} catch (InterruptedException e) {
					// An interrupt is only logged; the loop keeps waiting for END;.
					LogMgr.error(CLASS_TAG, e);
				}
			}
		}
	}
	
	private void queueSqlStatement(String sqlStatement) {
		synchronized (mSqlQueue) {
			mSqlQueue.add(sqlStatement);
		}
	}
	
	private String dequeueSqlStatement() {
		String sqlStatement = null;
		
		synchronized (mSqlQueue) {
			if (mSqlQueue.size() != 0) {
				sqlStatement = mSqlQueue.getFirst();
				mSqlQueue.removeFirst();
			}
		}
		
		return sqlStatement;
	}
	
	/**
	 * Every exit from startNextUpdate reaches this exactly once. The state is written before END;
	 * is added under the queue lock, so the worker sees the final state when it takes END;.
	 */
	private void connectionEndedWithState(ESSqlDataState sqlState) {
		if (LogMgr.isLoggable(Log.INFO)) {
			LogMgr.info(CLASS_TAG, "state = " + sqlState);
		}

		// set the state member first so that the queue thread and the timer are aware
		mSqlDataState = sqlState;
		// put the transaction end command on the queue
		this.queueSqlStatement("END;");

		// start a timer that will run until the sql queue thread has finished
		mSqlQueueTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				sqlQueueTimerFired();
			}
		};
		// Runs at once and then every 100 ms on the timer's own thread until the worker has
		// exited.
		mSqlQueueTimer.schedule(task, 0, SQL_QUEUE_TIMER_INTERVAL);
	}
	
	/**
	 * Does nothing until the worker has exited, so the status is set only after the commit or
	 * rollback.
	 */
	private void sqlQueueTimerFired() {
		if (!mSqlQueueThread.isAlive()) {
			if (LogMgr.isLoggable(Log.INFO)) {
				LogMgr.info(CLASS_TAG, "sql queue thread finished");
			}

			// the thread has finished processing the messages
			// process the state and cancel the timer
			if (mSqlDataState == ESSqlDataState.ESSqlDataFinished) {
				mActiveDataSource.updateUpdatedAtDate();
				mActiveDataSource.setSqlUpdateStatus(DataSourceUpdateStatus.SUCEEDED);
			}
			else if (mSqlDataState == ESSqlDataState.ESSqlDataFailed) {
				mActiveDataSource.setSqlUpdateStatus(DataSourceUpdateStatus.FAILED);
			}
			else if (mSqlDataState == ESSqlDataState.ESSqlDataOutOfSpace) {
				mActiveDataSource.setSqlUpdateStatus(DataSourceUpdateStatus.OUTOFSPACE);
			}

			// cancel and dispose of the timer
			mSqlQueueTimer.cancel();
			mSqlQueueTimer.purge();
			// clean up the ivars related to the download
			mSqlQueue = null;
			mSqlQueueTimer = null;
			mSqlQueueThread = null;
			// This must be cleared before startNextUpdate, or isActive would make that call return
			// at once.
			mActiveDataSource = null;
			
			startNextUpdate();
		}
	}

	/** Closes the specified stream. */
	private static void closeStream(Closeable stream) {
		// A null stream is ignored, and close errors are logged, not thrown.
		if (stream != null) {
		    try {
		        stream.close();
		    } catch (IOException ex) {
				LogMgr.error(CLASS_TAG, ex);
		    }
		}
	}

}
