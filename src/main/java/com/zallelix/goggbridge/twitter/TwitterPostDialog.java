/*
 * Shows a dialog for writing a status, with a title that shows the characters left out of 140. It
 * reports the outcome only through the listener: Post passes the text, while the cancel button,
 * Back and an outside tap all call didCancel.
 */
package com.zallelix.goggbridge.twitter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zallelix.goggbridge.R;

/**
 * Compose dialog for a Twitter status (layout twitter_post); the title counts the characters left.
 */
public class TwitterPostDialog extends Dialog {
	/**
	 * This limit is used both for the title countdown and for cutting seeded text.
	 */
	private static final int MAX_COUNT = 140;
	private final TwitterPostDialogListener mListener;
	private final boolean mHasImage;
	private final EditText mEditText;

	public TwitterPostDialog(Context context, TwitterPostDialogListener listener, boolean hasImage) {
		super(context);
		mListener = listener;
		mHasImage = hasImage;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_post);
		mEditText = (EditText) findViewById(R.id.twitter_edittext);
		findViewById(R.id.twitter_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mListener.didCancel();
			}
		});
		findViewById(R.id.twitter_post).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The text is passed as typed; it is neither trimmed nor checked against the
				// limit.
				mListener.didFinishWithText(mEditText.getText().toString());
			}
		});
		mEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// The count is refreshed after each edit, including the programmatic setText in
				// setTwitterTitleText.
				setTitleCount(s.length());
			}
		});
		// Back or outside-tap cancel takes the same path as the cancel button.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mListener.didCancel();
			}
		});
		// This sets the title before any text is entered, showing 140 characters left.
		setTitleCount(0);
	}

	public void showKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Seeds the edit box with the pending status, cut to 140 characters.
	 */
	public void setTwitterTitleText(String text) {
		if (!TextUtils.isEmpty(text)) {
			// Null or empty text leaves the box unchanged. Text of 150 characters keeps the first
			// 140, and the resulting setText updates the title to 0 left.
			mEditText.setText(text.length() > MAX_COUNT ? text.substring(0, MAX_COUNT) : text);
		}
	}

	private void setTitleCount(int textSize) {
		// Example: with an image and 139 characters typed, the title reads "Twitter Status with
		// image: (1 character left)"; the plural "s" is dropped only when exactly one character
		// remains.
		int remaining = MAX_COUNT - textSize;
		((TextView) findViewById(R.id.twitter_title)).setText(String.format("Twitter Status%s: (%d character%s left)",
				mHasImage ? " with image" : "", remaining, remaining == 1 ? "" : "s"));
	}
}
