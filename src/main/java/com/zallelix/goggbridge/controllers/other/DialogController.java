/*
 * Builds a modal dialog from a dialog block: an optional title, an optional centred prompt, and a
 * row of equal-width buttons, one per setting. Each button's id is its setting's index, so a click
 * runs that setting's handleEvent with "tap" and then cancels the dialog. The click path casts the
 * context to AppViewControllerActivity, so button clicks need the context to be of that type.
 */
package com.zallelix.goggbridge.controllers.other;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.models.blocks.DialogBlock;
import com.zallelix.goggbridge.models.other.settings.DialogSetting;
import com.zallelix.goggbridge.models.other.settings.Setting;
import com.zallelix.goggbridge.util.Util;

public class DialogController {
	/**
	 * Held so the click listeners can cancel the dialog; replaced on each showDialog call.
	 */
	private Dialog dialog;
	private static final int DIALOG_ACTION_SHEET = 300;

	private DialogBlock block;

	public DialogController(DialogBlock block) {
		this.block = block;
	}

	/**
	 * Shows the dialog.
	 */
    public void showDialog (final Activity context)
	{
		dialog = new Dialog(context);
		
		dialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		// The dialog stays cancelable by default and is made non-cancelable only when the block
		// forbids cancelling.
		if(!block.userCanCancel())
			dialog.setCancelable(false);
		
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setGravity(Gravity.CENTER);

		int padding = AppResource.getInstance().getScaledDimension(10);
		int paddingBtm = AppResource.getInstance().getScaledDimension(5);

		LinearLayout topLayout = new LinearLayout(context);
		topLayout.setOrientation(LinearLayout.VERTICAL);
		topLayout.setGravity(Gravity.CENTER);
		topLayout.setPadding(padding, padding, padding, paddingBtm);
		
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		// NB
		// What if the prompt is empty but a title has been added?
		// Thus, need to check for the existence of a title first.
		if(!TextUtils.isEmpty(block.getTitle())) {
			dialog.setTitle(block.getTitle());
		}
		else
		{
			// Without a title the title bar is removed; Android requires this request before the
			// setContentView call below.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		
		if(!TextUtils.isEmpty(block.getPrompt())) {
			TextView tv = new TextView(context);
			tv.setGravity(Gravity.CENTER);
			tv.setTextAppearance(context,R.style.Theme_ActionSheetTextAppearance);
			
			tv.setText(block.getPrompt());
			// 10 px of bottom padding separates the prompt from the buttons.
			tv.setPadding(0, 0, 0, 10);
			
			topLayout.addView(tv);
		}

		// The button row is added after the prompt, so it sits below it.
		topLayout.addView(buttonLayout);
		
		// Ids start at 0 and follow settings order, matching the index check in the click
		// listener; e.g. the second setting's button has id 1.
		int idCount = 0;
		Button button;
		for (Setting blockSetting : block.getSettings()) {
			button = new Button(context);

			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (view.getId() != -1
							&& view.getId() < DialogController.this.block
									.getSettings().size()) {
						DialogController.this.block
								.getSettings()
								.get(view.getId())
								.handleEvent(
										(AppViewControllerActivity) context,
										"tap",
										view);
			
						dialog.cancel();
					}
				}
			});

			button.setTextAppearance(context,
					R.style.Theme_DialogButtons);

			button.setText(((DialogSetting) blockSetting).getCaption());
			button.setId(idCount++);

			// A width of 0 with weight 1 splits the row's width equally among all the buttons.
			buttonLayout.addView(button, new LinearLayout.LayoutParams(0,
					LayoutParams.WRAP_CONTENT, 1));
		}

		dialog.setContentView(topLayout);

		// The same dialog id, 300, is used as the action sheet's.
		Util.showDialog(context, DIALOG_ACTION_SHEET, dialog);
	}
}
