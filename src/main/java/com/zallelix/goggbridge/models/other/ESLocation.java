/*
 * Stores named locations, with latitude and longitude kept as strings, as rows of a locations
 * table that the ManagedDatabaseObject base class reads and writes. All instances share one
 * Database opened when the class is first initialised, and the static block creates the
 * three-column table when it is absent. The getters and setters pass values through
 * getObjectForKey and setObject under the column-name constants.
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
public class ESLocation extends ManagedDatabaseObject {

    public final static String NAME_COLUMN_NAME = "name";
    public final static String LATITUDE_COLUMN_NAME = "latitude";
    public final static String LONGITUDE_COLUMN_NAME = "longitude";
    public static final String LOCATIONS_DATABASE_NAME = "locations.db";
    public static final String LOCATIONS_TABLE_NAME = "locations";
            
    /**
     * Table creation and getColumnNames both use this one array, so the created columns and the
     * columns reported to the base class match.
     */
    private static String[] columnNames = new String[] { 
                                    NAME_COLUMN_NAME, 
                                    LATITUDE_COLUMN_NAME, 
                                    LONGITUDE_COLUMN_NAME
                                    };
    
    /**
     * Built during class initialisation, at the path AppResource gives for locations.db, so the
     * first use of ESLocation opens the database.
     */
    private static Database database = new Database(AppResource.getDefaultDatabasePathForFile(LOCATIONS_DATABASE_NAME));
    
    static {
        // Open the database and create the table if necessary
        database.open();
        if (! database.hasTableWithName(LOCATIONS_TABLE_NAME)) {
            database.createTableWithName(LOCATIONS_TABLE_NAME, columnNames);
        }
    }

    @Override
    public Database getDatabase() {
        return database;
    }

    @Override
    public String getTableName() {
        return LOCATIONS_TABLE_NAME;
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    public ESLocation() {};
    
    /**
     * No parsing or range check is done; latitude and longitude are kept exactly as the strings
     * passed in.
     */
    public ESLocation(String label, String lat, String lng)
    {
        this();
        setName(label);
        setLatitude(lat);
        setLongitude(lng);
    }
    
	public String getName() {
		return getObjectForKey(NAME_COLUMN_NAME);
	}
	public void setName(String name) {
		setObject(NAME_COLUMN_NAME, name);
	}
	public String getLatitude() {
		return getObjectForKey(LATITUDE_COLUMN_NAME);
	}
	public void setLatitude(String latitude) {
		setObject(LATITUDE_COLUMN_NAME, latitude);
	}
	public String getLongitude() {
		return getObjectForKey(LONGITUDE_COLUMN_NAME);
	}
	public void setLongitude(String longitude) {
		setObject(LONGITUDE_COLUMN_NAME, longitude);
	}
}
