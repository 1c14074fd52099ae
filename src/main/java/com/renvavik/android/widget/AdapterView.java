/*
 * Adapter-backed ViewGroup base that keeps the current, next and last-reported selections together
 * with their row ids, and dispatches click and selection callbacks. Subclasses change positions
 * through setSelectedPositionInt and setNextSelectedPositionInt, so that ids stay in step with
 * positions, and then call checkSelectionChanged. That method reports to the listener only when
 * the position or the id differs from the last pair it reported. requestLayout is ignored while
 * mBlockLayoutRequests is set, which lets layout code add and remove children without starting
 * another pass.
 */
package com.renvavik.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A view group whose children come from an adapter; keeps the selected position and tells the
 * item click and item selected listeners.
 */
public abstract class AdapterView<T extends Adapter> extends ViewGroup {

    public static final int INVALID_POSITION = -1;
    /**
     * Row id stored alongside any position for which no id can be read.
     */
    public static final long INVALID_ROW_ID = Long.MIN_VALUE;

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(AdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(AdapterView<?> parent);
    }

    /**
     * Adapter position of child 0; child i shows item mFirstPosition + i.
     */
    protected int mFirstPosition = 0;
    protected int mItemCount;
    protected int mSelectedPosition = INVALID_POSITION;
    protected long mSelectedRowId = INVALID_ROW_ID;
    /**
     * Pending selection, set by callers and by data changes; a subclass's layout copies it into
     * mSelectedPosition.
     */
    protected int mNextSelectedPosition = INVALID_POSITION;
    protected long mNextSelectedRowId = INVALID_ROW_ID;
    /**
     * The last pair reported to the selected listener; checkSelectionChanged compares the current
     * pair against it.
     */
    protected int mOldSelectedPosition = INVALID_POSITION;
    protected long mOldSelectedRowId = INVALID_ROW_ID;
    protected boolean mDataChanged;
    protected boolean mNeedSync = false;
    protected boolean mBlockLayoutRequests = false;
    protected OnItemClickListener mOnItemClickListener;
    protected OnItemSelectedListener mOnItemSelectedListener;

    public AdapterView(Context context) {
        super(context);
    }

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public abstract View getSelectedView();

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    /**
     * Returns false and plays no sound when no click listener is set; otherwise it plays the click
     * sound before calling the listener.
     */
    public boolean performItemClick(View view, int position, long id) {
        if (mOnItemClickListener == null) {
            return false;
        }
        playSoundEffect(android.view.SoundEffectConstants.CLICK);
        mOnItemClickListener.onItemClick(this, view, position, id);
        return true;
    }

    public int getCount() {
        return mItemCount;
    }

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    long getItemIdAtPosition(int position) {
        T adapter = getAdapter();
        // A negative position or a missing adapter gives INVALID_ROW_ID without asking the
        // adapter.
        return adapter == null || position < 0 ? INVALID_ROW_ID : adapter.getItemId(position);
    }

    protected void setSelectedPositionInt(int position) {
        mSelectedPosition = position;
        mSelectedRowId = getItemIdAtPosition(position);
    }

    void setNextSelectedPositionInt(int position) {
        mNextSelectedPosition = position;
        mNextSelectedRowId = getItemIdAtPosition(position);
    }

    protected void setBlockLayoutRequests(boolean b) {
        mBlockLayoutRequests = b;
    }

    @Override
    public void requestLayout() {
        // While blocked, the request is dropped rather than deferred.
        if (!mBlockLayoutRequests) {
            super.requestLayout();
        }
    }

    int lookForSelectablePosition(int position, boolean lookDown) {
        // Keeps a position that lies in [0, mItemCount) and turns any other value into
        // INVALID_POSITION.
        return position >= 0 && position < mItemCount ? position : INVALID_POSITION;
    }

    /**
     * After a data change, keeps the selection nearest to the old one that still exists.
     */
    protected void handleDataChanged() {
        // Clamps the old selection into the new range; for example, selection 7 with 5 items now
        // gives 4, and no selection (-1) with 3 items gives 0.
        int position = INVALID_POSITION;
        if (mItemCount > 0) {
            position = lookForSelectablePosition(
                    Math.min(Math.max(getSelectedItemPosition(), 0), mItemCount - 1), true);
        }
        // Only the next position is set here, and the subclass's layout makes it current; with no
        // items, the current selection is cleared here as well.
        setNextSelectedPositionInt(position);
        if (position < 0) {
            setSelectedPositionInt(INVALID_POSITION);
            mNeedSync = false;
        }
        checkSelectionChanged();
    }

    void checkSelectionChanged() {
        // Comparing the id as well means a change is reported when a different item now sits at
        // the same position.
        if (mSelectedPosition != mOldSelectedPosition || mSelectedRowId != mOldSelectedRowId) {
            mOldSelectedPosition = mSelectedPosition;
            mOldSelectedRowId = mSelectedRowId;
            selectionChanged();
        }
    }

    protected void selectionChanged() {
        if (mOnItemSelectedListener != null) {
            fireOnSelected();
        }
    }

    protected void fireOnSelected() {
        int selection = getSelectedItemPosition();
        // A non-negative position reports the view from getSelectedView with the adapter's id;
        // otherwise the listener is told that nothing is selected.
        if (selection >= 0) {
            mOnItemSelectedListener.onItemSelected(this, getSelectedView(), selection,
                    getAdapter().getItemId(selection));
        } else {
            mOnItemSelectedListener.onNothingSelected(this);
        }
    }
}
