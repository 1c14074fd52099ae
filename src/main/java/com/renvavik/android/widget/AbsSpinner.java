/*
 * Base for adapter-backed spinner views that links an adapter's data changes to layout passes and
 * sizes the view from its item views. A DataSetObserver registered in setAdapter marks the data as
 * changed and requests a layout, and the subclass's layout(delta, animate) then rebuilds the
 * children. onMeasure saves the measure specs and padding that subclasses reuse when they measure
 * children during layout. RecycleBin holds views by adapter position from the time they are taken
 * off until the same pass reuses them, and resetList empties it along with the selection.
 */
package com.renvavik.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.SpinnerAdapter;

/**
 * Adapter view over a SpinnerAdapter: holds the adapter, follows its data changes, keeps views
 * taken off by position for reuse and measures itself from its items.
 */
public abstract class AbsSpinner extends AdapterView<SpinnerAdapter> {

    /**
     * Current adapter; null until setAdapter is called, or after a null adapter is set.
     */
    protected SpinnerAdapter mAdapter;
    /**
     * Copied from the view's padding on every onMeasure; subclasses read it when they measure and
     * place children.
     */
    protected final Rect mSpinnerPadding = new Rect();
    protected final RecycleBin mRecycler = new RecycleBin();
    /**
     * Specs saved from the last onMeasure, so children added during layout are measured against
     * the same constraints.
     */
    protected int mWidthMeasureSpec;
    protected int mHeightMeasureSpec;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Only flags the change and re-reads the count; the rebuild happens in the next layout
            // pass, which reads mDataChanged.
            mDataChanged = true;
            mItemCount = mAdapter.getCount();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // An invalidated data set is handled like a change: the count is read again and a
            // layout is requested.
            onChanged();
        }
    };

    public AbsSpinner(Context context) {
        super(context);
    }

    public AbsSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public SpinnerAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // The old adapter is unregistered first so that its later changes no longer reach this
        // view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        resetList();
        mAdapter = adapter;
        mItemCount = adapter != null ? adapter.getCount() : 0;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        // A non-empty adapter starts on item 0, and an empty or null one on INVALID_POSITION;
        // checkSelectionChanged then reports the new state to the selected listener.
        int position = mItemCount > 0 ? 0 : INVALID_POSITION;
        setSelectedPositionInt(position);
        setNextSelectedPositionInt(position);
        checkSelectionChanged();
        requestLayout();
    }

    public void setSelection(int position) {
        setSelection(position, false);
    }

    /**
     * Selects the position and lays it out at once.
     */
    public void setSelection(int position, boolean animate) {
        // Computed before the selection changes, so it is the signed distance from the old
        // selection; for example, going from 2 to 5 gives 3.
        int delta = position - mSelectedPosition;
        setSelectedPositionInt(position);
        setNextSelectedPositionInt(position);
        // The layout requests made while children are added and removed are dropped, so this call
        // does not start another layout pass; the flag is cleared right after.
        setBlockLayoutRequests(true);
        layout(delta, animate);
        setBlockLayoutRequests(false);
    }

    protected abstract void layout(int delta, boolean animate);

    /**
     * Empties the view: it removes the children, releases recycled views and clears the current,
     * next and old selections.
     */
    void resetList() {
        mDataChanged = false;
        mNeedSync = false;
        removeAllViewsInLayout();
        mRecycler.clear();
        mOldSelectedPosition = INVALID_POSITION;
        mOldSelectedRowId = INVALID_ROW_ID;
        setSelectedPositionInt(INVALID_POSITION);
        setNextSelectedPositionInt(INVALID_POSITION);
        invalidate();
    }

    /**
     * Files each child under its adapter position, which is mFirstPosition plus the child index;
     * the caller still has to detach the children.
     */
    void recycleAllViews() {
        for (int i = 0; i < getChildCount(); i++) {
            mRecycler.put(mFirstPosition + i, getChildAt(i));
        }
    }

    /**
     * Takes the size of the largest item (the selected one when nothing is laid out yet) plus
     * the padding.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidthMeasureSpec = widthMeasureSpec;
        mHeightMeasureSpec = heightMeasureSpec;
        mSpinnerPadding.set(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int width = 0;
        int height = 0;
        int position = getSelectedItemPosition();
        // With no children yet, the selected item's view is made only to size the spinner. It goes
        // into the recycler under its position, so the next layout can reuse it instead of asking
        // the adapter again.
        if (getChildCount() == 0 && mAdapter != null && position >= 0 && position < mItemCount) {
            View view = mAdapter.getView(position, null, this);
            if (view.getLayoutParams() == null) {
                view.setLayoutParams(generateDefaultLayoutParams());
            }
            measureChild(view, widthMeasureSpec, heightMeasureSpec);
            mRecycler.put(position, view);
            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();
        }
        // The size comes from the largest child, not only from the selected one.
        for (int i = 0; i < getChildCount(); i++) {
            width = Math.max(width, getChildAt(i).getMeasuredWidth());
            height = Math.max(height, getChildAt(i).getMeasuredHeight());
        }
        // Padding is added on both sides; for example, a widest child of 150 with paddings of 10
        // and 10 gives 170, unless the suggested minimum is larger, and resolveSize then fits the
        // result to the spec.
        width = Math.max(width + mSpinnerPadding.left + mSpinnerPadding.right, getSuggestedMinimumWidth());
        height = Math.max(height + mSpinnerPadding.top + mSpinnerPadding.bottom, getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * Views taken off the gallery, by adapter position, until the next layout pass reuses them.
     */
    class RecycleBin {
        private final SparseArray<View> mScrap = new SparseArray<View>();

        /**
         * A view put later under the same position replaces the earlier one.
         */
        void put(int position, View view) {
            mScrap.put(position, view);
        }

        View get(int position) {
            // Removes the view it returns, so a view is handed out at most once; it returns null
            // when nothing is kept for the position.
            View view = mScrap.get(position);
            mScrap.remove(position);
            return view;
        }

        void clear() {
            // Views that still have no parent were not attached again by the layout, and they are
            // handed to removeDetachedView before the bin is emptied.
            for (int i = 0; i < mScrap.size(); i++) {
                View view = mScrap.valueAt(i);
                if (view.getParent() == null) {
                    removeDetachedView(view, false);
                }
            }
            mScrap.clear();
        }
    }
}
