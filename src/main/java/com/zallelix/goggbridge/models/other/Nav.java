/*
 * Holds a navigation bar's fill colour, section count and ordered Settings, and maps each view id
 * reached by a setting's switch event to that setting's instance number so getNavOrderByViewId can
 * find a view's position.
 */
package com.zallelix.goggbridge.models.other;

import com.zallelix.goggbridge.models.other.scripts.Script;
import com.zallelix.goggbridge.models.other.scripts.SwitchViewScript;
import com.zallelix.goggbridge.models.other.settings.Setting;
import com.zallelix.goggbridge.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Nav {
	protected int fillColor;
	protected int sections;
	protected ArrayList<Setting> settings;
	protected HashMap<String, Integer> mViewIdToOrderMap;

	public Nav(HashMap<String, String> attributes) {
		this.fillColor = 0;
		this.sections = 0;
		this.settings = new ArrayList<Setting>();
		this.mViewIdToOrderMap = new HashMap<String, Integer>();

		this.setAttributes(attributes);
	}
	
	/**
	 * Attribute names are matched ignoring case; any other attribute is ignored, and a missing one
	 * leaves the zero set by the constructor.
	 */
	private void setAttributes(HashMap<String, String> attributes) {
		Iterator<String> iterator = attributes.keySet().iterator();
		while(iterator.hasNext()) {
			String attrName = iterator.next();
			String attrValue = attributes.get(attrName);
			if(0 == "fillColor".compareToIgnoreCase(attrName)) {
				this.setFillColor(attrValue);
			} else if(0 == "sections".compareToIgnoreCase(attrName)) {
				this.setSections(attrValue);
			}
		}
	}
	
	public ArrayList<Setting> getSettings() {
		return settings;
	}
	
	/**
	 * Returns -1 for a view id that no added setting switches to.
	 */
	public int getNavOrderByViewId(String viewId) {
        Integer order = mViewIdToOrderMap.get(viewId);
        if (order == null) {
            order = -1;
        }

		return order;
	}	
	
	/**
	 * Only the first SwitchViewScript in the setting's "switch" list counts; its view id maps to
	 * the setting's instance attribute, which must parse as an int or Integer.parseInt throws. A
	 * later setting switching to the same view overwrites the entry. The setting is appended
	 * either way.
	 */
	public void addSetting(Setting setting) {
		ArrayList<?> switchEvent = setting.getEventMap().get("switch");
		if(switchEvent != null) {
			Iterator<?> iterator = switchEvent.iterator();
			while(iterator.hasNext()) {
				Script script = (Script)iterator.next();
				if(script.getClass().equals(SwitchViewScript.class)) {
					mViewIdToOrderMap.put(script.getAttribute("view"), Integer.parseInt((setting.getAttribute("instance"))));
					break;
				}
			}
		}
		this.settings.add(setting);
	}
	
	public int getSections() {
		return sections;
	}
	public void setSections(int sections) {
		this.sections = sections;
	}

	public void setSections(String sections) {
		this.sections = Util.zeroIfNotValid(sections);
	}
	public int getFillColor() {
		return fillColor;
	}
	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}
	public void setFillColor(String fillColor) {
		this.fillColor = Util.parseColor(fillColor);
	}
	public String getDescription() {
		String description = "\nNAV fillColor=\"" + Util.intToHtmlHex(fillColor) +
			"\"" + " sections=\"" + this.sections + "\"";
		for (Setting theSetting : settings) {
			description += "\n" + " " + theSetting.getDescription();
		}
		return description;
	}
	
}
