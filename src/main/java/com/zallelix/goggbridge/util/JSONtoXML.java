package com.zallelix.goggbridge.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a JSON answer into XML for XPath: an object becomes an element holding one element per
 * key, an array repeats its tag once per item, a value becomes escaped text.
 * E.g. toString({"items":[{"a":1},{"a":2}]}, "json") gives
 * <json><items><a>1</a></items><items><a>2</a></items></json>.
 */
public class JSONtoXML {

	public static String toString(Object json, String tagName) throws JSONException {
		StringBuilder sb = new StringBuilder();
		append(sb, json, tagName);
		return sb.toString();
	}

	/**
	 * A top-level array under one root element: each item is a child named tagName, so
	 * toStringES([{"a":1}], "json") gives <json><json><a>1</a></json></json>.
	 */
	public static String toStringES(JSONArray array, String tagName) throws JSONException {
		StringBuilder sb = new StringBuilder("<").append(tagName).append(">");
		append(sb, array, tagName);
		return sb.append("</").append(tagName).append(">").toString();
	}

	private static void append(StringBuilder sb, Object json, String tagName) throws JSONException {
		// An array adds no element of its own: each item reuses the parent's tag, and nested
		// arrays flatten, so {"a":[[1,2]]} gives <a>1</a><a>2</a>. A top-level array passed to
		// toString gives sibling roots, hence toStringES.
		if (json instanceof JSONArray) {
			JSONArray array = (JSONArray) json;
			for (int i = 0; i < array.length(); i++) {
				append(sb, array.get(i), tagName);
			}
			return;
		}
		sb.append("<").append(tagName).append(">");
		if (json instanceof JSONObject) {
			JSONObject object = (JSONObject) json;
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Keys become tag names as they are, so they must be valid XML names.
				append(sb, object.get(key), key);
			}
		} else if (json != null && json != JSONObject.NULL) {
			sb.append(HtmlUtil.forHTML(json.toString()));
		}
		sb.append("</").append(tagName).append(">");
	}
}
