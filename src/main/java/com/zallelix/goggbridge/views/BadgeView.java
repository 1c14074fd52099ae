/*
 * Badge layout holding one single-line, centered text component that shows a count. Inside an
 * AppViewControllerActivity it listens on a key built from the path's data source name and table,
 * and each change goes to updateBadgeValue. That method, on the UI thread, hides the badge at zero
 * and otherwise shows the number or the expanded text expression. The badge stays hidden until the
 * first change arrives.
 */
package com.zallelix.goggbridge.views;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.datasource.DataSource;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.other.listener.OnKeyValueChangeListener;
import com.zallelix.goggbridge.util.AppImage;
import com.zallelix.goggbridge.util.GraphicUtils;
import com.zallelix.goggbridge.util.Template;

public class BadgeView extends LinearLayout {
	private TextComponent mText;
	private String mTextExpression;
	
	public BadgeView(Context context, DataSourcePath dsPath, String txtExpression, FontSpec fontSpec, String bgImage) {
		super(context);
		mTextExpression = txtExpression;
		setVisibility(View.GONE);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		mText = new TextComponent(context);
		addView(mText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mText.setSingleLine();
		mText.setFontSpec(fontSpec);
		mText.setGravity(Gravity.CENTER);
		int id = AppImage.getResourceId(bgImage);
		// A negative id falls back to the bundled badge background.
		mText.setBackgroundResource(id >= 0 ? id : R.drawable.badge_bg);

		if (context instanceof AppViewControllerActivity) {
			// create key for the dsPath
			DataSource ds = AppResource.getDataSourceByID(dsPath.getDatabase());
			String key = QueryMgr.generateNumResultsRetrieveKey(ds.getName(), dsPath.getTable());
			
			((AppViewControllerActivity)context).addKeyChangedListener(key, new OnKeyValueChangeListener() {
				
				@Override
				public void valueChanged(int newValue, int range) {
					updateBadgeValue(newValue);
				}
			});
			
		}
	}
	
	public void setBadgeMargin(int left, int top, int right, int bottom) {
		LayoutParams layoutParams = (LayoutParams)getLayoutParams();
		// -1 marks an unset side: it becomes a zero margin, while the raw values, -1 included, go
		// to GraphicUtils.getGravity.
		layoutParams.leftMargin = left == -1 ? 0 : left;
		layoutParams.topMargin = top == -1 ? 0 : top;
		layoutParams.rightMargin = right == -1 ? 0 : right;
		layoutParams.bottomMargin = bottom == -1 ? 0 : bottom;
		
		// set also gravity
		setGravity(GraphicUtils.getGravity(left, top, right, bottom));
	}
	
	public void setText(String text) {
		mText.setText(text);
	}
	
	public void setFontSpec(FontSpec fontSpec) {
		mText.setFontSpec(fontSpec);
	}
	
	private void updateBadgeValue(final int value) {
		Activity activity = (Activity)getContext();
		// View changes are posted to the UI thread because the listener's calling thread is
		// unknown here, and this cast needs the context to be an Activity.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (value == 0) {
					setVisibility(View.GONE);
				} else {
					// With no expression the raw count shows, e.g. value 5 displays "5"; otherwise
					// the expression is expanded without being given the value.
					if (TextUtils.isEmpty(mTextExpression)) {
						mText.setText(String.valueOf(value));
					} else {
						mText.setText(Template.expand(mTextExpression));
					}
					setVisibility(View.VISIBLE);
				}
			}
		});
	}
}
