/*
 * Loads an app definition from two documents. A JSON file supplies the update settings (update
 * URL, platform id, time stamp and test-ads flag) and the event scripts. An XML file's tags are
 * turned into the app's views, segments, blocks, settings, events, data sources and reporting
 * managers. Each document is read from the documents directory when a stored copy exists, and from
 * the bundled assets otherwise. parseAppJson fills ESEventScripts, and parseXML looks up those
 * entries by method name when it closes an event tag, so the JSON is parsed first for events to
 * attach; downloads are kept in a temporary file until they parse.
 */
package com.zallelix.goggbridge.models.parsers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.datasource.DataSource;
import com.zallelix.goggbridge.datasource.Field;
import com.zallelix.goggbridge.datasource.PrimaryTable;
import com.zallelix.goggbridge.datasource.local.LocalDataSource;
import com.zallelix.goggbridge.datasource.local.LocalField;
import com.zallelix.goggbridge.datasource.local.LocalPrimaryTable;
import com.zallelix.goggbridge.datasource.remote.RemoteDataSource;
import com.zallelix.goggbridge.datasource.remote.RemoteField;
import com.zallelix.goggbridge.datasource.remote.RemotePrimaryTable;
import com.zallelix.goggbridge.datasource.remote.RemoteSecondaryTable;
import com.zallelix.goggbridge.managers.HttpManager;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.ListBlock;
import com.zallelix.goggbridge.models.other.App;
import com.zallelix.goggbridge.models.other.ESView;
import com.zallelix.goggbridge.models.other.Nav;
import com.zallelix.goggbridge.models.other.Segment;
import com.zallelix.goggbridge.models.other.scripts.ESEventScripts;
import com.zallelix.goggbridge.models.other.scripts.Script;
import com.zallelix.goggbridge.models.other.settings.Setting;
import com.zallelix.goggbridge.reporting.ReportingMgr;
import com.zallelix.goggbridge.util.RenderTextUtil;
import com.zallelix.goggbridge.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds no instance state; the static fields below carry parse errors and update settings between
 * calls, so results depend on the order in which the public methods are called.
 */
public class AppParser
{
    
    // JSON PATH
    public static final String JSON_PATH = AppResource.getDocumentsPathForFile("app.json");
    
    // XML PATH
    public static final String XML_PATH = AppResource.getDocumentsPathForFile("app.xml");
    
    // TEMPORARY APP JSON
    public static final String JSON_PATH_TMP = AppResource.getDocumentsPathForFile("app.jsonTMP");
    
    // TEMPORARY APP XML
    public static final String XML_PATH_TMP = AppResource.getDocumentsPathForFile("app.xmlTMP");
    
    // DATA SOURCE ATTRIBUTES
    private static final String REMOTE = "remote";
    
    /**
     * Attribute name read on dataSource and table tags; its value "remote" picks a remote data
     * source and "secondary" a secondary table.
     */
    private static final String TYPE = "type";
    
    private static final String CLASSTAG = AppParser.class.getSimpleName();
    
    /**
     * Line reported by the last XmlPullParserException; stays 0 until such an exception occurs and
     * keeps its old value after a later good parse.
     */
    private static int errorLineNumber = 0;
    
    /**
     * Set true by any exception in parseXML; nothing in this class sets it back to false, so it
     * tells whether any parse so far has failed.
     */
    private static boolean hadParseError = false;
    
    // -- For updateing application from server
    // If new template is needed from server
    private static boolean mUpdateFromServer = false;
    
    // Where to fetch new template
    private static String mUpdateUrl = null;
    
    // The platform id for the application
    private static String mPlatformId = null;
    
    // Latest time stamp of update
    private static String mTimeStamp = null;
    
    // if it's using test ads
    private static boolean mRequestTestAds = false;
    // -- End of data for updating application
    
    /**
     * 
     * This will parse the xml file and create the objects from it
     */
    public static boolean parseXML(Context context) {
        // Passing null makes the full overload build its own parser through getApplXmlPullParser.
        return AppParser.parseXML(context, null);
    }
    
    /**
     * 
     * This will parse the xml file and create the objects from it
     */
    @SuppressWarnings("unchecked")
    public static boolean parseXML(Context context, XmlPullParser xpp) {
        // Builds the model in one pass over pull-parser events: a start tag creates an object and
        // keeps it in one of these locals as the current one, and the matching end tag attaches it
        // to the innermost open container and clears the local. Each kind thus has room for one
        // open object only, so nested tags of the same kind are not tracked. Returns true on every
        // path; callers learn of failure through hadParseError and getErrorLineNumber.
        App app = null;
        Block block = null;
        ESView view = null;
        Segment segment = null;
        Setting setting = null;
        PrimaryTable mPrimaryTable = null;
        RemoteSecondaryTable mSecondaryTable = null;
        DataSource mDataSource = null;
        Field mField = null;
        // Section count of the open nav; it limits how many settings outside a block are accepted
        // while that nav is open.
        int mSections = 0;
        String mEventName = null;
        String mEventMethod = null;
        Nav mNav = null;
        ReportingMgr reportMgr = null;
        try {
            // get a parser
            if (xpp == null) {
                // When an update was flagged, this may first download a fresh XML, which replaces
                // the stored copy only if it parses.
                xpp = AppParser.getApplXmlPullParser();
            }
            
            int eventType = xpp.getEventType();
            // Counts accepted settings against mSections and is not reset when a new nav opens, so
            // it counts across the whole document. Example: a nav with sections 2 and three
            // setting tags outside any block yields two settings; the third start tag finds 2 not
            // below 2 and a nav still open, so nothing is built and its end tag adds nothing.
            int settingsCounter = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xpp.getName();
                    if (tag.equalsIgnoreCase("app")) {
                        // create app entity
                        app = AppResource.getInstance().getApp(AppParser.getAttributeMap(xpp));
                    } else if (tag.equalsIgnoreCase("nav")) {
                        mNav = app.getNav(AppParser.getAttributeMap(xpp));
                        mSections = mNav.getSections();
                    } else if (tag.equalsIgnoreCase("setting")) {
                        if (block != null) {
                            // A block's settings are built as the block's own settings class,
                            // created reflectively through a constructor that takes the attribute
                            // HashMap; if that lookup or call throws, the error is logged and no
                            // setting is built for this tag.
                            Class settingsClass = block.getSettingClass();
                            if (settingsClass != null) {
                                try {
                                    HashMap<String, String> attributeMap = getAttributeMap(xpp);
                                    // Only exact ListBlock instances, not subclasses, get their
                                    // "item" text converted; when the conversion changes the text,
                                    // the HTML replaces it and isHtmlEnabled is set to "true", so
                                    // plain text keeps no flag.
                                    if (block.getClass().equals(ListBlock.class)) {
                                        String originalText = attributeMap.get("item");
                                        String htmlText = RenderTextUtil.getHtmlFromTextMarkup(originalText);
                                        if (!originalText.equals(htmlText)) {
                                            attributeMap.put("item", htmlText);
                                            attributeMap.put("isHtmlEnabled", "true");
                                        }
                                    }
                                    Constructor constructor = settingsClass.getConstructor(HashMap.class);
                                    setting = (Setting) constructor.newInstance(attributeMap);
                                } catch (Exception e) {
                                    LogMgr.error(CLASSTAG, e);
                                }
                            }
                        } else {
                            // A setting outside a block is built while the open nav still has
                            // sections left, or whenever no nav is open, for example inside a
                            // view.
                            if (settingsCounter < mSections) {
                                setting = new Setting(AppParser.getAttributeMap(xpp));
                                settingsCounter++;
                            } else if (mNav == null) {
                                setting = new Setting(AppParser.getAttributeMap(xpp));
                            }
                        }
                    } else if (tag.equalsIgnoreCase("event")) {
                        // The name and method are held until the event's end tag, where the method
                        // picks the scripts and the name is the key they are stored under.
                        mEventName = xpp.getAttributeValue(null, "name"); //$NON-NLS-1$
                        mEventMethod = xpp.getAttributeValue(null, "method");
                    } else if (tag.equalsIgnoreCase("block")) {
                        if (segment != null) {
                            // Inside a segment, a block tag only refers by id to a block already
                            // built outside any segment and stored with app.putBlock, so those
                            // definitions must appear earlier in the document.
                            block = app.getBlockByBlockID(xpp.getAttributeValue(null, "id")); //$NON-NLS-1$
                        } else {
                            block = Block.getBlockWithAttributes(AppParser.getAttributeMap(xpp));
                        }
                    } else if (tag.equalsIgnoreCase("segment")) { //$NON-NLS-1$
                        // The anchor names the segment's place in the view and is the key used by
                        // view.putSegment at the end tag.
                        segment = new Segment();
                        String anchor = xpp.getAttributeValue(null, "anchor"); //$NON-NLS-1$
                        segment.setAnchor(anchor);
                    } else if (tag.equalsIgnoreCase("view")) {
                        view = new ESView(AppParser.getAttributeMap(xpp));
                    } else if (tag.equalsIgnoreCase("dataSource")) {
                        // A data source is built only after an app tag; type "remote" gives a
                        // RemoteDataSource, and any other value or none gives a LocalDataSource.
                        if (app != null) {
                            HashMap<String, String> map = AppParser.getAttributeMap(xpp);
                            String type = map.get(TYPE);
                            if (type != null && type.equals(REMOTE)) {
                                mDataSource = new RemoteDataSource(map);
                            } else {
                                mDataSource = new LocalDataSource(map);
                            }
                        }
                    } else if (tag.equalsIgnoreCase("table")) {
                        if (mDataSource != null) {
                            HashMap<String, String> map = AppParser.getAttributeMap(xpp);
                            String type = map.get(TYPE);
                            // A "secondary" table is always a RemoteSecondaryTable; other tables
                            // take the primary kind that matches the open data source's exact
                            // class.
                            if (type != null && type.equals("secondary")) { //$NON-NLS-1$
                                if (mDataSource != null) {
                                    mSecondaryTable = new RemoteSecondaryTable(map);
                                }
                            } else {
                                if (mDataSource.getClass().equals(LocalDataSource.class)) {
                                    mPrimaryTable = new LocalPrimaryTable(map);
                                } else {
                                    mPrimaryTable = new RemotePrimaryTable(map);
                                }
                            }
                        }
                    } else if (tag.equalsIgnoreCase("field")) {
                        if (mDataSource != null) {
                            // The field kind follows the open data source's exact class, as with
                            // primary tables above.
                            if (mDataSource.getClass().equals(LocalDataSource.class)) {
                                mField = new LocalField(AppParser.getAttributeMap(xpp));
                            } else {
                                mField = new RemoteField(AppParser.getAttributeMap(xpp));
                            }
                        }
                    } else if (tag.equalsIgnoreCase("reporting")) {
                        // Later var tags add their attributes to this manager until the reporting
                        // end tag hands it to TrackingMgr.
                        reportMgr = ReportingMgr.getReportingMgr(AppParser.getAttributeMap(xpp));
                    } else if (tag.equalsIgnoreCase("var") && reportMgr != null) {
                        reportMgr.addReportingData(AppParser.getAttributeMap(xpp));
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String tag = xpp.getName();
                    if (tag.equalsIgnoreCase("nav")) {
                        // Clearing the nav stops later settings outside blocks from attaching to
                        // it and lets the no-nav rule build them again.
                        mNav = null;
                    } else if (tag.equalsIgnoreCase("reporting")) {
                        if (reportMgr != null) {
                            TrackingMgr.getInstance().addReportingMgr(reportMgr);
                            reportMgr = null;
                        }
                    } else if (tag.equalsIgnoreCase("setting")) {
                        // A setting goes to the innermost open owner, tried in the order block,
                        // nav, view; with none open it is dropped.
                        if (setting != null) {
                            if (block != null) {
                                block.addSetting(setting);
                            } else if (mNav != null) {
                                mNav.addSetting(setting);
                            } else if (view != null) {
                                view.addSetting(setting);
                            }
                            setting = null;
                        }
                    } else if (tag.equalsIgnoreCase("event")) {
                        // Scripts are looked up by method name in ESEventScripts, which
                        // parseAppJsonJackson fills when useScripts is true; an event without
                        // scripts is skipped. Owners are tried innermost first: setting, block,
                        // view, then app.
                        ArrayList<Script> array = ESEventScripts.getEventScript(mEventMethod);
                        if (array != null && array.size() > 0) {
                            if (setting != null) {
                                setting.addEvent(mEventName, array);
                            } else if (block != null) {
                                block.addEvent(mEventName, array);
                            } else if (view != null) {
                                view.addEvent(mEventName, array);
                            } else if (app != null) {
                                app.addEvent(mEventName, array);
                            }
                        }
                        mEventName = null;
                    } else if (tag.equalsIgnoreCase("block")) {
                        // A block closed inside a segment joins that segment and is flagged as a
                        // middle block when the anchor is "middle"; any other block is registered
                        // on the app so that segment tags can find it by id later.
                        if (block != null) {
                            if (segment != null) {
                                segment.addBlock(block);
                                if ("middle".equals(segment.getAnchor())) {
                                    block.setIsMiddleBlock(true);
                                }
                            } else {
                                app.putBlock(block);
                            }
                        }
                        // Cleared even when no block was found, so a following setting or event
                        // does not attach to a stale block.
                        block = null;
                    } else if (tag.equalsIgnoreCase("segment")) {
                        // The segment is stored only while a view is open; otherwise segment stays
                        // set, and later block tags are still treated as references by id.
                        if (view != null) {
                            if (segment != null) {
                                view.putSegment(segment.getAnchor(), segment);
                                segment = null;
                            }
                        }
                    } else if (tag.equalsIgnoreCase("view")) {
                        if (view != null) {
                            app.putView(view);
                            view = null;
                        }
                    } else if (tag.equalsIgnoreCase("dataSource")) {
                        if (mDataSource != null) {
                            app.putDataSource(mDataSource);
                            mDataSource = null;
                        }
                    } else if (tag.equalsIgnoreCase("table")) {
                        // On a table end tag, whichever table is open, primary or secondary, is
                        // handed to the current data source and cleared.
                        if (mPrimaryTable != null) {
                            mDataSource.addPrimaryTable(mPrimaryTable);
                            mPrimaryTable = null;
                        }
                        
                        if (mSecondaryTable != null) {
                            ((RemoteDataSource) mDataSource).addSecondaryTable(mSecondaryTable);
                            mSecondaryTable = null;
                        }
                    } else if (tag.equalsIgnoreCase("field")) {
                        if (mField != null) {
                            // A field closed while a secondary table is open belongs to that
                            // table; otherwise it goes to the open primary table.
                            if (mSecondaryTable != null) {
                                mSecondaryTable.addField(mField);
                            } else {
                                mPrimaryTable.addField(mField);
                            }
                            mField = null;
                        }
                    }
                }
                
                // Text and other event types fall through the branches above untouched before the
                // parser moves on.
                eventType = xpp.next();
            }
            
        } catch (XmlPullParserException e) {
            // The failing line is kept for getErrorLineNumber; everything built before the error
            // stays attached to the app.
            errorLineNumber = e.getLineNumber();
            hadParseError = true;
            LogMgr.error(CLASSTAG, "-XmlPullParserException at line: " + Integer.toString(errorLineNumber), e);
            
            return true;
        } catch (Exception e) {
            LogMgr.error(CLASSTAG, e);
            hadParseError = true;
            return true;
        }
        
        return true;
    }
    
    /**
     * Line of the last XmlPullParserException from parseXML, or 0 if none has occurred.
     */
    public static int getErrorLineNumber() {
        return errorLineNumber;
    }
    
    public static boolean hadParseError() {
        return hadParseError;
    }
    
    /**
     * 
     * This method gets the application xml pull parser
     *
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static XmlPullParser getApplXmlPullParser() throws XmlPullParserException, IOException {
        // The parser reads the stored file when present, else the bundled asset "app.xml", in both
        // cases as UTF-8. When mUpdateFromServer is set, a fresh XML is downloaded first and
        // replaces the stored file only if it parses.
        XmlPullParser xpp = Xml.newPullParser();
        boolean isParsed = false;
        if (mUpdateFromServer) {
            AppParser.updatedAppFile(mUpdateUrl, false);
        }
        File file = new File(AppParser.XML_PATH);
        if (file.exists()) {
            // The stream stays open for the returned parser to read, so it is not closed here.
            InputStream is = new FileInputStream(file);
            xpp.setInput(is, "UTF-8"); //$NON-NLS-1$
            isParsed = true;
        }
        
        // Fall back to the bundled app xml file
        if (!isParsed) {
            xpp.setInput(AppResource.getInstance().getAssets().open("app.xml"), "UTF-8"); //$NON-NLS-1$
        }
        
        return xpp;
    }
    
    /*
     * Displays error messages to the user
     */
    private static void displayError(final String message) {
        // A toast must be shown on the UI thread, so it is posted to the current activity; this
        // lets the helper be called from background work such as downloads.
        final Activity context = AppResource.getInstance().getCurrentActivity();
        context.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                
            }
        });
    }
    
    /**
     * 
     * This method will return all the attributes for the parser tag
     */
    protected static HashMap<String, String> getAttributeMap(XmlPullParser xpp) {
        // Maps each attribute name to its value; a tag without attributes gives an empty map.
        // Names are kept as written, so lookups such as the "type" key are case-sensitive.
        HashMap<String, String> map = new HashMap<String, String>();
        int size = xpp.getAttributeCount();
        for (int i = 0; i < size; i++) {
            map.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
        }
        return map;
    }
    
    /**
     * 
     * This method checks if there is a update for the application on the server.
     * Returns false if latest is already installed
     */
    public static final boolean checkIfNewUpdateOnServer() {
        // Needs mUpdateUrl, mPlatformId and mTimeStamp; if the URL is not yet known, the JSON is
        // parsed without scripts to load them. A HEAD request carries the current time stamp.
        // Status 304 means the installed copy is current, so mUpdateFromServer is cleared and
        // false returned; any other status returns true, and any exception returns false.
        boolean returnBool = false;
        try {
            if (mUpdateUrl == null) {
                parseAppJsonJackson(JSON_PATH, false);
            }
            String token = "";
            // We include the current time stamp; the server answers http status 304 if it's up to date
            String timeStamp = mTimeStamp;
            String newUrl = String.format("%s.json?platform=%s&token=%s&tryout_udid=%s&timestamp=%s", mUpdateUrl,
                    mPlatformId, URLEncoder.encode(token), Util.getTryOutDeviceID(), timeStamp);
            HttpResponse response = HttpManager.executeHead(newUrl);
            int code = response.getStatusLine().getStatusCode();
            if (code == 304) {
                // not modified
                mUpdateFromServer = false;
                returnBool = false;
            } else {
                returnBool = true;
            }
            
        } catch (Exception e) {
            LogMgr.error(CLASSTAG, e);
        }
        return returnBool;
    }
    
    /**
     * 
     * This method will parse the app json
     *
     * @param checkForServerUpdate
     */
    public static final void parseAppJson(boolean checkForServerUpdate) {
        try {
            // Only ad-hoc builds may fetch a new JSON: the stored JSON is read once for its update
            // URL, and the download replaces the stored copy only if it parses.
            if (checkForServerUpdate && AppResource.getInstance().isAdHocBuild()) {
                String token = "";
                
                if (!TextUtils.isEmpty(token)) {
                    parseAppJsonJackson(JSON_PATH, false);
                    AppParser.updatedAppFile(mUpdateUrl, true);
                }
            }
            // This final pass registers the scripts, reading the stored app.json when present or
            // the bundled one otherwise.
            parseAppJsonJackson(JSON_PATH, true);
        } catch (Exception e) {
            // Any failure, including a stored JSON that does not parse, is logged and then shown
            // to the user as a stack-trace toast.
            LogMgr.error(CLASSTAG, e);
            // in catch for when updated xml is bad.
            AppParser.displayError(Log.getStackTraceString(e));
        }
    }
    
    /*
     * Jackson Parsing of JSON
     */
    @SuppressWarnings("unchecked")
    private static void parseAppJsonJackson(String path, boolean useScripts) throws Exception {
        // Reads the root object's members one at a time. The settings, dataSources, views, blocks
        // and events members are skipped whole. updateUrl, platformId, timestamp and
        // requestTestAds are read as text into the static update fields, and scripts is parsed
        // only when useScripts is true. A root that is not an object throws, and parser exceptions
        // propagate to the caller.
        InputStream is = null;
        File file = new File(path);
        
        if (file.exists()) {
            is = new FileInputStream(file);
        } else {
            is = AppResource.getInstance().getAssets().open("app.json");
        }
        
        JsonFactory f = new JsonFactory();
        JsonParser jp = f.createJsonParser(is);
        String name = null;
        // start parse
        // read the current token
        JsonToken current = jp.nextToken();
        if (current != JsonToken.START_OBJECT) {
            throw new Exception("JSON NOT VALID"); //$NON-NLS-1$
        }
        while (current != JsonToken.END_OBJECT) {
            // Steps over object braces so that each pass starts on a field name.
            while (current == JsonToken.START_OBJECT || current == JsonToken.END_OBJECT) {
                current = jp.nextToken();
            }
            name = jp.getCurrentName();
            if (name.equals("settings") || name.equals("dataSources") || name.equals("views") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    || name.equals("blocks") || name.equals("events")) { //$NON-NLS-1$ //$NON-NLS-2$
                // skipped here
                jp.nextToken();
                jp.skipChildren();
            } else if (name.equals("scripts")) { //$NON-NLS-1$
                if (useScripts) {
                    String eventName = null;
                    // Each member of the scripts object maps an event name to an array of script
                    // objects made of flat string pairs. Example: {"onLoad":[{"a":"x"},{"b":"y"}]}
                    // registers onLoad with two maps, {a=x} and {b=y}. The loop ends on the
                    // scripts object's closing brace.
                    while (current != JsonToken.END_OBJECT) {
                        while (current != JsonToken.START_ARRAY) {
                            current = jp.nextToken();
                        }
                        eventName = jp.getCurrentName();
                        current = jp.nextToken();
                        List<Map<String, String>> scriptArray = new ArrayList<Map<String, String>>();
                        while (current != JsonToken.END_ARRAY) {
                            Map<String, String> map = null;
                            
                            // step past the opening brace of the script object
                            if (current == JsonToken.START_OBJECT) {
                                current = jp.nextToken();
                            }
                            
                            map = new HashMap<String, String>();
                            // Each pass reads a field name, moves to its value, stores the value's
                            // text and moves on to the next name or the closing brace.
                            while (current != JsonToken.END_OBJECT) {
                                name = jp.getCurrentName();
                                current = jp.nextToken();
                                String element = jp.getText();
                                map.put(name, element);
                                current = jp.nextToken();
                            }
                            scriptArray.add(map);
                            current = jp.nextToken();
                        }
                        ESEventScripts.addEventScript(eventName, scriptArray);
                        // Moves past the array's end to the next event name, or to the closing
                        // brace of scripts, which ends the loop.
                        current = jp.nextToken();
                    }
                    
                } else {
                    jp.nextToken();
                    jp.skipChildren();
                }
            } else if (name.equals("updateUrl")) {
                mUpdateUrl = getValue(jp);
            } else if (name.equals("platformId")) {
                mPlatformId = getValue(jp);
            } else if (name.equals("timestamp")) {
                mTimeStamp = getValue(jp);
            } else if (name.equals("requestTestAds")) {
                String value = getValue(jp);
                // Util.getBool turns the text into the flag sent as requestTestAds with each
                // download.
                mRequestTestAds = Util.getBool(value);
            } else {
                // For any other member this moves onto its value, and the advance below then moves
                // past it.
                jp.nextToken();
            }
            
            // Advances to the next member's name, or to the root's closing brace, which ends the
            // loop.
            current = jp.nextToken();
        }
        
        jp.close();
    }
    
    /*
     * Gets the next value
     */
    private static String getValue(JsonParser jp) throws Exception {
        // Moves from a field name to its value and returns that value as text.
        jp.nextToken();
        return jp.getText();
    }
    
    /**
     * 
     * Deletes the stored app.xml and app.json files
     *
     */
    public static void clearOldDocs() {
        // Once both stored copies are gone, the next load of either document falls back to the
        // bundled asset.
        File[] filelist = new File[2];
        filelist[0] = new File(XML_PATH);
        filelist[1] = new File(JSON_PATH);
        
        if (filelist != null) {
            for (File file : filelist) {
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }
    
    /**
     * 
     * Writes the given stream to a file at the given path
     *
     */
    private static void storeFileFromStream(String path, InputStream is) {
        // Copies the stream to the file in 4096-byte chunks, creating the file first if needed;
        // FileOutputStream truncates an existing file, so old content is replaced. Both streams
        // are closed on success. An IOException is logged and not passed on, so callers depend on
        // their own validation of the result.
        File photo = null;
        photo = new File(path);
        try {
            // Create the file on disk and then set the data.
            if (!photo.exists()) {
                photo = new File(path);
                photo.createNewFile();
            }
            
            // Save to file
            byte[] buf = new byte[4096];
            int len = 0;
            BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(photo));
            while ((len = is.read(buf)) >= 0) {
                outStream.write(buf, 0, len);
            }
            outStream.flush();
            outStream.close();
            is.close();
        } catch (IOException e) {
            LogMgr.error(CLASSTAG, e);
        }
    }
    
    /*
     * Download the newest version of app file from server if available
     */
    private static void updatedAppFile(String url, boolean isJson) {
        // Marks that updates come from the server; getApplXmlPullParser then downloads before each
        // XML parse until checkIfNewUpdateOnServer sees a 304.
        mUpdateFromServer = true;
        
        String token = "";
        
        // Example: with url U, isJson true and the test-ads flag off, the request goes to
        // U.json?platform=...&requestTestAds=false.
        String newUrl = String.format("%s%s?platform=%s&token=%s&tryout_udid=%s&requestTestAds=%b", url,
                (isJson ? ".json" : ".xml"), mPlatformId, URLEncoder.encode(token), Util.getTryOutDeviceID(),
                Boolean.valueOf(mRequestTestAds));
        try {
            HttpResponse response = HttpManager.executeGet(newUrl, 60000);
            InputStream is = response.getEntity().getContent();
            if (is != null) {
                String tmp_path = isJson ? AppParser.JSON_PATH_TMP : AppParser.XML_PATH_TMP;
                // The download goes to the temporary path first, so a broken response never
                // overwrites the stored copy; only after it parses is the stored file deleted and
                // the temporary one renamed onto it.
                storeFileFromStream(tmp_path, is);
                
                boolean isValid = isJson ? AppParser.isJsonValid(AppParser.JSON_PATH_TMP) : AppParser
                        .isXmlValid(AppParser.XML_PATH_TMP);
                if (isValid) {
                    String old_path = isJson ? AppParser.JSON_PATH : AppParser.XML_PATH;
                    
                    File old = new File(old_path);
                    if (old.exists()) {
                        old.delete();
                    }
                    File moved = new File(tmp_path);
                    moved.renameTo(old);
                    LogMgr.info(CLASSTAG, String.format("Updated %s file for autoupdate", isJson ? "json" : "xml")); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            
        } catch (Exception e) {
            // Logs the URL with the failure and leaves the stored copy as it was.
            LogMgr.error(CLASSTAG, String.format("URL: %s", newUrl), e); //$NON-NLS-1$
        }
    }
    
    /*
     * Checks if the xml file can be parsed
     */
    private static boolean isXmlValid(String path) {
        // Counts a file as valid when a SAX parse, with a handler that ignores every event,
        // finishes; this checks only that the XML is well formed, not that its tags are ones the
        // app knows. A failure is logged and shown as a toast.
        File file = new File(path);
        boolean isValid = false;
        try {
            InputStream is = new FileInputStream(file);
            Xml.parse(is, Xml.Encoding.UTF_8, new ContentHandler() {
                
                @Override
                public void startPrefixMapping(String prefix, String uri) throws SAXException {
                }
                
                @Override
                public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                }
                
                @Override
                public void startDocument() throws SAXException {
                }
                
                @Override
                public void skippedEntity(String name) throws SAXException {
                }
                
                @Override
                public void setDocumentLocator(Locator locator) {
                }
                
                @Override
                public void processingInstruction(String target, String data) throws SAXException {
                }
                
                @Override
                public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
                }
                
                @Override
                public void endPrefixMapping(String prefix) throws SAXException {
                }
                
                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                }
                
                @Override
                public void endDocument() throws SAXException {
                }
                
                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                }
            });
            is.close();
            isValid = true;
        } catch (Exception e) {
            LogMgr.error(CLASSTAG, e);
            // for if there is a xml file is corrupted, we need to catch the fatal xml exception
            AppParser.displayError("Failed to Update App Xml");
            isValid = false;
        }
        
        return isValid;
    }
    
    /*
     * Checks if the json file has correct syntax
     */
    private static boolean isJsonValid(String path) {
        boolean returnBool = false;
        try {
            // Validates by running the real JSON parse without scripts, so besides checking syntax
            // it overwrites mUpdateUrl, mPlatformId, mTimeStamp and mRequestTestAds with the
            // downloaded file's values.
            AppParser.parseAppJsonJackson(path, false);
            
            returnBool = true;
        } catch (Exception e) {
            LogMgr.error(CLASSTAG, e);
            AppParser.displayError("Failed to Update App Json");
        }
        return returnBool;
    }
}
