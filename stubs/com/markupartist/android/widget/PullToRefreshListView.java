// Small replacement for the markupartist pull-to-refresh widget, which no registry serves: a
// ListView whose first row is the pull_to_refresh_header; pulling it down past its height and
// releasing calls the OnRefreshListener.
package com.markupartist.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.util.AppImage;

public class PullToRefreshListView extends ListView {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int PULL = 0;
	private static final int RELEASE = 1;
	private static final int REFRESHING = 2;

	private final View mHeader;
	private final TextView mText;
	private final TextView mUpdatedAt;
	private final ImageView mImage;
	private final View mProgress;
	private final int mHeaderPaddingTop;
	private OnRefreshListener mListener;
	private int mState = PULL;
	private float mPullStartY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		mUpdatedAt = (TextView) mHeader.findViewById(R.id.pull_to_refresh_updated_at);
		mImage = (ImageView) mHeader.findViewById(R.id.pull_to_refresh_image);
		mProgress = mHeader.findViewById(R.id.pull_to_refresh_progress);
		mHeaderPaddingTop = mHeader.getPaddingTop();
		addHeaderView(mHeader);
		resetHeader();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setLastUpdated(String lastUpdated) {
		mUpdatedAt.setText(lastUpdated);
		mUpdatedAt.setVisibility(View.VISIBLE);
	}

	public void setRefreshFontColor(int color) {
		mText.setTextColor(color);
		mUpdatedAt.setTextColor(color);
	}

	public void setRefreshImage(String imagePath) {
		Bitmap bitmap = AppImage.getImageWithPath(imagePath);
		if (bitmap != null) {
			mImage.setImageBitmap(bitmap);
		}
	}

	public void resetHeader() {
		mState = PULL;
		setHeaderPadding(0);
		mText.setText(R.string.pull_to_refresh_pull_label);
		mImage.setVisibility(View.VISIBLE);
		mProgress.setVisibility(View.GONE);
	}

	private void setHeaderPadding(int extra) {
		mHeader.setPadding(mHeader.getPaddingLeft(), mHeaderPaddingTop + extra,
				mHeader.getPaddingRight(), mHeader.getPaddingBottom());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mState != REFRESHING) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				if (getFirstVisiblePosition() == 0 && mHeader.getTop() >= 0) {
					if (mPullStartY < 0) {
						mPullStartY = event.getY();
					}
					int pull = Math.max(0, (int) (event.getY() - mPullStartY));
					setHeaderPadding(pull);
					mState = pull > mHeader.getHeight() ? RELEASE : PULL;
					mText.setText(mState == RELEASE ? R.string.pull_to_refresh_release_label
							: R.string.pull_to_refresh_pull_label);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mState == RELEASE && event.getAction() == MotionEvent.ACTION_UP) {
					mState = REFRESHING;
					setHeaderPadding(0);
					mText.setText(R.string.pull_to_refresh_refreshing_label);
					mImage.setVisibility(View.GONE);
					mProgress.setVisibility(View.VISIBLE);
					if (mListener != null) {
						mListener.onRefresh();
					}
				} else if (mPullStartY >= 0) {
					resetHeader();
					setSelection(1);
				}
				mPullStartY = -1;
				break;
			}
		}
		return super.onTouchEvent(event);
	}
}
