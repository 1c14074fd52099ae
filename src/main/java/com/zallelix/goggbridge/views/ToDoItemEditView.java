/*
 * Builds a vertical black panel holding two single-line text fields, hinted "Item" and "Category",
 * for entering a to-do name and its tag. The getters and setters read and write the fields' text,
 * and the raw fields are exposed for callers that need them directly.
 */
package com.zallelix.goggbridge.views;

import android.content.Context;
import android.graphics.Color;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zallelix.goggbridge.controllers.blocks.BlockViewController;

public class ToDoItemEditView extends LinearLayout {

	private EditText nameField;
	private EditText tagField;

	public ToDoItemEditView(Context context) {
		super(context);

		// Fills the parent's width and wraps its height.
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		setOrientation(LinearLayout.VERTICAL);
		// Padding is given in raw pixels.
		setPadding(5, 5, 5, 5);
		setBackgroundColor(Color.BLACK);

		nameField = getEditText(context, "Item");
		addView(nameField);

		tagField = getEditText(context, "Category");
		addView(tagField);
	}

	public String getItemName() {
		return nameField.getText().toString();
	}

	public void setItemName(String name) {
		nameField.setText(name);
	}

	public String getItemTag() {
		return tagField.getText().toString();
	}

	public void setItemTag(String tag) {
		tagField.setText(tag);
	}
	
	public EditText getItemNameEditText() {
		return nameField;
	}
	
	public EditText getItemTagEditText() {
		return tagField;
	}
	
	public void showKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput toggles, so a call while the keyboard is already showing can hide it.
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
		InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Each field is single-line, shows a Done action and is capped at the controller's default
	 * text-box height.
	 */
	private EditText getEditText(Context context, String hintText) {
		EditText editText = new EditText(context);
		editText.setHint(hintText);
		editText.setSingleLine();
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editText.setMaxHeight(BlockViewController
				.getDefaultTextBoxTextHeight());

		return editText;
	}

}
