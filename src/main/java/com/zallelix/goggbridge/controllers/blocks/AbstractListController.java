package com.zallelix.goggbridge.controllers.blocks;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.other.FontSpec;

/**
 * Base of the list controllers: a ListView with the empty-result text over it and the optional
 * "more items" image at its bottom. Subclasses give the results, the adapter and the texts.
 */
public abstract class AbstractListController extends BlockViewController {
	protected ListView mListView;
	private TextView mEmptyView;

	public AbstractListController(Block block) {
		super(block);
	}

	@Override
	protected View getViewLayout(AppViewControllerActivity context) {
		// Children are added from the back to the front: the list, then the empty-result text over
		// it, then the "more items" image at the bottom edge.
		FrameLayout layout = new FrameLayout(context);
		setLayoutBackground(context, layout, block);
		mListView = getListView();
		layout.addView(mListView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mEmptyView = new TextView(context);
		mEmptyView.setGravity(Gravity.CENTER);
		mEmptyView.setText(getEmptyResultText());
		FontSpec fontSpec = getEmptyResultFontSpec();
		if (fontSpec != null) {
			mEmptyView.setTextSize(fontSpec.getPointSize());
			mEmptyView.setTypeface(fontSpec.getTypeface(), fontSpec.getStyle());
			// A colour of 0 is taken as unset and gives white, so a fully transparent text colour
			// cannot be chosen.
			mEmptyView.setTextColor(fontSpec.getColor() == 0 ? Color.WHITE : fontSpec.getColor());
		} else {
			mEmptyView.setTextAppearance(context, R.style.Theme_ListBlockDefault);
		}
		// Hidden until refreshView finds the list empty.
		mEmptyView.setVisibility(View.GONE);
		layout.addView(mEmptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		ImageView moreItemImageView = getMoreItemImageView();
		if (moreItemImageView != null) {
			layout.addView(moreItemImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		}
		return layout;
	}

	@Override
	public void refreshView() {
		refreshView(false);
	}

	/**
	 * Reads the results, sets or refreshes the adapter and the top and bottom items. With
	 * beforeResults (the view is built before its query results are in) the empty-result text stays
	 * hidden.
	 */
	public void refreshView(boolean beforeResults) {
		// Results are read before the adapter is built or refreshed from them.
		refreshResults();
		ListAdapter adapter = mListView.getAdapter();
		if (adapter == null) {
			// The adapter is set only once; later calls refresh the existing one instead of
			// replacing it.
			mListView.setAdapter(getListAdapter());
		} else {
			refreshAdapter(adapter);
		}
		setTopBottomItemControllers();
		boolean empty = isEmptyList();
		mEmptyView.setVisibility(empty && !beforeResults ? View.VISIBLE : View.GONE);
		// The "more items" image is shown whenever the list has items, even before the results are
		// in.
		setMoreItemImageVisibility(empty ? View.GONE : View.VISIBLE);
	}

	protected ListView getListView() {
		ListView listView = new ListView(mContext);
		setListViewHintColor(listView);
		return listView;
	}

	protected void setListViewHintColor(ListView listView) {
		// A background image or a translucent fill shows through only with a transparent hint.
		if (block.getRowBackgroundColor() != 0) {
			// A row background colour takes precedence over the background image and the fill.
			listView.setCacheColorHint(block.getRowBackgroundColor());
		} else if (!TextUtils.isEmpty(block.getBackgroundImage()) || block.hasAlphaFillColor()) {
			listView.setCacheColorHint(Color.TRANSPARENT);
		} else {
			listView.setCacheColorHint(block.getFillColor());
		}
	}

	/**
	 * Returning null adds no image.
	 */
	protected ImageView getMoreItemImageView() {
		return null;
	}

	protected void setMoreItemImageVisibility(int visible) {
	}

	protected void setTopBottomItemControllers() {
	}

	protected abstract void refreshResults();

	protected abstract ListAdapter getListAdapter();

	protected abstract void refreshAdapter(ListAdapter listAdap);

	protected abstract boolean isEmptyList();

	protected abstract String getEmptyResultText();

	protected abstract FontSpec getEmptyResultFontSpec();
}
