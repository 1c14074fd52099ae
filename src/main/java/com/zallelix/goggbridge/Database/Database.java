/*
 * Wraps one SQLite file that is opened directly by path, adding ".db" to the name when it is
 * missing. Only the raw-query path opens the connection on demand, when the handle is null or
 * closed. The structured query, update, insert, delete and DDL methods use the current handle as
 * it is, so open() or a raw query must run before them. Errors from rawQuery and execSQL are
 * logged and turned into a null cursor or a no-op. Errors from the other calls reach the caller.
 */
package com.zallelix.goggbridge.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.util.Util;

public class Database extends SQLiteOpenHelper {
	private static final String CLASSTAG = Database.class.getSimpleName();
	
	/**
	 * Set by open(). It stays null until the first open() or raw query.
	 */
	private SQLiteDatabase mDb;
	/**
	 * Path passed to openDatabase. It always ends in ".db".
	 */
	private String mDatabasePath;
	protected boolean inTransaction;
	
	/**
	 * The schema version is fixed at 1. Because open() calls SQLiteDatabase.openDatabase directly,
	 * the helper's onCreate and onUpgrade callbacks are not run by it.
	 */
	public Database(String databasePath) {
		this(databasePath, 1);
	}	
	
	private Database(String databasePath, int version) {
		// The suffix rule turns "cache" into "cache.db" and leaves "cache.db" as it is. The same
		// rule is repeated for mDatabasePath below, so the two names stay equal.
		super(AppResource.getInstance(), 
				databasePath.endsWith(".db") ? databasePath : databasePath + ".db", 
				null,
				version);
		mDatabasePath = databasePath.endsWith(".db") ? databasePath : databasePath + ".db";
	}
	
	public boolean hasTableWithName(String tableName) {
		// sqlite_master lists indexes, views and triggers as well as tables, so any schema object
		// with this name gives true.
		int count = countForQuery("Select count(*) from SQLITE_MASTER where name = '" + tableName + "'");
		return count != 0;
	}
	
	public void createTableWithName(String tableName, String[] columns) {
		// The column definitions are placed verbatim between the parentheses, so each entry can
		// carry a type or a constraint after its name.
		String query = "Create table " + tableName + " (" + Util.commaDelimitArray(columns) + ")";
		mDb.execSQL(query);
	}
	
	public void createIndexOnTable(String table, String column, boolean unique) {
		// The index is named after the column alone. The non-unique form leaves a harmless double
		// space.
		mDb.execSQL("Create " + (unique ? "unique" : "") + " index " + column + " on " + table + " (" + column + ")");
	}
		
	/**
	 * Returns the first column of the first row as an int. It gives 0 when the query fails, which
	 * yields a null cursor, or when no row comes back.
	 */
	public int countForQuery(String sql) {
		int count = 0;
		Cursor cursor = executeQuery(sql);
		if (cursor != null) {
			if (cursor.moveToNext())
			{
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}
	
    public Cursor executeQuery(String sql) {
        return executeQuery(sql, null);
    }
    
	public Cursor executeQuery(String sql, String[] selectionArgs) {
		if (mDb == null || !mDb.isOpen()) {
			open();
		}
		if (LogMgr.isLoggable(Log.DEBUG)) {
			LogMgr.debug(CLASSTAG, "Query: " + sql);
		}
		Cursor c = null;
		try {
			// Each ? in sql is bound in order from selectionArgs. On a SQLiteException the error
			// is logged and the method returns null.
			c = mDb.rawQuery(sql, selectionArgs);
		} catch (SQLiteException e) {
			LogMgr.error(CLASSTAG, e);
		}
		return c;
	}
	
	public Cursor executeQuery(String dataTable, String[] columnNames, String whereClause, String[] whereArgs,
			String groupBy, String having, String orderBy, String limit) {
		// Unlike the raw overloads this does no lazy open, so the connection must already be open.
		return mDb.query(dataTable, columnNames, whereClause, whereArgs,  groupBy,  having,  orderBy, limit);
	}
	
	public void executeSQL(String sql) {
		try {
			mDb.execSQL(sql);
		} catch (SQLiteException e) {
			LogMgr.error(CLASSTAG, e);
		}
	}
	
	/**
	 * Returns the number of rows changed.
	 */
	public int executeUpdate(String dataTable, ContentValues values, String whereClause, String[] whereArgs) {
		return mDb.update(dataTable, values, whereClause, whereArgs);
	}
	
	public boolean executeUpdate(String dataTableName, ContentValues contentValues) {
		// replace inserts the row, or overwrites the row that conflicts with it. With "rowid" in
		// the values it rewrites that row. It returns -1 on error.
		long rowID = mDb.replace(dataTableName, null, contentValues);
		return (rowID != -1L);
	}
	
	public String executeInsert(String dataTableName, ContentValues contentValues) {
		long rowID = mDb.insert(dataTableName, null, contentValues);
		// The new row id comes back as a decimal string, for example 42 becomes "42". Failure
		// gives null.
		return rowID != -1L ? Long.toString(rowID) : null;
	}
	
	public int executeDelete(String dataTableName, String whereClause, String[] whereArgs) {
		return mDb.delete(dataTableName, whereClause, whereArgs);
		
	}
	
	public boolean open() {
		boolean result = true;
		try {
			// Opens read-write without localized collators and creates the file if it is absent.
			// On failure it logs, returns false and leaves mDb unchanged.
			mDb = SQLiteDatabase.openDatabase(mDatabasePath, null,
                    SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS
                            | SQLiteDatabase.CREATE_IF_NECESSARY);
		} catch (SQLException e) {
			LogMgr.error(CLASSTAG, "Error Opening: " + mDatabasePath, e);
			result = false;
		}
		return result;	
	}
	
	@Override
	public void close() {
		// The null check covers a helper that was never opened.
		if (mDb != null) {
			mDb.close();
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
