/*
 * Shows the rows of the block's data source that are marked as favourites, read through the query
 * manager registered for the block's feed path. refreshQueryMgr turns on the favourites filter for
 * that manager, and refreshResults takes its current results. The adapter methods and the empty
 * check then work from those results. A tap moves the cursor of those same results before firing
 * "tap". When no manager is registered, the results stay null, no adapter is made and the list
 * counts as empty.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.datasource.local.LocalQueryMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.FavoriteListBlockOld;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.views.ESListBaseAdapter;

/**
 * List of the rows of the block's data source that are marked favourite: the source's query takes
 * the favourites filter, the headline column titles each row, and a tap moves the cursor to the
 * row and fires "tap".
 */
public class FavoritesListControllerOld extends AbstractListController {
	private FavoriteListBlockOld mBlock;
	private QueryResults mQueryResults;

	public FavoritesListControllerOld(Block block) {
		super(block);
		// The cast fails for any block that is not a FavoriteListBlockOld.
		mBlock = (FavoriteListBlockOld) block;
	}

	@Override
	public void refreshQueryMgr(QueryMgr queryMgr) {
		// The identity check limits the change to the manager bound to this block's feed. Other
		// local managers passed here keep their filter.
		if (queryMgr instanceof LocalQueryMgr && queryMgr == AppResource.getQueryMgrWithDataSourcePath(mBlock.getFeed())) {
			((LocalQueryMgr) queryMgr).setFavoritesFilter(true);
		}
	}

	@Override
	protected void refreshResults() {
		QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(mBlock.getFeed());
		if (queryMgr != null) {
			mQueryResults = queryMgr.getCurrentQueryResults();
		}
	}

	@Override
	protected ListView getListView() {
		ListView listView = super.getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position is used unshifted, so the "tap" handlers find the tapped row as the
				// current one.
				mQueryResults.setCursorIndex(position);
				mBlock.handleEvent(mContext, "tap", v);
			}
		});
		return listView;
	}

	@Override
	protected ListAdapter getListAdapter() {
		// No adapter is made until a query manager has supplied results.
		return mQueryResults == null ? null : new ESListBaseAdapter(mContext, mBlock, mQueryResults, mBlock.getHeadline());
	}

	@Override
	protected void refreshAdapter(ListAdapter listAdap) {
		ESListBaseAdapter adap = (ESListBaseAdapter) listAdap;
		adap.refresh(mQueryResults, mBlock.getHeadline());
		adap.notifyDataSetChanged();
	}

	@Override
	protected boolean isEmptyList() {
		return mQueryResults == null || mQueryResults.getCount() == 0;
	}

	@Override
	protected String getEmptyResultText() {
		return mBlock.getEmptyResultText();
	}

	@Override
	protected FontSpec getEmptyResultFontSpec() {
		return mBlock.getEmptyResultFontSpec();
	}
}
