/*
 * Sends a request to the URL expanded from the "url" key, started with a null argument, and
 * returns true at once whether or not a URL was set.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zallelix.goggbridge.util.URLRequest;

public class GetUrlScript extends Script
{
	@Override
	public String getType()
	{
		return "url_get";
	}

	@Override
	public boolean exec(Activity context, View view)
	{
		return exec((Context) context, view);
	}

	@Override
	public boolean exec(Context context, View view)
	{
		final String url = getUrl();
		if (url != null)
		{
			URLRequest request = new URLRequest(url);
			request.start(null);
		}
		return true;
	}

	private String getUrl()
	{
		return expandKey("url");
	}
}
