/*
 * Selects a navigation tab from the 1-based tab attribute, recording the 0-based index in the
 * dictionary under "_tabsSelectedIndex" and in AppResource.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.util.Util;

public class SelectTabScript extends Script {

	@Override
	public String getType() {
		return "tab_select";
	}

	@Override
	public boolean exec(Activity context, View caller) {
		// Converts the 1-based tab to a 0-based index: "3" gives 2, while "0" gives -1 and is
		// ignored; blank or non-numeric text makes parseInt throw.
		int index = Integer.parseInt(getTab())-1;
		if (index >= 0) {
			DictMgr.getInstance().setDictValue("_tabsSelectedIndex", String.valueOf(index));
			AppResource.getInstance().setCurrentSelectedNav(index);
		}
		return true;
	}

	private String getTab() {
        return Util.blankIfNull(this.expandKey("tab")).trim();
	}
}
