/*
 * Script of type "url_open": it expands its "url" key and opens the result with a VIEW intent.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zallelix.goggbridge.util.Util;

/**
 * Opens the URL of the "url" key in the browser.
 */
public class OpenUrlScript extends Script {

	@Override
	public String getType() {
		return "url_open";
	}

	@Override
	public boolean exec(Activity activity, View target) {
		// startActivity throws when no app handles the URI; otherwise exec returns true.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getUrl())));
		return true;
	}

	private String getUrl() {
		// The expanded value goes through blankIfNull before it reaches Uri.parse.
		return Util.blankIfNull(expandKey("url"));
	}
}
