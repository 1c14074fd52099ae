/*
 * Horizontal strip of adapter views laid out around the selected item, which sits at the
 * horizontal centre. layout places the selection first, then fills to the right and then to the
 * left until past each edge plus mOffscreenPrefetchXDelta. Drags from the GestureDetector and
 * frames of FlingRunnable both go through trackMotionScroll, which shifts the children, detaches
 * those that have left the view, fills the side that opened up and makes the child at the centre
 * the selection. When movement ends, scrollIntoSlots animates the selected child to the exact
 * centre, and onFinishedMovement reports any selection held back during a fling.
 */
package com.renvavik.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.Scroller;

/**
 * Horizontally scrolling row of adapter views with the selected one in the centre. Drags and
 * flings move the children through a Scroller; when the movement ends the child at the centre
 * is the selection and is brought to the exact centre. A tap on the selected child is an item
 * click, a tap on another child scrolls it to the centre.
 */
public class Gallery extends AbsSpinner implements GestureDetector.OnGestureListener {

    /**
     * Length in milliseconds of the Scroller animations started by startUsingDistance.
     */
    private static final int ANIMATION_DURATION = 400;

    protected FlingRunnable mFlingRunnable;
    protected int mSpacing = 0;
    /**
     * Leftmost and rightmost child edges since layout last reset them; setUpChild widens them.
     */
    protected int mLeftMost;
    protected int mRightMost;
    /**
     * Set by the fill methods when they have no child to continue from; FlingRunnable stops when
     * it finds the flag set.
     */
    protected boolean mShouldStopFling;
    /**
     * While true, selection changes are not reported; a fling sets it when callbacks during flings
     * are off.
     */
    protected boolean mSuppressSelectionChanged;
    private boolean mShouldCallbackDuringFling = true;
    private float mUnselectedAlpha = 0.5f;
    /**
     * Extra width beyond each padded edge in which children are still made and kept, so items just
     * off screen exist before they scroll in.
     */
    private int mOffscreenPrefetchXDelta;
    private GestureDetector mGestureDetector;
    /**
     * Adapter position and view under the last down event, or INVALID_POSITION and null when the
     * event hit no child.
     */
    private int mDownTouchPosition = INVALID_POSITION;
    private View mDownTouchView;

    public Gallery(Context context) {
        this(context, null);
    }

    public Gallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Gallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFlingRunnable = new FlingRunnable();
        mGestureDetector = new GestureDetector(context, this);
        // Long-press detection is off, so the detector does not call onLongPress.
        mGestureDetector.setIsLongpressEnabled(false);
        // Needed for getChildStaticTransformation to be called, which sets each child's alpha.
        setStaticTransformationsEnabled(true);
        setFocusable(true);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only Gallery.LayoutParams pass this check; other params are converted through
        // generateLayoutParams when a child is added.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setUnselectedAlpha(float unselectedAlpha) {
        mUnselectedAlpha = unselectedAlpha;
    }

    public void setCallbackDuringFling(boolean shouldCallback) {
        mShouldCallbackDuringFling = shouldCallback;
    }

    /**
     * How far past each edge children are still made and kept.
     */
    public void setOffscreenPrefetchXDetla(int offscreenPrefetchXDetla) {
        mOffscreenPrefetchXDelta = offscreenPrefetchXDetla;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        t.clear();
        // The selected child is drawn opaque and the others at mUnselectedAlpha, which is 0.5 by
        // default.
        t.setAlpha(child == getSelectedView() ? 1.0f : mUnselectedAlpha);
        return true;
    }

    @Override
    public View getSelectedView() {
        // The child index is the selected position minus mFirstPosition; getChildAt gives null
        // when the selected item is not among the children.
        return mItemCount > 0 && mSelectedPosition >= 0 ? getChildAt(mSelectedPosition - mFirstPosition) : null;
    }

    public View getDownView() {
        return mDownTouchView;
    }

    int getCenterOfGallery() {
        // Midpoint of the padded content area; for example, a width of 1000 with left padding 20
        // and right padding 40 gives 940 / 2 + 20 = 490.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }

    static int getCenterOfView(View view) {
        return view.getLeft() + view.getWidth() / 2;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Blocks the requestLayout calls made while children are added and detached inside this
        // pass.
        setBlockLayoutRequests(true);
        layout(0, false);
        setBlockLayoutRequests(false);
    }

    /**
     * Places the selected item in the centre and fills both sides from there.
     */
    @Override
    protected void layout(int delta, boolean animate) {
        // Applies a pending data change first, so the next position is clamped to the new count.
        if (mDataChanged) {
            handleDataChanged();
        }
        if (mItemCount == 0) {
            resetList();
            return;
        }
        if (mNextSelectedPosition >= 0) {
            setSelectedPositionInt(mNextSelectedPosition);
        }
        // Every child is filed under its position and detached. makeAndAddView below takes views
        // back where possible, and mRecycler.clear releases the rest.
        recycleAllViews();
        detachAllViewsFromParent();
        mLeftMost = 0;
        mRightMost = 0;
        // The selection is placed first, so it is the first position until fillToGalleryLeft
        // lowers it.
        mFirstPosition = mSelectedPosition;
        View sel = makeAndAddView(mSelectedPosition, 0, 0, true);
        // The child is placed at 0 and then shifted so its centre meets the gallery centre; for
        // example, a 200-wide child with a centre of 500 moves by 400 and spans 400 to 600.
        sel.offsetLeftAndRight(getCenterOfGallery() - sel.getWidth() / 2);
        // Both fills continue from the children already present: rightward from the last child and
        // leftward from child 0.
        fillToGalleryRight();
        fillToGalleryLeft();
        mRecycler.clear();
        invalidate();
        checkSelectionChanged();
        mDataChanged = false;
        mNeedSync = false;
        // The next selection is synced to the current one, so a later layout with no changes keeps
        // it.
        setNextSelectedPositionInt(mSelectedPosition);
        updateSelectedItemMetadata();
    }

    protected View makeAndAddView(int position, int offset, int x, boolean fromLeft) {
        // A recycled view is not reused after a data change, because its position may now show a
        // different item.
        View child = mDataChanged ? null : mRecycler.get(position);
        if (child == null) {
            child = mAdapter.getView(position, null, this);
        }
        setUpChild(child, offset, x, fromLeft);
        return child;
    }

    /**
     * Adds, measures and places a child: its left edge at x when fromLeft, else its right edge,
     * centred vertically. offset is its position less the selected position.
     */
    void setUpChild(View child, int offset, int x, boolean fromLeft) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        // Index -1 appends for rightward fills and index 0 prepends for leftward ones, which keeps
        // the children in position order.
        addViewInLayout(child, fromLeft ? -1 : 0, lp != null ? lp : generateDefaultLayoutParams(), true);
        lp = child.getLayoutParams();
        // Measured against the specs saved in onMeasure, minus the padding.
        child.measure(getChildMeasureSpec(mWidthMeasureSpec, mSpinnerPadding.left + mSpinnerPadding.right, lp.width),
                getChildMeasureSpec(mHeightMeasureSpec, mSpinnerPadding.top + mSpinnerPadding.bottom, lp.height));
        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();
        int left = fromLeft ? x : x - width;
        // Vertically centred in the padded area; for example, a height of 300 with paddings of 10
        // and 10 and a 100-high child gives a top of 10 + 90 = 100.
        int top = mSpinnerPadding.top
                + (getMeasuredHeight() - mSpinnerPadding.top - mSpinnerPadding.bottom - height) / 2;
        child.layout(left, top, left + width, top + height);
        mLeftMost = Math.min(mLeftMost, left);
        mRightMost = Math.max(mRightMost, left + width);
    }

    protected void fillToGalleryLeft() {
        int galleryLeft = getPaddingLeft() - mOffscreenPrefetchXDelta;
        View prev = getChildAt(0);
        int position;
        int right;
        if (prev != null) {
            // Continues leftward from child 0: the next item is one position lower, with its right
            // edge one spacing to the left of that child.
            position = mFirstPosition - 1;
            right = prev.getLeft() - mSpacing;
        } else {
            position = 0;
            right = getRight() - getLeft() - getPaddingRight();
            // With no child to start from, the fill starts at position 0 from the right edge and
            // tells any fling to stop.
            mShouldStopFling = true;
        }
        // Each new child gets its right edge at right and is added at index 0, and mFirstPosition
        // follows it down; the loop stops at position 0 or once a child's left edge reaches the
        // limit.
        while (right > galleryLeft && position >= 0) {
            right = makeAndAddView(position, position - mSelectedPosition, right, false).getLeft() - mSpacing;
            mFirstPosition = position--;
        }
    }

    protected void fillToGalleryRight() {
        int galleryRight = getRight() - getLeft() - getPaddingRight() + mOffscreenPrefetchXDelta;
        int count = getChildCount();
        View prev = getChildAt(count - 1);
        int position;
        int left;
        if (prev != null) {
            // The item after the last child is at mFirstPosition plus the child count.
            position = mFirstPosition + count;
            left = prev.getRight() + mSpacing;
        } else {
            position = mItemCount - 1;
            mFirstPosition = position;
            left = getPaddingLeft();
            mShouldStopFling = true;
        }
        // Adds children from left to right until one reaches the right limit or the items run out.
        while (left < galleryRight && position < mItemCount) {
            left = makeAndAddView(position, position - mSelectedPosition, left, true).getRight() + mSpacing;
            position++;
        }
    }

    void updateSelectedItemMetadata() {
        View selected = getSelectedView();
        for (int i = 0; i < getChildCount(); i++) {
            // Marks only the selected child as selected, so it can draw its selected state.
            getChildAt(i).setSelected(getChildAt(i) == selected);
        }
    }

    @Override
    protected void selectionChanged() {
        // Suppression holds back only the listener; checkSelectionChanged still records the
        // change, which is why onFinishedMovement calls selectionChanged directly instead of going
        // through that check.
        if (!mSuppressSelectionChanged) {
            super.selectionChanged();
        }
    }

    /**
     * Called when a scroll or fling has settled: reports a selection held back during a fling.
     */
    protected void onFinishedMovement() {
        if (mSuppressSelectionChanged) {
            mSuppressSelectionChanged = false;
            selectionChanged();
        }
        invalidate();
    }

    /**
     * Moves the children by deltaX (positive to the right), no further than the first or last
     * item reaching the centre; then makes the child at the centre the selection.
     */
    public void trackMotionScroll(int deltaX) {
        if (getChildCount() == 0) {
            return;
        }
        boolean toLeft = deltaX < 0;
        // The limit keeps the last item's centre from moving left of the gallery centre, and the
        // first item's centre from moving right of it; when a move is cut short, any fling ends.
        int limitedDeltaX = getLimitedMotionScrollAmount(toLeft, deltaX);
        if (limitedDeltaX != deltaX) {
            mFlingRunnable.endFling(false);
        }
        offsetChildrenLeftAndRight(limitedDeltaX);
        // After a move to the left, children leave on the left and new ones are needed on the
        // right, and the reverse for a move to the right.
        detachOffScreenChildren(toLeft);
        if (toLeft) {
            fillToGalleryRight();
        } else {
            fillToGalleryLeft();
        }
        // Releases the detached views that the fill did not take back.
        mRecycler.clear();
        setSelectionToCenterChild();
        invalidate();
    }

    int getLimitedMotionScrollAmount(boolean motionToLeft, int deltaX) {
        // The child of the first or last item, whichever the motion moves towards the centre; when
        // it is not laid out, getChildAt gives null and the move is not limited.
        View extremeChild = getChildAt((motionToLeft ? mItemCount - 1 : 0) - mFirstPosition);
        if (extremeChild == null) {
            return deltaX;
        }
        // For example, moving left: the last item's centre is 30 right of the gallery centre, so
        // distance is -30; a deltaX of -50 is cut to -30, while one of -10 passes unchanged.
        int distance = getCenterOfGallery() - getCenterOfView(extremeChild);
        // That child is already at or past the centre on this side, so nothing moves.
        if (motionToLeft ? distance >= 0 : distance <= 0) {
            return 0;
        }
        return motionToLeft ? Math.max(distance, deltaX) : Math.min(distance, deltaX);
    }

    void offsetChildrenLeftAndRight(int offset) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).offsetLeftAndRight(offset);
        }
    }

    /**
     * Takes off, into the recycler, the children that have left the gallery on the side the
     * motion goes to.
     */
    protected void detachOffScreenChildren(boolean toLeft) {
        int count = getChildCount();
        // Moving left, the range grows from child 0 over children whose right edge is at or left
        // of the limit; moving right, it grows back from the last child over children whose left
        // edge is at or past the limit.
        int start = toLeft ? 0 : count;
        int end = start;
        if (toLeft) {
            int galleryLeft = getPaddingLeft() - mOffscreenPrefetchXDelta;
            while (end < count && getChildAt(end).getRight() <= galleryLeft) {
                end++;
            }
        } else {
            int galleryRight = getWidth() - getPaddingRight() + mOffscreenPrefetchXDelta;
            while (start > 0 && getChildAt(start - 1).getLeft() >= galleryRight) {
                start--;
            }
        }
        for (int i = start; i < end; i++) {
            mRecycler.put(mFirstPosition + i, getChildAt(i));
        }
        // The detached views stay in the recycler for the fill that follows in trackMotionScroll.
        detachViewsFromParent(start, end - start);
        if (toLeft) {
            // Only removals from the front change which position child 0 shows.
            mFirstPosition += end - start;
        }
    }

    private void setSelectionToCenterChild() {
        View selected = getSelectedView();
        int center = getCenterOfGallery();
        // Keeps the current selection while it still covers the centre line.
        if (selected != null && selected.getLeft() <= center && selected.getRight() >= center) {
            return;
        }
        int newIndex = 0;
        int closest = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The first child that covers the centre wins; otherwise the child whose nearer edge
            // is closest wins, so with the centre in a gap, a right edge 4 away beats a left edge
            // 10 away.
            if (child.getLeft() <= center && child.getRight() >= center) {
                newIndex = i;
                break;
            }
            int distance = Math.min(Math.abs(child.getLeft() - center), Math.abs(child.getRight() - center));
            if (distance < closest) {
                closest = distance;
                newIndex = i;
            }
        }
        // The chosen child index becomes an adapter position through mFirstPosition.
        setSelectedPositionInt(mFirstPosition + newIndex);
        setNextSelectedPositionInt(mFirstPosition + newIndex);
        updateSelectedItemMetadata();
        checkSelectionChanged();
    }

    /**
     * Scrolls the selected child to the centre.
     */
    public void scrollIntoSlots() {
        View selected = getSelectedView();
        if (getChildCount() == 0 || selected == null) {
            return;
        }
        // A positive amount moves the children right; zero means the child is already centred, so
        // the movement is finished at once.
        int scrollAmount = getCenterOfGallery() - getCenterOfView(selected);
        if (scrollAmount != 0) {
            mFlingRunnable.startUsingDistance(scrollAmount);
        } else {
            onFinishedMovement();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mGestureDetector.onTouchEvent(event);
        // Up and cancel are handled here because OnGestureListener has no callbacks for them.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onUp();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            onCancel();
        }
        return handled;
    }

    public void onUp() {
        // While a fling or settling scroll runs, the runnable settles the selection itself when it
        // ends.
        if (mFlingRunnable.mScroller.isFinished()) {
            scrollIntoSlots();
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setPressed(false);
        }
    }

    public void onCancel() {
        onUp();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A touch stops any running fling or settling scroll at once.
        mFlingRunnable.endFling(false);
        mDownTouchPosition = INVALID_POSITION;
        mDownTouchView = null;
        Rect frame = new Rect();
        // Searched from the last child, so the child drawn later wins where hit rects overlap.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            child.getHitRect(frame);
            if (frame.contains((int) e.getX(), (int) e.getY())) {
                mDownTouchPosition = mFirstPosition + i;
                mDownTouchView = child;
                child.setPressed(true);
                break;
            }
        }
        // Returning true lets onTouchEvent report the down as handled, so the rest of the gesture
        // comes to this view.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap that began on no child does nothing.
        if (mDownTouchPosition < 0) {
            return false;
        }
        if (mDownTouchView == getSelectedView()) {
            performItemClick(mDownTouchView, mDownTouchPosition, mAdapter.getItemId(mDownTouchPosition));
        } else {
            // Scrolls the tapped child to the centre; the selection moves to it once it covers the
            // centre.
            mFlingRunnable.startUsingDistance(getCenterOfGallery() - getCenterOfView(mDownTouchView));
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Stops ancestors from intercepting the rest of the drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        // distanceX is the previous x minus the current x, so it is negated to move the children
        // with the finger.
        trackMotionScroll(-1 * (int) distanceX);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // With callbacks during flings off, the selected listener hears only the selection that
        // the fling ends on.
        if (!mShouldCallbackDuringFling) {
            mSuppressSelectionChanged = true;
        }
        mFlingRunnable.startUsingVelocity((int) velocityX);
        return true;
    }

    /**
     * Moves the children frame by frame along a fling or a set distance, then settles the
     * selection in the centre.
     */
    protected class FlingRunnable implements Runnable {
        /**
         * The scroller runs in its own coordinates starting at 0; each frame applies only the
         * change since mLastFlingX.
         */
        final Scroller mScroller = new Scroller(getContext());
        private int mLastFlingX;

        void startUsingVelocity(int velocity) {
            if (velocity != 0) {
                removeCallbacks(this);
                mLastFlingX = 0;
                // Unbounded in x and fixed at 0 in y.
                mScroller.fling(0, 0, velocity, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
                postOnAnimation(this);
            }
        }

        void startUsingDistance(int distance) {
            if (distance != 0) {
                // Drops any frame already posted, so that only the new animation moves the
                // children.
                removeCallbacks(this);
                mLastFlingX = 0;
                mScroller.startScroll(0, 0, distance, 0, ANIMATION_DURATION);
                postOnAnimation(this);
            }
        }

        void endFling(boolean scrollIntoSlots) {
            // forceFinished makes isFinished true, so a run already under way ends at its next
            // check.
            mScroller.forceFinished(true);
            removeCallbacks(this);
            if (scrollIntoSlots) {
                scrollIntoSlots();
            }
        }

        @Override
        public void run() {
            // With no items there is nothing to move, so the fling ends and settling is attempted.
            if (mItemCount == 0) {
                endFling(true);
                return;
            }
            // Cleared before the move, so only a fill made during this frame can stop the run.
            mShouldStopFling = false;
            boolean more = mScroller.computeScrollOffset();
            int x = mScroller.getCurrX();
            // Moves by the change since the last frame; for example, currX 120 after 90 moves the
            // children by 30.
            trackMotionScroll(x - mLastFlingX);
            mLastFlingX = x;
            // The run continues only while the scroller has more to do, no fill ran out of
            // children and trackMotionScroll did not end it at a limit; otherwise the selection is
            // settled into the centre.
            if (more && !mShouldStopFling && !mScroller.isFinished()) {
                postOnAnimation(this);
            } else {
                endFling(true);
            }
        }
    }
}
