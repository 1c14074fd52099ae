/*
 * Holds the app-wide settings parsed from an EvoScript <app> element, together with registries of
 * the data sources, blocks and views that make up the app. The attribute-map constructor runs the
 * no-arg one first, so default highlight colours and empty registries exist before setAttributes
 * overwrites whatever the map supplies. Views, blocks and data sources are added one at a time
 * through the put methods and looked up later by ID or name, and putView also records up to two
 * widget views. getDescription joins the app, its nav, data source names, blocks and views into
 * one string.
 */
package com.zallelix.goggbridge.models.other;

import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.datasource.DataSource;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.util.Util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class App extends EventHandler {

  private static final String CLASSTAG = App.class.getSimpleName();

  /**
   * How the menu is shown; setAttributes picks the value from the menuNavigation attribute, and it
   * stays null when the app is built without an attribute map.
   */
  public enum MENU_NAV { SHOW_MENU_ALWAYS, HIDE_MENU, HONOR_VIEW_MENU_SETTING };
  public static final String UPDATE_NOTIFICATION_POSITION = "updateNoticePosition";

  private String version;
  private String build;
  private String xmlVersion;
  private String appID;
  private String name;
  private String reportingDomain;
  private boolean hideStatusBar;
  private String bundleIdentifier;
  private String mMapApiKey;
  private Nav nav;

  /**
   * Colours for selected and focused rows; each center colour is the lighter partner computed by
   * getGradientColor, and mHasRowColor turns true once the attributes give either colour.
   */
  private int mSelectedColor;
  private int mSelectedCenterColor;
  private int mFocusColor;
  private int mFocusCenterColor;
  private boolean mHasRowColor;

  /**
   * Data sources are indexed twice, by ID and by name, and putDataSource fills both maps; a later
   * source with the same ID or name replaces the earlier entry.
   */
  private HashMap<String, DataSource> dataSourcesByID;
  private HashMap<String, DataSource> dataSourcesByName;
  private HashMap<String, Block> blocksByID;
  private HashMap<String, ESView> viewsByID;
  /**
   * Maps a view name to its view ID; when names repeat, only the last view registered keeps the
   * name.
   */
  private HashMap<String, String> viewIdByName;
  /**
   * IDs of the first widget view and of the latest later one registered through putView; both stay
   * null until a widget view arrives.
   */
  private String mWidget1ViewId;
  private String mWidget2ViewId;
  private boolean hideSettingsMenu;
  private MENU_NAV menuNavigation;
  private int mUpdateNoticePos;
  private boolean mRequestTestAds;
  private String mRhythmLaunchId;
  private String mAkamaiSalt;
  private long mAkamaiAuthWindow;
  private boolean mUsesPurchase;
  private DataSourcePath productIDDatasourcePath;
  private DataSourcePath productPriceDataSourcePath;
  private DataSourcePath productStateDataSourcePath;
  private boolean mUsesPushNotification;
  private String mPushRegistrationUrl;
  private String mPushSenderEmail;
  private DEVICE_CLASS mDeviceClass;
  private boolean mIsIris;
  private String mIrisHomeButtonViewId;
  
  // Google expansion file (aka obb file)
  private float mExpansionBaseSize = 0f;
  private String mExpansionBaseUrl = null;
  private String mExpansionBaseHash = null;
  
  private boolean mIsLiteApp;
  private boolean mUsesExpansionFile;

  /**
   * setAttributes only ever picks GTV or UNIVERSAL; HANDHELD and TABLET are not assigned anywhere
   * in this class.
   */
  public enum DEVICE_CLASS {
      HANDHELD,
      TABLET,
      GTV,
      UNIVERSAL
  }

  /**
   * Seeds the default selection and focus colours and empty registries, so an App made without
   * attributes still has usable colours and maps; its string fields, menu mode and product paths
   * stay null.
   */
  public App() {
    mSelectedColor = Color.parseColor("#FFAE00");
    mSelectedCenterColor = Color.parseColor("#FFC700");
    mFocusColor = Color.parseColor("#FF6C00");
    mFocusCenterColor = Color.parseColor("#FF9000");
    mHasRowColor = false;
    dataSourcesByID = new HashMap<String, DataSource>();
    dataSourcesByName = new HashMap<String, DataSource>();
    blocksByID = new HashMap<String, Block>();
    viewsByID = new HashMap<String, ESView>();
    viewIdByName = new HashMap<String, String>();
  }

  /**
   * When an App is instantiated from an EvoScript <app> element,
   * it is represented by a hashmap of attribute values in the
   * elements attributes.
   * @param attributesMap
   */
  public App(HashMap<String, String> attributesMap) {
    this();
    // With a null map, the defaults of the no-arg constructor are all that is set.
    if (attributesMap != null)
      this.setAttributes(attributesMap);
  }

  /**
   * Given a hash map of the attributes of an EvoScript <app> element,
   * set the fields represented by those attributes.
   * @param attributesMap
   */
  private void setAttributes(HashMap<String, String> attributesMap)
  {
    // Most string attributes go through blankIfNull, so absent ones become empty rather than null;
    // akamaiUrlSalt is read without it and can stay null.
    this.version = Util.blankIfNull(attributesMap.get("version"));
    this.build = Util.blankIfNull(attributesMap.get("build"));
    this.xmlVersion = Util.blankIfNull(attributesMap.get("xv"));
    this.name = Util.blankIfNull(attributesMap.get("name"));
    this.appID = Util.blankIfNull(attributesMap.get("id"));
    // The status bar is hidden only when defaultStatusBar equals none in any letter case; a
    // missing or other value keeps it shown.
    this.hideStatusBar = Util.blankIfNull(attributesMap.get("defaultStatusBar")).equalsIgnoreCase("none");
    mMapApiKey = Util.blankIfNull(attributesMap.get("androidMapKey"));
    this.reportingDomain = Util.blankIfNull(attributesMap.get("reportingDomain"));
    this.hideSettingsMenu = Util.getBool(attributesMap.get("hideSettingsMenu"));
    mIsIris = Util.getBool(attributesMap.get("irisPlayer"));
    mIrisHomeButtonViewId = Util.blankIfNull(attributesMap.get("irisHomeButtonView"));
    String menuNav = Util.blankIfNull(attributesMap.get("menuNavigation"));
    // Matches are exact and case-sensitive: menu shows the menu always, menuview defers to each
    // view's setting, and anything else, including a missing attribute, hides the menu.
    if (menuNav.equals("menu"))
      menuNavigation = MENU_NAV.SHOW_MENU_ALWAYS;
    else if (menuNav.equals("menuview"))
      menuNavigation = MENU_NAV.HONOR_VIEW_MENU_SETTING;
    else
      menuNavigation = MENU_NAV.HIDE_MENU;
    mUpdateNoticePos = Util.zeroIfNotValid(attributesMap.get(UPDATE_NOTIFICATION_POSITION));
    mRequestTestAds = Util.getBool(attributesMap.get("requestTestAds"));
    mRhythmLaunchId = Util.blankIfNull(attributesMap.get("rhythmLaunchId"));

    mAkamaiSalt = attributesMap.get("akamaiUrlSalt");
    mUsesPurchase = Util.getBool(attributesMap.get("usesPurchase"));
    String focusColor = attributesMap.get("focusColor");
    if (! TextUtils.isEmpty(focusColor)) {
      // Anything longer than seven characters is cut to "#RRGGBB", dropping a trailing alpha.
      // Color.parseColor throws on any other malformed value.
      if (focusColor.length() > 7){
        focusColor = focusColor.substring(0, 7);
      }
      mFocusColor = Color.parseColor(focusColor);
      mFocusCenterColor = getGradientColor(focusColor);
      // Either given colour marks the app as having its own row colours, even when the other one
      // keeps its default.
      mHasRowColor = true;
    }
    String selectionColor = attributesMap.get("selectionColor");
    if (! TextUtils.isEmpty(selectionColor)) {
      if (selectionColor.length() > 7){
        selectionColor = selectionColor.substring(0, 7);
      }
      mSelectedColor = Color.parseColor(selectionColor);
      mSelectedCenterColor = getGradientColor(selectionColor);
      mHasRowColor = true;
    }
    String akamaiUrlWindow = attributesMap.get("akamaiUrlWindow");
    // A missing value or one with any non-digit character, such as -5 or 10m, falls back to 600; a
    // digits-only value too long for a long makes parseLong throw.
    if (TextUtils.isEmpty(akamaiUrlWindow) || (! TextUtils.isDigitsOnly(akamaiUrlWindow))) {
      mAkamaiAuthWindow = 600;
    } else {
      mAkamaiAuthWindow = Long.parseLong(akamaiUrlWindow);
    }
    // Each product path is parsed from a string such as [[ds:name/table/column]]; a missing
    // attribute leaves that path with null database, table and column.
    productIDDatasourcePath = new DataSourcePath(attributesMap.get("productId"));
    productStateDataSourcePath = new DataSourcePath(attributesMap.get("productState"));
    productPriceDataSourcePath = new DataSourcePath(attributesMap.get("productPrice"));

    mPushRegistrationUrl = Util.blankIfNull(attributesMap.get("pushRegistrationUrl"));
    mPushSenderEmail = Util.blankIfNull(attributesMap.get("ctdmSenderEmail"));
    // Push notifications need both the attribute and API level 8 or higher; below that the flag
    // stays false whatever the attribute says.
    mUsesPushNotification = (Build.VERSION.SDK_INT >= 8) && Util.getBool(attributesMap.get("usesPushNotifications"));
    // Any deviceClass value containing the lowercase substring tv, such as tvbox, selects GTV;
    // everything else, including a missing value, is UNIVERSAL.
    if (Util.blankIfNull(attributesMap.get("deviceClass")).contains("tv")) {
        mDeviceClass = DEVICE_CLASS.GTV;
    } else {
        mDeviceClass = DEVICE_CLASS.UNIVERSAL;
    }
    
    mExpansionBaseHash = Util.blankIfNull(attributesMap.get("expansionBaseHash"));
    mExpansionBaseUrl = Util.blankIfNull(attributesMap.get("expansionBaseUrl"));
    mExpansionBaseSize = Util.zeroFloatIfNotValid(attributesMap.get("expansionBaseSize"));
    // The expansion file counts as used only when a non-empty base URL is given; the hash and size
    // play no part in this flag.
    mUsesExpansionFile = ! TextUtils.isEmpty(mExpansionBaseUrl);
    mIsLiteApp = Util.getBool(attributesMap.get("lite"));
  }
  
  public boolean hasRowColor() {
    return mHasRowColor;
  }
  
  /**
   * Builds a lighter variant of a #RRGGBB string by scaling each channel by 1.25 and reassembling
   * the hex. For #804020 the channels 128, 64 and 32 become 160, 80 and 40, giving #A05028. Single
   * hex digits are zero-padded, and a channel passing 255 has three hex digits, of which only the
   * last is kept after an F, so E0 (224) scales to 280, hex 118, and becomes F8. setAttributes
   * passes the same string it just gave to Color.parseColor.
   */
  private int getGradientColor(String color) {
    int red = new Double(Integer.parseInt(color.substring(1, 3), 16) * 1.25).intValue();
    int green = new Double(Integer.parseInt(color.substring(3, 5), 16) * 1.25).intValue();
    int blue = new Double(Integer.parseInt(color.substring(5, 7), 16) * 1.25).intValue();
    
    String hexRed = Integer.toHexString(red);
    String hexGreen = Integer.toHexString(green);
    String hexBlue = Integer.toHexString(blue);
    
    if (hexRed.length() == 1) {
      hexRed = "0" + hexRed;
    }
    if (hexGreen.length() == 1) {
      hexGreen = "0" + hexGreen;
    }
    if (hexBlue.length() == 1) {
      hexBlue = "0" + hexBlue;
    }
    
    if (hexRed.length() == 3) {
      hexRed = "F" + hexRed.substring(2);
    }
    if (hexGreen.length() == 3) {
      hexGreen = "F" + hexGreen.substring(2);
    }
    if (hexBlue.length() == 3) {
      hexBlue = "F" + hexBlue.substring(2);
    }
    
    return Color.parseColor("#" + hexRed + hexGreen + hexBlue);
  }

  /**
   * Returns null until getNav(attributesMap) has created the nav.
   */
  public Nav getNav(){
    return this.nav;
  }

  /**
   * Creates the nav from the given attributes on the first call only; later calls return that same
   * nav and ignore their argument.
   */
  public Nav getNav(HashMap<String, String> attributesMap) {
    if(nav == null){
      nav = new Nav(attributesMap);
    }
    return nav;
  }

  public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReportingDomain() {
		return reportingDomain;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getBundleIdentifier() {
		return bundleIdentifier;
	}

	public void setBundleIdentifier(String bundleIdentifier) {
		this.bundleIdentifier = bundleIdentifier;
	}

  public String getBuild() {
    return build;
  }

  public void setBuild(String build) {
    this.build = build;
  }

  public String getXv() {
    return xmlVersion;
  }

  public void setXv(String xmlVersion) {
    this.xmlVersion = xmlVersion;
  }

  private static final String MAP_API_KEY_DEBUG = "YOUR_DEBUG_MAPS_API_KEY";
	/** Get Google Maps API Key for this app. For ad hoc builds, return the debug Maps API key.
   * Otherwise, return the key provided in the app attributes.
   **/
	public String getMapApiKey() {
    if (AppResource.getInstance().isAdHocBuild())
      return MAP_API_KEY_DEBUG;
    else
      return mMapApiKey;
  }

  public void setMapApiKey(String mapApiKey) { this.mMapApiKey = mapApiKey; }
  
  public boolean isHideStatusBar() {
    return hideStatusBar;
  }

  public boolean isHideSettingsMenu() {
    return hideSettingsMenu;
  }

  public MENU_NAV getMenuNavigation() {
    return menuNavigation;
  }

  public int getUpdateNoticePos() {
    return mUpdateNoticePos;
  }

  /**
   * A block whose ID is already present replaces the older one.
   */
  public void putBlock(Block block) {
    blocksByID.put(block.getBlockID(), block);
  }
  public Block getBlockByBlockID(String blockID) {
    return blocksByID.get(blockID);
  }
  /**
   * Returns the map's live values view, so it reflects blocks added later, and removing from it
   * removes blocks from the app.
   */
  public Collection<Block> getBlocksByIdList(){
    Collection<Block> list = blocksByID.values();
    return list;
  }
  /**
   * Registers the view by ID and by name, then tracks widgets: the first widget view fills slot
   * one and each later one overwrites slot two, so with three widgets the second is no longer
   * reachable.
   */
  public void putView(ESView view) {
    viewsByID.put(view.getViewID(), view);
    viewIdByName.put(view.getName(), view.getViewID());
    if (view.isWidget()) {
        if (mWidget1ViewId == null) {
            mWidget1ViewId = view.getViewID();
        } else {
            mWidget2ViewId = view.getViewID();
        }
    }
  }

    /**
     * Looks the widget up by its stored ID on each call, so a later putView with the same ID
     * changes which view is returned.
     */
    public ESView getWidgetView1() {
        ESView view = null;
        if (mWidget1ViewId != null) {
            view = getViewByViewID(mWidget1ViewId);
        }
        return view;
    }

    public ESView getWidgetView2() {
        ESView view = null;
        if (mWidget2ViewId != null) {
            view = getViewByViewID(mWidget2ViewId);
        }
        return view;
    }

  public ESView getViewByViewID(String viewID) {
    return viewsByID.get(viewID);
  }
	
	public String getViewIdByViewName(String viewName) {
		return viewIdByName.get(viewName);
	}
	
	public void putDataSource(DataSource dataSource) {
	  dataSourcesByID.put(dataSource.getDataSourceID(), dataSource);
	  dataSourcesByName.put(dataSource.getName(), dataSource);
	}
	
	/**
	 * Returns the ID-keyed map itself; entries added through it do not reach the by-name map.
	 */
	public HashMap<String, DataSource> getDataSources()
	{
	  return dataSourcesByID;
	}
	
	public DataSource getDataSourceByDataSourceID(String dataSourceID) {
	  return dataSourcesByID.get(dataSourceID);
  }

  public DataSource getDataSourceByDataSourceName(String dataSourceName) {
    return dataSourcesByName.get(dataSourceName);
  }

/**
 * Needs the nav to exist, since nav.getDescription is called without a check; data sources appear
 * by name only, while blocks and views add their full descriptions, all in HashMap iteration
 * order.
 */
@Override
  public String getDescription() {
    String desc = CLASSTAG + " id=\"" + appID + "\" version=\"" + version + "\" name=\"" + name + "\" hidestatusbar=\"" + hideStatusBar;
    desc += super.getDescription();
    desc += nav.getDescription();
    Iterator<DataSource> iterator = dataSourcesByID.values().iterator();
    while (iterator.hasNext())
    {
      DataSource dataSource = iterator.next();
      desc += "\n" + dataSource.getName();
    }
    for (String key:blocksByID.keySet()){
      desc += "\n" + blocksByID.get(key).getDescription();
    }
    for (String key:viewsByID.keySet()){
      desc += "\n" + viewsByID.get(key).getDescription();
    }
    return desc;
  }

  public int getSelectedColor() {
    return mSelectedColor;
  }

  public int getSelectedCenterColor() {
    return mSelectedCenterColor;
  }

  public int getFocusColor() {
    return mFocusColor;
  }

  public int getFocusCenterColor() {
    return mFocusCenterColor;
  }
  public String getAkamaiSalt() {
    return mAkamaiSalt;
  }

  public long getAkamaiAuthWindow() {
    return mAkamaiAuthWindow;
  }

  public String getRhythmLaunchId() {
    return mRhythmLaunchId;
  }

  @Override
  public String getTrackingType() {
      return "a";
  }

  @Override
  public String getTrackingID() {
      // Apps report the type "a" and their appID, as views report "v" and their view ID.
      return this.appID;
  }

  public void setRequestTestAds(boolean mRequestTestAds) {
    this.mRequestTestAds = mRequestTestAds;
  }

  public boolean isRequestTestAds() {
    return this.mRequestTestAds;
  }

    public DataSourcePath getProductIDDatasourcePath() {
        return productIDDatasourcePath;
    }

    public DataSourcePath getProductStateDataSourcePath() {
        return productStateDataSourcePath;
    }

    public DataSourcePath getProductPriceDataSourcePath() {
        return productPriceDataSourcePath;
    }

    public boolean isInAppPurchaseEnabled() {
        return mUsesPurchase;
    }

    public boolean usesPushNotifications() {
        return mUsesPushNotification;
    }

    public String getPushRegistrationUrl() {
        return mPushRegistrationUrl;
    }

    public String getPushSenderEmail() {
        return mPushSenderEmail;
    }

    public DEVICE_CLASS getDeviceClass() {
        return mDeviceClass;
    }

    public boolean isIris() {
        return mIsIris;
    }

    public String getIrisHomeButtonViewId() {
        return mIrisHomeButtonViewId;
    }
    
    public boolean usesExpansionFile() {
        return mUsesExpansionFile;
    }

    public boolean isLiteApp() {
        return mIsLiteApp;
    }
    
    public String getExpansionBaseUrl() {
        return mExpansionBaseUrl;
    }
    
    public float getExpansionBaseSize() {
        return mExpansionBaseSize;
    }
    
    public String getExpansionBaseHash() {
        return mExpansionBaseHash;
    }
}
