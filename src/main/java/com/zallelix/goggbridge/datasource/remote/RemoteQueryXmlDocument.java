package com.zallelix.goggbridge.datasource.remote;

import com.zallelix.goggbridge.models.parsers.XmlDocument;

/**
 * Subclass of XmlDocument containing extra info for remote queries
 *
 */
public class RemoteQueryXmlDocument extends XmlDocument {
	
	private int mCount;
	private int mTotalCount;
	
	/**
	 * mCount is the number of nodes at the table path. mTotalCount stays 0 when no count path is
	 * configured.
	 */
	public RemoteQueryXmlDocument(String data, RemotePrimaryTable primaryTable, boolean isJson) {
		super(data, isJson);
		
		// figure out the count
		mCount = getIntForXPath(String.format("count(%s)", primaryTable.getPath()));
		
		// check if there's an attribute for the total count
		if (primaryTable.getCountPath().length() > 0) {
			mTotalCount = getIntForXPath(primaryTable.getCountPath());
		}
	}
	
	public int getCount() {
		return mCount;
	}
	
	public int getTotalCount() {
		return mTotalCount;
	}
}
