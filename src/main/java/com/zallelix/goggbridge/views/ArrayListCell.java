package com.zallelix.goggbridge.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.models.other.settings.Setting;

import java.util.List;

public class ArrayListCell extends LinearLayout {
	/**
	 * list of Setting associated with this table cell. More than one if the cell is interlaced
	 */
	private List<Setting> mSettings;
		
	public ArrayListCell(Context context) {
		super(context);
	}

	public ArrayListCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The settings, when non-null, are indexed by position, so position must be a valid index into
	 * them. With maxLines 0 or less the label keeps its layout line limit.
	 */
	public void initUI(List<Setting> settings, ESArrayListAdapter.ListCellConfig config, FontSpec fontSpec, boolean showDisclocureIndicator, String disclosureIndicatorImg, int maxLines, int position) {
		mSettings = settings;
		setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,  config.getCellHeight()));
		
		TextView tv = (TextView)findViewById(R.id.textlist_label);
		if (maxLines > 0) {
			tv.setMaxLines(maxLines);
		}
		if (fontSpec != null) {
			tv.setTextSize(fontSpec.getPointSize());
			tv.setTypeface(fontSpec.getTypeface(), fontSpec.getStyle());
			int color = fontSpec.getColor();
			// A font color of 0 is treated as unset and falls back to black, so fully transparent
			// black can't be picked here.
			tv.setTextColor(color == 0 ? Color.BLACK : color);
		}
		
		if (showDisclocureIndicator) {
			// A non-empty image path shows the image indicator, an empty one shows the text
			// indicator instead.
			if (disclosureIndicatorImg.length() > 0) {
				ESImageView imgView = (ESImageView)findViewById(R.id.disclosure_indicator_img);
				// the image expects tapDisclosure events 
				if (mSettings != null && mSettings.get(position).handlesEvent("tapDisclosure")) {
					imgView.setOnClickListener(disclosureClickListener);
				}
				imgView.setVisibility(VISIBLE);
				imgView.setImagePathAndDisplay(disclosureIndicatorImg, "scale", null);
			} else {
				View txtView = findViewById(R.id.disclosure_indicator_txt);
				txtView.setVisibility(VISIBLE);
				// the text expects tapDisclosure events 
				if (mSettings != null && mSettings.get(position).handlesEvent("tapDisclosure")) {
					// The text indicator's listener takes the position from the disclosure image and
					// passes the tapped text as the trigger.
					txtView.setOnClickListener(disclosureClickListener);
				}
			}
		}

		// set list cell left image view
		ESImageView ivLeft = (ESImageView)findViewById(R.id.textlist_left_imgview);
		// the image expects tapLeft events 
		if (mSettings != null && mSettings.get(position).handlesEvent("tapLeft")) {
			ivLeft.setOnClickListener(leftImgClickListener);
		}
		setImageConfig(ivLeft, config);
	
		// set list cell right image view
		ESImageView ivRight = (ESImageView)findViewById(R.id.textlist_right_imgview);
		// the image expects tapRight events 
		if (mSettings != null && mSettings.get(position).handlesEvent("tapRight")) {
			ivRight.setOnClickListener(rightImgClickListener);
		}
		setImageConfig(ivRight, config);
	}
	
	/**
	 * set the following configs to image view, from cell config
	 *  CustomWidth
	 *  CustomHeight
	 *  layout size and margins
	 */
	private void setImageConfig(ESImageView imageView, ESArrayListAdapter.ListCellConfig config) {
		// all custom (width, height) is the widget size, i.e. image size excluding margin
		imageView.setCustomWidth(config.getLeftImageWidth() - config.getImageMarginWidth() * 2);
		imageView.setCustomHeight(config.getCellHeight() - config.getImageMarginHeight() * 2);
		
		// we need to set layout param to account for margin
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)imageView.getLayoutParams();
		// The layout size includes the margins, so the inner widget size matches the custom size
		// set above.
		layoutParams.width = config.getLeftImageWidth(); 
		layoutParams.height = config.getImageHeight();
		layoutParams.setMargins(config.getImageMarginWidth(), config.getImageMarginHeight(), config.getImageMarginWidth(), config.getImageMarginHeight());
	}
	
	/**
	 * Note: clickable here does not mean the image handles tap event: maybe the list cell holds the setting and handles it.
	 * Need local OnCLickListener for list cell left image to handle it. Similar for right image.
	 */
	protected OnClickListener leftImgClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			handleTap((ESImageView)v, "tapLeft");			
		}
	};
	
	protected OnClickListener disclosureClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			handleTap((ESImageView)findViewById(R.id.disclosure_indicator_img), "tapDisclosure", v);			
		}
	};
	
	protected OnClickListener rightImgClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			handleTap((ESImageView)v, "tapRight");			
		}
	};

	/**
	 * The setting is chosen from the position stored on the image by updateDisplay, not the
	 * position given to initUI. mSettings must be non-null here, which holds because the listeners
	 * are only attached when it is.
	 */
	private void handleTap(ESImageView imageView, String event) {
		handleTap(imageView, event, imageView);
	}

	private void handleTap(ESImageView imageView, String event, View trigger) {
		// the event is handled by the setting at the image's position
		int position = Integer.valueOf(imageView.getPosition());
		Setting setting = mSettings.get(position);
		
		// The context must be an AppViewControllerActivity for this cast to succeed.
		setting.handleEvent((AppViewControllerActivity)getContext(), event, trigger);
	}
	/**
	 * update the items on the list cell view: images and text.
	 */
	public void updateDisplay(String leftImage, String cellLabel, String rightImage, int position) {
		ESImageView imageView = (ESImageView)findViewById(R.id.disclosure_indicator_img);
		// Only the position of the disclosure image is updated here. Its visibility and picture
		// are left as initUI set them.
		imageView.setPosition(position);

		imageView = (ESImageView)findViewById(R.id.textlist_left_imgview);
		updateImg(imageView, leftImage, position);

		imageView = (ESImageView)findViewById(R.id.textlist_right_imgview);
		updateImg(imageView, rightImage, position);
		
		TextView tv = (TextView)findViewById(R.id.textlist_label);
		if (TextUtils.isEmpty(cellLabel)) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setText(cellLabel);
			tv.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateImg(ESImageView imageView, String imgPath, int position) {
		imageView.setPosition(position);
		
		if (TextUtils.isEmpty(imgPath)) {
			// An empty path hides the image with GONE, so the label takes the space it would have
			// used.
			imageView.setVisibility(View.GONE);
		} else {
			imageView.setImagePathAndDisplay(imgPath, "scale", null);
			imageView.setVisibility(View.VISIBLE);
		}
	}
	
	

}
