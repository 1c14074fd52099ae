/*
 * Declares no accessors of its own and relies entirely on Setting.
 */
package com.zallelix.goggbridge.models.other.settings;

import java.util.HashMap;

public class TimelineSetting extends Setting {

	public TimelineSetting(HashMap<String, String> attributesMap) {
		super(attributesMap);
	}
}
