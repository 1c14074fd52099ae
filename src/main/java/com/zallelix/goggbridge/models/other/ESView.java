/*
 * Wraps the attribute map of an EvoScript <view> element and answers questions about the view from
 * it, along with its segments keyed by anchor and its <setting> children. Most style and behaviour
 * attributes go through expandKey, which runs Template.expand and turns null into an empty string,
 * while name, id, type, landscape, fillColor and showNav are read raw. App registers views by the
 * ID and name given here and uses isWidget to fill its widget slots.
 */
package com.zallelix.goggbridge.models.other;

import android.text.TextUtils;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.models.other.settings.Setting;
import com.zallelix.goggbridge.util.Template;
import com.zallelix.goggbridge.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ESView extends EventHandler {

	private static final String REPORTING_NAME = "reportingName";
	/**
	 * Held by reference, not copied, so putAttribute and outside changes to the map show through
	 * every getter.
	 */
	protected HashMap<String, String> attributesMap;
	protected HashMap<String, Segment> segmentsByAnchor;

    /* 
     * Each <view> element may have 0 or more <setting> elements defined within.
     */
    protected ArrayList<Setting> settings;
	
	/**
	 * An EvoScript view is always instantiated from an EvoScript <view> element,
	 * which is represented by a hashmap of attribute values.
	 * @param attributesMap
	 */
	public ESView(HashMap<String, String> attributesMap) {
		// No null check is made, so a null map fails only later, when a getter reads it.
		this.attributesMap = attributesMap;
		this.segmentsByAnchor = new HashMap<String, Segment>();
        this.settings = new ArrayList<Setting>();
	}
	
	public String getAttribute(String attrName) {
		// NOTE: No null check
		return this.attributesMap.get(attrName);
	}
	
	public void putAttribute(String attrName, String attrValue) {
		this.attributesMap.put(attrName, attrValue);
	}

    @Override
    public String getTrackingType() {
        return "v";
    }

    @Override
    public String getTrackingID() {
        return getViewID();
    }

    public String getName() {
		return this.attributesMap.get("name");
	}

	public String getViewID() {
		return this.attributesMap.get("id");
	}
	
	public boolean isLandscape() {
		return Util.getBool(this.attributesMap.get("landscape"));
	}
	
	public String getBackgroundImage() {
		return expandKey("backgroundImage");
	}
	
	public String getBackgroundImageCrop() {
		return expandKey("backgroundImageCrop");
	}
	
	public String getBackgroundImageGravity() {
		return expandKey("backgroundImageGravity");
	}
	
	public int getFillColor() {
		return Util.parseColor(this.attributesMap.get("fillColor"));
	}
	
	/**
	 * Falls back to the raw view name when reportingName is missing or empty; otherwise the
	 * template is expanded, and an expansion yielding null gives an empty string rather than the
	 * name.
	 */
	public String getReportingName() {
		String reportingName = attributesMap.get(REPORTING_NAME);
		if (TextUtils.isEmpty(reportingName)) {
			reportingName = getName();
		} else {
			reportingName = Util.blankIfNull(Template.expand(reportingName));
		}
		return reportingName;
	}
	
	protected String expandKey(String key) {
		return Util.blankIfNull(Template.expand(this.attributesMap.get(key)));
	}
	
	public boolean isShowAppNav() {
		return Util.getBool(this.attributesMap.get("showNav"));
	}

	/**
	 * Segments put under the same anchor key replace one another.
	 */
	public Segment getSegmentByAnchor(String key)
	{
		return this.segmentsByAnchor.get(key);
	}
	public void putSegment(String key, Segment segment)
	{
		this.segmentsByAnchor.put(key, segment);
	}
	public boolean usesGpsUpdates()
	{
		return Util.getBool(expandKey("usesGpsUpdates"));
	}
	public boolean showStatusBar()
	{
	    // Starts from the app-wide setting, and defaults to shown when no App is loaded.
	    boolean appShowStatusBar = true;
	    App app = AppResource.getInstance().getApp();
	    if (app != null) {
	      appShowStatusBar = ! app.isHideStatusBar();
        }
	    // If blank & appHideStatusBar is false, leave it be.
        // If blank & appHideStatusBar is true, hide it.
        // If = "none" then hide it
        // Otherwise, show it.
		String style = Util.blankIfNull(expandKey("statusBar"));
        if (style.equals("none")) {
            return false;
        } else if (TextUtils.isEmpty(style)) {
            return appShowStatusBar;
        } else {
            return true;
        }
	}

	/**
	 * Only an exact, case-sensitive type of widget counts; App.putView relies on this to fill its
	 * widget slots.
	 */
	public boolean isWidget() {
		String type = attributesMap.get("type");
		if (type != null) {
		    return type.equals("widget");
		}
		return false;
	}
	
	public boolean isSearchEnabled() {
		return Util.getBool(expandKey("enableSearch"));
	}

    public boolean userCanCancel() {
        return Util.getBool(expandKey("userCanCancel"));
    }

    public boolean trackLayer() {
        return Util.getBool(expandKey("reportable"));
    }

    public boolean hasMenuExtraItems() {
        String menuIconAttribute = "androidMenuExtraItems";
        // True only when the expanded value, passed through zeroIfNotValid, is above zero.
        return (Util.zeroIfNotValid(expandKey(menuIconAttribute)) > 0);
    }

    public ArrayList<Setting> getSettings() {
        return settings;
    }

    public void addSetting(Setting setting) {
        // Offset the instance by 10 and map the Android menu attributes onto caption and icon
        setting.putAttribute("instance", String.valueOf((Util.zeroIfNotValid(setting.getAttribute("instance")) + 10)));
        setting.putAttribute("caption", setting.getAttribute("androidMenuCaption"));
        setting.putAttribute("sectionIcon", setting.getAttribute("androidMenuIcon"));
        this.settings.add(setting);
    }

    /**
     * Attributes and segments are listed in HashMap order, which need not match their order in the
     * source element.
     */
    @Override
    public String getDescription() {
		String desc = getClass().getSimpleName();
		Iterator<String> iterator = attributesMap.keySet().iterator();
		while (iterator.hasNext()) 
		{
			String key = iterator.next();
			desc += " " + key + "=\"" + attributesMap.get(key) + "\"";
		}
		desc += super.getDescription();
		iterator = this.segmentsByAnchor.keySet().iterator();
		while (iterator.hasNext()) 
		{
			String key = iterator.next();
			desc += "\n  " + segmentsByAnchor.get(key).getDescription();
		}
		return desc;
	}
}
