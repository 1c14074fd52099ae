/*
 * Persists favorited requests as rows in the favorites table of favorites2.db through
 * ManagedDatabaseObject, with one column each for the source database name, source table name, puk
 * and a JSON-encoded data dictionary. The static block runs once when the class loads: it first
 * migrates an older favorites.db, then opens the database and creates the table and a puk index if
 * the table is absent. Separately, a static in-memory list records which favorite is currently
 * loaded for each database and table pair, and addCurrentFavorite replaces a matching entry
 * instead of adding a second one.
 */
package com.zallelix.goggbridge.models.other;

import android.text.TextUtils;
import android.util.Log;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.Database.Database;
import com.zallelix.goggbridge.Database.ManagedDatabaseObject;
import com.zallelix.goggbridge.managers.LogMgr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Represents a single request that has been favorited
 * Note the current favorite history currently only stores one state per database/table combination
 * @apiviz.owns com.zallelix.goggbridge.models.other.DataSourcePath
 */
public class Favorite extends ManagedDatabaseObject {
	public final static String FAVORITES_DATABASE_V1_NAME = "favorites.db";
	public final static String FAVORITES_DATABASE_NAME = "favorites2.db";
	public final static String FAVORITES_TABLE_NAME = "favorites";
	
	public final static String DATABASE_NAME_COLUMN_NAME = "database_name";
	public final static String TABLE_NAME_COLUMN_NAME = "table_name";
	public final static String PUK_COLUMN_NAME = "puk";
    public final static String DATABASE_OBJECT_COLUMN_NAME = "dataObjectDict";
	
	private static String[] columnNames = new String[]{DATABASE_NAME_COLUMN_NAME, TABLE_NAME_COLUMN_NAME, PUK_COLUMN_NAME, DATABASE_OBJECT_COLUMN_NAME};
	/**
	 * Shared by every Favorite and opened once in the static block; getDatabase hands it to the
	 * base class.
	 */
	private static Database database;
	/**
	 * Held only in memory, so it is empty again whenever the class is loaded anew.
	 */
	private static ArrayList<Favorite> mCurrentFavorites;
	
	private final static String CLASS_TAG = Favorite.class.getSimpleName();
	
	static {
		// Runs before the open so any migration of the old file has happened first.
		Favorite.upgradeIfNecessary();
		database = new Database(AppResource.getDefaultDatabasePathForFile(Favorite.FAVORITES_DATABASE_NAME));
		database.open();
		if(!database.hasTableWithName(Favorite.FAVORITES_TABLE_NAME)) {
			database.createTableWithName(Favorite.FAVORITES_TABLE_NAME, columnNames);
			database.createIndexOnTable(Favorite.FAVORITES_TABLE_NAME, Favorite.PUK_COLUMN_NAME, false);
		}
		Favorite.mCurrentFavorites = new ArrayList<Favorite>();
	}
	
    /**
     * Stores which favorite is currently loaded for this data source path
     * Currently sets (and overwrites) the current favorite so that there is only one per data source
     * @param favorite
     */
    public static void addCurrentFavorite(Favorite favorite) {
    	if(favorite == null) {
    		if(LogMgr.isLoggable(Log.INFO)) {
    			LogMgr.info(CLASS_TAG, "attempted to set nil current favorite");
    		}
    		return;
    	}
    	// The lookup key is built from the favorite's own database and table names; a match is
    	// replaced at the same index, so list order is kept.
    	DataSourcePath path = new DataSourcePath(favorite.getDatabaseName(), favorite.getFavoriteTableName(), null);
    	Favorite favForPath = Favorite.getCurrentFavoriteForDataSourcePath(path);
    	if(favForPath == null) {
    		Favorite.mCurrentFavorites.add(favorite);
    	} else {
    		Favorite.mCurrentFavorites.set(Favorite.mCurrentFavorites.indexOf(favForPath), favorite);
    	}
    }
    
    /**
     * Removes any current favorite for this data source
     * @param path
     */
    public static void removeCurrentFavoriteForDataSourcePath(DataSourcePath path) {
    	Favorite favForPath = Favorite.getCurrentFavoriteForDataSourcePath(path);
    	if(favForPath != null) {
    		Favorite.mCurrentFavorites.remove(favForPath);
    	}
    }
    
    /**
     * Linear scan comparing both names ignoring case and returning the first match or null; a
     * favorite with a null database or table name never matches.
     */
    public static Favorite getCurrentFavoriteForDataSourcePath(DataSourcePath path) {
    	String databaseName = AppResource.getDatabaseNameForDataSourcePath(path);
    	String tableName = path.getTable();
    	for(Favorite favorite : Favorite.mCurrentFavorites) {
    		String dbName = favorite.getDatabaseName();
    		if(databaseName.equalsIgnoreCase(dbName)) {
    			String favTableName = favorite.getFavoriteTableName();
    			if(tableName.equalsIgnoreCase(favTableName)) {
    				return favorite;
    			}
    		}
    	}
    	return null;
    }

	@Override
	public com.zallelix.goggbridge.Database.Database getDatabase() {
		return Favorite.database;
	}

	@Override
	public String getTableName() {
		return Favorite.FAVORITES_TABLE_NAME;
	}

	@Override
	public String[] getColumnNames() {
		return Favorite.columnNames;
	}
	
	//The source of the favorite
	public String getDatabaseName() {
		return (String)super.getObjectForKey(DATABASE_NAME_COLUMN_NAME);
	}
	public void setDatabaseName(String databaseName) {
		super.setObject(DATABASE_NAME_COLUMN_NAME, databaseName);
	}
	
	//The source of the favorite
	public String getFavoriteTableName() {
		return (String)super.getObjectForKey(TABLE_NAME_COLUMN_NAME);
	}
	public void setFavoriteTableName(String tableName) {
		super.setObject(TABLE_NAME_COLUMN_NAME, tableName);
	}
	
	//The puk of the favorite
	public String getPuk() {
		return (String)super.getObjectForKey(PUK_COLUMN_NAME);
	}
	public void setPuk(String puk) {
		super.setObject(PUK_COLUMN_NAME, puk);
	}
	
	//The data object of the favorite, stored as JSON
	public HashMap<String, String> getDataObjectDict() {
		// Builds a new map on each call, so edits to it are not written back; a null or empty
		// column yields an empty map.
		HashMap<String, String> dataObjectDict = new HashMap<String, String>();
		String jsonStr = (String)super.getObjectForKey(DATABASE_OBJECT_COLUMN_NAME);
		if(TextUtils.isEmpty(jsonStr)) {
			dataObjectDict = new HashMap<String, String>();
		}
		else{
			// If parsing fails the error is logged and the keys copied so far are returned, so the
			// map may be partial rather than empty.
			try {
				JSONObject json = new JSONObject(jsonStr);
				Iterator<?> iterator = json.keys();
				while(iterator.hasNext()){
					String key = (String)iterator.next();
					dataObjectDict.put(key, json.getString(key));
				}
			} catch (Exception e) {
				LogMgr.error(Favorite.CLASS_TAG, e.getMessage());
				
			} 
		}
		
		return dataObjectDict;
	}
	/**
	 * Private, so only the constructor fills this column; a null map leaves it unset.
	 */
	private void setDataObjectDict(HashMap<String, String> value) {
		if(value != null){
			JSONObject json = new JSONObject(value);
			String jsonStr = json.toString();
			super.setObject(DATABASE_OBJECT_COLUMN_NAME, jsonStr);
		}
	}
	/**
	 * The description argument is stored as the puk, and the database name comes from AppResource
	 * for the given path rather than from the path directly.
	 */
	public Favorite (DataSourcePath sourcePath, String description, HashMap<String, String> dataObjectDict) {
		super();
		this.setDatabaseName(AppResource.getDatabaseNameForDataSourcePath(sourcePath));
		this.setFavoriteTableName(sourcePath.getTable());
		this.setPuk(description);
        this.setDataObjectDict(dataObjectDict);
		
	}
	
	public Favorite() {
		super();
		//do nothing
	}
	
	/**
	 * Migrates only when the new file is missing and the old one exists: it adds the dictionary
	 * column and fills it with '' in every row, so getDataObjectDict later reads those rows as
	 * empty maps, then renames the file with a shell mv. Any byte on the process's error stream is
	 * logged as a failure; an IOException from starting the process is logged and swallowed.
	 */
	private static void upgradeIfNecessary() {
		String favoritesv2Path = AppResource.getDocumentsPathForFile(Favorite.FAVORITES_DATABASE_NAME);
		String favoritesv1Path = AppResource.getDocumentsPathForFile(Favorite.FAVORITES_DATABASE_V1_NAME);
		File favoritesv2File = new File(favoritesv2Path);
		File favoritesv1File = new File(favoritesv1Path);
		if(!favoritesv2File.exists() && favoritesv1File.exists()) {
			Database favsDB = new Database(favoritesv1Path);
			favsDB.open();
            favsDB.executeSQL("alter table " + FAVORITES_TABLE_NAME + " add column " + DATABASE_OBJECT_COLUMN_NAME);
            favsDB.executeSQL("update " + FAVORITES_TABLE_NAME + " set " + DATABASE_OBJECT_COLUMN_NAME + " = ''");
			favsDB.close();
			try {
				Runtime runtime = Runtime.getRuntime();
				Process process = runtime.exec("mv " + favoritesv1Path + " " + favoritesv2Path);
				InputStream errorStream = process.getErrorStream();
				if(errorStream.read() != -1) {
					LogMgr.error(CLASS_TAG, "move file failed with error");
				}
			} catch (IOException e) {
				LogMgr.error(CLASS_TAG, e);
			}
		}
	}
}
