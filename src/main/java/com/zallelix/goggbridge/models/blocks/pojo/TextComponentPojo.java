/*
 * Holds text styling for a component whose fields store attribute keys, not values. Each setter
 * records a key. Each getter looks that key up in the supplied attributesMap, expands it with
 * Template.expand, and converts the result to a gravity, colour, FontSpec or integer with a
 * default. Setters must therefore be given keys present in the map before the getters return
 * anything meaningful.
 */
package com.zallelix.goggbridge.models.blocks.pojo;

import android.view.Gravity;

import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.util.Template;
import com.zallelix.goggbridge.util.Util;

import java.util.Map;

public class TextComponentPojo
{
    private String text;
    //enum Left, Center or Right
    private String horizontalAlignment;
    private String font;
    private String borderColor;
    private String borderWidth;
    private String backgroundColor;
    private String cornerRadius;
    private String numOfLines;
    private String horizonalInset;

    private Map<String, String> attributesMap;
    public TextComponentPojo(Map<String, String> attributesMap)
    {
        this.attributesMap = attributesMap;
    }

    protected String expandKey(String key)
    {
        return expandKey(key, null);
    }

    protected String expandKey(String key, String currentListItem)
    {
        // currentListItem lets the template expand against one list entry; the one-argument
        // overload passes null.
        return Template.expand(attributesMap.get(key), currentListItem);
    }

    public void setText(String strValue)
    {
        text = strValue;
    }

    public void setHorizontalAlignment(String strValue)
    {
        horizontalAlignment = strValue;
    }

    public void setFont(String strValue)
    {
        font = strValue;
    }

    public void setBorderColor(String strValue)
    {
        borderColor = strValue;
    }

    public void setBorderWidth(String strValue)
    {
        borderWidth = strValue;
    }

    public void setBackgroundColor(String strValue)
    {
        backgroundColor = strValue;
    }

    public void setCornerRadius(String strValue)
    {
        cornerRadius = strValue;
    }

    public void setNumOfLines(String strValue)
    {
        numOfLines = strValue;
    }

    public void setHorizonalInset(String strValue)
    {
        horizonalInset = strValue;
    }

    public String getText()
    {
        // text holds a key, so after setText("title") this returns the expanded value stored under
        // "title" in the map.
        return Util.blankIfNull(expandKey(text));
    }

    public String getText(String listItem)
    {
        return Util.blankIfNull(expandKey(text, listItem));
    }

    public int getHorizontalAlignment()
    {
        String horizAlignment = expandKey(horizontalAlignment);
        // A missing value or exactly "Center" centres the text, and "Left" aligns it left. Any
        // other string, including "Right" or "left", aligns right. Every case also sets bottom
        // gravity.
        if (horizAlignment == null || horizAlignment.equals("Center"))
        {
            return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
        else if (horizAlignment.equals("Left"))
        {
            return Gravity.BOTTOM | Gravity.LEFT;
        }
        else
        {
            return Gravity.BOTTOM | Gravity.RIGHT;
        }
    }

    public FontSpec getFontSpec()
    {
        String fontString = expandKey(font);
        // Returns null when the expanded font value is null, so callers must check before applying
        // it.
        return fontString != null ? new FontSpec(fontString) : null;
    }

    public int getBorderColor()
    {
        return Util.parseColor(expandKey(borderColor));
    }

    public int getBorderWidth()
    {
        int value = Util.zeroIfNotValid(expandKey(borderWidth));
        // A parsed zero is treated as unset, so border width defaults to 1, corner radius to 5,
        // line count to 1 and inset to 10; an explicit 0 cannot be chosen.
        return (value == 0) ? 1 : value;
    }

    public int getBackgroundColor()
    {
        return Util.parseColor(expandKey(backgroundColor));
    }

    public int getCornerRadius()
    {
        int value = Util.zeroIfNotValid(expandKey(cornerRadius));
        return (value == 0) ? 5 : value;
    }

    public int getNumOfLines()
    {
        int value = Util.zeroIfNotValid(expandKey(numOfLines));
        return (value == 0) ? 1 : value;
    }

    public int getHorizontalInset()
    {
        int value = Util.zeroIfNotValid(expandKey(horizonalInset));
        return (value == 0) ? 10 : value;
    }
}
