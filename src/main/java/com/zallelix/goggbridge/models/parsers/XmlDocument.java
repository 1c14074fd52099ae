/*
 * Loads a string into a dom4j Document, first converting JSON text to XML when asked, and answers
 * XPath queries on it. When the root element carries a namespace, the constructor may add a
 * declaration binding its URI to the prefix def, so XPath can name elements as def:element. Any
 * parse failure is logged and leaves mDocument null. After that, getIntForXPath returns 0 and
 * getStringForXPath returns an empty string.
 */
package com.zallelix.goggbridge.models.parsers;

import android.text.TextUtils;

import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.util.JSONtoXML;

import java.io.StringReader;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XmlDocument {

	private static final String DEFAULT_NAMESPACE_PREFIX = "def";
	private static final String JSON_TAG_NAME = "json";
	private static final String CLASS_TAG = XmlDocument.class.getSimpleName();

	private Document mDocument;

	// if the XML data is generated from a JSON data source, the JSON data members must be converted into XML elements
	public XmlDocument(String xmlData, boolean isJson) {
		if (isJson) {
			boolean isArray = false;
			Object jsonItem = null;
			// Object parsing is tried first, and the text is tried as an array only if that fails.
			// If neither parses, the original text goes to the XML reader unchanged.
			try {
				JSONObject jsonObject = new JSONObject(xmlData);
				jsonItem = jsonObject;
			} catch (JSONException e) {
				// ignore, check if it is an array
				try {
					JSONArray jsonArray = new JSONArray(xmlData);
					isArray = true;
					jsonItem = jsonArray;
				} catch (JSONException e2) {
					LogMgr.error(CLASS_TAG, "JSON Exception1: " + e2.getLocalizedMessage());
				}
			}
			if (jsonItem != null) {
				try {
					if (isArray) {
						// Arrays and objects use different converters, both given json as the tag
						// name.
						xmlData = JSONtoXML.toStringES((JSONArray) jsonItem, JSON_TAG_NAME);
					} else {
						xmlData = JSONtoXML.toString(jsonItem, JSON_TAG_NAME);
					}
				} catch (JSONException e) {
					LogMgr.error(CLASS_TAG, "JSON Exception2: " + e.getLocalizedMessage());
				}
			} else {
				LogMgr.error(CLASS_TAG, "JSON not valid: " + xmlData);
			}
		}
		try {
			// external entities are not resolved
			SAXReader reader = new SAXReader();
			// setFeature can throw SAXException, which the outer catch logs, leaving mDocument
			// null.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			mDocument = reader.read(new StringReader(xmlData));
			Namespace namespace = mDocument.getRootElement().getNamespace();
			if (namespace != null) {
				Namespace newNs = null;
				// A prefixed root namespace gets def only when a default namespace is also
				// declared on the root.
				if (!TextUtils.isEmpty(namespace.getPrefix())) {
					List<Namespace> list = mDocument.getRootElement().additionalNamespaces();
					for (Namespace ns : list) {
						if (TextUtils.isEmpty(ns.getPrefix())) {
							// a default namespace is declared, bind the root URI to the default prefix
							newNs = DocumentHelper.createNamespace(DEFAULT_NAMESPACE_PREFIX, namespace.getURI());
							break;
						}
					}
				} else {
					// bind the default namespace to a prefix usable in XPath
					newNs = DocumentHelper.createNamespace(DEFAULT_NAMESPACE_PREFIX, namespace.getURI());
				}
				if (newNs != null) {
					mDocument.getRootElement().add(newNs);
				}
			}
		} catch (Exception e1) {
			LogMgr.error(CLASS_TAG, e1);
		}
	}

	public XmlDocument(String xmlData) {
		this(xmlData, false);
	}

	public int getIntForXPath(String xpathStr) {
		Number number = null;
		// A null document or a null result gives 0.
		if (mDocument != null) {
			number = mDocument.numberValueOf(xpathStr);
		}
		if (number != null) {
			return number.intValue();
		} else {
			return 0;
		}
	}

	public String getStringForXPath(String xpathStr) {
		String value;
		Node node = null;
		boolean checkIfInt = false;
		if (mDocument != null) {
			try {
				node = mDocument.selectSingleNode(xpathStr);
			} catch (Exception e) {
				// When node selection throws, the expression is evaluated as a number instead, so
				// a numeric result of 3 is returned as "3".
				checkIfInt = true;
			}
		}

		if (checkIfInt) {
			try {
				value = Integer.toString(getIntForXPath(xpathStr));
				return value;
			} catch (Exception e) {
				// If the numeric retry also fails, node is still null and the method returns an
				// empty string.
				LogMgr.error(CLASS_TAG, "Invalid XPath: " + xpathStr);
			}
		}

		if (node == null) {
			value = "";
		} else {
			value = node.getStringValue();
			if (value == null) {
				value = "";
			}
		}

		return value;
	}

}
