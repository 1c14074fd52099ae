/*
 * Parses a font description of the form name, size, style, hex colour, for example "Arial 12 Bold
 * Italic #FF0000", into an Android Typeface, point size, style bit flags and an int colour. Input
 * that is null or does not match keeps the defaults: Typeface.DEFAULT, no name, size 18, normal
 * style and opaque white.
 */
package com.zallelix.goggbridge.models.other;

import android.graphics.Typeface;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FontSpec
{
    /**
     * The style alternation tries "Bold Italic" before "Bold", so both words land in one group;
     * any other single word is accepted and later gives normal style.
     */
    public static final String FONT_SPEC_PATTERN = "^([A-Za-z][A-Za-z ]+) (\\d+) (Bold Italic|Bold|Italic|[A-Za-z]+) (#[0-9a-fA-F]{6})$";
    public static final int BOLD = 1;
    public static final int ITALIC = 2;
    public static final int NORMAL = 0;
    public static final int DEFAULT_TEXT_SIZE = 18;
    /**
     * Keys are matched exactly and case-sensitively; the map is public and mutable, so entries
     * added elsewhere are honored by the constructor.
     */
    public static final HashMap<String, Typeface> FONT_TYPEFACE = new HashMap();
    private Typeface typeface = Typeface.DEFAULT;
    private String fontName = null;
    private int pointSize = DEFAULT_TEXT_SIZE;
    private int style = NORMAL;
    private int color = 0xffffffff;
    static
    {
        FONT_TYPEFACE.put("Arial", Typeface.SANS_SERIF);
        FONT_TYPEFACE.put("Georgia", Typeface.SERIF);
        FONT_TYPEFACE.put("CourierNew", Typeface.MONOSPACE);
    }

    public Typeface getTypeface()
    {
        return typeface;
    }

    public String getFontName()
    {
        return fontName;
    }

    public void setFontName(String fontName)
    {
        this.fontName = fontName;
    }

    public int getPointSize()
    {
        return pointSize;
    }
    /**
     * Example: 20 becomes 18 and 18 becomes 16, since the cast truncates. The constructor assigns
     * pointSize directly and so skips this scaling.
     */
    public void setPointSize(int pointSize)
    {
    	// sizes set here are scaled down to 90%
        this.pointSize = (int)(pointSize * .9);
    }

    public int getStyle()
    {
        return style;
    }

    public void setStyle(int style)
    {
        this.style = style;
    }

    public int getColor()
    {
        return color;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    public FontSpec(String fontSpec)
    {
        if(fontSpec != null) {
        	Pattern pat = Pattern.compile(FontSpec.FONT_SPEC_PATTERN);
        	Matcher matcher = pat.matcher(fontSpec);
        	boolean found = matcher.find();
        	if(found && matcher.groupCount() == 4) {
        		this.fontName = matcher.group(1);
        		// A size too large for an int makes this throw NumberFormatException.
        		this.pointSize = (new Integer(matcher.group(2))).intValue();
        		String styleStr = matcher.group(3);
        		this.color = Util.parseColor(matcher.group(4));
        		
        		if(this.fontName != null && FontSpec.FONT_TYPEFACE.containsKey(this.fontName)) {
        			this.typeface = FontSpec.FONT_TYPEFACE.get(this.fontName);
        		}
        		if (this.typeface == null) {
        			this.typeface = Typeface.DEFAULT;
        		}
        		// Matching is by substring, so "Bold Italic" gives BOLD | ITALIC = 3.
        		if(styleStr != null) {
        			if(styleStr.toLowerCase().contains("bold")) {
        				this.style |= FontSpec.BOLD;
        			}
        			if(styleStr.toLowerCase().contains("italic")) {
        				this.style |= FontSpec.ITALIC;
        			}
        		}
        		// A size of 0 falls back to 18 before the GTV reduction, which at scale 1.5 turns
        		// 18 into 11.
        		if(this.pointSize == 0) {
        			this.pointSize = FontSpec.DEFAULT_TEXT_SIZE;
        		}
        		// smaller fonts on GTV devices at 1.5 scale
        		if (AppResource.getInstance().getApp().getDeviceClass() == App.DEVICE_CLASS.GTV &&
        				AppResource.getInstance().getScale() == (float)1.5) {
        			this.pointSize = (int)(this.pointSize * .66);
        		}
        	}
        }
    }
	
    public String description() {
    	return this.getClass().getSimpleName() + " name=\"" + this.fontName + "\"" + " style=\"" + this.style + "\" size=" + this.pointSize + " color=\"" + Util.intToHtmlHex(this.color) + "\"";
    }

}
