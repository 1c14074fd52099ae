/*
 * Lists the saved favourites by wrapping them in a private QueryResults subclass, so the shared
 * list adapter treats them like query rows. refreshResults queries the favourites of the block's
 * feed, and getListAdapter and refreshAdapter hand that wrapper to an ESListAdapter. The click
 * listener moves the wrapper's cursor, which makes the tapped favourite current, and then fires
 * "tap". Every other method reads mFavorites, so refreshResults must run before any of them.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zallelix.goggbridge.datasource.DataObject;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.datasource.local.LocalDataObject;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.other.Favorite;
import com.zallelix.goggbridge.views.ESListAdapter;

import java.util.ArrayList;

/**
 * List of the saved favourites (of the block's data source when it names one). The rows are the
 * stored favourites: moving the cursor makes a row the current favourite, so the item templates
 * read it through [[fave:...]], and a tap fires "tap" with the tapped favourite current.
 */
public class FavoritesListController extends ListController {
	private FavoriteResults mFavorites;

	public FavoritesListController(Block block) {
		super(block);
	}

	@Override
	protected void refreshResults() {
		// The example favourite carries only the block's feed. Each refresh builds a new wrapper,
		// so the cursor starts again at 0.
		mFavorites = new FavoriteResults(new Favorite(mBlock.getFeed(), null, null).queryByExample());
	}

	@Override
	protected ListAdapter getListAdapter() {
		return new ESListAdapter(mContext, mBlock, mFavorites, mBlock.handlesEvent("tap"));
	}

	@Override
	protected void refreshAdapter(ListAdapter listAdap) {
		// When header or footer views were added, the list wraps its adapter in a
		// HeaderViewListAdapter. Unwrapping reaches the ESListAdapter that the cast below needs.
		if (listAdap instanceof HeaderViewListAdapter) {
			listAdap = ((HeaderViewListAdapter) listAdap).getWrappedAdapter();
		}
		ESListAdapter adap = (ESListAdapter) listAdap;
		adap.refresh(mFavorites);
		adap.notifyDataSetChanged();
	}

	@Override
	protected boolean isEmptyList() {
		// The list is empty only when there are no favourites and there is neither a top nor a
		// bottom item controller.
		return mFavorites.getCount() == 0 && mTopItemController == null && mBottomItemController == null;
	}

	@Override
	protected ListView getListView() {
		ListView listView = super.getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A displayed top item takes position 0, so positions shift by one: a tap on
				// position 3 selects favourite 2. A tap on the top item gives -1, which makes no
				// favourite current.
				mFavorites.setCursorIndex(mDisplayTopItemController ? position - 1 : position);
				mBlock.handleEvent(mContext, "tap", v);
			}
		});
		return listView;
	}

	/**
	 * Keeps its own cursor over a fixed list of favourite rows.
	 */
	private static class FavoriteResults extends QueryResults {
		private final ArrayList<LocalDataObject> mRows;
		private int mCursorIndex;

		FavoriteResults(ArrayList<LocalDataObject> rows) {
			mRows = rows;
		}

		@Override
		public int getCount() {
			return mRows.size();
		}

		@Override
		public int getCursorIndex() {
			return mCursorIndex;
		}

		@Override
		public DataObject getRowAtIndex(int rowIndex) {
			// An out-of-range index answers null instead of throwing.
			return rowIndex >= 0 && rowIndex < mRows.size() ? mRows.get(rowIndex) : null;
		}

		@Override
		public void setCursorIndex(int newIndex) {
			mCursorIndex = newIndex;
			// Only an in-range index makes its row the current favourite. The cast requires the
			// queried rows to be Favorite instances.
			if (getRowAtIndex(newIndex) != null) {
				Favorite.addCurrentFavorite((Favorite) mRows.get(newIndex));
			}
		}

		@Override
		public DataObject getCurrentRow() {
			return getRowAtIndex(mCursorIndex);
		}
	}
}
