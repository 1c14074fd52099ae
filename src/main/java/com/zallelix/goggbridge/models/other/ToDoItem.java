package com.zallelix.goggbridge.models.other;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.Database.Database;
import com.zallelix.goggbridge.Database.ManagedDatabaseObject;
import com.zallelix.goggbridge.datasource.local.LocalDataObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ToDoItem extends ManagedDatabaseObject {
	
	// database config
	public static final String TO_DO_DATABASE_NAME = "todo.db";
	private static Database database = new Database(AppResource.getDefaultDatabasePathForFile(TO_DO_DATABASE_NAME));
	private static final String TO_DO_ITEM_TABLE_NAME = "items";
	private static final String NAME_COLUMN_NAME = "name", TAG_COLUMN_NAME = "tag", CHECKED_COLUMN_NAME = "checked";
	private static String[] columnNames  = new String[] {NAME_COLUMN_NAME, TAG_COLUMN_NAME, CHECKED_COLUMN_NAME};
	
	// init the database if necessary
	static {
		database.open();
		// The table and its tag index are created only when the table is absent, so existing rows
		// survive later class loads.
		if (!database.hasTableWithName(TO_DO_ITEM_TABLE_NAME)) {
			database.createTableWithName(TO_DO_ITEM_TABLE_NAME, columnNames);
			database.createIndexOnTable(TO_DO_ITEM_TABLE_NAME, TAG_COLUMN_NAME, false);
		}
	}
	
	// subclassing stuff
	@Override
	public Database getDatabase() {
		return ToDoItem.database;
	}
	
	@Override
	public String getTableName() {
		return ToDoItem.TO_DO_ITEM_TABLE_NAME;
	}
	
	@Override
	public String[] getColumnNames() {
		return ToDoItem.columnNames;
	}
	
	public ArrayList<ToDoItem> allItemsInOrder() {
		
		// build our order map
		int i = 0;
		// Maps each item's row ID to its position among the order rows, in the sequence
		// queryByExample returns them. For order rows naming items a, b and c, the map is a→0,
		// b→1, c→2.
		HashMap<String, Integer> indexesByItemRowid = new HashMap<String, Integer>();
		for (LocalDataObject order : new ToDoItemOrder().queryByExample()) {
			indexesByItemRowid.put(((ToDoItemOrder) order).getItem(), i++);
		}
		
		ArrayList itemsInOrder = queryByExample();
		// Items with an order row sort by that position, and items without one go after them.
		Collections.sort(itemsInOrder, new ItemOrderComparator(indexesByItemRowid));
		
		return itemsInOrder;
	}
	
	public void updateItemOrders(ArrayList<ToDoItem> itemsInOrder) {
		
		// Every existing order row is deleted first. Afterwards the table holds exactly one row
		// per item in the given list, saved in list order.
		for (LocalDataObject order : new ToDoItemOrder().queryByExample()) {
			((ToDoItemOrder) order).delete();
		}
		
		for (ToDoItem item : itemsInOrder) {
			ToDoItemOrder order = new ToDoItemOrder();
			order.setItem(item.getRowID());
			order.save();
		}
	}
	
	private static class ItemOrderComparator implements Comparator<ToDoItem> {
		
		HashMap<String, Integer> indexesByItemRowid = null;
		
		public ItemOrderComparator(HashMap<String, Integer> indexesByItemRowid) {
			this.indexesByItemRowid = indexesByItemRowid;
		}
		
		/**
		 * Compares items by their order position. When both items lack a position the result is 0,
		 * and because Collections.sort is stable, such items keep their query order.
		 */
		public int compare(ToDoItem object1, ToDoItem object2) {
			
			String rowID1 = object1.getRowID();
			String rowID2 = object2.getRowID();
			
			Integer index1 = indexesByItemRowid.get(rowID1);
			Integer index2 = indexesByItemRowid.get(rowID2);
			
			if (index1 != null && index2 != null) {
				return index1.compareTo(index2);
			} else if (index1 == null && index2 == null) {
				return 0;
			} else if (index1 != null && index2 != null) {
				return object1.getRowID().compareTo(object2.getRowID());
			} else {
				// Exactly one index is null here, and the null one sorts after the other. For
				// example, index1 null and index2 0 returns 1.
				return (index1 == null) ? 1 : -1;
			}
		}
	}
	
	public String getName() {
		return getObjectForKey(NAME_COLUMN_NAME);
	}
	
	public void setName(String name) {
		setObject(NAME_COLUMN_NAME, name);
	}
	
	public String getTag() {
		return getObjectForKey(TAG_COLUMN_NAME);
	}
	
	public void setTag(String tag) {
		setObject(TAG_COLUMN_NAME, tag);
	}
	
	public boolean isChecked() {
		// Checked is stored as "1" and unchecked as the empty string, so any non-empty value
		// counts as checked.
		return getObjectForKey(CHECKED_COLUMN_NAME).length() > 0;
	}
	
	public void setIsCheck(boolean checked) {
		setObject(CHECKED_COLUMN_NAME, checked ? "1" : "");
	}
	
	@Override
	public boolean save() {
		
		// Read before super.save() so that it reflects whether the item was new when this call
		// began.
		boolean isNew = this.isNew();
		
		if (!super.save()) {
			return false;
		}
		
		// Only a newly inserted item gets an order row. An update leaves the item's position as it
		// was, and a failed save writes no order row.
		if (isNew) {
			ToDoItemOrder order = new ToDoItemOrder();
			order.setItem(getRowID());
			order.save();
		}
		
		return true;
	}
	
	@Override
	public void delete() {
		
		// An example order row keyed by this item's row ID is deleted before the item's own row.
		ToDoItemOrder order = new ToDoItemOrder();
		order.setItem(getRowID());			
		order.delete();
		
		super.delete();
	}
}
