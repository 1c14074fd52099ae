/*
 * Builds one ImageView marker per event and lays them out in a custom ViewGroup, which also draws
 * the axis, the ticks and the year labels. refreshView walks every row of the data source's
 * current results, moving the cursor so that Template.expand reads that row. addMarker stores each
 * marker's years in its tag, and onLayout reads them back to place it. xForYear maps years
 * linearly onto the space between the inner margins and is shared by layout and drawing.
 * getViewLayout must run before refreshView because it creates mView.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.TimelineBlock;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.models.other.settings.Setting;
import com.zallelix.goggbridge.util.AppImage;
import com.zallelix.goggbridge.util.Template;
import com.zallelix.goggbridge.util.Util;

/**
 * Timeline from startYear to endYear between the inner margins: a major tick every
 * majorTickInterval years, labelled with its year below the ticks (above with timeLabelPosition
 * "top"), and event markers from the data source. For each row and each setting, the setting's
 * startYear and endYear (expanded on that row) place the eventRangeMarker across the years, or the
 * eventMarker at startYear when there is no later endYear. A tap on a marker moves the cursor to
 * its row and fires "tap".
 */
public class TimelineController extends BlockViewController {
	private TimelineBlock mBlock;
	private TimelineView mView;
	private QueryResults mQueryResults;

	public TimelineController(Block block) {
		super(block);
		mBlock = (TimelineBlock) block;
	}

	@Override
	protected View getViewLayout(AppViewControllerActivity context) {
		mView = new TimelineView(context);
		setLayoutBackground(context, mView, block);
		return mView;
	}

	@Override
	public void refreshView() {
		// Markers from the previous refresh are dropped, so every refresh rebuilds them all.
		mView.removeAllViews();
		QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(mBlock.getDataSource());
		mQueryResults = queryMgr == null ? null : queryMgr.getCurrentQueryResults();
		if (mQueryResults != null) {
			// The cursor is moved for each row so templates expand against that row. Its previous
			// index is restored afterwards so the current row is unchanged.
			int prevCursor = mQueryResults.getCursorIndex();
			for (int row = 0; row < mQueryResults.getCount(); row++) {
				mQueryResults.setCursorIndex(row);
				for (Setting setting : block.getSettings()) {
					// A setting whose startYear gives 0 gets no marker. An end before the start is
					// raised to the start, giving a point marker: start 1900 with end 0 calls
					// addMarker(row, 1900, 1900).
					int start = Util.zeroIfNotValid(Template.expand(setting.getAttribute("startYear")));
					int end = Util.zeroIfNotValid(Template.expand(setting.getAttribute("endYear")));
					if (start != 0) {
						addMarker(row, start, Math.max(start, end));
					}
				}
			}
			mQueryResults.setCursorIndex(prevCursor);
		}
		mView.requestLayout();
		mView.invalidate();
	}

	private void addMarker(final int row, int start, int end) {
		ImageView marker = new ImageView(mContext);
		// A span of years uses the range image with the block's crop and gravity. A single year
		// uses the plain marker, scaled.
		if (end > start) {
			AppImage.setCropGravity(marker, mBlock.getEventRangeMarker(), mBlock.getEventMarkerCrop(), mBlock.getEventRangeMarkerGravity());
		} else {
			AppImage.setCropGravity(marker, mBlock.getEventMarker(), "scale", null);
		}
		// onLayout reads these two years back to size and place the marker.
		marker.setTag(new int[] { start, end });
		marker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The row is captured when the marker is made, so a tap selects that marker's row
				// whatever the cursor is at that moment.
				mQueryResults.setCursorIndex(row);
				block.handleEvent(mContext, "tap", v);
			}
		});
		mView.addView(marker);
	}

	private class TimelineView extends ViewGroup {
		private final Paint mTickPaint = new Paint();
		private final TextPaint mLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

		TimelineView(Context context) {
			super(context);
			// A ViewGroup skips onDraw by default; without this the axis, ticks and labels would
			// not appear.
			setWillNotDraw(false);
			mTickPaint.setColor(mBlock.getMajorTickColor());
			FontSpec font = new FontSpec(mBlock.getTimeLabelFont());
			mLabelPaint.setTypeface(Typeface.create(font.getTypeface(), font.getStyle()));
			mLabelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, font.getPointSize(),
					getResources().getDisplayMetrics()));
			mLabelPaint.setColor(font.getColor());
			mLabelPaint.setTextAlign(Paint.Align.CENTER);
		}

		private boolean labelsOnTop() {
			return "top".equalsIgnoreCase(mBlock.getTimeLabelPosition());
		}

		private int labelHeight() {
			// Height of the label band, rounded up to whole pixels.
			return (int) Math.ceil(mLabelPaint.getFontSpacing());
		}

		private int xForYear(int year) {
			int left = mBlock.getInnerMarginLeft();
			int width = getWidth() - left - mBlock.getInnerMarginRight();
			// The span is at least 1, so equal start and end years do not divide by zero. With
			// margins of 10 and 10, a width of 220 and years 1900–2000, year 1950 maps to 10 +
			// 200*50/100 = 110.
			int span = Math.max(1, mBlock.getEndYear() - mBlock.getStartYear());
			return left + width * (year - mBlock.getStartYear()) / span;
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// Markers fill the band left after the label row, and sit below that row when labels
			// are on top.
			int top = labelsOnTop() ? labelHeight() : 0;
			int height = Math.max(0, getHeight() - labelHeight());
			for (int i = 0; i < getChildCount(); i++) {
				View marker = getChildAt(i);
				int[] years = (int[]) marker.getTag();
				// A range marker runs from its start x to its end x. A point marker is height/2
				// wide and centred on its year: with a height of 80 it spans x-20 to x+20.
				int left = xForYear(years[0]) - (years[1] > years[0] ? 0 : height / 4);
				int right = years[1] > years[0] ? xForYear(years[1]) : left + height / 2;
				// Exact measure specs make the ImageView take exactly the computed box.
				marker.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				marker.layout(left, top, right, top + height);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int interval = mBlock.getMajorTickInterval();
			boolean onTop = labelsOnTop();
			int tickTop = onTop ? labelHeight() : 0;
			int tickBottom = onTop ? getHeight() : getHeight() - labelHeight();
			// The axis runs along the edge of the tick band that faces the labels.
			int axis = onTop ? tickTop : tickBottom;
			// The baseline sits one descent above the band's edge so that descenders stay inside
			// the view.
			float baseline = (onTop ? tickTop : getHeight()) - mLabelPaint.descent();
			canvas.drawLine(xForYear(mBlock.getStartYear()), axis, xForYear(mBlock.getEndYear()), axis, mTickPaint);
			// The interval > 0 check stops an endless loop for a zero or negative interval. Years
			// 1900–2000 every 25 years give 5 ticks.
			for (int year = mBlock.getStartYear(); interval > 0 && year <= mBlock.getEndYear(); year += interval) {
				int x = xForYear(year);
				canvas.drawLine(x, tickTop, x, tickBottom, mTickPaint);
				canvas.drawText(String.valueOf(year), x, baseline, mLabelPaint);
			}
		}
	}
}
