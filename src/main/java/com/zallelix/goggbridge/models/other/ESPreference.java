/*
 * Stores key and value string pairs as rows of a preferences table through the
 * ManagedDatabaseObject base class. Every instance shares one Database opened when the class is
 * initialised, and the static block creates the two-column table and an index on the key column
 * when the table is absent.
 */
package com.zallelix.goggbridge.models.other;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.Database.Database;
import com.zallelix.goggbridge.Database.ManagedDatabaseObject;

/**
 * 
 * Extends ManagedDatabaseObject in order to implement abstract 
 * class methods which manage the reading, storing to db and
 * encoding / decoding of data.
 * 
 */
public class ESPreference extends ManagedDatabaseObject {

    public final static String KEY_COLUMN_NAME = "key";
    public final static String VALUE_COLUMN_NAME = "value";
    public static final String PREFERENCES_DATABASE_NAME = "preferences.db";
    public static final String PREFERENCES_TABLE_NAME = "preferences";
            
    /**
     * The same array feeds table creation and getColumnNames, keeping the two in step; its
     * trailing comma adds no element.
     */
    private static String[] columnNames = new String[] { 
                                    KEY_COLUMN_NAME, 
                                    VALUE_COLUMN_NAME, 
                                    };
    
    private static Database database = new Database(AppResource.getDefaultDatabasePathForFile(PREFERENCES_DATABASE_NAME));
    
    static {
        // Open the database and create the table and its key index if necessary
        database.open();
        if (! database.hasTableWithName(PREFERENCES_TABLE_NAME)) {
            database.createTableWithName(PREFERENCES_TABLE_NAME, columnNames);
            // The index is made only together with the table, so a preferences table that already
            // exists without it is left unchanged.
            database.createIndexOnTable(PREFERENCES_TABLE_NAME, KEY_COLUMN_NAME, true);
        }
    }

    @Override
    public Database getDatabase() {
        return database;
    }

    @Override
    public String getTableName() {
        return PREFERENCES_TABLE_NAME;
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    public ESPreference() {};
    
    /**
     * Both fields are set through setObject, so the pair lives in the object's values as handled
     * by the base class.
     */
    public ESPreference(String key, String value)
    {
        this();
        setKey(key);
        setValue(value);
    }
    
	public String getKey() {
		return getObjectForKey(KEY_COLUMN_NAME);
	}
	public void setKey(String name) {
		setObject(KEY_COLUMN_NAME, name);
	}
	public String getValue() {
		return getObjectForKey(VALUE_COLUMN_NAME);
	}
	public void setValue(String name) {
		setObject(VALUE_COLUMN_NAME, name);
	}
}
