/*
 * Moves a feed's current query results to the first row whose field equals a search value. It
 * records the outcome as "true" or "false" in the dictionary entry named by the "key" attribute.
 * The feed, field and value are expanded from the script's attributes, and the script reports
 * success in every case.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.datasource.DataObject;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.util.Util;

public class GoToMatchingScript extends Script
{
	@Override
	public String getType()
	{
		return "db_goto_matching";
	}

	@Override
	public boolean exec(Activity context, View view)
    {
		return exec((Context) context, view);
    }

	@Override
	public boolean exec(Context context, View view)
	{
		String column = getColumn();
		String value = getFilterValue();
		String foundKey = getMatchingRecordFoundVarKey();
		if (value != null)
		{
			QueryMgr qm = AppResource.getQueryMgrWithDataSourcePath(getFeed());
			if (qm != null)
			{
				QueryResults qr = qm.getCurrentQueryResults();
				if (qr != null)
				{
					// Move the cursor to the first row whose column matches the search value
					for (int i = 0, l = qr.getCount() ; i < l ; i++)
					{
						DataObject it = qr.getRowAtIndex(i);
						String fieldValue = it.getObjectForKey(column);
						// The comparison uses String.equals, so it is exact and case-sensitive,
						// and rows with no value in the column never match. For example, a search
						// for "5" does not match "05".
						if (fieldValue != null &&
						    fieldValue.equals(value))
						{
							qr.setCursorIndex(i);
							if (!TextUtils.isEmpty(foundKey))
								DictMgr.getInstance().setDictValue(foundKey, "true");
							return true;
						}
					}
				}
			}
		}
		// Reached on a null search value, no manager, no results or no matching row. The key is
		// set to "false" only when a key name is given.
		if (!TextUtils.isEmpty(foundKey))
			DictMgr.getInstance().setDictValue(foundKey, "false");
		return true;
	}

	private DataSourcePath getFeed()
	{
		return new DataSourcePath(Util.blankIfNull(expandKey("feed")));
	}

	private String getColumn()
	{
		String col = expandKey("field");
		return TextUtils.isEmpty(col) ? null : new DataSourcePath(col).getColumn();
	}

	private String getFilterValue()
	{
		return expandKey("search_value");
	}

	private String getMatchingRecordFoundVarKey()
	{
		return expandKey("key");
	}
}
