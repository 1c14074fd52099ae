package com.zallelix.goggbridge.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RenderTextUtil {
    private static String esInstRegex = "\\{\\{(img|font|br)\\s*([^\\}]*)?\\s*\\}\\}";

    /**
     * Rewrites {{img ...}}, {{font ...}} and {{br...}} instructions as HTML; returns the input
     * unchanged, including null, when none are found.
     */
    public static String getHtmlFromTextMarkup(String text) {
	StringBuffer builder = null;
	
	boolean hasBold = false;
	boolean hasItalics = false;
	
	// only run through if we have valid text
	if (text != null) {
	    
	    Pattern pattern = Pattern.compile(esInstRegex);
	    Matcher matcher = pattern.matcher(text);
	    
	    while (matcher.find()) {
		if (builder == null) {
		    builder = new StringBuffer();
		}
		
		String tagName = matcher.group(1);
		String replaceText;
		
		if (tagName.equals("img")) {
		    replaceText = getImgTag(matcher.group(0));		    
		}
		else if (tagName.equals("font")) {
		    replaceText = getFontTag(matcher.group(0));
		    
		    // keep track of any bolds/italics so we can close them down
		    if (replaceText.contains("<b>")) {
			hasBold = true;
		    }
		    if (replaceText.contains("<i>")) {
			hasItalics = true;
		    }
		    
		    // if this is the font closing tag, make sure we close down any
		    // bolds/italics first
		    if (replaceText.equals("</font>")) {
			// Bold and italic flags persist across font tags until a closing {{font}}, which emits
			// the matching closing tags before </font>.
			if (hasBold) {
			    replaceText = "</b>" + replaceText;
			    hasBold = false;
			}
			
			if (hasItalics) {
			    replaceText = "</i>" + replaceText;
			    hasItalics = false;
			}
		    }
		}
		else if (tagName.equals("br")) {
		    // html <br> tags just get {{}} replaced with <> 
		    replaceText = matcher.group(0).replace("{{", "<").replace("}}", ">");
		}
		else {
		    replaceText = "";
		}
		// The replacement text is read as a replacement pattern, so a $ or backslash in it is
		// treated specially.
		matcher.appendReplacement(builder, replaceText);
	    }
	    
	    // keep the text that follows the last instruction
	    if (builder != null) {
		matcher.appendTail(builder);
	    }
	}
	
	// return either the original string if there were no es instructions
	// or the rendered string
	return builder != null ? builder.toString() : text;
    }

    private static String getFontTag(String text) {
	String tag;
	
	// if this is a closing tag, then return a closing font tag
	if (text.equals("{{font}}")) {
	    tag = "</font>";
	}
	// otherwise parse out the arguments for the font tag
        else {
	    // Takes the text between the first space and the first closing brace, e.g. "{{font Arial
	    // 12 Bold #ff0000}}" gives "Arial 12 Bold #ff0000".
	    String fontSpec = text.substring(text.indexOf(' ') + 1, text.indexOf('}'));
	    Pattern pattern = Pattern.compile("^([A-Za-z][A-Za-z ]+) (\\d+) (Bold Italic|Bold|Italic|[A-Za-z]+) (#[0-9a-fA-F]{6})$");
	    Matcher matcher = pattern.matcher(fontSpec);
	    
	    String fontName = "";
	    String pointSize = "";
	    String bold = "";
	    String italic = "";
	    String color = "";
	    
	    // A spec that does not match still yields a font tag, with empty face, size and color.
	    if (matcher.find() && matcher.groupCount() == 4) {
		fontName = matcher.group(1);
		pointSize = matcher.group(2);
		
		String style = matcher.group(3);
		color = matcher.group(4);
		
		if (style != null) {
		    if (style.toLowerCase().contains("bold")) {
			bold = "<b>";
		    }
		    if (style.toLowerCase().contains("italic")) {
			italic = "<i>";
		    }
		}
	    }
	    
	    tag = String.format("<font face=\"%s\" size=\"%s\" color=\"%s\">%s%s", fontName, pointSize, color, bold, italic);
	}
	
	return tag;	
    }

    private static String getImgTag(String text) {
	// "{{img a.png}}" becomes "<img src="a.png" />".
	return text.replace("{{img ", "<img src=\"").replace("}}", "\" />");
    }
}
