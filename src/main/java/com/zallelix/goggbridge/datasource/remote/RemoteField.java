/*
 * Adds to a field the XPath that RemoteDataObject evaluates and an optional regex whose first
 * capture group it keeps, each read from the attribute map through Util.blankIfNull.
 */
package com.zallelix.goggbridge.datasource.remote;

import com.zallelix.goggbridge.datasource.Field;
import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;

public class RemoteField extends Field {
	
	private String mPath;
	private String mPattern;

	public RemoteField(HashMap<String, String> attributesMap) {
		super(attributesMap);
		mPath = Util.blankIfNull((attributesMap.get("path")));
		mPattern = Util.blankIfNull((attributesMap.get("pattern")));
	}
	
	public String getPath() {
		return mPath;
	}
	
	public String getPattern() {
		return mPattern;
	}
}
