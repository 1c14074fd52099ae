/*
 * Dialog preference whose negative button label is emptied at construction, so the dialog shows
 * only its positive button.
 */
package com.zallelix.goggbridge.views;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class ESDialogPreference extends DialogPreference {

    public ESDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setNegativeButtonText("");
    }
	
}
