/*
 * Converts between plain text and HTML. forHTML escapes the five markup characters one character
 * at a time, and unescapeHTML replaces named and numeric entities found by a single pattern.
 */
package com.zallelix.goggbridge.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Escapes text for HTML and turns HTML entities back into text.
 */
public class HtmlUtil {

	/**
	 * This matches decimal (&#65;), hex (&#x41;) and named (&amp;) entities; the captured group
	 * excludes '&' and ';'.
	 */
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

	public static String forHTML(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			// A numeric reference is used for the apostrophe.
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String unescapeHTML(String text) {
		Matcher m = ENTITY.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String name = m.group(1);
			String value = null;
			if (name.startsWith("#x") || name.startsWith("#X")) {
				value = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
			} else if (name.startsWith("#")) {
				value = new String(Character.toChars(Integer.parseInt(name.substring(1))));
			} else if (name.equals("amp")) {
				value = "&";
			} else if (name.equals("lt")) {
				value = "<";
			} else if (name.equals("gt")) {
				value = ">";
			} else if (name.equals("quot")) {
				value = "\"";
			} else if (name.equals("apos")) {
				value = "'";
			} else if (name.equals("nbsp")) {
				// A non-breaking space becomes an ordinary space.
				value = " ";
			}
			// Unknown names such as "&copy;" are left as they are. quoteReplacement is needed
			// because a decoded "&#36;" yields "$", which appendReplacement would otherwise read
			// as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
