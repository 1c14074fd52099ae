/*
 * Holds one configured reporting variable: a name, a template expression, an optional event it is
 * limited to, and whether it is dynamic. Missing attributes become blank strings, and getValue
 * either re-expands the expression on every call or caches the first expansion.
 */
package com.zallelix.goggbridge.reporting;

import com.zallelix.goggbridge.util.Template;
import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;

public class ReportingVar 
{
	private static final String NAME = "name";
	private static final String EXPR = "expression";
	private static final String EVENT = "event";
	private static final String DYNAMIC = "dynamic";

	private String mName;
	private String mExpr;
	private String mValue;
	private String mEvent;
	private boolean mIsDynamic;

	public ReportingVar(HashMap<String, String> attrs)
	{
		mName = Util.blankIfNull(attrs.get(NAME));
		mExpr = Util.blankIfNull(attrs.get(EXPR));
		mEvent = Util.blankIfNull(attrs.get(EVENT));
		mIsDynamic = Util.getBool(attrs.get(DYNAMIC));
	}

	public String getValue()
	{
		if(mIsDynamic)
		{
			return Template.expand(mExpr);
		}
		else // not dynamic, only expand once and store
		{
			// Caching tests for null, so if Template.expand returns null the expansion is simply
			// repeated on the next call.
			if(mValue == null)
			{
				mValue = Template.expand(mExpr);
			}
			return mValue;
		}
	}
	
	public String getName() 
	{
		return mName;
	}

	public String getEvent()
    {
	    return mEvent;
    }
	
	
}
