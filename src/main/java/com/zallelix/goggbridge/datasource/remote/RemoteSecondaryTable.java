/*
 * Describes a secondary table of a remote source. The table's path and its primary table's name
 * come from the schema attributes. Fields are stored by name so each row object can look them up.
 */
package com.zallelix.goggbridge.datasource.remote;

import com.zallelix.goggbridge.datasource.Field;
import com.zallelix.goggbridge.datasource.PrimaryTable;
import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a secondary table in a Remote Data Source
 *
 */
public class RemoteSecondaryTable extends PrimaryTable {

	private String mPath;
	private Map<String,RemoteField> mFieldsByName;
	private String mCountPath;
	private String mPrimaryTable;

	public RemoteSecondaryTable(HashMap<String,String>schemaAttributes) {
		super(schemaAttributes);
		mFieldsByName = new HashMap<String,RemoteField>();
        // A missing attribute goes through Util.blankIfNull, like the primary name below.
        mPath = Util.blankIfNull(schemaAttributes.get("path"));
		mPrimaryTable = Util.blankIfNull(schemaAttributes.get("primary"));
	}
	
	public String getPath() {
		return mPath;
	}

	@Override
	public void addField(Field field) {
		// Fields must be RemoteField instances or the cast throws; a field with an existing name
		// replaces the earlier one.
		mFieldsByName.put(field.getName(), (RemoteField)field);
	}
	
	public Map<String,RemoteField> getFieldsByName() {
		return mFieldsByName;
	}
	
	public String getCountPath() {
		return mCountPath;
	}
	
	public String getPrimaryTable() {
		return mPrimaryTable;
	}
}
