package com.zallelix.goggbridge.models.other;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.Database.Database;
import com.zallelix.goggbridge.Database.ManagedDatabaseObject;

/**
 * One row per ordered to-do item, holding that item's row ID in the "item" column.
 */
public class ToDoItemOrder extends ManagedDatabaseObject {
	
	private static String TO_DO_ITEM_ORDER_TABLE_NAME = "orders";
	private static String TO_DO_ITEM_ORDER_COLUMN_NAME = "item";
	private static Database database;
	private static String[] toDoItemOrderColumnNames = new String[] {TO_DO_ITEM_ORDER_COLUMN_NAME};
	
	// init the database if necessary
	static {
		database = new Database(AppResource.getDefaultDatabasePathForFile(ToDoItem.TO_DO_DATABASE_NAME));
		database.open();
		
		// Creates the table only on first use; existing order rows are kept.
		if (!database.hasTableWithName(TO_DO_ITEM_ORDER_TABLE_NAME)) {
			database.createTableWithName(TO_DO_ITEM_ORDER_TABLE_NAME, toDoItemOrderColumnNames);
		}
	}
	
	// subclassing stuff
	@Override
	public Database getDatabase() {
		return ToDoItemOrder.database;
	}
	
	@Override
	public String getTableName() {
		return ToDoItemOrder.TO_DO_ITEM_ORDER_TABLE_NAME;
	}
	
	@Override
	public String[] getColumnNames() {
		return ToDoItemOrder.toDoItemOrderColumnNames;
	}
	
	// data accessors
	public String getItem() {
		return getObjectForKey(TO_DO_ITEM_ORDER_COLUMN_NAME);
	}
	
	public void setItem(String itemRowID) {
		setObject(TO_DO_ITEM_ORDER_COLUMN_NAME, itemRowID);
	}
}
