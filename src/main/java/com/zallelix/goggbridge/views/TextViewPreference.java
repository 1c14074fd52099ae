/*
 * An edit-text preference that keeps its inherited value handling but replaces click handling with
 * an empty override.
 */
package com.zallelix.goggbridge.views;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class TextViewPreference extends EditTextPreference {

	public TextViewPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Override the Dialog Click so nothing happens
	@Override
	protected void onClick() {

	}

}
