/*
 * Publishes a Facebook story with a prompt, using link, image and description values expanded from
 * the script's keys. Each missing value becomes an empty string, and exec returns false only when
 * no manager is available.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import com.zallelix.goggbridge.managers.FacebookMgr;
import com.zallelix.goggbridge.util.TemplateFormatter;
import com.zallelix.goggbridge.util.Util;

public class FacebookPostScript extends Script
{
	@Override
	public String getType()
	{
		return "facebook_post";
	}

	@Override
	public boolean exec(Activity context, View view)
	{
		FacebookMgr mgr = FacebookMgr.getInstance(context);
		boolean didIt = false;
		if (mgr != null)
		{
			didIt = true;

			mgr.publishStoryWithPrompt(context, getPrompt(), getLinkText(), getLinkUrl(), getImageUrl(), getImageLinkUrl(), getFBDescription(), isSilent(), getReportingValue());
		}
		return didIt;
	}

	private String getPrompt()
	{
		// Only the prompt is URI-encoded. The other text values are passed on as they are.
		return Uri.encode(Util.blankIfNull(expandKey("prompt")));
	}

	private String getLinkText()
	{
		return Util.blankIfNull(expandKey("linkText"));
	}

	private String getLinkUrl()
	{
		return Util.blankIfNull(expandKey("linkUrl"));
	}

	private String getImageUrl()
	{
		return Util.blankIfNull(expandKey("imageUrl"));
	}

	private String getImageLinkUrl()
	{
		return Util.blankIfNull(expandKey("imageLinkUrl"));
	}

	private String getFBDescription()
	{
		String s = TemplateFormatter.stripHtml(Util.blankIfNull(expandKey("description")));
		// HTML is stripped before the text is capped at 10000 characters, so a 12000-character
		// result is cut to its first 10000.
		if (s.length() > 10000)
			s = s.substring(0, 10000);
		return s;
	}

	private boolean isSilent()
	{
		return Util.getBool(expandKey("silent"));
	}
}
