/*
 * Joins the pages of a remote query, one parsed document per page, into one row sequence indexed
 * from 0, with a cursor and a cache of the last row built. getCount sums the page counts, and
 * getRowAtIndex finds the page holding an index and builds a RemoteDataObject for that row's table
 * path. Pages are kept in a CopyOnWriteArrayList, so a page added through getDocuments does not
 * disturb a loop already running over the list.
 */
package com.zallelix.goggbridge.datasource.remote;

import com.zallelix.goggbridge.datasource.DataObject;
import com.zallelix.goggbridge.datasource.QueryResults;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteQueryResults extends QueryResults {

    private RemotePrimaryTable mPrimaryTable;
    private List<RemoteQueryXmlDocument> mDocuments;
    private RemoteDataObject mCachedRow;
    private int mCachedRowIndex;
    private int mCursorIndex;

    /**
     * The copy gets its own page list holding the same documents, and starts with an empty row
     * cache.
     */
    public RemoteQueryResults(RemoteQueryResults other) {
        mPrimaryTable = other.mPrimaryTable;
        mDocuments = new CopyOnWriteArrayList<RemoteQueryXmlDocument>(other.mDocuments);
        mCursorIndex = other.mCursorIndex;
        mCachedRowIndex = -1;
    }

    public RemoteQueryResults(RemotePrimaryTable primaryTable, RemoteQueryXmlDocument document) {
        mPrimaryTable = primaryTable;
        mDocuments = new CopyOnWriteArrayList<RemoteQueryXmlDocument>();
        mDocuments.add(document);
        mCachedRowIndex = -1;
    }

    /*
     * QueryResults Methods
     */

    public int getCount() {
        int count = 0;
        for (RemoteQueryXmlDocument document: mDocuments) {
            count += document.getCount();
        }
        return count;
    }

    public DataObject getCurrentRow() {
        return getRowAtIndex(mCursorIndex);
    }

    /**
     * Walks the pages, subtracting each page's count. With pages of 20 and 20 rows, index 25 falls
     * in the second page at local index 5, path "...[6]". Negative or past-the-end indexes return
     * null.
     */
    public RemoteDataObject getRowAtIndex(int requestedIndex) {
        RemoteDataObject dataObject = null;

        if (requestedIndex >= 0)  {
            // Asking for the same index again returns the same object without building a new one.
            if (requestedIndex != mCachedRowIndex) {
                RemoteQueryXmlDocument requestedDocument = null;

                int index = requestedIndex;
                for (RemoteQueryXmlDocument document: mDocuments) {
                    if (index < document.getCount()) {
                        requestedDocument = document;
                        break;
                    }
                    index -= document.getCount();
                }

                if (requestedDocument != null) {
                    // rows in the table path are indexed 1,2,3,4,... instead of 0,1,2,3...
                    String tablePath = String.format("%s[%d]", mPrimaryTable.getPath(), index + 1);
                    mCachedRow = new RemoteDataObject(requestedDocument, mPrimaryTable.getFields(), tablePath);
                    dataObject = mCachedRow;
                    mCachedRowIndex = requestedIndex;
                }
            } else {
                dataObject = mCachedRow;
            }

        }

        return dataObject;
    }

    public int getCursorIndex() {
        return mCursorIndex;
    }

    /**
     * Indexes outside 0 to count - 1 are ignored and the cursor stays where it was.
     */
    public void setCursorIndex(int cursorIndex) {
        if (cursorIndex >= 0 && cursorIndex < getCount()) {
            mCursorIndex = cursorIndex;
        }
    }

    /*
     * RemoteQueryResults Methods
     */

    public List<RemoteQueryXmlDocument> getDocuments() {
        return mDocuments;
    }

}
