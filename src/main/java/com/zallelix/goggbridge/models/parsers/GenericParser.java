/*
 * Converts XML into nested HashMaps and reads values back out by slash-separated path. Each
 * element becomes a map holding its attributes under "."-prefixed keys, its text under "#text" and
 * its children under their names, and a repeated child name becomes an ArrayList. getObjectAtPath
 * walks that shape. The error flag and line number are static, reset by every
 * parseXml(XmlPullParser) call and shared by all instances, so the instance getters report the
 * latest parse by any caller.
 */
package com.zallelix.goggbridge.models.parsers;

import android.util.Xml;

import com.zallelix.goggbridge.managers.LogMgr;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GenericParser {	
	private static final String CLASSTAG = GenericParser.class.getSimpleName();

	private static boolean mHadParseError;
	private static int mErrorLineNumber;
	
	
	/**
	 * Returns object in {@link HashMap} at path, e.g.:
	 *  "contact/address[1]/postal_code"
	 */
	public static Object getObjectAtPath(String path, HashMap dict) {

		String[] components = path.split("/");
		int n = components.length;
		
		Object obj = null;
		// Starts at index 1, so the first path component is never looked up:
		// "contact/address[1]/postal_code" looks up address, takes entry 1 of its list, then looks
		// up postal_code. A one-component path returns null.
		for (int i = 1; i < n; i++) {
			String component = components[i];
			
			// Check for list index
			int leftIndex = component.indexOf("[");
			int rightIndex = component.indexOf("]");
			
			// Default: index does not exist or is not valid
			int arrayIndex = -1;
			
			if (leftIndex != -1 && rightIndex != -1 && (leftIndex < rightIndex)) {
				// A non-numeric index such as [x] throws NumberFormatException.
				arrayIndex = Integer.parseInt(component.substring(leftIndex + 1, rightIndex));
				component = component.substring(0, leftIndex);
			}		
			
			obj = dict.get(component);
			if (obj == null) {
				obj = null;
				break;
			} else if (obj.getClass().equals(ArrayList.class)) {
				ArrayList objList = (ArrayList) obj;
					
				// An index past the end gives null, and no index returns the whole list.
				if (arrayIndex != -1 && arrayIndex >= objList.size())
					return null;
					
				if (arrayIndex >= 0)
					obj = objList.get(arrayIndex);
				else
					obj = objList;
				
			} else {
				
				// A single element stands for a one-entry list, so [0] is accepted but any higher
				// index returns null.
				if (arrayIndex > 0)
					return null;
			}
			
			// Continue down the path as necessary
			if (i < (n - 1)) {
				// Only an exact HashMap can be descended into, so an unindexed list in mid-path
				// returns null.
				if (!obj.getClass().equals(HashMap.class))
					return null;
				dict = (HashMap) obj;
			}
		}
		
		return obj;
	}
	
	public static String getStringAtPath(String path, HashMap dict) {

		Object obj = getObjectAtPath(path, dict);
		if (obj != null) {
			// Maps and lists found at the path give null; only String values are returned.
			if (String.class.equals(obj.getClass()))
				obj = (String) obj;
			else
				obj = null;
		}
		return (String) obj;
	}
	
	/**
	 * Parse XML string.
	 * Example:
		String xml = "<servers version=\"1\"><server><name>server1</name></server><server><name>server2</name></server></servers>";
		HashMap result = GenericParser.parseXml(xml);
	 * @param xml
	 * @return XML as HashMap
	 */
	public static HashMap parseXml(String xml) {
		
		HashMap map = null;
		XmlPullParser xpp;
		try {
			xpp = Xml.newPullParser();
			xpp.setInput(new StringReader(xml));
			map = parseXml(xpp);
		
		} catch (XmlPullParserException e) {
			LogMgr.error(CLASSTAG, e);
			map = null;
		}
		
		return map;
	}
	
	/**
	 * Parse XML given XmlPullParser pointed to beginning of document
	 * @param xpp XmlPullParser pointed to beginning of document
	 * @return XML as HashMap
	 */
	public static HashMap parseXml(XmlPullParser xpp) {
		
		mHadParseError = false;
		mErrorLineNumber = 0;
		LinkedList<HashMap<String, Object>> mDictStack = new LinkedList<HashMap<String, Object>>();
		LinkedList<String> mTextStack = new LinkedList<String>();

		try {

			int eventType = xpp.getEventType();

			do {
				switch (eventType) {
					case XmlPullParser.START_TAG: {
						String elementName = xpp.getName();
						HashMap<String, Object> dict = new HashMap<String, Object>();

						int size = xpp.getAttributeCount();
						for (int i = 0; i < size; i++) {
							// The "." prefix keeps attributes apart from child keys, so id="7" is
							// stored as ".id" → "7".
							dict.put("." + xpp.getAttributeName(i), xpp.getAttributeValue(i));
						}

						Object obj = null;
						if (mDictStack.size() > 0)
							obj = mDictStack.getLast().get(elementName);

						// Only the root's wrapper map {name: dict} is pushed here; it stays after
						// all end tags and is what gets returned.
						if (obj == null) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put(elementName, dict);

							if (mDictStack.size() > 0)
								mDictStack.getLast().put(elementName, dict);
							else
								mDictStack.add(map);

						} else {
							if (obj.getClass().equals(ArrayList.class))
								((ArrayList) obj).add(dict);
							else {
								// Need to create a list
								ArrayList list = new ArrayList();
								list.add(obj);
								list.add(dict);
								mDictStack.getLast().put(elementName, list);
							}
						}

						mDictStack.add(dict);
						break;
					}
					case XmlPullParser.END_TAG:
						// Each end tag gives its element the latest unconsumed text and pops one
						// entry from both stacks.
						if (mTextStack.size() > 0)
							mDictStack.getLast().put("#text", mTextStack.getLast());

						if (mDictStack.size() > 0)
							mDictStack.removeLast();

						if (mTextStack.size() > 0)
							mTextStack.removeLast();
						break;
					case XmlPullParser.TEXT:
						mTextStack.add(xpp.getText());
						break;
				}

				eventType = xpp.next();
			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (XmlPullParserException e) {
			mErrorLineNumber = e.getLineNumber();
			mHadParseError = true;
			// Only XmlPullParserException sets the error flag, which makes the method return null.
			LogMgr.error(CLASSTAG, "-XmlPullParserException at line: " + Integer.toString(mErrorLineNumber), e);
		} catch (Exception e) {
			LogMgr.error(CLASSTAG, e);
		}
		
		// A non-XML exception still returns the partial map; an empty stack returns
		// null.
		return (mHadParseError || mDictStack.isEmpty()) ? null : mDictStack.getLast();
	}
	
	public int getErrorLineNumber() {
		return mErrorLineNumber;
	}
	
	public boolean hadParseError() {
		return mHadParseError;
	}	
}
