package com.zallelix.goggbridge.managers;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.datasource.local.LocalDataSource;
import com.zallelix.goggbridge.models.parsers.GenericParser;
import com.zallelix.goggbridge.util.URLRequest;
import com.zallelix.goggbridge.util.URLRequestDelegate;
import com.zallelix.goggbridge.util.Util;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads one data source at a time: for each it first fetches metadata XML, then the database
 * file, and stages the file under the "new" suffix. The install methods later swap staged files
 * into place.
 */
public class UpdateMgr implements URLRequestDelegate {

	private static final String CLASS_TAG = UpdateMgr.class.getSimpleName(); 

	private static UpdateMgr sharedMgr = null;
	
	private static final int OPTIONAL_UPDATE_TIMER_INTERVAL = 5 * 60 * 1000;
	private static final String DATA_URL_XML_PATH = "/dataSource/.dataUrl";
	private static final String BYTE_SIZE_XML_PATH = "/dataSource/.byteSize";
	private static final String CREATED_AT_XML_PATH = "/dataSource/.createdAt";
	
	private Timer mOptionalUpdateTimer;
			
	// declare vectors and arrays here so that we don't keep reallocating them
	private Stack<LocalDataSource> mPendingDataSources = new Stack<LocalDataSource>();

	private LocalDataSource mActiveDataSource;
	private HashMap mActiveMetadata;
	private URLRequest mActiveRequest;

	private UpdateMgr() {
		super();
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two managers.
	 */
	public synchronized static UpdateMgr getInstance() {
	      if (sharedMgr == null) {
	    	  sharedMgr = new UpdateMgr();
	      }   
	      return sharedMgr;
	}
	
	// PUBLIC PROPERTY METHODS

	public boolean isActive() {
		// At most one data source is in flight. Its request and metadata are cleared together in
		// removeActiveDataSource.
		return mActiveDataSource != null;
	}

	// PUBLIC UTILITY METHODS
	
	/**
	 * Used when the current app version changes.  The app will copy downloaded DBs from
	 * the assets to document directory and unzip if necessary.
	 * @throws IOException 
	 */
	public void updateVersion() throws IOException {
		
		// clear the current cache
		Util.clearCache();
		
		// create the directory where we'll keep all databases
		File dbDir = new File("/data/data/com.zallelix.goggbridge/databases/");
		if (!dbDir.exists()) {
			dbDir.mkdir();
		}
		
		// get the path to the directory that IBEs have their own databases
		String documentsAppDir = AppResource.getDocumentsAppDir();
		
		// create the app's directory if it doesn't exist
		File dbAppDir = new File(documentsAppDir);
		if (dbAppDir.exists())
		{
			// we'll delete all the databases for previous versions
			File[] filesToDelete = dbAppDir.listFiles();
			if (filesToDelete != null) {
				for (File fileToDelete : filesToDelete) {
					fileToDelete.delete();
				}
			}
		} else {
			dbAppDir.mkdir();
		}
		
		// copy DBs
		try {
			if (AppResource.getInstance().getApp().usesExpansionFile()) {
				copyDbsFromOBB(documentsAppDir);
			} else {
				copyAndUnzipDbsFromAssetFolder(documentsAppDir, true);
			}
		} catch (IOException e) {
			String stacktrace = Log.getStackTraceString(e);
			// Only out-of-space is rethrown, detected by message text in the stack trace. Any
			// other copy failure is logged and the update continues.
			if (stacktrace.contains("No space left on device")) {
				throw e;
			} else {
				LogMgr.error(CLASS_TAG, e);
			}
		}
	}
	
	public void installOptionalUpdates() {
		
		// get the path to the dir where we store the databases
		String dbNewSuffix = ".db" + AppResource.getInstance().getString(R.string.new_suffix);

		String documentsAppDir = AppResource.getDocumentsAppDir();
		File dbAppDir = new File(documentsAppDir);
		
		String[] filenames = dbAppDir.list();
		if (filenames == null) {
			return;
		}
		
		for (String filename : filenames) {
			
			if (filename.endsWith(dbNewSuffix)) {
				
				// Strips the suffix to recover the id, e.g. "abc" + ".db" + new_suffix gives
				// "abc".
				String dataSourceID = filename.substring(0, filename.length() - dbNewSuffix.length());
				
				String pathExt = AppResource.getInstance().getString(R.string.new_suffix);
				String newDbPath = getPathForDataSourceID(dataSourceID, pathExt);
				pathExt = AppResource.getInstance().getString(R.string.old_suffix) ;
				String oldDbPath = getPathForDataSourceID(dataSourceID, pathExt);
				String dbPath = getPathForDataSourceID(dataSourceID, null);

				if (LogMgr.isLoggable(Log.INFO)) {
					LogMgr.info(CLASS_TAG, "Installing optional update for " + dataSourceID);
				}
				
				File oldDbPathFile = new File(oldDbPath);
				File dbPathFile = new File(dbPath);

				// Three-step swap: current to "old", "new" to current. If the second rename fails,
				// "old" is renamed back so the current path keeps its previous file. "old" is
				// deleted only after a successful swap.
				dbPathFile.renameTo(oldDbPathFile);
				File dbNewPathFile = new File(newDbPath);
				if (!dbNewPathFile.renameTo(dbPathFile)) {
					LogMgr.error(CLASS_TAG, "Error moving " + dataSourceID);
					oldDbPathFile.renameTo(dbPathFile);
				} else {
					oldDbPathFile.delete();
				}
			}
		}
	}
	
	// Move the downloaded DBs into places where they will be used, and delete the old ones
	public void installRequiredUpdates() {
		
		for (LocalDataSource localDataSource : AppResource.getLocalDataSources()) {
			
			String pathExt = AppResource.getInstance().getString(R.string.new_suffix);
			String newDbPath = getPathForDataSourceID(localDataSource.getDataSourceID(), pathExt);
			if (!(new File(newDbPath).exists())) {
				continue;
			}
			
			String dataSourceID = localDataSource.getDataSourceID();
			pathExt = AppResource.getInstance().getString(R.string.old_suffix) ;
			String oldPath = getPathForDataSourceID(dataSourceID, pathExt);
			String dbPath = getPathForDataSourceID(dataSourceID, null);

			if (LogMgr.isLoggable(Log.INFO)) {
				LogMgr.info(CLASS_TAG, "installing update for " + localDataSource.getName());
			}
			

			// close the existing database
			localDataSource.closeDatabase();

			
			File oldPathFile = new File(oldPath);
			File dbPathFile = new File(dbPath);

			dbPathFile.renameTo(oldPathFile);
			File newPathFile = new File(newDbPath);
			if (!newPathFile.renameTo(dbPathFile)) {
				LogMgr.error(CLASS_TAG, "Error moving " + dataSourceID);
				oldPathFile.renameTo(dbPathFile);
			} else {
				oldPathFile.delete();
			}

			// re-open the database
			localDataSource.openDatabase();
		}
	}

	public boolean queueRequiredDownloads() {

		if (LogMgr.isLoggable(Log.INFO)) 
			LogMgr.info(CLASS_TAG, "Checking for required updates");

		
		// first, clear any old queued updates
		mPendingDataSources.clear();

		// now queue the ones that are missing
		for (LocalDataSource dataSource : AppResource.getLocalDataSources()) {

			if (LogMgr.isLoggable(Log.INFO)) 
				LogMgr.info(CLASS_TAG, "checking " + dataSource.getName());
			
			// do not bother if this data source has a file in the documents directory
			File dataSourceFile = new File(dataSource.getDatabasePath());
			
			// Only data sources with no database file at all are queued here. Existing files are
			// left to the date-based checks.
			if (dataSourceFile.exists()) {
				// no need to update this data source
				continue;
			}
			
			// do not bother if there's no metaUrl
			String metaUrl = dataSource.getMetaUrl();
			if (metaUrl.length() == 0) {
				if (LogMgr.isLoggable(Log.INFO)) 
					LogMgr.info(CLASS_TAG, "no metaUrl found for " + dataSource.getName());
				continue;
			}

			if (LogMgr.isLoggable(Log.INFO)) 
				LogMgr.info(CLASS_TAG, "adding " + dataSource.getName() + " to required downloads ");

			mPendingDataSources.push(dataSource);
		}
		
		// return true if there is anything that needs updating
		return mPendingDataSources.size() > 0;
	}
	
	public boolean queueRequiredUpdates() {

		if (LogMgr.isLoggable(Log.INFO)) 
			LogMgr.info(CLASS_TAG, "Checking for required updates");

		
		// we'll use this to check the update dates
		Date now = Calendar.getInstance().getTime();
		
		// first, clear any old queued updates
		mPendingDataSources.clear();

		// now queue the ones that have expired
		for (LocalDataSource dataSource : AppResource.getLocalDataSources()) {

			Date refuseDate = dataSource.getRefuseAfterDate();
	
			if (LogMgr.isLoggable(Log.INFO)) 
				LogMgr.info(CLASS_TAG, "checking " + dataSource.getName() +
						" now=" + now + " refuse=" + refuseDate);
			
			
			// Queued only when the refuse date is strictly in the past and the status is still
			// NONE. Sources already FAILED, OUTOFSPACE, UNCHAGED or SUCEEDED are not retried here.
			if (refuseDate != null && refuseDate.compareTo(now) < 0 && 
					dataSource.getUpdateStatus() == LocalDataSource.DataSourceUpdateStatus.NONE) {

				// there must be a url for metadata
				String metaUrl = dataSource.getMetaUrl();
				if (metaUrl.length() > 0) {
					// if there was one, then ask for the update
					LogMgr.warn(CLASS_TAG, "adding " + dataSource.getName() + " to required updates");
					mPendingDataSources.push(dataSource);
				} else {
					if (LogMgr.isLoggable(Log.INFO)) 
						LogMgr.info(CLASS_TAG, "no metaUrl found for " + dataSource.getName());
				}
				
			}
		}
		
		// return true if there is anything that needs updating
		return mPendingDataSources.size() > 0;
	}

	public void startNextUpdate() {

		// make sure there's no update currently in progress
		if (this.isActive()) return;

		// make sure we have something to update
		if (mPendingDataSources.size() == 0) return;

		// take the first data source off the queue
		mActiveDataSource = (LocalDataSource) mPendingDataSources.pop(); 
				
		if (LogMgr.isLoggable(Log.INFO)) 
			LogMgr.info(CLASS_TAG, "requesting metadata for " + mActiveDataSource.getName());
		
		// launch a request for the meta data
		mActiveRequest = new URLRequest(mActiveDataSource.getMetaUrl());
		// The reply arrives in finishWithData or failedWithError. The next source is started from
		// those callbacks, not from here.
		mActiveRequest.start(this);
	}
	
	public void startOptionalUpdateTimer() {

		// create the timer once
		if (mOptionalUpdateTimer == null) {
			mOptionalUpdateTimer = new Timer();
		}		
		
		TimerTask fetchUpdateTask = new TimerTask() {
			@Override
			public void run() {
				optionalUpdateTimerFired();
			}
		};		
		
		// schedule the timer
		mOptionalUpdateTimer.scheduleAtFixedRate(fetchUpdateTask, 0, OPTIONAL_UPDATE_TIMER_INTERVAL);				
	}
	
	// the delegation methods for URLRequest

	public void finishWithData(URLRequest request, StringBuilder data) {

		// there will be two requests for each data source, first one for the meta
		// data and second one for the database.  we can tell the difference since
		// the active metadata will be null when we are waiting for the metadata
		
		// get the metadata from the data that came back
		mActiveMetadata = handleMetadataResult(data);
		
		// if metadata isn't valid set it null so we know we're not waiting for metadata anymore
		if (mActiveMetadata != null) {
			
			if (LogMgr.isLoggable(Log.INFO)) 
				LogMgr.info(CLASS_TAG, "got metadata for " + mActiveDataSource.getName() + ", requesting database");
			
			// get the url of the database
			String dataUrl = GenericParser.getStringAtPath(DATA_URL_XML_PATH, mActiveMetadata);
			
			// launch a request for the url    	
			mActiveRequest = new URLRequest(dataUrl, null, true);
			mActiveRequest.start(this);
			
		} else {
			// in case there's a queued one, start it
			this.removeActiveDataSource();
			this.startNextUpdate();
		}
	}

	public void finishWithFile(String path) {

		if (LogMgr.isLoggable(Log.INFO)) 
			LogMgr.info(CLASS_TAG, "got database for " + mActiveDataSource.getName());

		// check if the file was downloaded correctly
		this.handleDatabaseResult(path);

		// remove the active data source
		this.removeActiveDataSource();
		// start any pending updates
		this.startNextUpdate();
	}

	public void failedWithError(URLRequest request, String error) {
		// Checked before removeActiveDataSource clears the metadata, because its null-ness tells
		// which of the two requests failed.
		if (mActiveMetadata == null) {
			LogMgr.warn(CLASS_TAG, "metadata request for " + mActiveDataSource.getName() + " failed with error " + error);
		} else {
			LogMgr.warn(CLASS_TAG, "database request for " + mActiveDataSource.getName() + " failed with error " + error);
		}
		
		// handle out of space error
		if (error.contains("No space left on device")) {
			mActiveDataSource.setUpdateStatus(LocalDataSource.DataSourceUpdateStatus.OUTOFSPACE);
			this.removeActiveDataSource();
			AppResource.getInstance().setIsOutOfSpace(true);
		} else {
			mActiveDataSource.setUpdateStatus(LocalDataSource.DataSourceUpdateStatus.FAILED);
			this.removeActiveDataSource();
			// start any pending updates
			this.startNextUpdate();			
		}
	}

	// PRIVATE UTILITY METHODS
	
	private boolean queueOptionalUpdates() {

		if (LogMgr.isLoggable(Log.INFO)) 
			LogMgr.info(CLASS_TAG, "checking for optional updates");
		
		
		// we'll use this to check the update dates
		Date now = Calendar.getInstance().getTime();
		
		// first, clear any old queued updates
		mPendingDataSources.clear();

		
		// now queue the ones that have expired
		for (LocalDataSource dataSource : AppResource.getLocalDataSources()) {

			String pathExt = AppResource.getInstance().getString(R.string.new_suffix);
			String newDbPath = getPathForDataSourceID(dataSource.getDataSourceID(), pathExt);
			boolean hasUpdate = (new File(newDbPath).exists());

			Date checkDate = dataSource.getCheckAfterDate();
	
			if (LogMgr.isLoggable(Log.INFO)) 
				LogMgr.info(CLASS_TAG, "checking " + dataSource.getName() +
						" now=" + now + " check=" + checkDate + " hasUpdate=" + hasUpdate);
			
			// Unlike required updates, FAILED sources are retried here. A source with a staged
			// "new" file waiting to be installed is skipped.
			if (!hasUpdate && checkDate != null && checkDate.compareTo(now) < 0 && (dataSource.getUpdateStatus() == LocalDataSource.DataSourceUpdateStatus.NONE || 
					dataSource.getUpdateStatus() == LocalDataSource.DataSourceUpdateStatus.FAILED)
					) {
				
				// there must be a url for metadata
				String metaUrl = dataSource.getMetaUrl();
				if (metaUrl.length() > 0) {
					// if there was one, then ask for the update
					if (LogMgr.isLoggable(Log.INFO)) 
					LogMgr.info(CLASS_TAG, "adding " + dataSource.getName() + " to optinal updates");
					mPendingDataSources.push(dataSource);
				} else {
					if (LogMgr.isLoggable(Log.INFO)) 
						LogMgr.info(CLASS_TAG, "no metaUrl found for " + dataSource.getName());
				}
				
			}
		}
		
		// return true if there is anything that needs updating
		return mPendingDataSources.size() > 0;

	}
	
	private void removeActiveDataSource() {
		mActiveDataSource = null;
    	mActiveRequest = null;
    	mActiveMetadata = null;
		
	}
	
	private HashMap handleMetadataResult(StringBuilder data) {

		// parse the xml into a dict
		HashMap dict = GenericParser.parseXml(data.toString());
		
		if (dict == null) {
			if (LogMgr.isLoggable(Log.INFO)) 
				LogMgr.info(CLASS_TAG, "invalid metadata for " + mActiveDataSource.getName() + ":\n" + data.toString());
			return null;
		}
		
		// there has to have a createdAt date, otherwise fail
		String createdAtString = GenericParser.getStringAtPath(CREATED_AT_XML_PATH, dict);
		if (createdAtString == null) {
			if (LogMgr.isLoggable(Log.INFO)) 
				LogMgr.info(CLASS_TAG, "no dataUrl in metadata for " + mActiveDataSource.getName());
			return null;
		}

		
		Date createdAt = Util.parseDate(createdAtString);
		if (createdAt == null) {
			if (LogMgr.isLoggable(Log.INFO)) 
				LogMgr.info(CLASS_TAG, "invalid createdAt in metadata for " + mActiveDataSource.getName() + ":" + createdAtString);
			return null;
		}
		
		Date currentCreatedAt = mActiveDataSource.getCreatedAtDate();
		if (currentCreatedAt != null) {
			// Equal dates count as no new data. When the local createdAt is null, any parseable
			// remote date is accepted.
			if (currentCreatedAt.compareTo(createdAt) >= 0) {
				if (LogMgr.isLoggable(Log.INFO)) 
					LogMgr.info(CLASS_TAG, "no new data for " + mActiveDataSource.getName());
				
				mActiveDataSource.setUpdateStatus(LocalDataSource.DataSourceUpdateStatus.UNCHAGED);
				return null;
			}
		}
		
		return dict;
	}
	
	private void handleDatabaseResult(String path) {
		
		// check the file size
		int byteSize = Integer.parseInt(GenericParser.getStringAtPath(BYTE_SIZE_XML_PATH, mActiveMetadata));
		File file = new File(path);
		long fileSize = file.length();
		
		if (fileSize == byteSize) {

			File newPathFile = new File(getPathForDataSourceID(mActiveDataSource.getDataSourceID(), AppResource.getInstance().getString(R.string.new_suffix)));
			
			// move it to the place where we can see it during launch
			if (file.renameTo(newPathFile)) {
				mActiveDataSource.setUpdateStatus(LocalDataSource.DataSourceUpdateStatus.SUCEEDED);				
			} else {
				if (LogMgr.isLoggable(Log.INFO)) 
					LogMgr.info(CLASS_TAG, "move failed for " + mActiveDataSource.getName() + " with error");
				// there was an error moving the file so delete it
				file.delete();
			}
			
		} else {
			if (LogMgr.isLoggable(Log.INFO)) 
				LogMgr.info(CLASS_TAG, "invalid size " + fileSize + " for " + mActiveDataSource.getName());

			file.delete();
		}
	}

	private String getPathForDataSourceID(String dataSourceID, String pathExt){

		// A null extension yields the live path, <id>.db. Otherwise the extension is appended
		// after ".db".
		if(pathExt == null){
			pathExt = "";
		} 
		return AppResource.getDocumentsAppPathForFile(dataSourceID) + ".db" + pathExt;
	}
	
	private void optionalUpdateTimerFired() {
		// if an update is already in progress, do nothing
		if (this.isActive()) return;
		
		if (this.queueOptionalUpdates()) {
			this.startNextUpdate();
		} else {
			// no more updates, so stop the timer
			mOptionalUpdateTimer.cancel();
			mOptionalUpdateTimer = null;
			
			if (LogMgr.isLoggable(Log.INFO)) 
				LogMgr.info(CLASS_TAG, "no more optional updates");
		}
	}
	
	public static boolean copyDbsFromOBB(String documentsAppDir) throws IOException
	{
		boolean didCopy = true;
		
		int currentAppVersion = -1;
		
		try {
			AppResource appResource = AppResource.getInstance();
			PackageInfo packageInfo = appResource.getPackageManager().getPackageInfo(appResource.getPackageName(), 0);
			String appVersionName = packageInfo.versionName;
			currentAppVersion  = packageInfo.versionCode;
			
			File versionFile = new File(AppResource.getDocumentsPathForFile(appVersionName));
			
			// A file named after versionName in the documents directory marks this version as
			// already copied, so nothing is extracted.
			if(versionFile.exists())
			{
				if(LogMgr.isLoggable(Log.DEBUG))
				{
					LogMgr.debug(CLASS_TAG, "DB Version File Exists: "+ appVersionName);
				}
				return true;
			}

		} catch (PackageManager.NameNotFoundException e) {
			LogMgr.error(CLASS_TAG, e.toString());
			return false;
		}
		
		File mainDirectory = new File(documentsAppDir);

		// create the destination directory if it doesn't exist
		if (!mainDirectory.exists()) {
			mainDirectory.mkdirs();
		}
		

		ZipResourceFile expansionFile = 
			APKExpansionSupport.getAPKExpansionZipFile(
					AppResource.getInstance(),
					currentAppVersion, 0);
	
		ZipResourceFile.ZipEntryRO[] zeROList = expansionFile.getAllEntries();
	
		byte buf[] = new byte[4096];
		for(int i=0; i<zeROList.length; i++)
		{
			ZipResourceFile.ZipEntryRO zeRO = zeROList[i];
			String fileName = zeRO.mFileName;
			
			// Only entries ending in ".db" are extracted, each written under its entry name in the
			// app directory.
			if(fileName.endsWith(".db"))
			{
				File currentExtractedFile = new File(AppResource.getDocumentsAppPathForFile(fileName));

				FileOutputStream outputStream = new FileOutputStream(currentExtractedFile);

				BufferedInputStream bis2 = new BufferedInputStream(expansionFile.getInputStream(fileName));

				int numRead = 0;
				while((numRead = bis2.read(buf)) >=0)
				{
					outputStream.write(buf, 0, numRead);
				}
				outputStream.flush();
				outputStream.close();
				bis2.close();
			}
		}

		return didCopy;
	}
	
	 // Only needed if OBB is not needed.
	public static boolean copyAndUnzipDbsFromAssetFolder(String documentsAppDir, boolean firstRun ) throws IOException
	{
		boolean didCopy = true;

		// If the current app version has already been copied, then there is nothing to be done.
		try {
			AppResource appResource = AppResource.getInstance();
			PackageInfo packageInfo = appResource.getPackageManager().getPackageInfo(appResource.getPackageName(), 0);
			String appVersionName = packageInfo.versionName;

			File versionFile = new File(AppResource.getDocumentsPathForFile(appVersionName));
			
			if(versionFile.exists())
			{
				if(LogMgr.isLoggable(Log.DEBUG))
				{
					LogMgr.debug(CLASS_TAG, "DB Version File Exists: "+ appVersionName);
				}
				return true;
			}

		} catch (PackageManager.NameNotFoundException e) {
			LogMgr.error(CLASS_TAG, e.toString());
			return false;
		}
		
		
		InputStream inputStream = null;
		byte buf [] = new byte[8*1024];
		AssetManager assetManager = AppResource.getInstance().getResources().getAssets();
		String [] assets = assetManager.list("db");
		
		// More than two assets: every asset except dbinfo.info is treated as a consecutive piece
		// of one zip and read back to back, in the order list() returns. Exactly two:
		// dbsCompressed.zip plus dbinfo.info. Fewer: nothing is copied and true is returned.
		if(assets.length > 2)
		{
			Vector<InputStream> theStreams = new Vector<InputStream>(); 
			
			for(int i=0; i<assets.length; i++)
			{
				String str = assets[i];
				if("dbinfo.info".equalsIgnoreCase(str))
				{
					continue;
				}
				theStreams.addElement(assetManager.open("db/"+str));			
			}
			
			inputStream = new SequenceInputStream(theStreams.elements());
		}
		else if(assets.length > 1)
		{
			inputStream = assetManager.open("db/dbsCompressed.zip");
		}
		
		if(inputStream != null)
		{
			ZipInputStream zipInputStream = new ZipInputStream(inputStream);			
			
			// Create if it doesn't exist
			File destinationPath = new File(documentsAppDir);
			if (!destinationPath.exists()) {
				destinationPath.mkdirs();
			}
			
			while(true)
			{
				ZipEntry zipEntry = zipInputStream.getNextEntry();
				if(zipEntry == null){
					break;			
				}
				File currentExtractedFile = new File(AppResource.getDocumentsAppPathForFile(zipEntry.getName()));
				FileOutputStream fileOS = new FileOutputStream(currentExtractedFile);
				
				DataOutputStream dos = new DataOutputStream(fileOS);
				int len;
				while( (len = zipInputStream.read(buf)) > 0 ){
					dos.write(buf, 0, len);
				}
				dos.close();
			}
			
			String dbInfoString = "";
			
			BufferedInputStream bufferedInputStream = new BufferedInputStream(assetManager.open("db/dbinfo.info"));
			
			int len;
			while( (len = bufferedInputStream.read(buf)) > 0 ){
				dbInfoString +=(new String(buf, 0, len));
			}
			
			// dbinfo.info uses CRLF line endings. Its first line is a header, then each line is
			// "name,size". Lines without exactly two columns are skipped.
			String lines[] = dbInfoString.split("\r\n");
			
			boolean headerClipped = false;
			
			for(String line : lines)
			{
				if(!headerClipped) //get rid of header
				{
					headerClipped = true;
					continue;
				}
				String columns[] = line.split(",");
				
				if(columns.length != 2)
				{
					continue;
				}
				
				String fileName = columns[0];
	
				int dbSize = Integer.parseInt(columns[1]);
				
				File currentFile = new File(AppResource.getDocumentsAppPathForFile(fileName));
				// Example: the line "foo.db,1048576" requires the extracted foo.db to be exactly
				// 1,048,576 bytes long.
				if(dbSize != currentFile.length())
				{
					if(firstRun)
					{
						// The first size mismatch redoes the whole extraction once with firstRun
						// false. A second mismatch logs and returns false without checking the
						// remaining lines.
						return copyAndUnzipDbsFromAssetFolder(documentsAppDir, false);//It didn't work the first time, trying again
					}
					LogMgr.error(CLASS_TAG, "THIS SHOULD NOT HAPPEN!! BUT IT DID. UNZIPPED DB SIZE DOES NOT MATCH WHAT'S IN FILE: "+ fileName + dbSize + "-" +  currentFile.length());
					didCopy = false;
					break;
				}
			}
		}
		return didCopy;
	}	
}
