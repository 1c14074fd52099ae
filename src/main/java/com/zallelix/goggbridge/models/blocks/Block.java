/*
 * Base type for every layout block. It holds a map of string attributes and a list of Setting
 * objects, and it keeps a static registry from type string to block class. The registry is filled
 * at class load by instantiating each name in blockNames and asking it for getType.
 * getBlockWithAttributes then uses that registry, falling back to UnimplementedBlock. Most getters
 * pass an attribute through expandKey, which runs Template.expand, while ids, names and some paths
 * are read raw. Dimension getters scale through AppResource, and the data-source collectors scan
 * every attribute value with a regex and merge in the paths of each setting.
 */
package com.zallelix.goggbridge.models.blocks;

import android.text.TextUtils;
import android.view.ViewGroup;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.EventHandler;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.models.other.settings.Setting;
import com.zallelix.goggbridge.util.Constants;
import com.zallelix.goggbridge.util.Template;
import com.zallelix.goggbridge.util.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract public class Block extends EventHandler {
    private static final String CLASSTAG = Block.class.getSimpleName();
    /**
     * %s is replaced by a simple class name from blockNames, so every listed class must live in
     * this package.
     */
    private static final String BLOCK_PKG = "com.zallelix.goggbridge.models.blocks.%s";
    /**
     * Keyed by each class's getType value. It is filled only by the static block below.
     */
    public static HashMap<String, Class> mBlockClassesByType = new HashMap<String, Class>();
    /**
     * A name whose class cannot be loaded or instantiated is simply left out of the registry.
     */
    static final String[] blockNames = {
            "ActionBarBlock",
            "ActionSheetBlock",
            "AdMarvelAdBlock",
            "ARImageOverlayBlock",
            "AudioBlock",
            "ButtonBlock",
            "ButtonRowBlock",
            "CarouselBlock",
            "CategoryListBlock",
            "ChatCommentBlock",
            "ChatDisplayBlock",
            "CheckboxRowBlock",
            "CircularCarouselBlock",
            "CompositeImageBlock",
            "CoverFlowBlock",
            "ContainerBlock",
            "DateBarBlock",
            "DatabaseImageBlock",
            "DialogBlock",
            "EmbeddedBrowserBlock",
            "EmptyBlock",
            "FavoriteListBlock",
            "FavoriteListBlockOld",
            "FormInputBlock",
            "GoogleAdBlock",
            "HeadlineListBlock",
            "HorizontalPanelBlock",
            "HorizontalListBlock",
            "HtmlBlock",
            "ImageBlock",
            "ImageGalleryBlock",
            "JumptapAdBlock",
            "ListBlock",
            "ListHtmlBlock",
            "LocationsListBlock",
            "MapBlock",
            "MultiPanelBlock",
            "NBCChatCommentBlock",
            "NBCLoginBlock",
            "PagedCarouselBlock",
            "PageIndicatorBlock",
            "PatternLayoutBlock",
            "PickerBlock",
            "RemoteQueryBlock",
            "RhythmAdBlock",
            "SearchBarBlock",
            "SelectorBlock",
            "SlotMachineBlock",
            "StaticLayoutBlock",
            "TabBarBlock",
            "TabBarDataBlock",
            "TabbedContainerBlock",
            "TabsBlock",
            "TextBlock",
            "TextInputBlock",
            "TextInputKeypadBlock",
            "TextListBlock",
            "ThumbnailsBlock",
            "TitleBarBlock",
            "ToDoListBlock",
            "ToolBarBlock",
            "UStreamVideoBlock",
            "VerticalPanelBlock",
            "VerticalSizerBlock",
            "VideoBlock",
            "VideoEmbeddedBlock",
            "ZoomableImageBlock",
            "TimelineBlock",
            "CardStackBlock",
            "WidgetButtonBlock",
            "WidgetImageBlock",
            "WidgetTextBlock"
    };

    static {
        final int n = blockNames.length;
        for( int i=0; i<n; i++ ) {
            try {
                // The class must have a public no-argument constructor. The instance exists only
                // to read its type.
                Class blockClass = Class.forName(String.format(BLOCK_PKG, blockNames[i]) );
                String type = ((Block) blockClass.newInstance()).getType();
                // If two classes report the same type, the later one in blockNames replaces the
                // earlier one.
                mBlockClassesByType.put(type, blockClass);
            } catch( Exception e ) {
                // Failures are logged only on ad-hoc builds and are otherwise dropped without
                // notice.
                if( AppResource.getInstance().isAdHocBuild() ) {
                    LogMgr.info(CLASSTAG, String.format("Block Class unavailable: %s", blockNames[i]) );
                }
            }
        }
    }

    /**
     * These values are the keys stored in the registry and matched against the "type" attribute.
     * The string, not the constant name, must match; for example, VERTICAL_PANEL matches
     * "blockList".
     */
    public static final String AD_MARVEL_AD      = "adMarvelAd";
    public static final String BUTTON            = "button";
    public static final String CAROUSEL          = "carousel";
    public static final String CHAT_DISPLAY      = "chatDisplay";
    public static final String COMPOSITE_IMAGE   = "compositeImage";
    public static final String DATABASE_IMAGE    = "databaseImage";
    public static final String DATE_BAR          = "dateBar";
    public static final String DIALOG            = "dialog";
    public static final String EMBEDDED_BROWSER  = "embeddedBrowser";
    public static final String GOOGLE_AD         = "googleAd";
    public static final String JUMPTAP_AD        = "jumptapAd";
    public static final String LIST              = "list";
    public static final String RHYTHM_AD         = "rhythmAd";
    public static final String SEARCH_BAR        = "searchBar";
    public static final String STATIC_LAYOUT     = "staticLayout";
    public static final String TABBAR            = "tabBar";
    public static final String TEXT_LIST         = "textList";
    public static final String TITLE_BAR         = "titleBar";
    public static final String UNIMPLEMENTED     = "unimplemented";
    public static final String USTREAM           = "uStreamVideo";
    public static final String VERTICAL_PANEL    = "blockList";
    public static final String VIDEO             = "video";
    public static final String VIDEO_EMBEDDED    = "video2";
    public static final String ZOOMABLE_IMAGE    = "zoomableImage";

    // List of Older & Newer supported blocks excluding aforementioned block types
    public static final String ACTION_BAR           = "actionBar";
    public static final String ACTION_SHEET         = "actionSheet";
    public static final String AR_IMAGE_OVERLAY     = "arImageOverlay";
    public static final String AUDIO_PLAYER         = "audioPlayer";
    public static final String BUTTON_ROW           = "buttonRow";
    public static final String CARD_STACK           = "cardStack";
    public static final String CATEGORY_LIST        = "categoryList";
    public static final String CHAT_COMMENT         = "chatComment";
    public static final String CHECKBOX_ROW         = "checkboxRow";
    public static final String CIRCULAR_CAROUSEL    = "circularCarousel3D";
    public static final String CONTAINER            = "container";
    public static final String COVER_FLOW           = "carousel3D";
    public static final String EMPTY                = "empty";
    public static final String FAVORITE_LIST        = "favoritesList2";
    public static final String FAVORITE_LIST_OLD    = "favoritesList";
    public static final String FORM_INPUT           = "formInput";
    public static final String FORMATTED_LIST       = "formattedList";
    public static final String HEADLINE_LIST        = "headlineList";
    public static final String HORIZONTAL_LIST      = "horizontalList";
    public static final String HORIZONTAL_PANEL     = "horizontalPanel";
    public static final String HTML                 = "html";
    public static final String IMAGE                = "image";
    public static final String IMAGEGALLERY         = "imageGallery";
    public static final String IMAGEGALLERY_RHYTHM  = "ImageGalleryRhythm";
    public static final String IMAGEGALLERY_INTERSTITIAL  = "ImageGalleryInterstitial";
    public static final String LIST_HTML            = "listHtml";
    public static final String LOCATIONS_LIST       = "locationsList";
    public static final String MAP                  = "map";
    public static final String MULTI_PANEL          = "multiPanel";
    public static final String NBC_CHAT_COMMENT     = "nbcChatComment";
    public static final String NBC_LOGIN            = "nbcLogin";
    public static final String PAGE_INDICATOR       = "pageIndicator";
    public static final String PAGED_CAROUSEL       = "pagedCarousel";
    public static final String PATTERN_LAYOUT       = "patternLayout";
    public static final String PICKER               = "picker";
    public static final String REMOTE_QUERY         = "remoteQuery";
    public static final String SELECTOR             = "selector";
    public static final String SLOT                 = "slotMachine";
    public static final String TABBED_CONTAINER     = "tabbedContainer";
    public static final String TABS                 = "tabs";
    public static final String TEXT                 = "text";
    public static final String TEXT_INPUT           = "textInput";
    public static final String TEXT_INPUT_KEYPAD    = "textInputKeypad";
    public static final String THUMBNAILS           = "thumbnails";
    public static final String TO_DO_LIST           = "toDoList";
    public static final String TOOLBAR              = "toolbar";
    public static final String VERTICAL_SIZER       = "verticalSizer";
    public static final String WIDGET_BUTTON        = "androidWidgetButton";
    public static final String WIDGET_IMAGE         = "androidWidgetImage";
    public static final String WIDGET_TEXT          = "androidWidgetText";
    public static final String TIME_SYNCHRONIZER    = "timeSynchronizer";
    public static final String TIME_LINE            = "timeline";

    // Tabbar blocks
    public static final String TABBAR_DATA          = "dataBar";

    // Settings Headers
    protected static final String CAPTION_POSITION = "captionPosition";
    protected static final String CAPTION_FONT = "captionFont";
    protected static final String CAPTION_BACKGROUND_COLOR = "captionBackgroundColor";

    /**
     * Stored by reference in both the constructor and setAttributes, so putAttribute writes into
     * the caller's map.
     */
    protected HashMap<String, String> mAttributesMap = new HashMap<String, String>();
    /**
     * Created only in the constructor. setAttributes leaves it untouched, so settings survive an
     * attribute swap.
     */
    protected LinkedList<Setting> mSettings;

    public Block(final HashMap<String, String> attributesMap) {
        mAttributesMap = attributesMap;
        mSettings = new LinkedList<Setting>();
    }

    public Block() {
        // Used by the registry and the factory through newInstance, which starts every block with
        // an empty map.
        this(new HashMap<String, String>());
    }

    public void setAttributes(final HashMap<String, String> attributesMap) {
        mAttributesMap = attributesMap;
    }

    abstract public String getType();
    abstract public Class getSettingClass();

    private boolean mIsMiddleBlock;         // block is in the middle of a multi-block sequence
    private String mParentContainerBlockId;

    /**
     * Builds a map holding only "type", so every other attribute of the resulting block is absent.
     */
    public static Block getBlockWithType(String type) {
        HashMap<String, String> m = new HashMap<String, String>();
        m.put("type", type);
        return getBlockWithAttributes(m);
    }

    /**
     * An unknown type, a null type or a failed instantiation all produce an UnimplementedBlock.
     * Attributes are attached after construction, so a subclass constructor sees only an empty
     * map.
     */
    public static Block getBlockWithAttributes(final HashMap<String, String> attributes) {
        Block block = null;
        Class blockClass = mBlockClassesByType.get( attributes.get("type") );
        if( blockClass != null ) {
            try {
                block = (Block) blockClass.newInstance();
            } catch( Exception e ) {
                LogMgr.error(CLASSTAG, e);
            }
        }
        if( block == null ) {
            block = new UnimplementedBlock();
        }
        block.setAttributes(attributes);
        return block;
    }

    /**
     * Returns the template-expanded value, whereas getValueForKey returns the raw text.
     */
    public String getAttribute(final String attrName) {
        return expandKey(attrName);
    }

    public void putAttribute(final String attrName, final String attrValue) {
        mAttributesMap.put(attrName, attrValue);
    }

    public LinkedList<Setting> getSettings() {
        return mSettings;
    }

    public void addSetting(final Setting setting) {
        mSettings.add(setting);
    }

    @Override
    public String getTrackingType() {
        return "b";
    }

    @Override
    public String getTrackingID() {
        return getBlockID();
    }

    /**
     * The id and name are read raw, without template expansion, and are blank when missing.
     */
    public String getBlockID() {
        return Util.blankIfNull( mAttributesMap.get("id") );
    }

    public String getName() {
        return Util.blankIfNull( mAttributesMap.get("name") );
    }

    public int getRowBackgroundColor() {
        return Util.parseColor(expandKey("rowBackgroundColor"));
    }

    public String getBackgroundImage() {
        return expandKey("backgroundImage");
    }
    public String getBackgroundImageCrop() {
        return Util.blankIfNull( expandKey("backgroundImageCrop") );
    }
    public String getBackgroundImageGravity() {
        return Util.blankIfNull( expandKey("backgroundImageGravity") );
    }
    public int getFillColor() {
        return Util.parseColor(expandKey("fillColor"));
    }

    /**
     * Only the length is checked. "#80FF0000" (nine characters) returns true, and "#FF0000"
     * (seven) returns false.
     */
    public boolean hasAlphaFillColor() {
        final String fillColor = expandKey("fillColor");
        return fillColor != null && fillColor.length() == 9;
    }

    public int getHeight() {
        return getHeight(true);
    }

    /**
     * A value ending in "%" is taken as a share of the AppResource height and ignores the scale
     * flag. For example, "33.3%" of 800 gives 266.4, which intValue truncates to 266. Text before
     * the "%" that is not a number makes the BigDecimal constructor throw NumberFormatException.
     */
    protected int getHeight( boolean scale ) {
        int height;
        String heightStr = expandKey("height");
        if( heightStr != null && heightStr.endsWith("%") ) {
            BigDecimal percentage = new BigDecimal( heightStr.substring(0, heightStr.length()-1) );
            height = percentage.multiply(new BigDecimal(AppResource.getInstance().getHeight())).divide(new BigDecimal(100)).intValue();
        } else
        if( scale ) {
            // Plain values go through Util.zeroIfNotValid first and are then scaled, or left as
            // they are when scale is false.
            height = AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(heightStr));
        } else {
            height = Util.zeroIfNotValid(heightStr);
        }
        return height;
    }

    public int getDefaultHeight() {
        // When flexibleHeight is set the block wraps its content; otherwise it gets 100 scaled
        // units.
        return Util.getBool(expandKey("flexibleHeight")) ? ViewGroup.LayoutParams.WRAP_CONTENT : AppResource.getInstance().getScaledDimension(100);
    }

    public DataSourcePath getNavigationDatasource() {
        // Always returns an object, even when the attribute is missing.
        return new DataSourcePath( expandKey("navigationDataSource") );
    }

    public boolean allowsNavigation() {
        return Util.getBool( expandKey("allowNavigation") );
    }
    public String getValueForKey( final String key ) {
        return Util.blankIfNull( mAttributesMap.get(key) );
    }

    protected String expandKey(final String key) {
        return Template.expand( mAttributesMap.get(key) );
    }

    /**
     * Same as the one-argument form, but passes a position through to Template.expand.
     */
    protected String expandKey(final String key, final String position) {
        return Template.expand(mAttributesMap.get(key), position);
    }

    /**
     * With no name, the key starts with the dot, e.g. ".x".
     */
    public String flashKeyWithName(final String name) {
        return getName() + "." + name;
    }

    public String getParentContainerBlockId() {
        return mParentContainerBlockId;
    }

    public void setParentContainerBlockId(final String parentContainerBlockId) {
        this.mParentContainerBlockId = parentContainerBlockId;
    }

    /**
     * The innerMargin attributes are converted by Util.zeroIfNotValid and then scaled. The other
     * three padding getters work the same way.
     */
    public int getPaddingLeft() {
        return AppResource.getInstance().getScaledDimension(  Util.zeroIfNotValid( expandKey("innerMarginLeft") ));
    }

    public int getPaddingTop() {
        return AppResource.getInstance().getScaledDimension(  Util.zeroIfNotValid( expandKey("innerMarginTop") ));
    }

    public int getPaddingRight() {
        return AppResource.getInstance().getScaledDimension(  Util.zeroIfNotValid( expandKey("innerMarginRight") ));
    }

    public int getPaddingBottom() {
        return AppResource.getInstance().getScaledDimension(  Util.zeroIfNotValid( expandKey("innerMarginBottom") ));
    }

    public boolean hasPadding() {
        // Short-circuits on the first positive side, so some sides may never be computed.
        return getPaddingLeft() > 0 || getPaddingTop() > 0 || getPaddingRight() > 0 || getPaddingBottom() > 0;
    }

    public DataSourcePath getBadgeDataSourcePath() {
        final String dsPath = getAttribute("badgeDataSource");
        // The expanded path is used, and an empty result yields null instead of an empty
        // DataSourcePath.
        return TextUtils.isEmpty(dsPath) ? null : new DataSourcePath( dsPath );
    }

    public String getBadgeFormatExpression() {
        // Returned raw, without template expansion, so the caller evaluates the expression itself.
        return getValueForKey("badgeValue");
    }

    public String getBadgeBackgroundImage() {
        return expandKey("badgeBackgroundImage");
    }

    public int getBadgePositionTop() {
        String pos = expandKey("badgePositionTop");
        // -1 stands for "not set", which keeps it apart from an explicit 0. Badge positions are
        // not scaled.
        return TextUtils.isEmpty(pos) ? -1 : Util.zeroIfNotValid(pos);
    }

    public int getBadgePositionLeft() {
        String pos = expandKey("badgePositionLeft");
        return TextUtils.isEmpty(pos) ? -1 : Util.zeroIfNotValid(pos);
    }

    public int getBadgePositionBottom() {
        String pos = expandKey("badgePositionBottom");
        return TextUtils.isEmpty(pos) ? -1 : Util.zeroIfNotValid(pos);
    }

    public int getBadgePositionRight() {
        String pos = expandKey("badgePositionRight");
        return TextUtils.isEmpty(pos) ? -1 : Util.zeroIfNotValid(pos);
    }

    public FontSpec getBadgeFontSpec() {
        // Always builds a FontSpec, even from a missing attribute.
        return new FontSpec( expandKey("badgeFontSpec") );
    }

    public boolean isMiddleBlock() {
        return mIsMiddleBlock;
    }

    public void setIsMiddleBlock(boolean isMiddleBlock) {
        mIsMiddleBlock = isMiddleBlock;
    }

    /**
     * A HashSet removes duplicates between the raw "dataSource", the template matches and the
     * setting paths. The returned list order therefore follows hash order, not attribute order.
     */
    public ArrayList<String> getDataSourcePaths() {
        Set<String> paths = new HashSet<String>();
        String dsPath = mAttributesMap.get("dataSource");
        if(dsPath != null){
            paths.add(dsPath);
        }
        for( String value: mAttributesMap.values() ) {
            Pattern pattern = Pattern.compile(Constants.DATASOURCE_TEMPLATE_PATTERN);
            // Pattern.matcher throws NullPointerException on a null value, so every attribute
            // value must be non-null.
            Matcher myMatcher = pattern.matcher( value );
            while(myMatcher.find()) {
                // groupCount depends only on the pattern, so matches count only when the pattern
                // has exactly one capturing group.
                if( myMatcher.groupCount() == 1 ) {
                    paths.add(myMatcher.group(1));
                }
            }
        }
        // add dependent datasources too
        for( Setting setting: getSettings() ) {
            paths.addAll(setting.getDataSourcePaths());
        }
        // convert from set & return
        return new ArrayList<String>(paths);
    }

    public boolean showsDataLoadingIndicator(){
        return Util.getBool(expandKey("showDataLoadingIndicator"));
    }

    /**
     * Collects the block's data source paths, matching the "nds:" markup in attribute values.
     */
    public List<String> getNonDependentDataSourcePaths() {
        Set<String> paths = new HashSet<String>();
        String dsPath = mAttributesMap.get("dataSource");
        if(dsPath != null){
            paths.add(dsPath);
        }
        for( String value: mAttributesMap.values() ) {
            Pattern pattern = Pattern.compile(Constants.NONDEPENDENT_DATASOURCE_TEMPLATE_PATTERN);
            Matcher myMatcher = pattern.matcher( value );
            while(myMatcher.find()) {
                if( myMatcher.groupCount() == 1 ) {
                    paths.add(myMatcher.group(1));
                }
            }
        }
        // add dependent datasources too
        for( Setting setting: getSettings() ) {
            // Setting paths are added whole; they are not filtered by the non-dependent pattern.
            paths.addAll(setting.getDataSourcePaths());
        }
        // convert from set & return
        return new ArrayList<String>(paths);

    }

    @Override
    public String getDescription() {
        // Produces the class name, then key="value" pairs in HashMap order, then the inherited
        // description, then each setting on its own line with a leading space.
        String desc = getClass().getSimpleName();
        for( final String key : mAttributesMap.keySet()) {
            desc += " " + key + "=\"" + mAttributesMap.get(key) + "\"";
        }
        desc += super.getDescription();
        for( final Setting s : mSettings) {
            desc += "\n " + s.getDescription();
        }
        return desc;
    }

}
