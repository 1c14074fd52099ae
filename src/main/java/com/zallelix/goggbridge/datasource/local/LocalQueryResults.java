/*
 * Holds the rowids a query matched and loads each row's column values only when first asked for,
 * through the query manager, by rowid. Each loaded row is cached behind a soft reference, so the
 * garbage collector may drop it and the next access loads it again. A cursor index marks a current
 * row, and index-based getters return -1 or null for out-of-range indices. The copy constructor
 * takes the other instance's rowid list and cache by reference, so both instances share them.
 */
package com.zallelix.goggbridge.datasource.local;

import com.zallelix.goggbridge.datasource.DataObject;
import com.zallelix.goggbridge.datasource.QueryResults;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.LinkedList;

public class LocalQueryResults extends QueryResults {

    private LocalQueryMgr mQueryMgr;
    private ArrayList<Integer> mRowids;
    private LinkedList<SoftReference<LocalDataObject>> mObjects;
    private int mCursorIndex;

    public LocalQueryResults(LocalQueryResults queryResults) {
        mQueryMgr = queryResults.getQueryMgr();
        mRowids = queryResults.getRowids();
        mObjects = queryResults.getObjects();
        mCursorIndex = queryResults.getCursorIndex();
    }

    public LocalQueryResults(LocalQueryMgr queryMgr, ArrayList<Integer> rowids) {
        mQueryMgr = queryMgr;
        mRowids = rowids;

        // One null slot per rowid keeps the cache aligned by index with mRowids; null means the
        // row has not been loaded yet.
        mObjects = new LinkedList<SoftReference<LocalDataObject>>();
        for (int i = 0; i < rowids.size(); i++) {
            mObjects.add(null);
        }
    }

    /**
     * @return Rowid at the cursor index or -1 for zero items
     */
    public int getCurrentRowid() {
        return (getCount() == 0) ? -1 : mRowids.get(mCursorIndex);
    }

    /**
     * @return Rowid at the given index or -1 for bad index
     */
    public int getRowidAtIndex(int index) {
        int rowid = -1;

        if (index >= 0 && index < getCount()) {
            rowid = mRowids.get(index);
        }

        return rowid;
    }


    /**
     * This returns the object for the current query
     * @return Object at the current index
     */
    public DataObject getCurrentRow() {
         return (getCount() == 0) ? null : getRowAtIndex(mCursorIndex);
    }

    /**
     * Return the DataObject at the indicated index or null for bad index
     */
    @Override
    public LocalDataObject getRowAtIndex(int rowIndex) {

        LocalDataObject localDataObject = null;

        if (rowIndex >= 0 && rowIndex < getCount()) {
            // A row is loaded again when its slot is empty or its soft reference has been cleared.
            boolean fetch = mObjects.get(rowIndex) == null;
            if (!fetch) {
                SoftReference<LocalDataObject> softReft = mObjects.get(rowIndex);
                fetch = softReft == null || softReft.get() == null;
                if (!fetch) {
                    localDataObject = softReft.get();
                }
            }

            if (fetch) {
                // Only a row that was actually found is cached, so a missing rowid is looked up
                // again on every call.
                localDataObject =  mQueryMgr.getDataObjectWithRowId(mRowids.get(rowIndex));
                if (localDataObject != null) {
                    mObjects.set(rowIndex, new SoftReference<LocalDataObject>(localDataObject));
                }
            }
        }

        return localDataObject;
    }

    @Override
    public int getCursorIndex() {
        return mCursorIndex;
    }

    @Override
    public void setCursorIndex(int cursorIndex) {
        // Out-of-range values are ignored and the cursor stays where it was.
        if (cursorIndex >= 0 && cursorIndex < getCount()) {
            mCursorIndex = cursorIndex;
        }
    }

    /// @return the number of objects in the list
    @Override
    public int getCount() {
        return mRowids.size();
    }



    public LocalQueryMgr getQueryMgr() {
        return mQueryMgr;
    }

    public ArrayList<Integer> getRowids() {
        return mRowids;
    }

    public LinkedList<SoftReference<LocalDataObject>> getObjects() {
        return mObjects;
    }

    @Deprecated
    public void deleteRowAtIndex(int rowIndex) {

        if ((rowIndex >= 0) && (rowIndex < getCount())) {
            mRowids.remove(rowIndex);
            mObjects.remove(rowIndex);
            // Clamps a cursor left past the end, e.g. count 3 with cursor 2, deleting index 2
            // gives count 2 and cursor 1.
            if (mCursorIndex >= getCount() && mCursorIndex > 0) {
                mCursorIndex = getCount() - 1;
            }
        }
    }
}
