/*
 * Shows a ThumbnailsBlock's data source results as a grid of thumbnails inside a FrameLayout.
 * getViewLayout creates only the container and registers a cursor listener. The GridView and its
 * adapter are created in refreshView the first time the query results are not empty, and later
 * refreshes reuse them. Grid selection and the data source cursor are kept in step both ways: a
 * tap moves the cursor and notifies listeners, and cursor changes move the grid selection. When
 * the block's own data source finishes appending results, refresh() is scheduled on the UI thread.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.ThumbnailsBlock;
import com.zallelix.goggbridge.other.listener.OnKeyValueChangeListener;
import com.zallelix.goggbridge.views.ThumbnailsAdapter;

public class ThumbnailsController extends BlockViewController {

    /**
     * Constructors
     */
    public ThumbnailsController(Block block) {
        super(block);
        mBlock = (ThumbnailsBlock )block;
    }

    /**
     * getViewLayout - Initializes & sets-up the view
     *
     * @return - ViewGroup that holds the thumbnail grid
     */
    @Override
    public View getViewLayout(AppViewControllerActivity context) {
        mContext = context;
        // Create layout for block
        mLayout = new FrameLayout(mContext);

        mLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        setLayoutBackground(context, mLayout, block);

        //Add datasource cursor listener
        mContext.addDSCursorChangedListener(mBlock.getDataSource(), new OnKeyValueChangeListener() {
            @Override
            public void valueChanged(int keyValue, int length) {
                // Skips the update when the grid is not built yet or already shows the cursor's
                // item.
                if(mGridView!=null && mGridView.getSelectedItemPosition()!=keyValue){
                    mGridView.setSelection(keyValue);
                }
            }
        });


        return mLayout;

    }

    /**
     * refreshView - Updates the view every time something changes
     */
    @Override
    public void refreshView() {
        QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(mBlock.getDataSource());
        mQueryResults = queryMgr.getCurrentQueryResults();
        // Empty or missing results leave any existing grid as it was. It is not cleared.
        if (!isEmptyList()) {
            if (mGridView == null){
                mGridView = getGridView();
            }
            ListAdapter adapter = mGridView.getAdapter();

            // The adapter is null only on the first non-empty refresh, so the grid is added to the
            // layout exactly once.
            if(adapter==null){
                adapter = new ThumbnailsAdapter(mContext, mQueryResults, mBlock);
                mGridView.setAdapter(adapter);
                mLayout.addView(mGridView);
            }
            else{
                ((ThumbnailsAdapter)adapter).refresh(mQueryResults);
                ((ThumbnailsAdapter)adapter).notifyDataSetChanged();
                // On later refreshes the grid takes focus and its selection goes back to the first
                // thumbnail.
                mGridView.requestFocusFromTouch();
                mGridView.setSelection(0);
            }
            
        } 
    }
    /**
     * didFinishAppendWithResults - refreshes the view on the UI thread when this block's data source finished appending results
     *
     * @return - void
     */
    @Override
    public void didFinishAppendWithResults(QueryMgr queryMgr, QueryResults queryResults) {
        // Append notifications can come from any data source, so only this block's query manager
        // triggers a refresh. The refresh is posted to the UI thread because it touches views.
        if (queryMgr.equals(AppResource.getQueryMgrWithDataSourcePath(mBlock.getDataSource() ) ) )
        {
            mContext.runOnUiThread(new Runnable(){
                public void run(){
                    refresh();
                }
            });
        }
    }
    
    private boolean isEmptyList() {
        return ( mQueryResults == null||mQueryResults.getCount() == 0);
    }

    private AdapterView.OnItemClickListener onItemClickededListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
            // The cursor is set before listeners are notified and "tap" fires, so handlers see the
            // tapped row as current.
            mQueryResults.setCursorIndex(position);
            mContext.notifyDSCursorChanged(mBlock.getDataSource(), position);
            mBlock.handleEvent(mContext, "tap", v);
        }
        
    };

    private GridView getGridView(){
        GridView gridView = new GridView(mContext);
        gridView.setOnItemClickListener(onItemClickededListener);
        // The column count is the block's images-across value, and its margin is used for both
        // horizontal and vertical spacing.
        gridView.setNumColumns(mBlock.getImageAcross());
        gridView.setHorizontalSpacing(mBlock.getMargin());
        gridView.setVerticalSpacing(mBlock.getMargin());

        return  gridView;

    }

    // Instance variables
    ThumbnailsBlock mBlock;
    /**
     * Null until the first non-empty refresh. The cursor listener checks for that.
     */
    GridView mGridView;
    ViewGroup mLayout;
    /**
     * Replaced on each refresh with the query manager's current results, and shared with the click
     * listener.
     */
    QueryResults mQueryResults;
    AppViewControllerActivity mContext;
}
