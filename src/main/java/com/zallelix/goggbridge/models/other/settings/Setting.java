/*
 * Holds one setting's attributes as a string map and reads typed values from it; most getters pass
 * the raw value through Template.expand via expandKey before interpreting it. Every attribute
 * value can also be scanned with regex patterns to collect the data source paths it references.
 * The first non-dependent path becomes the badge's data source whenever a badge value expression
 * is set. The map is kept by reference, so putAttribute changes are seen by anyone else holding
 * it.
 */
package com.zallelix.goggbridge.models.other.settings;

import android.text.TextUtils;

import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.EventHandler;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.util.Constants;
import com.zallelix.goggbridge.util.Template;
import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Setting extends EventHandler {
	/**
	 * Shared with subclasses, which read it mostly through expandKey.
	 */
	protected HashMap<String, String> attributesMap;

	public Setting(HashMap<String, String> attributesMap) {
		this.attributesMap = attributesMap;
	}
	
	public String getAttribute(String attrName) {
		// Returns the raw, unexpanded value, and a missing key goes through Util.blankIfNull
		// instead of coming back as null.
		return Util.blankIfNull(attributesMap.get(attrName));
	}
	
	public void putAttribute(String attrName, String attrValue) {
		attributesMap.put(attrName, attrValue);
	}
	
	public String getTrackingType() {
		return "s";
	}
	
	public String getTrackingID() {
		return getSettingID();
	}
	
	public String getSettingID() {
		return attributesMap.get("id");
	}
	
	public int getInstance() {
		// Throws NumberFormatException when instance is missing or not an integer;
		// StaticLayoutSetting overrides this with a lenient parse.
		return Integer.parseInt(attributesMap.get("instance"));
	}
	
	protected String expandKey(String key) {
		return Template.expand(attributesMap.get(key));
	}
	
	public Set<String> getDataSourcePaths() {
	    Set<String> paths = new HashSet<String>();
	    for (String value : attributesMap.values()) {
	        Pattern pattern = Pattern.compile(Constants.DATASOURCE_TEMPLATE_PATTERN);
	        Matcher myMatcher = pattern.matcher(value);
	        
	        while (myMatcher.find()) {
	            // groupCount is fixed by the pattern, so either every match adds its first group
	            // or none do; the set drops paths repeated across attributes.
	            if (myMatcher.groupCount() == 1) {
	                paths.add(myMatcher.group(1));
	            }
	        }
	    }	     
	    return paths;
	}
	
	public Set<String> getNonDependentDataSourcePaths() {
	    Set<String> paths = new HashSet<String>();
	    for (String value : attributesMap.values()) {
	        Pattern pattern = Pattern.compile(Constants.NONDEPENDENT_DATASOURCE_TEMPLATE_PATTERN);
	        Matcher myMatcher = pattern.matcher(value);
	        
	        while (myMatcher.find()) {
	            if (myMatcher.groupCount() == 1) {
	                paths.add(myMatcher.group(1));
	            }
	        }
	    }
	    return paths;
	}

	public String getDescription() {
		String desc = getClass().getSimpleName();
		// HashMap order is unspecified, so the attributes may appear in any order.
		for (String key : attributesMap.keySet())
			desc += " " + key + "=\"" + attributesMap.get(key) + "\"";
		
		return desc + super.getDescription();
	}

	public DataSourcePath getBadgeDataSourcePath() {
		DataSourcePath path = null;
		String expr = getBadgeFormatExpression();
		if (!TextUtils.isEmpty(expr)) {
			Set<String> dsps = getNonDependentDataSourcePaths();
			if (dsps.size() != 0) {
				// With several paths the HashSet order decides, so which one is used is not fixed.
				path = new DataSourcePath(dsps.iterator().next());
			}
		}
		
		return path;
	}

	public String getBadgeFormatExpression() {
		return getAttribute("badgeValue");
	}

	public String getBadgeBackgroundImage() {
		return expandKey("badgeBackgroundImage");
	}
	
	public int getBadgePositionTop() {
		String pos = expandKey("badgePositionTop");
		// -1 marks an empty expanded value, so callers can tell it apart from an explicit "0".
		return TextUtils.isEmpty(pos) ? -1 : Util.zeroIfNotValid(pos);
	}

	public int getBadgePositionLeft() {
		String pos = expandKey("badgePositionLeft");
		return TextUtils.isEmpty(pos) ? -1 : Util.zeroIfNotValid(pos);
	}

	public int getBadgePositionBottom() {
		String pos = expandKey("badgePositionBottom");
		return TextUtils.isEmpty(pos) ? -1 : Util.zeroIfNotValid(pos);
	}

	public int getBadgePositionRight() {
		String pos = expandKey("badgePositionRight");
		return TextUtils.isEmpty(pos) ? -1 : Util.zeroIfNotValid(pos);
	}
	
	public FontSpec getBadgeFontSpec() {
		return new FontSpec(expandKey("badgeFontSpec"));
	}
}
