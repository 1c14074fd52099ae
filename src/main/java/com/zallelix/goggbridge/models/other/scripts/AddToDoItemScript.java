package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.zallelix.goggbridge.models.other.ToDoItem;
import com.zallelix.goggbridge.util.Util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddToDoItemScript extends Script {

	@Override
	public String getType() {
		return "todo_add";
	}

	@Override
	public boolean exec(Activity activity, View target) {
		for (String itemName : getItemNamesWithText(getText(), getPattern())) { // literal match or regex capture
			itemName = itemName.trim();
			// Names that are blank after trimming are skipped.
			if (itemName.length() > 0) {
				ToDoItem item = new ToDoItem();
				item.setName(itemName);
				item.setTag(getTag());
				item.save();
			}
		}
		return true;
	}
	
	private String getText() {
		return Util.blankIfNull(expandKey("text"));
	}
	
	private String getTag() {
		return Util.blankIfNull(expandKey("tag"));
	}
	
	private String getPattern() {
		return Util.blankIfNull(expandKey("pattern"));
	}
    private ArrayList<String> getItemNamesWithText(String text, String pattern) {
        ArrayList<String> itemNames = new ArrayList<String>();
        if (TextUtils.isEmpty(pattern)) { // we're doing a textual match
            itemNames.add(text);
        } else {
            // The pattern must contain at least one capturing group, since group 1 is read for
            // each match. Pattern "- (\w+)" on "- milk - eggs" yields "milk" and "eggs".
            Pattern regex = Pattern.compile(pattern);
            Matcher matcher = regex.matcher(text);
            while (matcher.find()) {
                itemNames.add(matcher.group(1));
            }
        }
        return itemNames;
    }
}
