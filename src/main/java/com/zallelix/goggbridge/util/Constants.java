/*
 * Collects the fixed strings and numbers shared across the app: the name of the XML file, the
 * element and attribute names and attribute values looked up in it, on-device paths and file
 * names, HTTP and date patterns, and regular expressions for [[ds:…]], [[nds:…]] and [[wds:…]]
 * templates. Every field is public, static and final, and the String and int fields are
 * compile-time constants, so Java inlines them into the classes that use them; after a change
 * here, every user must be recompiled to see the new value. Several constants hold the same string
 * under different names, so once compared as plain text they cannot be told apart.
 */
package com.zallelix.goggbridge.util;

/**
 * The banner comments group the fields only loosely: ints, paths and HTTP names sit among the XML
 * names. Before adding a constant, search for its value, since many strings here already exist
 * under another name.
 */
public final class Constants {
    // XML
    // ==================================================
    public final static String XML_FILE = "app.xml";

    // XML Nodes
    // ==================================================
    public final static String XML_NODE_APPL = "app";
    /**
     * The value dataSource equals XML_ATTR_DATASOURCE, and view equals XML_ATTR_VIEW. An element
     * lookup and an attribute lookup keep them apart, but a bare string comparison does not.
     */
    public final static String XML_NODE_DATASOURCE = "dataSource";
    public final static String XML_NODE_EVENT = "event";
    public final static String XML_NODE_SCRIPT = "script";
    public final static String XML_NODE_SCRIPTS = "scripts";
    public final static String XML_NODE_SETTING = "setting";
    public final static String XML_NODE_TABLE = "table";
    public final static String XML_NODE_VIEW = "view";

    // XML - views
    // ==================================================
    public final static String XML_NODE_BLOCK = "block";
    /**
     * Despite its name, the value is defaultStatusBar. Renaming the constant leaves the XML text
     * alone, while editing the string changes the name that every user of the constant looks for.
     */
    public final static String XML_NODE_HIDE_STATUS_BAR = "defaultStatusBar";
    public final static String XML_NODE_NAV = "nav";
    public final static String XML_NODE_SEGMENT = "segment";

    // XML Attributes - App
    // ==================================================
    public final static String XML_ATTR_BUILD = "build";
    public final static String XML_ATTR_VERSION = "version";
    public final static String XML_ATTR_VERSION_CLEAN = "versionClean";
    public final static String XML_ATTR_PUBLISHER_ID = "publisherId";

    // XML Attributes - View-> Block
    // ==================================================
    public final static String XML_ATTR_ALLOWNAVIGATION = "allowNavigation";
    /**
     * XML names are case-sensitive, so these camelCase and lower-case strings must match the
     * markup exactly, letter for letter.
     */
    public final static String XML_ATTR_HISTORY = "history";
    public final static String XML_ATTR_MARKUP = "markup";
    public final static String XML_ATTR_PUK = "puk";
    public final static String XML_ATTR_PLACEHOLDER = "placeholder";
    /**
     * The constant name says SHOW_APP_NAV but the string is showNav; go by the string when
     * matching XML.
     */
    public final static String XML_ATTR_SHOW_APP_NAV = "showNav";
    public final static String XML_ATTR_TITLE = "title";
    public final static String XML_ATTR_XV = "xv";

    // XML Attributes ->SETTINGS
    // ==================================================
    public final static String XML_ATTR_LABEL = "label";
    public final static String XML_ATTR_ICON = "icon";
    /**
     * The same string as XML_NODE_VIEW, one used as an attribute and the other as an element.
     */
    public final static String XML_ATTR_VIEW = "view";

    // XML Attributes ->NAV
    // ==================================================
    public final static String XML_ATTR_LEFT_BUTTON_IMAGE = "leftButtonImage";
    /**
     * The left and right button names come in parallel image, style and text triples, and the
     * strings differ only in the left or right prefix.
     */
    public final static String XML_ATTR_LEFT_BUTTON_STYLE = "leftButtonStyle";
    public final static String XML_ATTR_LEFT_BUTTON_TEXT = "leftButtonText";
    public final static String XML_ATTR_RIGHT_BUTTON_IMAGE = "rightButtonImage";
    public final static String XML_ATTR_RIGHT_BUTTON_STYLE = "rightButtonStyle";
    public final static String XML_ATTR_RIGHT_BUTTON_TEXT = "rightButtonText";
    public final static String XML_ATTR_SEARCH_BAR = "searchBar";
    public final static String XML_ATTR_SEARCH_FIELD = "searchField";
    public final static String XML_ATTR_TITLE_IMAGE = "titleImage";
    public final static String XML_ATTR_TITLE_TEXT = "titleText";

    // XML Attributes -> Segment
    // ==================================================
    public final static String XML_ATTR_IMAGE_SOURCE = "imageSource";
    /**
     * Image attributes follow a suffix rule: for imageSource, sectionIcon and backgroundImage, the
     * crop and gravity names are the base name plus Crop or Gravity, as in imageSourceCrop.
     */
    public final static String XML_ATTR_IMAGE_SOURCE_CROP = "imageSourceCrop";
    public final static String XML_ATTR_IMAGE_SOURCE_GRAVITY = "imageSourceGravity";
    public final static String XML_ATTR_NAVIGATION_DATASOURCE = "navigationDataSource";
    public final static String XML_ATTR_NAV_FILL_COLOR = "navFillColor";
    public final static String XML_ATTR_SECTION_ICON = "sectionIcon";
    public final static String XML_ATTR_SECTION_ICON_CROP = "sectionIconCrop";
    public final static String XML_ATTR_SECTION_ICON_GRAVITY = "sectionIconGravity";
    public final static String XML_ATTR_SUB_HEAD = "subHead";
    /**
     * subHead and headline share another suffix rule, adding MaximumLines and Font to the base
     * name.
     */
    public final static String XML_ATTR_SUB_HEAD_MAXIMUM_LINES = "subHeadMaximumLines";
    public final static String XML_ATTR_SUB_HEAD_FONT = "subHeadFont";
    public final static String XML_ATTR_HEADLINE = "headline";
    public final static String XML_ATTR_HEADLINE_MAXIMUM_LINES = "headlineMaximumLines";
    public final static String XML_ATTR_HEADLINE_FONT = "headlineFont";

    // XML Attributes ->Segment ->Images
    // ==================================================
    public final static String XML_ATTR_FILL_COLOR = "fillColor";
    public final static String XML_ATTR_IMAGE = "image";
    /**
     * The value is placeholderImage, a different attribute from the placeholder string in
     * XML_ATTR_PLACEHOLDER in the block group.
     */
    public final static String XML_ATTR_IMAGE_PLACEHOLDER = "placeholderImage";
    public final static String XML_ATTR_IMAGE_RIGHT = "rightImage";
    /**
     * The constant name orders the words WIDTH_RIGHT, but the string is rightImageWidth.
     */
    public final static String XML_ATTR_IMAGE_WIDTH_RIGHT = "rightImageWidth";
    public final static String XML_ATTR_BACKGROUND_IMAGE = "backgroundImage";
    public final static String XML_ATTR_BACKGROUND_IMAGE_CROP = "backgroundImageCrop";
    public final static String XML_ATTR_BACKGROUND_IMAGE_GRAVITY = "backgroundImageGravity";

    // XML Attributes ->Segment ->Items
    // ==================================================
    public final static String XML_ATTR_ASPECT_RATIO = "aspectRatio";
    public final static String XML_ATTR_BUTTON_SPACING = "buttonSpacing";
    public final static String XML_ATTR_CANCEL_BUTTON = "cancelButton";
    public final static String XML_ATTR_CATEGORY = "category";
    public final static String XML_ATTR_CATEGORY_FONT = "categoryFont";
    public final static String XML_ATTR_FONT = "font";
    /**
     * The string is plural, imagesAcross, though the constant name is singular.
     */
    public final static String XML_ATTR_IMAGE_ACROSS = "imagesAcross";
    public final static String XML_ATTR_HORIZONTAL_MARGIN = "horizontalMargin";
    public final static String XML_ATTR_VERTICAL_MARGIN = "verticalMargin";
    public final static String XML_ATTR_IMAGE_MARGIN = "imageMargin";
    public final static String XML_ATTR_IMAGE_WIDTH = "imageWidth";
    public final static String XML_ATTR_IMAGE_POSITION = "imagePosition";
    public final static String XML_ATTR_LIST_ITEM_HEIGHT = "listItemHeight";
    public final static String XML_ATTR_ITEM_FONT = "itemFont";

    /**
     * Plain ints, not attribute names, even though they sit in the item attribute group; both
     * sides hold 2.
     */
    public final static int PADDING_LEFT = 2;
    public final static int PADDING_RIGHT = 2;

    // XML Attributes ->Segment ->Table
    // ==================================================
    public final static String XML_ATTR_TABS_COLOR = "tabsColor";
    public final static String XML_ATTR_DISCLOSURE_INDICATORS = "disclosureIndicators";
    public final static String XML_ATTR_DISCLOSURE_INDICATOR_IMAGE = "disclosureIndicatorImage";

    // XML Attributes -> Event
    // ==================================================
    public final static String XML_ATTR_TRANSITION = "transition";
    /**
     * Unlike its neighbours, this has no XML_ prefix, yet it is grouped with the event attributes.
     */
    public static final String PUSH_NOTIFICATION_EVENT = "pushNotificationEvent";
    public static final String XML_VALUE_ANDROID_MENU_TAP = "androidMenuTap";

    // XML Attributes ->Important
    // ==================================================
    public final static String XML_ATTR_DATASOURCE = "dataSource";
    public final static String XML_ATTR_FEED = "feed";
    public final static String XML_ATTR_AD_SPOT = "adSpot";
    public final static String XML_ATTR_CRITERIA = "criteria";

    // XML Value
    // ==================================================
    public final static String XML_ATTR_NAME = "name";
    public final static String XML_ATTR_TYPE = "type";

    // XML Attributes ->Block
    public final static String XML_ATTR_BUTTONS = "buttons";
    public final static String XML_ATTR_SECTIONS = "sections";

    // XML Value
    // ==================================================
    public final static String XML_VALUE_BOTTOM = "bottom";
    public final static String XML_VALUE_TOP = "top";
    /**
     * The string field appears three times, here and in XML_ATTR_FIELD and FIELD. The value source
     * also matches XML_ATTR_SOURCE.
     */
    public final static String XML_VALUE_FIELD = "field";
    public final static String XML_VALUE_SOURCE = "source";
    public final static String XML_VALUE_FEED = "feed";
    public final static String XML_VALUE_CRITERIA = "criteria";
    /**
     * ImageCache's receiver applies this scale value as the crop when an image view reports a null
     * crop.
     */
    public final static String XML_VALUE_SCALE = "scale";
    public final static String XML_VALUE_FILL = "fill";
    public final static String XML_VALUE_MIDDLE = "middle";
    public final static String XML_VALUE_IMAGE_HEIGHT = "imageHeight";
    public final static String XML_VALUE_NORMAL = "normal";
    /**
     * The only value here that joins its words with an underscore rather than camelCase.
     */
    public final static String XML_VALUE_FAVE_EDIT = "fave_edit";

    public final static String VERSION_FOLDER = "Version";

    /**
     * An int, unlike the string keys around it.
     */
    public final static int SETTINGS_ITEM_ID = 9999;

    // Attr/Value
    public final static String XML_VALUE_NAV = "Nav";
    public final static String XML_VALUE_BACK = "Back";
    public final static String XML_VALUE_SWITCH = "switch";
    public final static String XML_ATTR_INSTANCE = "instance";
    public final static String XML_ATTR_VALUE = "value";
    public final static String XML_ATTR_ID = "id";
    public final static String XML_ATTR_ANCHOR = "anchor";
    public final static String XML_ATTR_MARGIN = "margin";
    public final static String XML_ATTR_FIELD = "field";
    public final static String XML_ATTR_ACTION = "action";
    public final static String XML_ATTR_CAPTION = "caption";
    public final static String XML_ATTR_HEIGHT = "height";
    public final static String XML_ATTR_KEY = "key";
    public final static String XML_ATTR_SOURCE = "source";

    /**
     * DATABASE_PATH is DOCUMENTS_PATH plus databases/, and both embed the same package name as
     * PKG_NAME. Each ends in a slash so a file name can be appended directly. They are separate
     * literals, so changing one does not update the others.
     */
    public final static String DATABASE_PATH = "/data/data/com.zallelix.goggbridge/databases/";
    public final static String DOCUMENTS_PATH = "/data/data/com.zallelix.goggbridge/";

    /**
     * Both patterns give year-month-day and 24-hour hours:minutes:seconds. The first also needs a
     * trailing zone offset such as +0000, which Z reads; the second is the same layout without it.
     */
    public final static String[] METADATA_DATE_FORMATS = new String[] { "yyyy-MM-dd HH:mm:ss Z",
            "yyyy-MM-dd HH:mm:ss" };

    /**
     * The spaces on both sides are part of the value, so the string is three characters long.
     */
    public final static String DISCLOSURE_INDICATOR_STRING = " > ";

    // Items
    public final static String FIELD = "field";
    public final static String ROW_ID = "rowid";
    public final static String PATH = "path";

    /**
     * HTTP treats header names case-insensitively, so this spelling names the same header as
     * User-Agent.
     */
    public final static String USER_AGENT = "User-agent";
    public static final String USE_NEXT_SCRIPTS = "useNextScripts";
    public static final String XML_ATTR_LANDSCAPE = "landscape";

    /**
     * This is the opening of the template forms matched by the patterns below. Each pattern allows
     * an optional slash after the prefix, so [[ds:/news/mainImage?width=80]] and
     * [[ds:news/mainImage?width=80]] both give group 1 as news/mainImage.
     */
    public final static String DOUBLE_LEFT_BRACKET = "[[";
    /**
     * The same package name is repeated as a literal inside DATABASE_PATH and DOCUMENTS_PATH.
     */
    public static final String PKG_NAME = "com.zallelix.goggbridge";
    public static final String DB_COMPRESSED_FILE_NAME = "dbsCompressed.zip";
    public static final String DB_INFO_FILE_NAME = "dbinfo.info";

    /**
     * A fixed message text, not an exception type.
     */
    public static final String OUT_OF_SPACE_EXCEPTION = "No space left on device";

    // used to access picture attributes defined as [[ds:news/mainImage?width=80&height=80]]
    // only group 1 is important, other groups are ignored.
    public static final String DATASOURCE_TEMPLATE_PATTERN = "\\[\\[ds:/?([^/?\\]]+/[^/?\\]]+)[^]]*\\]\\]";
    // used to access picture attributes defined as [[nds:news/mainImage?width=80&height=80]]
    // only group 1 is important, other groups are ignored.
    public static final String NONDEPENDENT_DATASOURCE_TEMPLATE_PATTERN = "\\[\\[nds:/?([^/?\\]]+/[^/?\\]]+)[^]]*\\]\\]";

    // Template image url for widget item.
    // used to access picture attributes defined as [[wds:profile/profilePhoto?pico=profilePhoto&width=50&height=50&crop=none&zc=1&as=aws&aws_s=50]]
    // only group 1 is important, other groups are ignored.
    public static final String WIDGET_DATASOURCE_TEMPLATE_PATTERN = "\\[\\[wds:/?([^/?\\]]+/[^/?\\]]+)[^]]*\\]\\]";
}
