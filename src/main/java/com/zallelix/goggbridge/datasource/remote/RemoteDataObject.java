/*
 * Reads the field values of one record lazily out of an XML document. Each field's XPath, resolved
 * against the table path, is evaluated on first request, optionally cut down by the field's regex,
 * and stored in the superclass's map. getDataObjectMap first requests every known field so that
 * the map it returns covers all of them.
 */
package com.zallelix.goggbridge.datasource.remote;

import com.zallelix.goggbridge.datasource.DataObject;
import com.zallelix.goggbridge.models.parsers.XmlDocument;
import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteDataObject extends DataObject {

	private XmlDocument mDocument;
	private Map<String, RemoteField> mFieldsByName;
	private String mTablePath;
	
	public RemoteDataObject(XmlDocument document, Map<String, RemoteField> fieldsByName, String tablePath) {
		mDocument = document;
		mFieldsByName = fieldsByName;
		mTablePath = tablePath;
	}
	
	@Override
	public String getObjectForKey(String key) {
		
		String obj = super.getObjectForKey(key);
		
		if (obj == null) {
			RemoteField field = mFieldsByName.get(key);
			if (field == null) {
				obj = "";
			} else {
				String xpath = field.getPath();
				
				// A path that neither starts with / nor looks like a function call such as
				// concat(...) is made relative to the table, e.g. table path /rss/channel/item and
				// field path title give /rss/channel/item/title.
				if (!xpath.startsWith("/") && !xpath.matches("^[-a-z]+\\(.+")) {
					xpath = mTablePath + "/" + xpath;
				}

				obj = mDocument.getStringForXPath(xpath);
				
				String patternToUse = field.getPattern();
				if (patternToUse.length() > 0) {
					Pattern pattern = Pattern.compile(patternToUse);                
				    Matcher matcher = pattern.matcher(obj);
				    boolean matchFound = matcher.find();
				    // Only the first capture group of the first match is kept; no match, or a
				    // pattern without groups, yields an empty string.
				    if (matchFound && matcher.groupCount() > 0) {
				        obj = matcher.group(1);
				    } else {
				        obj = "";
				    }
				}
				setObject(key, obj);

				obj = Util.blankIfNull(obj);
			}
		}
		
		return obj;
	}
	
	@Override
	public HashMap<String, String> getDataObjectMap() {
		
		// Check all fields if they have a value
		for (RemoteField field : mFieldsByName.values()) {
			getObjectForKey(field.getName());
		}
		
		return super.getDataObjectMap();
	}

	public XmlDocument getDocument() {
		return mDocument;
	}

	public void setDocument(XmlDocument document) {
		mDocument = document;
	}

	public Map<String, RemoteField> getRemoteFields() {
		return mFieldsByName;
	}

	public void setRemoteFields(HashMap<String, RemoteField> fieldByName) {
		this.mFieldsByName = fieldByName;
	}

	public String getTablePath() {
		return mTablePath;
	}

	public void setTablePath(String tablePath) {
		mTablePath = tablePath;
	}

}
