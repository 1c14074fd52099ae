/*
 * Base for objects that each mirror one row of getTableName() in getDatabase(). The row is keyed
 * by the SQLite rowid, stored as a string under "rowid" in mProperties. getObjectForKey loads the
 * row lazily, and keeps retrying on each read until a row is found. save() inserts when there is
 * no row id and otherwise replaces the row with that id. delete() removes the row and clears the
 * id. queryByExample builds an equality filter from the non-blank column values and returns new
 * instances of the same class with only their row id set, which load their columns on first read.
 */
package com.zallelix.goggbridge.Database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.zallelix.goggbridge.datasource.local.LocalDataObject;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.util.Util;

import java.util.ArrayList;

public abstract class ManagedDatabaseObject extends LocalDataObject {

	/**
	 * True once load() found the row. It stops further lazy loads and decides whether load()
	 * overwrites pending values.
	 */
	boolean isLoaded;

	public abstract String getTableName();
	public abstract String[] getColumnNames();
	public abstract Database getDatabase();

	/**
	 * Writes without marking the object loaded, so a value set before the first load survives that
	 * load.
	 */
	public void putObject(String column, String value) {
		mProperties.put(column, value);
	}

	public boolean isNew() {
		return getRowID() == null;
	}

	@Override
	public String getRowID() {
		return mProperties.get("rowid");
	}

	@Override
	public String getObjectForKey(String column) {
		// For a new object the query uses "rowid=null", which matches no row, so isLoaded stays
		// false and every read queries again.
		if (!isLoaded) {
			load();
		}
		return Util.blankIfNull(mProperties.get(column));
	}

	public boolean load() {
		boolean returnVal = false;
		// The row id is put into the SQL text, not bound. For example, id "7" gives "SELECT
		// <columns> FROM <table> WHERE rowid=7".
		String sqlQuery = SQLiteQueryBuilder.buildQueryString(false, this.getTableName(), this.getColumnNames(), "rowid=" + this.getRowID(), null, null, null, null);

		Cursor c = getDatabase().executeQuery(sqlQuery);
		if (c != null) {
			// Copies every column into mProperties under the cursor's column names; on the first
			// load a column the caller already set keeps its pending value. isLoaded is set only
			// when a row was found.
			if (c.moveToNext()) {
				String[] columnNames = c.getColumnNames();
				int max = columnNames.length;
				for (int i = 0; i < max; i++) {
					String columnName = columnNames[i];
					String value = c.getString(i);
					if (isLoaded || !this.mProperties.containsKey(columnName)) {
						this.mProperties.put(columnName, value);
					}
				}
				c.close();
				isLoaded = true;
				returnVal = true;
			} else {
				c.close();
			}
		}
		return returnVal;
	}

	public boolean save() {
		boolean response;
		ContentValues cv = new ContentValues();
		// Every property is copied, "rowid" included when it is set.
		for (String key : mProperties.keySet()) {
			cv.put(key, mProperties.get(key));
		}
		if (!isNew()) {
			cv.put("rowid", this.getRowID());
		}
		if (!isNew()) {
			// The values carry "rowid", so replace rewrites that exact row and does not add a new
			// one.
			response =  getDatabase().executeUpdate(getTableName(), cv);
		} else {
			// Insert failure leaves the row id null and reports false, so the object stays new.
			this.setRowID(getDatabase().executeInsert(getTableName(), cv));
			response = !isNew();
		}
		return response;
	}

	public void delete() {
		// The id is bound as a parameter. It is cleared afterwards even when no row matched.
		getDatabase().executeDelete(getTableName(), "rowid=?", new String[] {getRowID()});
		this.setRowID(null);
	}

	public ArrayList<LocalDataObject> queryByExampleWithLimit(int limit) {
		ArrayList<LocalDataObject> objectList = null;
		String where = null;
		String[] columnNames = new String[] {"rowid"};
		String[] excludeColumns = this.getColumnNames();
		for (int i = 0; i < excludeColumns.length; i++) {
			String key = excludeColumns[i];
			// Reading through getObjectForKey loads an existing object first, so the filter
			// combines stored values with pending ones. Each value is encoded and then
			// single-quoted.
			String value = Util.sqlEncode(this.getObjectForKey(key));
			// Blank values are skipped. If every value is blank, where stays null and all rows
			// match.
			if ((value != null) && (!"".equals(value.trim()))) {
				if (where == null) {
					where = key + " = '" + value + "'";
				} else {
					where += " and " + key + " = '" + value + "'";
				}
			}
		}

		// A limit of 0 or less means no LIMIT clause.
		Cursor c = getDatabase().executeQuery(getTableName(), columnNames, where, null, null, null, null, limit > 0 ? Integer.toString(limit) : null);
		objectList = new ArrayList<LocalDataObject>();
		while (c.moveToNext()) {
			LocalDataObject temp;
			try {
				// Needs an accessible no-arg constructor. If reflection fails, the result falls
				// back to a plain LocalDataObject, which has no table binding.
				temp = (LocalDataObject) this.getClass().newInstance();
			} catch (Exception e) {
				LogMgr.error("MangedDatabaseObject", e);
				temp = new LocalDataObject();
			}
			// Only "rowid" was selected, so column 0 is the id.
			temp.setRowID(c.getString(0));
			objectList.add(temp);
		}
		c.close();

		return objectList;
	}

	public ArrayList<LocalDataObject> queryByExample() {
		return queryByExampleWithLimit(0);
	}

	public LocalDataObject getByExample() {
		LocalDataObject returnValue = null;
		// Returns the first match, or null when nothing matches.
		ArrayList<LocalDataObject> temp = queryByExampleWithLimit(1);
		if (temp != null && temp.size() > 0) {
			returnValue = temp.get(0);
		}
		return returnValue;
	}
}
