/*
 * Gives row access to a secondary table held inside a primary query's document. The row count is
 * an XPath count() over the table path. Each row is a RemoteDataObject rooted at that path with a
 * 1-based position. Only the last row built is cached. The copy constructor shares the document,
 * count and cursor but clears the cache.
 */
package com.zallelix.goggbridge.datasource.remote;

import com.zallelix.goggbridge.datasource.DataObject;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.util.Template;

/**
 * This class works with RemoteSecondaryQueryMgr to support secondary tables.
 *
 */
public class RemoteSecondaryQueryResults extends QueryResults {

	private RemoteDataObject mCachedRow;
	private int mCachedRowIndex;
	private int mCursorIndex;
	private int mCount;
	private RemoteQueryXmlDocument mDocument;
	private RemoteSecondaryTable mSecondaryTable;
	private String mSecondaryTablePath;

	public RemoteSecondaryQueryResults(RemoteSecondaryQueryResults pattern) {
		if (pattern != null) {
			mSecondaryTable = pattern.mSecondaryTable;
			mSecondaryTablePath = pattern.mSecondaryTablePath;
			mDocument = pattern.mDocument;
			mCount = pattern.mCount;
			mCursorIndex = pattern.mCursorIndex;
			// -1 means no row is cached, so the copy builds its own row objects.
			mCachedRowIndex = -1;
		}
	}

	public RemoteSecondaryQueryResults(RemoteSecondaryTable secondaryTable, RemoteQueryXmlDocument document) {
		mSecondaryTable = secondaryTable;
		// The path is expanded once, so the count and every row path use the same string.
		mSecondaryTablePath = Template.expand(mSecondaryTable.getPath());
		mDocument = document;
		mCount = mDocument.getIntForXPath(String.format("count(%s)",mSecondaryTablePath));
		mCachedRowIndex = -1;
	}
	
	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public DataObject getCurrentRow() {
		return getRowAtIndex(mCursorIndex);
	}

	@Override
	public RemoteDataObject getRowAtIndex(int i) {
		if (i >= 0) {
			// Only one row is kept, so reading rows 2, 3, 2 builds three objects.
			if (i == mCachedRowIndex) {
				return mCachedRow;
			} else if (i < getCount()) {
				// XPath positions start at 1, so index 0 becomes "path[1]".
				String tablePath = String.format("%s[%d]", mSecondaryTablePath, i+1);
				mCachedRow = new RemoteDataObject(mDocument, mSecondaryTable.getFieldsByName(), tablePath);
				mCachedRowIndex = i;
				return mCachedRow;
			}
		}
		// Returns null for a negative index or one at or past the count.
		return null;
	}

	@Override
	public int getCursorIndex() {
		return mCursorIndex;
	}

	@Override
	public void setCursorIndex(int i) {
		// An index out of range is ignored and the cursor stays where it was.
		if (i >= 0 && i < getCount()) {
			mCursorIndex = i;
		}
	}

	public RemoteQueryXmlDocument getDocument() {
		return mDocument;
	}

}
