/*
 * Presents an action sheet block's settings as choices, either as a popup list anchored to a view
 * or as a dialog of stacked buttons. In both forms a pick calls the chosen setting's handleEvent
 * with "tap" and closes the popup or dialog. An optional trailing Cancel entry only closes.
 * Choices map back to settings by position, a list row index or a button id equal to the setting's
 * index, so captions are added in getSettings order. The popup form routes show and dismiss
 * through whichever of the two activity types the context is.
 */
package com.zallelix.goggbridge.controllers.other;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.Settings;
import com.zallelix.goggbridge.controllers.blocks.BlockViewController;
import com.zallelix.goggbridge.models.blocks.ActionSheetBlock;
import com.zallelix.goggbridge.models.other.App;
import com.zallelix.goggbridge.models.other.settings.ActionSheetSetting;
import com.zallelix.goggbridge.models.other.settings.Setting;
import com.zallelix.goggbridge.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ActionSheetController {
	/**
	 * Held so the button listeners can cancel the dialog; replaced on each showActionSheet call.
	 */
	private Dialog dialog;
	/**
	 * Dialog id passed to Util.showDialog.
	 */
	private static final int DIALOG_ACTION_SHEET = 300;

	private ActionSheetBlock block;

	public ActionSheetController(ActionSheetBlock block) {
		this.block = block;
	}

	public void showActionSheetAnchor(final Activity context, View anchor) {

		// Stays null when the block has no settings. In that case no list or Cancel row is built,
		// and showPopup receives null as its content.
		List<String> captionList = null;
		for (Setting setting : block.getSettings()) {

			if (captionList == null) {
				captionList = new ArrayList<String>();
			}

			// Every setting is cast to ActionSheetSetting, so any other subclass throws
			// ClassCastException here.
			captionList.add(((ActionSheetSetting) setting).getCaption());
		}

		// Add a new cancel button
		ListView myListView = null;
		if (captionList != null) {

			// Cancel is appended last, so its row index equals the settings count.
			if (block.hasCancelButton()) {
				captionList.add("Cancel");
			}

			myListView = new ListView(context);

			// set the width
			int width = AppResource.getInstance().getScaledDimension(200);
			myListView.setLayoutParams(new LayoutParams(width,
					LayoutParams.WRAP_CONTENT));

			// On GTV devices the adapter rescales the text size, height and padding of each row.
			if (AppResource.getInstance().getApp().getDeviceClass() == App.DEVICE_CLASS.GTV) {
				myListView.setAdapter(new ArrayGTVAdapter(context,
						R.layout.popup_list_item_medium, captionList));
			} else {
				myListView.setAdapter(new ArrayAdapter<String>(context,
						R.layout.popup_list_item_medium, captionList));
			}

			myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView,
						View view, int position, long id) {

					// A position at or past the settings count can only be the Cancel row, which
					// fires no event; e.g. with 3 settings plus Cancel, position 3 only dismisses.
					// Every pick dismisses the popup.
					List<Setting> settingsList = block.getSettings();

					// if the cancel button is 'selected' then don't do anything
					if (!(block.hasCancelButton() && position >= settingsList
							.size())) {
						settingsList.get(position).handleEvent(context,
								"tap", view);
					}

					// Got to call the right dismiss popup
					if (context instanceof AppViewControllerActivity) {
						((AppViewControllerActivity) context).dismissPopup();
					} else {
						((Settings) context).dismissPopup();
					}
				}

			});
			
			
		}
		
		

		// Got to call the right show popup
		if (context instanceof AppViewControllerActivity) {
			((AppViewControllerActivity) context).showPopup(anchor,
					myListView, true);
		} else {
			((Settings) context).showPopup(anchor, myListView, true);
		}

	}

	/**
	 * Shows the Action Sheet.
	 */
    public void showActionSheet (final Activity context)
	{
		// The dialog starts non-cancelable; back-press cancelling is enabled only when a Cancel
		// button is added.
		dialog = new Dialog(context);
		dialog.setCancelable(false);
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setGravity(Gravity.CENTER);

		int padding = AppResource.getInstance().getScaledDimension(10);
		int paddingBtm = AppResource.getInstance().getScaledDimension(5);

		// Android requires requestFeature to come before the setContentView call at the end, or it
		// throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		buttonLayout.setPadding(padding, padding, padding, paddingBtm);
		buttonLayout.setOrientation(LinearLayout.VERTICAL);

		// Button ids run 0, 1, 2 and so on in settings order, so a clicked view's id indexes
		// straight into getSettings.
		int id = 0;
		Button button;
		for (Setting blockSetting : block.getSettings()) {
			button = new Button(context);

			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The check rejects the default id -1 and any id past the current settings
					// list; e.g. with 2 settings, ids 0 and 1 run their setting and close, and
					// anything else leaves the dialog open.
					if (view.getId() != -1
							&& view.getId() < ActionSheetController.this.block
									.getSettings().size()) {
						ActionSheetController.this.block
								.getSettings()
								.get(view.getId())
								.handleEvent(
										context,
										"tap",
										view);
						Log.i("REMOVE BEFORE COMMITT ACTION SHEET",
								"id :" + ActionSheetController.this.block.getBlockID());
						ActionSheetController.this.dialog.cancel();
					}
				}
			});

			button.setTextAppearance(context,
					android.R.style.Theme_Dialog);
			button.setTextSize(Util.getScaledFontSize(18));

			button.setText(((ActionSheetSetting) blockSetting).getCaption());
			button.setId(id++);

			buttonLayout.addView(button, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
		}

		// Add a new cancel button
		if (block.hasCancelButton()) {
			// Cancel gets no id and its own listener, which only closes the dialog.
			dialog.setCancelable(true);
			button = new Button(context);

			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					ActionSheetController.this.dialog.cancel();
				}

			});

			button.setTextAppearance(context, android.R.style.Theme_Dialog);
			button.setTextSize(Util.getScaledFontSize(18));

			button.setText("Cancel");

			buttonLayout.addView(button, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}

		// The width comes from the shared maximum button width; the height wraps the buttons.
		dialog.setContentView(buttonLayout, new ViewGroup.LayoutParams(
				BlockViewController.getMaxButtonWidth(), LayoutParams.WRAP_CONTENT));

		Util.showDialog(context, DIALOG_ACTION_SHEET, dialog);
	}
	
	/*
	 * Scales the list items so they fit correctly on GTV devices
	 */
	protected class ArrayGTVAdapter extends ArrayAdapter<String> {
		public ArrayGTVAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position,
				View convertView, ViewGroup parent) {
			// Rows are recycled through convertView, so the tag marks a TextView that is already
			// rescaled and stops it being scaled twice. Each pixel size is divided by the display
			// density, passed through getScaledFontSize and set back; e.g. at density 2 a 36 px
			// text size becomes 18 before scaling.
			TextView r = (TextView) super.getView(position, convertView, parent);
			
			if(r.getTag()==null)
			{
				float scale = AppResource.getInstance().getResources()
						.getDisplayMetrics().density;

				int newTextSize = Util.getScaledFontSize((int) (r.getTextSize() / scale));
				int newHeight = Util.getScaledFontSize((int) (r.getHeight() / scale));
				int newTextPaddingWidth = Util.getScaledFontSize((int)(r.getPaddingLeft() /scale));
	
				r.setTextSize(newTextSize);
				// Adjust height
				r.setHeight(newHeight);
				// Adjust padding
				r.setPadding(newTextPaddingWidth, 0, 0, 0);
				
				r.setTag(true);
			}

			return r;
		
		}
		

	}

}
