package com.renvavik.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.SpinnerAdapter;

import com.zallelix.goggbridge.AppViewControllerActivity;
import com.rhythmnewmedia.sdk.display.AdView;

/**
 * Same Gallery, but displays an Ad between the items at a set frequency.
 * Methods with the suffix "AdVersion" have modified details to account for the AdView.
 */
public class AdGallery extends Gallery {

    /**
     * Log tag shared by the verbose and error messages of this gallery.
     */
    private static final String TAG = "RNM/" + AdGallery.class.getSimpleName();

    // last position an ad was displayed in
    private int mAdLastPosition = -2;

    // ad's layer meta data
    private String layerId;

    // is true when ad has finished rendering within the ad unit
    private boolean isReadyToDisplay = false;
    /**
     * Set when opening the ad removed the host activity's layers, so the next non-ad child draw
     * can put the layer back.
     */
    private boolean wasLayerPrevious;

    // the position where next ad should be displayed after
    private int nextAdAnchorPosition = -100;

    private AdView adView;
    private int prevSelection = -1;
    private boolean hasBeenFullyShown = false;

    /**
     * Null until setRhythmAdView gets an ad view; every ad counting call checks it first.
     */
    InterstitialAdUnit adUnit;
    private int mTouchSlop;

    /* down event forwarded to the ad view, kept to match the following up event */
    private MotionEvent webViewDownEvent;

    public AdGallery(Context context) {
        super(context);
        init();
    }

    public AdGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Returns <code>true</code> if the ad has been fully shown.
     * 
     * @return Whether the ad is visible.
     */
    public boolean adIsShowing() {
        return hasBeenFullyShown;
    }

    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);

        if (child == adView) {
            Context context = getContext();

            // Layers are removed once per selected position; after the ad is fully shown,
            // mAdLastPosition equals the selection and this is skipped on redraws.
            if (context instanceof AppViewControllerActivity &&
                    mAdLastPosition != mSelectedPosition) {
                wasLayerPrevious = ((AppViewControllerActivity) context).removeAllLayers();
            }

            // Check if the ad is fully displayed.
            AdView v = adView;
            // The ad counts as fully shown only when the clip rectangle holds all four edges and
            // the ad is not scrolled inside itself. A partly dragged ad does not count.
            final int clipLeft = canvas.getClipBounds().left;
            final int clipTop = canvas.getClipBounds().top;
            final int clipRight = canvas.getClipBounds().right;
            final int clipBottom = canvas.getClipBounds().bottom;
            if (clipLeft <= v.getLeft()
                    && clipTop <= v.getTop()
                    && clipRight >= v.getRight()
                    && clipBottom >= v.getBottom()
                    && v.getScrollY() == 0
                    && v.getScrollX() == 0) {

                hasBeenFullyShown = true;
                if (adUnit != null) {
                    // Recording the position keeps the layer handling above and below from running
                    // again for the same selection.
                    mAdLastPosition = mSelectedPosition;
                    adUnit.setHasBeenShown();
                }
            }
        } else if (wasLayerPrevious && mAdLastPosition != mSelectedPosition) {
            wasLayerPrevious = false;
            Context context = getContext();
            if (context instanceof AppViewControllerActivity) {
                ((AppViewControllerActivity) context).addLayer(layerId);
            }
        }

        return more;
    }

    public int getAdLastPosition() {
        return mAdLastPosition;
    }

    private void init() {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void setRhythmAdView(AdView adView, int frequency, boolean isInterstitial) {
        if (adView != null) {
            this.adView = adView;
            if (isInterstitial) {
                adView.setTargeting("photo");
            }
            // Each call replaces the counter, so the count of items viewed since the last ad
            // starts again at zero.
            adUnit = new InterstitialAdUnit(frequency);
        }
    }

    /**
     * If the adapter holds more than one item, prepare the next ad.
     */
    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter);
        // A single item never leaves room for an ad, so no ad is requested then.
        if (adapter != null && adapter.getCount() > 1) {
            prepareNextAd();
        }
    }

    /**
     * Modified layout method with adView modifications.
     */
    @Override
    protected void layout(int delta, boolean animate) {

        int childrenLeft = mSpinnerPadding.left;
        int childrenWidth = getRight() - getLeft() - mSpinnerPadding.left -
                mSpinnerPadding.right;

        int idxOfAd = indexOfChild(adView);
        // After an ad has been fully shown, the next layout removes it. The selection moves back
        // one place because the ad took a slot. For example, selection 5 with the ad in view
        // becomes 4, clamped at 0.
        if (hasBeenFullyShown) {
            hasBeenFullyShown = false;
            if (idxOfAd >= 0) {
                mSelectedPosition--;
                if (mSelectedPosition < 0) {
                    mSelectedPosition = 0;
                }
                mNextSelectedPosition = mSelectedPosition;
            }

            // The ad is hidden until setAdReady is called for the newly requested ad.
            adView.setVisibility(View.GONE);
            prepareNextAd();
        }

        if (mDataChanged) {
            handleDataChanged();
        }

        // Handle an empty gallery by removing all views.
        if (mItemCount == 0) {
            resetList();
            return;
        }

        // Update to the new selected position.
        if (animate && mNextSelectedPosition >= 0) {
            setSelectedPositionInt(mNextSelectedPosition);
        }

        // All views go in recycler while we are in layout.
        recycleAllViews();

        // Clear out old views.
        detachAllViewsFromParent();

        // With the status bar hidden, the detached ad gets full-size layout params through a frame
        // that releases it again before it is placed.
        if (adView.getParent() == null) {
            Context context = getContext();
            if (context instanceof AppViewControllerActivity &&
                    !((AppViewControllerActivity) context).showsStatusBar()) {
                FrameLayout layout = new FrameLayout(getContext());
                layout.addView(adView);
                adView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
                        Gallery.LayoutParams.MATCH_PARENT));
                layout.removeView(adView);
            }
        }

        // Reset to default values
        mRightMost = 0;
        mLeftMost = 0;

        // Center of the selection area.
        int selectedOffset = childrenLeft + (childrenWidth / 2);

        View sel = null;

        // Make selected view and position it
        if (mSelectedPosition == mItemCount)
            mSelectedPosition--;

        mFirstPosition = mSelectedPosition;

        // At this point mSelectedPosition will be the selected position
        // within the
        // adapter data
        sel = makeAndAddView(mSelectedPosition, 0 /* offset */, 0, true);

        // Center the selected view within the selection area.
        int selectedLeftEdge;
        selectedLeftEdge = selectedOffset - sel.getWidth() / 2;
        sel.offsetLeftAndRight(selectedLeftEdge);

        fillToGalleryRight();
        fillToGalleryLeft();

        // Flush any cached views that did not get reused above
        mRecycler.clear();

        invalidate();
        checkSelectionChanged();

        mDataChanged = false;
        mNeedSync = false;
        setNextSelectedPositionInt(mSelectedPosition);

        updateSelectedItemMetadata();
    }

    public void next() {
        int selection = getSelectedItemPosition();
        // At the last item, moving on is still allowed while the ad is selected, so the item after
        // the ad can be reached.
        if (selection < mItemCount - 1 || getSelectedView() == adView) {
            View sv = getSelectedView();
            if (sv != null) {
                // Half the selected width plus 10 pixels pushes the next view's edge past the
                // center so it gets selected. A 300-pixel view scrolls by 160.
                int extra = (sv.getWidth() / 2) + 10;
                trackMotionScroll(-1 * extra);
                scrollIntoSlots();
            } else {
                requestLayout();
            }
        }
    }

    public void previous() {
        int selection = getSelectedItemPosition();
        if (selection > 0) {
            View sv = getSelectedView();
            if (sv != null) {
                int extra = (sv.getWidth() / 2) + 10;
                trackMotionScroll(extra);
                scrollIntoSlots();
            } else {
                requestLayout();
            }
        } else {
            // At the first item, nothing is scrolled.
            Log.e(TAG, "previous, getSelectedItemPosition ==0   ");
        }
    }

    /**
     * Modified version of handleDataChanged that does not count the adView as an item.
     */
    @Override
    protected void handleDataChanged() {
        // The data set has changed, we can't maintain the current selection
        // position because
        // the selected view may no longer exist. Instead, we bring back a
        // position close
        // to the selected position.

        boolean found = false;

        if (mItemCount > 0) {
            int newPos = getSelectedItemPosition();
            // When the ad sits before the selection among the children, the selection index counts
            // the ad, so one is taken off to get the adapter position.
            int adIndex = indexOfChild(adView);
            if (adIndex >= 0) {
                int first = mFirstPosition;
                if (first + adIndex < newPos) {
                    newPos--;
                }
            }
            // The new position is clamped to 0 through count minus 1 before a selectable item is
            // searched forward, then backward.
            if (newPos >= mItemCount) {
                newPos = mItemCount - 1;
            }
            if (newPos < 0) {
                newPos = 0;
            }
            int selectablePos = lookForSelectablePosition(newPos, true);
            if (selectablePos < 0) {
                selectablePos = lookForSelectablePosition(newPos, false);
            }
            if (selectablePos >= 0) {
                setNextSelectedPositionInt(selectablePos);
                checkSelectionChanged();
                found = true;
            }
        }
        if (!found) {
            // Nothing is selected
            mSelectedPosition = INVALID_POSITION;
            mSelectedRowId = INVALID_ROW_ID;

            mNextSelectedPosition = INVALID_POSITION;
            mNextSelectedRowId = INVALID_ROW_ID;
            mNeedSync = false;
            checkSelectionChanged();
        }

    }

    /**
     * Reuses a recycled view when possible, otherwise asks the adapter for one.
     */
    @Override
    protected View makeAndAddView(int position, int offset, int x, boolean fromLeft) {
        View child;

        if (!mDataChanged) {
            child = mRecycler.get(position);
            if (child != null) {
                // Can reuse an existing view
                int childLeft = child.getLeft();

                // Remember left and right edges of where views have been placed
                mRightMost = Math.max(mRightMost, childLeft + child.getMeasuredWidth());
                mLeftMost = Math.min(mLeftMost, childLeft);

                // Position the view
                setUpChild(child, offset, x, fromLeft);

                return child;
            }
        }

        // Nothing found in the recycler -- ask the adapter for a view
        child = mAdapter.getView(position, null, this);

        // Position the view
        if (child != null) {
            setUpChild(child, offset, x, fromLeft);
        }

        return child;
    }

    @Override
    public void requestLayout() {
        // Layout is held back while the ad is selected or a fling is running. layout() would
        // otherwise remove the ad or jump mid-scroll.
        if (getSelectedView() != adView && mFlingRunnable.mScroller.isFinished()) {
            super.requestLayout();
        }
    }

    @Override
    public void setOffscreenPrefetchXDetla(int offscreenPrefetchXDetla) {
        // this method does nothing.
    }

    /**
     * Marks the ad as rendered and makes it visible.
     */
    public void setAdReady() {
        isReadyToDisplay = true;
        adView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onFinishedMovement() {
        super.onFinishedMovement();

        int idxOfAd = indexOfChild(adView);

        // Once a fully shown ad has left the gallery bounds, a relayout removes it and clears the
        // anchor.
        if (hasBeenFullyShown && (adView.getRight() <= getLeft() || adView.getLeft() >= getRight())) {
            requestLayout();
            nextAdAnchorPosition = -100;
        }

        // The ad is anchored at the current item only when enough items were viewed, it is not
        // already placed, and it has finished rendering.
        if (isItTimeForNextAd() && idxOfAd < 0 && isReadyToDisplay) {
            nextAdAnchorPosition = getSelectedItemPosition();
        }
    }

    private boolean isItTimeForNextAd() {
        // With no ad unit, it is never time for an ad.
        return adUnit != null ? adUnit.shouldShow() : false;
    }

    /**
     * Calls onNothingSelected when an adView is selected, otherwise reports the
     * selected item, not counting the adView.
     */
    @Override
    protected void fireOnSelected() {
        if (mOnItemSelectedListener != null) {
            int selection = getSelectedItemPosition();
            int idx = indexOfChild(adView);
            View v = getSelectedView();

            // Children after the ad are one index ahead of their adapter position, so one is taken
            // off before asking the adapter.
            if (idx >= 0) {
                final int first = mFirstPosition;
                if (selection - first > idx) {
                    selection--;
                }
            }

            // The ad has no adapter item, so listeners get onNothingSelected for it.
            if (v == adView) {
                mOnItemSelectedListener.onNothingSelected(this);
            } else if (selection >= 0) {
                mOnItemSelectedListener.onItemSelected(this, v, selection,
                        getAdapter().getItemId(selection));
            } else {
                mOnItemSelectedListener.onNothingSelected(this);
            }
        }
    }

    /**
     * Forwards a down event inside the shown ad to the ad view.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        // A down event is forwarded only when it lands inside the ad's visible area while the ad
        // is fully shown. A copy is kept for comparing with the up event.
        if (hasBeenFullyShown && indexOfChild(adView) >= 0) {
            Rect visible = new Rect();
            adView.getHitRect(visible);
            if (visible.contains((int) e.getX(), (int) e.getY())) {
                adView.dispatchTouchEvent(e);
                webViewDownEvent = MotionEvent.obtain(e);
            }
        }
        return super.onDown(e);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // All touches are taken here, so the ad view only gets events that onDown and onTouchEvent
        // forward.
        return true;
    }

    /**
     * Forwards a tap (up within touch slop) or a cancel to the ad view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // An up event is forwarded only if it stays within the touch slop of the kept down
                // event on both axes, so a swipe across the ad is not a click on it.
                if (hasBeenFullyShown && indexOfChild(adView) >= 0 && webViewDownEvent != null
                        && Math.abs(webViewDownEvent.getRawX() - event.getRawX()) <= mTouchSlop
                        && Math.abs(webViewDownEvent.getRawY() - event.getRawY()) <= mTouchSlop) {
                    Rect visible = new Rect();
                    adView.getHitRect(visible);
                    if (visible.contains((int) event.getX(), (int) event.getY())) {
                        adView.dispatchTouchEvent(event);
                    }
                }
                // The kept down event is dropped after every up or cancel, so the next up event
                // needs a new down event inside the ad.
                webViewDownEvent = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (hasBeenFullyShown && indexOfChild(adView) >= 0 && webViewDownEvent != null) {
                    adView.dispatchTouchEvent(event);
                }
                webViewDownEvent = null;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Prepares the next ad.
     */
    private void prepareNextAd() {
        isReadyToDisplay = false;
        // The anchor is cleared so no stale ad slot is filled while the new ad loads.
        nextAdAnchorPosition = -100;
        if (adUnit != null) {
            adView.requestNewAd();
        }
    }

    /**
     * Adds one view on the left; places the adView instead when the position is next to
     * the ad anchor position.
     */
    @Override
    protected void fillToGalleryLeft() {

        int itemSpacing = mSpacing;
        int galleryLeft = getPaddingLeft();

        // Set state for initial iteration
        View prevIterationView = getChildAt(0);
        int curPosition;
        int curRightEdge;

        if (prevIterationView != null) {
            curPosition = mFirstPosition - 1;
            curRightEdge = prevIterationView.getLeft() - itemSpacing;
        } else {
            // No children available!
            curPosition = 0;
            curRightEdge = getRight() - getLeft() - getPaddingRight();
            mShouldStopFling = true;
        }

        // One view at most is added per call, unlike a loop that fills the whole side.
        if (curRightEdge > galleryLeft && curPosition >= 0) {

            // The ad goes in beside the anchor, never twice in a row. Its position slot is not
            // used, so mFirstPosition stays on the real item.
            if (prevIterationView != adView &&
                    (curPosition == nextAdAnchorPosition - 1 || curPosition == nextAdAnchorPosition + 1)) {

                prevIterationView = adView;
                setUpChild(adView, curPosition - mSelectedPosition, curRightEdge, false);
                selectionChanged();

            } else {

                prevIterationView = makeAndAddView(curPosition,
                            curPosition - mSelectedPosition, curRightEdge, false);
                mFirstPosition = curPosition;
            }

            curRightEdge = prevIterationView.getLeft() - itemSpacing;
            curPosition--;

        }

    }

    /**
     * Measures the AdView along with the other children.
     */
    @Override
    protected void measureChildren(int widthMeasureSpec, int heightMeasureSpec) {
        super.measureChildren(widthMeasureSpec, heightMeasureSpec);
        // The ad is measured on its own, since it is not always a child when super measures.
        adView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Adds one view on the right; places the adView instead when the position is next to
     * the ad anchor position, followed by the item itself.
     */
    @Override
    protected void fillToGalleryRight() {
        AdView adView = this.adView;
        int itemSpacing = mSpacing;
        int galleryRight = getRight() - getLeft() - getPaddingRight();
        int numChildren = getChildCount();
        int numItems = mItemCount;

        // Set state for initial iteration
        View prevIterationView = getChildAt(numChildren - 1);
        int curPosition;
        int curLeftEdge;

        if (prevIterationView != null) {
            curPosition = mFirstPosition + numChildren;
            curLeftEdge = prevIterationView.getRight() + itemSpacing;
        } else {
            // With no children, filling starts at the last item.
            curPosition = mItemCount - 1;
            mFirstPosition = curPosition;
            curLeftEdge = getPaddingLeft();

            // No children available!
            mShouldStopFling = true;
        }

        // A child after the ad is one ahead of its adapter position, so one is taken off wherever
        // the ad stands among the children.
        if (prevIterationView != null && indexOfChild(adView) >= 0) {
            curPosition--;
        }

        if (curLeftEdge < galleryRight && curPosition < numItems) {

            if (prevIterationView != adView &&
                    (curPosition == nextAdAnchorPosition - 1 || curPosition == nextAdAnchorPosition + 1)) {

                prevIterationView = adView;
                setUpChild(adView, curPosition - mSelectedPosition, curLeftEdge, true);

            } else {

                prevIterationView = makeAndAddView(curPosition,
                        curPosition - mSelectedPosition, curLeftEdge, true);
            }

            curLeftEdge = prevIterationView.getRight() + itemSpacing;

        }

        // When the ad was just placed, the item at the current position comes right after it, so
        // the item is not skipped.
        if (prevIterationView == adView) {
            makeAndAddView(curPosition, curPosition - mSelectedPosition, curLeftEdge, true);
        }

    }

    /**
     * Notify the watcher that whichever item is currently selected has changed.
     * This updates the AdUnit's count of shown views.
     * 
     */
    @Override
    protected void selectionChanged() {
        if (!mSuppressSelectionChanged) {
            super.selectionChanged();

            int position = getSelectedItemPosition();

            // Selecting the ad resets the viewed-item count. Other selections count once per
            // distinct position, so repeated callbacks for the same item are not counted twice.
            if (getSelectedView() == adView) {
                if (adUnit != null) {
                    adUnit.resetViews();
                }
                prevSelection = -1;
            } else if (prevSelection != position) {
                prevSelection = position;
                if (adUnit != null) {
                    adUnit.incrementViewsSinceLastAd();
                }
            }
        }
    }

    /**
     * Also updates the selected item's metadata.
     */
    @Override
    protected void setSelectedPositionInt(int position) {
        super.setSelectedPositionInt(position);
        updateSelectedItemMetadata();
    }

    /**
     * Scrolls the children; the scroll is not limited while the AdView is selected.
     * Afterwards the view at the center is selected.
     */
    @Override
    public void trackMotionScroll(int deltaX) {

        if (getChildCount() == 0) {
            return;
        }

        boolean toLeft = deltaX < 0;

        int limitedDeltaX = getLimitedMotionScrollAmount(toLeft, deltaX);
        View selectedView = getSelectedView();
        // While the ad is selected, scrolling is not limited, so the user can always swipe past
        // it.
        if (selectedView == adView) {
            limitedDeltaX = deltaX;
        }
        if (limitedDeltaX != deltaX) {
            // The above call returned a limited amount, so stop any
            // scrolls/flings
            mFlingRunnable.endFling(false);
        }
        // Runs before the offset, so anchor and removal checks see the positions from before this
        // scroll.
        onFinishedMovement();

        offsetChildrenLeftAndRight(limitedDeltaX);

        detachOffScreenChildren(toLeft);

        if (toLeft) {
            // If moved left, there will be empty space on the right
            fillToGalleryRight();
        } else {
            // Similarly, empty space on the left
            fillToGalleryLeft();
        }

        // Flush any cached views that did not get reused above
        mRecycler.clear();

        setSelectionToCenterChildAdVersion();

        invalidate();

    }

    /**
     * Always consider AdView's edge when calculating scroll limits.
     */
    @Override
    int getLimitedMotionScrollAmount(boolean motionToLeft, int deltaX) {
        // When moving left, if the extreme child found is the ad, the child after it is used as
        // the edge, so the ad does not stop the scroll early.
        int extremeItemPosition = motionToLeft ? mItemCount - 1 : 0;
        View extremeChild = getChildAt(extremeItemPosition - mFirstPosition);

        /*
         * Consider the width of the currently visible adView as being the viewable edge.
         * This value is added to the existing idx of the adView, returning the idx of the
         * next viewable element. Slightly hackish.
         */
        if (motionToLeft && extremeChild == adView) {
            int nextViewIdx = (extremeItemPosition - mFirstPosition) + 1;
            if (nextViewIdx < getChildCount()) {
                extremeChild = getChildAt(nextViewIdx);
            }
            Log.v(TAG, "adjusting idx of extremeItem, from ad to next " + extremeChild);
        }

        // The extreme item is not laid out, so the scroll is not limited.
        if (extremeChild == null) {
            return deltaX;
        }
        int extremeChildCenter = getCenterOfView(extremeChild);
        int galleryCenter = getCenterOfGallery();

        if (motionToLeft) {
            if (extremeChildCenter <= galleryCenter) {

                // The extreme child is past his boundary point!
                return 0;
            }
        } else {
            if (extremeChildCenter >= galleryCenter) {

                // The extreme child is past his boundary point!
                return 0;
            }
        }

        // The scroll is capped so the extreme child stops at the gallery center.
        int centerDifference = galleryCenter - extremeChildCenter;

        return motionToLeft
                ? Math.max(centerDifference, deltaX)
                : Math.min(centerDifference, deltaX);
    }

    /**
     * Detaches off screen children, unless the adView is selected. If the adView was the
     * first child and got removed, decrement the selected position and the first position
     * by 1, otherwise view indexes may go out of bounds.
     */
    @Override
    protected void detachOffScreenChildren(boolean toLeft) {
        int numChildren = getChildCount();
        int start = 0;
        int count = 0;

        View selectedView = getSelectedView();
        // Nothing is detached while the ad is selected, so the selected index stays valid.
        if (selectedView == adView) {
            return;
        }

        int webViewIdx = indexOfChild(adView);

        if (toLeft) {
            final int galleryLeft = getLeft();
            for (int i = 0; i < numChildren; i++) {
                final View child = getChildAt(i);
                if (child.getRight() > galleryLeft) {
                    break;
                } else {
                    count++;
                }
            }
        } else {
            final int galleryRight = getRight();
            for (int i = numChildren - 1; i >= 0; i--) {
                final View child = getChildAt(i);
                if (child.getLeft() < galleryRight) {
                    break;
                } else {
                    start = i;
                    count++;
                }
            }
        }

        detachViewsFromParent(start, count);

        if (toLeft) {
            mFirstPosition += count;
        }

        // When the first-child ad has been detached, all positions move down one, since the ad
        // took a slot.
        if (webViewIdx == 0 && indexOfChild(adView) == -1) {
            Log.v(TAG, "adjusting selection, as adView has been removed");
            mOldSelectedPosition--;
            prevSelection--;
            mSelectedPosition--;
            mFirstPosition--;
        }
    }

    /**
     * If the selected view is no longer at the center, find the view that is and select it.
     */
    private void setSelectionToCenterChildAdVersion() {
        View selView = getSelectedView();
        if (selView == null) {
            return;
        }

        int galleryCenter = getCenterOfGallery();

        // The selected view does not cover the center
        if (selView == null || selView.getLeft() > galleryCenter || selView.getRight() < galleryCenter) {

            /*
             * If we get here it means that the view that is currently being hit
             * for center is not the selected one so we have to hunt for the
             * view that is now in the center
             */
            int closestEdgeDistance = Integer.MAX_VALUE;
            // The loop goes from the last child down and stops at a child covering the center.
            // Otherwise the child with an edge closest to the center is chosen.
            int newSelectedChildIndex = 0;
            for (int i = getChildCount() - 1; i >= 0; i--) {

                View child = getChildAt(i);

                if (child.getLeft() <= galleryCenter && child.getRight() >= galleryCenter) {

                    // This child is in the center
                    newSelectedChildIndex = i;
                    break;
                }

                int childClosestEdgeDistance = Math.min(Math.abs(child.getLeft()
                        - galleryCenter), Math.abs(child.getRight() - galleryCenter));

                if (childClosestEdgeDistance < closestEdgeDistance) {
                    closestEdgeDistance = childClosestEdgeDistance;
                    newSelectedChildIndex = i;
                }
            }

            int newPos = mFirstPosition + newSelectedChildIndex;

            if (newPos != mSelectedPosition) {
                setSelectedPositionInt(newPos);
                setNextSelectedPositionInt(newPos);
            }

            checkSelectionChanged();
        } else {
            checkSelectionChanged();
        }
    }

}
