/*
 * Holds a remote primary table's path and count path, both read from the attribute map through
 * Util.blankIfNull, along with its fields keyed by name.
 */
package com.zallelix.goggbridge.datasource.remote;

import com.zallelix.goggbridge.datasource.Field;
import com.zallelix.goggbridge.datasource.PrimaryTable;
import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;

public class RemotePrimaryTable extends PrimaryTable {
	private String mPath;
	private String mCountPath;
	private HashMap<String, RemoteField> mFieldsByName = new HashMap<String, RemoteField>();
	
	public RemotePrimaryTable(HashMap<String, String> attributesMap) {
		super(attributesMap);
		mPath = Util.blankIfNull((attributesMap.get("path")));
		mCountPath = Util.blankIfNull((attributesMap.get("countPath")));
	}

	public String getPath() {
		return mPath;
	}

	@Override
	public void addField(Field field) {
		// Fields must be RemoteField instances or the cast throws ClassCastException; a later
		// field with the same name replaces the earlier one.
		mFieldsByName.put(field.getName(), (RemoteField)field);
	}

	public HashMap<String, RemoteField> getFields() {
		return mFieldsByName;
	}
	
	public String getCountPath() {
		return mCountPath;
	}
	
}
