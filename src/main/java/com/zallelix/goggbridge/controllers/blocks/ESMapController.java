/*
 * Shows a map block either as a live MapView or as a static map image in a WebView. getViewLayout
 * picks the WebView only when an earlier map block has already been recorded in AppResource;
 * otherwise it builds the MapView and records itself there. refreshView then centres and zooms the
 * live map and loads the point-of-interest (POI) rows from the block's data source.
 * poiAnnotationsWithMinVisible picks which rows get markers and syncs them into a single
 * ESOverlay. That overlay sits right after the optional location overlay and also holds the
 * block's fixed marker. Taps on items open a PoiPopupPanel, and a click on the panel sends a
 * tapMarker or tapPOI event to the block.
 */
package com.zallelix.goggbridge.controllers.blocks;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.datasource.QueryMgr;
import com.zallelix.goggbridge.datasource.QueryResults;
import com.zallelix.goggbridge.datasource.local.LocalQueryMgr;
import com.zallelix.goggbridge.datasource.local.LocalQueryResults;
import com.zallelix.goggbridge.managers.AbstractLocationMgr;
import com.zallelix.goggbridge.managers.CurrentLocationOverlay;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.models.blocks.Block;
import com.zallelix.goggbridge.models.blocks.MapBlock;
import com.zallelix.goggbridge.util.AppImage;
import com.zallelix.goggbridge.util.Util;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.lang.ref.SoftReference;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/*
 * Controller for a block of type Map
 */
public class ESMapController extends BlockViewController {
    private static final String CLASS_TAG = ESMapController.class.getSimpleName();
    private static final float DEFAULT_SPAN_MILE = 0.6213712F; // 1 km in miles
    public static final float MILES_PER_DEGREE = 69.170975f;
    /**
     * Cursor key for the fixed marker item. poiAnnotationsWithMinVisible drops this key from its
     * removal set, so the marker survives POI updates. The panel's click handler uses the same key
     * to tell a marker tap from a POI tap.
     */
    private static final int MARKER_CURSOR_INDEX = -1; // Must be outside cursor valid range
    /**
     * Fixed-zoom static map URL prefix; setStaticMapImage appends the "lat,long" centre and a
     * "&size=WxH" parameter.
     */
    private static String mGoogleStaticMapPath = "http://maps.google.com/maps/api/staticmap?sensor=false&zoom=16&center=";
    /**
     * The finished static map URL goes between this prefix and STATIC_IMAGE_HTML_POST, forming a
     * page with zero margins that holds only the image.
     */
    private static final String STATIC_IMAGE_HTML_PRE = "<html><head><meta name=\"viewport\" content=\"target-densitydpi=device-dpi\" />"
            + "</head><body leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\">" + "<img alt='Loading Map...' src='";
    private static final String STATIC_IMAGE_HTML_POST = "' ></body></html>";

    /**
     * Half-span fallbacks set by the first setZoomToSpan call and kept afterwards.
     * poiAnnotationsWithMinVisible uses them on the first render, or whenever the MapView still
     * reports a zero span.
     */
    private int mInitialLatSpan, mInitialLngSpan;
    /**
     * Rows of the POI data source, fetched in refreshView; their count sizes
     * mQueryResultsCoordinates.
     */
    private QueryResults mQueryResults;
    /**
     * Marker drawables keyed by image file name, held softly so the system may reclaim them;
     * getPoiDrawable creates the map lazily and refills entries that were cleared.
     */
    private HashMap<String, SoftReference<Drawable>> mPoiMarkers;
    private CurrentLocationOverlay mMyLocationOverlay;
    private ESOverlayItem mMarkerMapOverlayItem;
    /**
     * Set by refreshView and cleared after one pass of poiAnnotationsWithMinVisible. While set,
     * the fallback spans are used and the map may be refit to the nearest POIs.
     */
    private boolean mIsFirstRender;
    private int mMinVisiblePOIs;
    private PoiPopupPanel mPanel;
    /**
     * One point per query row, indexed by row number; filled in refreshView so touch handling
     * never queries the data source again.
     */
    private GeoPoint[] mQueryResultsCoordinates;
    /**
     * Saved by onPause from the live map and restored by onResume; stays null until the first
     * pause, so onResume does nothing before then.
     */
    private GeoPoint mCenterGeoPtPrevious;
    private int mZoomLevelPrevious;
    private AppViewControllerActivity mContext;
    private MapView mMapView;
    private WebView mStaticMapView;
    /**
     * Height for the static map, taken from the block or its default; zero for middle blocks,
     * which never load the image from refreshView.
     */
    private int mStaticMapHeight;
    /**
     * Once true, refreshView no longer loads the static image, so it is loaded at most once from
     * there.
     */
    private boolean mIsStaticMapSet;

    /**
     * Blocks represented by this controller have a blockClass of type MapBlock
     */
    @Override
    public Class getBlockClass() {
        return MapBlock.class;
    }

    /**
     * Return self cast as an map block type
     */
    @Override
    public MapBlock getBlock() {
        return (MapBlock) block;
    }

    /*
     * Create a ESMapController and initialize the superclass
     */
    public ESMapController(Block block) {
        super(block);
    }

    public static GeoPoint getGeopoint(int latE6, int longE6) {
        return new GeoPoint(latE6, longE6);
    }

    /**
     * Re-enables location updates turned off in onPause and moves the map back to the centre and
     * zoom saved there.
     */
    public void onResume() {
        if (mMyLocationOverlay != null) {
            mMyLocationOverlay.enableMyLocation();
        }
        if (mCenterGeoPtPrevious != null) {
            mMapView.getController().setCenter(mCenterGeoPtPrevious);
            mMapView.getController().setZoom(mZoomLevelPrevious);
        }
    }

    public void onPause() {
        if (mMyLocationOverlay != null) {
            mMyLocationOverlay.disableMyLocation();
        }
        if (mMapView != null) {
            mZoomLevelPrevious = mMapView.getZoomLevel();
            // Copies the centre into a new GeoPoint built from its E6 values instead of keeping
            // the object the MapView returned.
            mCenterGeoPtPrevious = new GeoPoint(mMapView.getMapCenter().getLatitudeE6(), mMapView.getMapCenter().getLongitudeE6());
        }
    }

    public void onDestroy() {
        if (mMapView != null) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Activity
                        Field mapField = Activity.class.getDeclaredField("mMap");
                        AccessibleObject.setAccessible(new AccessibleObject[] { mapField }, true);
                        mapField.set(mContext, null);

                        // Views
                        mapField = MapView.class.getDeclaredField("mMap");
                        AccessibleObject.setAccessible(new AccessibleObject[] { mapField }, true);
                        mapField.set(mMapView, null);

                        Field converter = MapView.class.getDeclaredField("mConverter");
                        AccessibleObject.setAccessible(new AccessibleObject[] { converter }, true);
                        converter.set(mMapView, null);

                        Field controller = MapView.class.getDeclaredField("mController");
                        AccessibleObject.setAccessible(new AccessibleObject[] { controller }, true);
                        controller.set(mMapView, null);

                        Field zoomHelper = MapView.class.getDeclaredField("mZoomHelper");
                        AccessibleObject.setAccessible(new AccessibleObject[] { zoomHelper }, true);
                        zoomHelper.set(mMapView, null);

                    } catch (Exception ex) {
                        LogMgr.error(CLASS_TAG, ex);
                    }
                }
            };
        }
    }

    /*
     * Create the mapView for a map block type Use an ESOverlay to hold Markers
     * and POIs
     */
    public View getViewLayout(AppViewControllerActivity context) {
        // Builds the block's view inside a RelativeLayout and returns null if the maps library
        // classes cannot be loaded. The branch depends on the shared isMapBlockInHistory flag:
        // once one live map has been created, later map blocks get the static WebView form.
        mContext = context;
        ViewGroup layout = new RelativeLayout(mContext);
        if (AppResource.getInstance().isMapBlockInHistory()) {
            // Static branch: a WebView that ignores all touches, with the block's POI image drawn
            // over its centre to stand in for a marker.
            mStaticMapView = new WebView(mContext);
            Util.setLayerTypeSoftware(mStaticMapView);
            setLayoutBackground(mContext, mStaticMapView, block);

            // Don't show scrollbars
            mStaticMapView.setVerticalScrollBarEnabled(false);

            // Swallow all touches so the static map can't be scrolled
            mStaticMapView.setFocusable(false);
            mStaticMapView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // Non-middle blocks keep a height for refreshView to use; middle blocks are marked as
            // set, so their image loads only when setStaticMapImage is called with a height.
            if (!block.isMiddleBlock()) {
                int height = block.getHeight();
                if (height == 0)
                    height = block.getDefaultHeight();
                mStaticMapHeight = height;
            } else
                mIsStaticMapSet = true;
            layout.addView(mStaticMapView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            ImageView markerImage = new ImageView(mContext);
            markerImage.setImageDrawable(new BitmapDrawable(mContext.getResources(), AppImage.getImageWithPath(getBlock().getPoiImage())));

            // A 1-pixel-wide anchor view, id 10000, centred in the layout; the marker image is
            // placed above it, so the image's bottom edge meets the map centre.
            RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(1, markerImage.getHeight());
            centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            View centerView = new View(mContext);
            centerView.setId(10000);
            layout.addView(centerView, centerParams);

            RelativeLayout.LayoutParams markParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            markParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            markParams.addRule(RelativeLayout.ABOVE, 10000);

            layout.addView(markerImage, markParams);
        } else {
            try {
                // A NoClassDefFoundError here means the maps library is not available to the app,
                // so no view is returned.
                mMapView = new MapView(mContext, AppResource.getInstance().getApp().getMapApiKey());
            } catch (NoClassDefFoundError e) {
                LogMgr.error(CLASS_TAG, "Map Permission isn't in manifest: " + e.getLocalizedMessage());
                return null;
            }
            mContext.setContainsMap(true);

            // Won't release map resources
            AppResource.getInstance().setIsMapBlockInHistory(true);

            mPanel = new PoiPopupPanel();

            mMapView.setBuiltInZoomControls(true);
            mMapView.setClickable(true);

            // Define a span to display on the map
            float latCenter = getBlock().getCenterLatitude();
            float lngCenter = getBlock().getCenterLongitude();
            // Centre and span come from the block; a minimum of 0 miles falls back to the default
            // span inside setZoomToSpan.
            mMapView.getController().setCenter(new GeoPoint(Util.getMicroDegree(latCenter), Util.getMicroDegree(lngCenter)));
            setZoomToSpan(latCenter, lngCenter, getBlock().getMinimumVisibleMiles());

            mMapView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Action 1 is ACTION_UP, so the visible POIs are recomputed after each gesture
                    // ends. Returning false lets the MapView still pan and zoom.
                    if (1 == event.getAction() && getBlock().getShowsPOIs() && null != mQueryResults) {
                        poiAnnotationsWithMinVisible(getBlock().getMaximumVisiblePOIs());
                    }
                    return false;
                }
            });

            List<Overlay> overlayList = null;

            if (getBlock().getShowsGpsLocation()) {
                mMyLocationOverlay = new CurrentLocationOverlay(mContext, mMapView, mPanel);
                mMyLocationOverlay.setTitle(getBlock().getGpsLabel());
                mMyLocationOverlay.setSubtitle(getBlock().getGpsDetail());

                // Location updates are turned on here only while the service status is still
                // unknown.
                if (mMyLocationOverlay.getLocationServiceStatus()
                        .equals(AbstractLocationMgr.LocationServiceStatus.LocationServiceStatusUnknown)) {
                    mMyLocationOverlay.enableMyLocation();
                }

                // The location overlay is added first, so when present it takes index 0 of the
                // overlay list.
                overlayList = mMapView.getOverlays();
                overlayList.add(mMyLocationOverlay);

                context.addCallbackController(this);
            }

            if (getBlock().getShowsMarker()) {
                createMarkerOverlayItem();
                overlayList = mMapView.getOverlays();
                // The ESOverlay is created here, after the location overlay if there is one, so
                // the marker is shown at once.
                if (overlayList.size() == (null != mMyLocationOverlay ? 1 : 0)) {
                    // Added only when the list holds at most the location overlay. This puts the
                    // ESOverlay at the index poiAnnotationsWithMinVisible reads, and its
                    // constructor adds the marker item right away.
                    ESOverlay mapOverlay = new ESOverlay();
                    overlayList.add(mapOverlay);
                }
            }

            layout.addView(mMapView);
        }
        setLayoutBackground(mContext, layout, block);
        return layout;
    }

    /**
     * Calculate static url, Set static screenshot as map image, still not
     * loading map
     */
    public void setStaticMapImage(int height) {
        // The flag is set before the null check, so even without a WebView, refreshView will not
        // call this method again.
        mIsStaticMapSet = true;
        if (null != mStaticMapView) {
            LocalQueryMgr queryMgr = AppResource.getLocalQueryMgrWithDataSourcePath(getBlock().getPoiDataSource());
            // A row id of -1 or below means no current row, so the block's own centre is used
            // instead of that row's coordinates.
            int cursorIndex = ((LocalQueryResults) queryMgr.getCurrentQueryResults()).getCurrentRowid();
            float latitudeFloat = getBlock().getCenterLatitude();
            float longitudeFloat = getBlock().getCenterLongitude();
            if (cursorIndex > -1) {
                QueryMgr.QueryLatLong latLng = queryMgr.getQueryLatLong(cursorIndex);
                latitudeFloat = latLng.getLat();
                longitudeFloat = latLng.getLong();
            }

            StringBuilder mapUrl = new StringBuilder(mGoogleStaticMapPath);
            // For example, a centre of 48.85, 2.35 on a 720-pixel-wide screen with height 300
            // gives "...center=48.85,2.35&size=720x300".
            mapUrl.append(latitudeFloat + "," + longitudeFloat);
            mapUrl.append("&size=" + AppResource.getInstance().getWidth() + "x" + height);
            StringBuilder html = new StringBuilder(STATIC_IMAGE_HTML_PRE).append(mapUrl.toString()).append(STATIC_IMAGE_HTML_POST);
            if (LogMgr.isLoggable(Log.DEBUG)) {
                LogMgr.debug(CLASS_TAG, "Static Map Url: " + mapUrl.toString());
            }

            // The page is loaded from a string; the final argument is the history URL passed to
            // loadDataWithBaseURL.
            mStaticMapView.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", "about:blank");
        }
    }

    /*
     * Refresh an map view
     */
    public void refreshView() {
        // A live map is recentred and rezoomed, and its POI coordinates are reloaded. A static map
        // only loads its image once, and only if a positive height is known.
        if (null != mMapView) {
            // Center map on position and span
            mIsFirstRender = true;
            if (null != mPanel) {
                mPanel.hide();
            }

            float latCenter = getBlock().getCenterLatitude();
            float lngCenter = getBlock().getCenterLongitude();
            mMapView.getController().setCenter(new GeoPoint(Util.getMicroDegree(latCenter), Util.getMicroDegree(lngCenter)));
            setZoomToSpan(latCenter, lngCenter, getBlock().getMinimumVisibleMiles());

            if (getBlock().getShowsPOIs()) {
                QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(getBlock().getPoiDataSource());
                mQueryResults = queryMgr.getCurrentQueryResults();
                int count = mQueryResults.getCount();
                // The array is rebuilt on each refresh, so its length matches the row count read
                // just above.
                mQueryResultsCoordinates = new GeoPoint[count];
                for (int i = 0; i < count; i++) {
                    mQueryResultsCoordinates[i] = (GeoPoint) queryMgr.getGeoPoint(mQueryResults, i);
                }
                mMinVisiblePOIs = getBlock().getMinimumVisiblePOIs();
                poiAnnotationsWithMinVisible(getBlock().getMaximumVisiblePOIs());
            }
            // This assumes mMyLocationOverlay was created in getViewLayout, which happens whenever
            // getShowsGpsLocation is true.
            if (getBlock().getShowsGpsLocation()) {
                if (mMyLocationOverlay.getLocationServiceStatus()
                        .equals(AbstractLocationMgr.LocationServiceStatus.LocationServiceStatusUnknown)) {
                    mMyLocationOverlay.enableMyLocation();
                }
            }
        } else if (null != mStaticMapView && !mIsStaticMapSet) {
            if (mStaticMapHeight > 0)
                setStaticMapImage(mStaticMapHeight);
        }
    }

    /*
     * Zoom to a map region that reflects a distance span starting from an
     * origin delta decimal degrees x miles / 69 miles
     */
    private void setZoomToSpan(float latitude, float longitude, float minimumVisibleMiles) {
        // Converts miles to degrees and zooms to that span. For example, 0 miles becomes
        // 0.6213712, and 0.6213712 / 69.170975 is about 0.00898 degrees of latitude.
        float miles;
        if (minimumVisibleMiles == 0) {
            miles = DEFAULT_SPAN_MILE;
        } else {
            miles = minimumVisibleMiles;
        }
        float latSpread = miles / MILES_PER_DEGREE;
        // A degree of longitude shrinks with cos(latitude). At 60 degrees, cos is 0.5, so the same
        // miles cover about 0.01797 degrees of longitude.
        float longSpread = miles / ((float) (MILES_PER_DEGREE * Math.cos(Math.toRadians(latitude))));

        // Only the first call stores the spans, and they are converted to micro-degrees; later
        // zooms leave them unchanged.
        if (mInitialLatSpan == 0 || mInitialLngSpan == 0) {
            mInitialLatSpan = Util.getMicroDegree(latSpread);
            mInitialLngSpan = Util.getMicroDegree(longSpread);
        }
        mMapView.getController().zoomToSpan(Util.getMicroDegree(latSpread), Util.getMicroDegree(longSpread));
    }

    /**
     * Orders POIs by ascending squared distance from the map centre, so the nearest come first
     * after sorting.
     */
    private final class DistanceComparator implements Comparator<Object> {
        @Override
        public int compare(Object obj0, Object obj1) {
            ESMapPoi poi0 = (ESMapPoi) obj0;
            ESMapPoi poi1 = (ESMapPoi) obj1;
            return (poi0.distance < poi1.distance ? -1 : (poi0.distance > poi1.distance ? 1 : 0));
        }
    }

    private final class ESOverlayItem extends OverlayItem {
        /**
         * Query row index of the POI, or MARKER_CURSOR_INDEX for the block's fixed marker.
         */
        int cursor;

        public ESOverlayItem(int cursor, GeoPoint pt, String title, String snippet) {
            super(pt, title, snippet);
            this.cursor = cursor;
        }

    }

    private final class ESMapPoi {
        int cursorIndex;
        GeoPoint geoPt;
        float distance;

        public ESMapPoi(int cursor, GeoPoint pt, float dis) {
            cursorIndex = cursor;
            geoPt = pt;
            distance = dis;
        }
    }

    /**
     * Chooses which POI rows get markers. Rows inside the current span are visible, and nearby
     * hidden rows are kept while fewer than mMinVisiblePOIs are visible. The overlay is then made
     * to match: new rows get items, items no longer chosen are removed, and at most max rows are
     * processed. On a first render with too few visible rows, the map is refit around the chosen
     * rows.
     */
    private void poiAnnotationsWithMinVisible(int max) {
        int count = mQueryResults.getCount();
        // GetCenterCoordinate
        GeoPoint point = mMapView.getMapCenter();
        int lat_c = point.getLatitudeE6();
        int lon_c = point.getLongitudeE6();
        // Half the span on each side of the centre; coordinates are in E6 micro-degrees.
        int latSpan = mMapView.getLatitudeSpan() / 2;
        int lngSpan = mMapView.getLongitudeSpan() / 2;
        // Map span not usable yet, fall back to the initial span
        if (mIsFirstRender || latSpan == 0) {
            latSpan = mInitialLatSpan;
            lngSpan = mInitialLngSpan;
        }
        // For example, centre latitude 40,000,000 with half-span 5,000 gives a visible band of
        // 39,995,000 to 40,005,000.
        int minLat = lat_c - latSpan;
        int maxLat = lat_c + latSpan;
        int minLon = lon_c - lngSpan;
        int maxLon = lon_c + lngSpan;

        int tmpLat, tmpLon;
        GeoPoint tempPoint;
        int cursorIndex;
        boolean isVisible;
        ArrayList<ESMapPoi> mapPoiVisible = new ArrayList<ESMapPoi>();
        ArrayList<ESMapPoi> mapPoiInvisible = new ArrayList<ESMapPoi>();
        for (cursorIndex = 0; cursorIndex < count; cursorIndex++) {
            tempPoint = mQueryResultsCoordinates[cursorIndex];
            tmpLat = tempPoint.getLatitudeE6();
            tmpLon = tempPoint.getLongitudeE6();
            // A point at exactly 0,0 is treated as a row without coordinates and never shown.
            if (tmpLat == 0 && tmpLon == 0)
                continue;

            isVisible = tmpLat >= minLat && tmpLon >= minLon && tmpLat <= maxLat && tmpLon <= maxLon;
            // Hidden rows are kept only while the visible list is still below the minimum. Which
            // hidden rows are collected therefore depends on row order, not on distance.
            if (isVisible || (mapPoiVisible.size() < mMinVisiblePOIs)) {
                // Squared distance is enough for comparison and saves the
                // sqrt operation
                float disLat = tmpLat - lat_c;
                float disLon = tmpLon - lon_c;
                // For example, offsets of 3,000 and 4,000 micro-degrees give a squared distance of
                // 25,000,000.
                ESMapPoi mapPoi = new ESMapPoi(cursorIndex, tempPoint, disLat * disLat + disLon * disLon);
                if (isVisible) {
                    mapPoiVisible.add(mapPoi);
                } else {
                    mapPoiInvisible.add(mapPoi);
                }
            }
        }

        // On first render, pull in the nearest off-screen POIs up to the minimum
        boolean isRefreshRegion = false;
        if (mIsFirstRender && mapPoiVisible.size() < mMinVisiblePOIs) {
            int toAdd = mMinVisiblePOIs - mapPoiVisible.size();
            // Clamps to what is available. For example, minimum 5, 2 visible and 2 hidden
            // candidates: toAdd is 3, cut to 2.
            toAdd = toAdd < mapPoiInvisible.size() ? toAdd : mapPoiInvisible.size();
            Collections.sort(mapPoiInvisible, new DistanceComparator());
            for (int i = 0; i < toAdd; i++)
                mapPoiVisible.add(mapPoiInvisible.get(i));
            isRefreshRegion = true;
        } else if (mapPoiVisible.size() > max) {
            Collections.sort(mapPoiVisible, new DistanceComparator());
        }
        mIsFirstRender = false;

        List<Overlay> overlayList = mMapView.getOverlays();
        ESOverlay overlay;
        // The ESOverlay comes after the location overlay when there is one, so it is at index 1,
        // otherwise at 0; it is created if missing.
        int overlayIndex = 0;
        if (null != mMyLocationOverlay)
            ++overlayIndex;
        if (overlayList.size() > overlayIndex) {
            overlay = (ESOverlay) overlayList.get(overlayIndex);
        } else {
            overlay = new ESOverlay();
            overlayList.add(overlay);
        }
        // Existing items keyed by row. Every entry still left after the loop has no chosen row and
        // is removed.
        HashMap<Integer, ESOverlayItem> oldOverlayItems = new HashMap<Integer, ESOverlayItem>();
        for (ESOverlayItem item : overlay.mOverlays) {
            oldOverlayItems.put(item.cursor, item);
        }
        // Keeps the fixed marker out of the removal set, so it is never deleted here.
        oldOverlayItems.remove(MARKER_CURSOR_INDEX);
        ESMapPoi mapPoi;
        int i = 0;

        QueryResults results = mQueryResults;
        // The shared result cursor is moved for each new item and restored after the loop, so
        // other users of the results see it unchanged.
        int prevCursorIndex = results.getCursorIndex();
        Iterator<ESMapPoi> it = mapPoiVisible.iterator();
        while (it.hasNext()) {
            mapPoi = it.next();
            // Outside a refit, a row that already has an item keeps it. During a refit, every
            // chosen row gets a new item.
            if (!isRefreshRegion && oldOverlayItems.containsKey(mapPoi.cursorIndex)) {
                oldOverlayItems.remove(mapPoi.cursorIndex);
            } else {
                results.setCursorIndex(mapPoi.cursorIndex);
                overlay.addOverlayItem(
                        new ESOverlayItem(mapPoi.cursorIndex, mapPoi.geoPt, getBlock().getPoiLabel(), getBlock().getPoiDetail()),
                        getBlock().getPoiImage());
            }
            // Builds the bounding box of the chosen rows, starting from the first row's point.
            if (isRefreshRegion) {
                if (0 == i) {
                    maxLat = minLat = mapPoi.geoPt.getLatitudeE6();
                    maxLon = minLon = mapPoi.geoPt.getLongitudeE6();
                } else {
                    tmpLat = mapPoi.geoPt.getLatitudeE6();
                    tmpLon = mapPoi.geoPt.getLongitudeE6();
                    if (tmpLat < minLat) {
                        minLat = tmpLat;
                    } else if (tmpLat > maxLat) {
                        maxLat = tmpLat;
                    }
                    if (tmpLon < minLon) {
                        minLon = tmpLon;
                    } else if (tmpLon > maxLon) {
                        maxLon = tmpLon;
                    }
                }
            }

            // Stops after max rows. With max of 0 or less, the count never matches, so every
            // chosen row is processed.
            if (++i == max) {
                break;
            }
        }
        results.setCursorIndex(prevCursorIndex);

        if (oldOverlayItems.size() > 0) {
            overlay.removeAllItems(oldOverlayItems.values());
        }

        // Fit the map to the chosen POIs
        if (isRefreshRegion) {
            // Centres on the box midpoint and zooms to its size. For example, latitudes 10,000,000
            // and 20,000,000 give centre 15,000,000 and span 10,000,000.
            mMapView.getController().setCenter(
                    new GeoPoint(maxLat - ((maxLat - minLat) / 2), maxLon - ((maxLon - minLon) / 2)));

            mMapView.getController().zoomToSpan(maxLat - minLat, maxLon - minLon);
        }

        mMapView.invalidate();
        mapPoiInvisible.clear();
        mapPoiVisible.clear();
        oldOverlayItems.clear();
    }

    private void createMarkerOverlayItem() {
        float markerLatitude = getBlock().getMarkerLatitude();
        float markerLongitude = getBlock().getMarkerLongitude();

        // Coordinates of 0,0 mean no marker, so mMarkerMapOverlayItem stays null and ESOverlay
        // adds none.
        if ((markerLatitude != 0) || (markerLongitude != 0)) {
            mMarkerMapOverlayItem = new ESOverlayItem(MARKER_CURSOR_INDEX,
                    new GeoPoint(Util.getMicroDegree(markerLatitude), Util.getMicroDegree(markerLongitude)), getBlock()
                            .getMarkerLabel(), getBlock().getMarkerDetail());
        }
    }

    /*
     * Overlay holding the marker and the POI items of the map
     */
    private class ESOverlay extends ItemizedOverlay<ESOverlayItem> {
        /**
         * Backing list for ItemizedOverlay; createItem and size serve items from it by index
         * whenever populate runs.
         */
        private ArrayList<ESOverlayItem> mOverlays = new ArrayList<ESOverlayItem>();
        /**
         * Drag tracking: touchDown marks a press, touchMove marks that the pointer went past the
         * move threshold, and xDownPos/yDownPos hold the press position in raw screen pixels.
         */
        private boolean touchDown, touchMove;
        private float xDownPos, yDownPos;

        public ESOverlay() {
            // No default marker, each item sets its own
            super(null);
            // Must be called before the overlay is drawn
            populate();

            if (null != mMarkerMapOverlayItem) {
                addOverlayItem(mMarkerMapOverlayItem, getBlock().getMarkerImage());
            }
        }

        /**
         * Adds the item with its own marker drawable. When no image loads for the file name, the
         * built-in default marker is used, anchored at its centre instead of its bottom.
         */
        public void addOverlayItem(ESOverlayItem overlay, String itemMarker) {
            mOverlays.add(overlay);

            Drawable marker = getPoiDrawable(itemMarker);
            if (null != marker) {
                overlay.setMarker(marker);
            } else {
                marker = boundCenter(mContext.getResources().getDrawable(R.drawable.es_defaultmarker));
                overlay.setMarker(marker);
            }

            // Clears the last focused index and repopulates. ItemizedOverlay reads its items only
            // through populate, so new items appear only after this call.
            setLastFocusedIndex(-1);
            populate();
        }

        /**
         * Removes the items and repopulates. The popup is closed if it was showing one of the
         * removed items, so it never points at a gone item.
         */
        public void removeAllItems(Collection<ESOverlayItem> itemsToDelete) {
            mOverlays.removeAll(itemsToDelete);
            setLastFocusedIndex(-1);
            populate();
            if (mPanel.isVisible && itemsToDelete.contains(mPanel.currentOverlayItem)) {
                mPanel.hide();
            }
        }

        @Override
        protected ESOverlayItem createItem(int i) {
            return mOverlays.get(i);
        }

        public int size() {
            return (mOverlays.size());
        }

        /*
         * Track drags so the POIs are recalculated once the map has been moved
         */
        @Override
        public boolean onTouchEvent(MotionEvent event, MapView mapView) {

            switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float xDeltaMove = event.getRawX() - xDownPos;
                float yDeltaMove = event.getRawY() - yDownPos;

                // A pointer move of more than 10 raw pixels on either axis since the press counts
                // as a drag.
                if ((Math.abs(xDeltaMove) > 10) || (Math.abs(yDeltaMove) > 10)) {
                    touchMove = true;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                touchDown = true;
                xDownPos = event.getRawX();
                yDownPos = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // After a press-and-drag, recomputes the POIs for the new map region; a plain tap
                // skips this.
                if (touchDown && touchMove && getBlock().getShowsPOIs() && null != mQueryResults) {
                    poiAnnotationsWithMinVisible(getBlock().getMaximumVisiblePOIs());
                }
                // Fall through
            default:
                // ACTION_UP falls through to here, so the flags reset after every gesture and on
                // any other action.
                touchMove = touchDown = false;
                break;
            }
            return super.onTouchEvent(event, mapView);
        }

        /*
         * Display a panel containing the Title and Detail Text for an Overlay
         */
        protected boolean onTap(int index) {
            ESOverlayItem item = mOverlays.get(index);
            mPanel.setTitleText(item.getTitle());
            mPanel.setSubTitleText(item.getSnippet());
            mPanel.show(item);
            return true;
        }

        @Override
        public boolean onTap(GeoPoint p, MapView mapView) {
            mPanel.hide();
            return super.onTap(p, mapView);
        }

        /**
         * Returns the cached drawable for the file when still held, otherwise loads and caches it.
         * Returns null for an empty name, and the result is anchored so its bottom centre sits on
         * the point.
         */
        private final Drawable getPoiDrawable(String filename) {
            Drawable drawable = null;
            if (!TextUtils.isEmpty(filename)) {
                if (null == mPoiMarkers) {
                    mPoiMarkers = new HashMap<String, SoftReference<Drawable>>();
                }
                SoftReference<Drawable> markerSoft = mPoiMarkers.get(filename);
                if (null != markerSoft) {
                    drawable = markerSoft.get();
                }
                if (null == drawable) {
                    drawable = new BitmapDrawable(mContext.getResources(), AppImage.getImageWithPath(filename));
                }
            }

            if (null == drawable)
                return null;

            mPoiMarkers.put(filename, new SoftReference<Drawable>(drawable));
            return boundCenterBottom(drawable);
        }
    }

    /**
     * Callout shown as a child of the MapView above a tapped item. Clicking it fires the block's
     * tap event for that item or, with no item, hides it.
     */
    public class PoiPopupPanel extends LinearLayout {
        TextView titleTextView;
        TextView subtitleTextView;
        boolean isVisible = false;
        /**
         * The item whose text is shown; the click handler uses its cursor to tell the marker from
         * a POI row.
         */
        ESOverlayItem currentOverlayItem;

        PoiPopupPanel() {
            super(ESMapController.this.mContext);

            setBackgroundResource(android.R.drawable.btn_default_small);
            setOrientation(VERTICAL);
            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            titleTextView = new TextView(ESMapController.this.mContext);
            titleTextView.setTextColor(Color.BLACK);
            titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
            titleTextView.setEllipsize(TextUtils.TruncateAt.END);
            titleTextView.setSingleLine();
            titleTextView.setVisibility(GONE);

            subtitleTextView = new TextView(ESMapController.this.mContext);
            subtitleTextView.setTextColor(Color.BLACK);
            subtitleTextView.setEllipsize(TextUtils.TruncateAt.END);
            subtitleTextView.setSingleLine();
            subtitleTextView.setVisibility(GONE);

            addView(titleTextView);
            addView(subtitleTextView);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentOverlayItem != null) {
                        if (currentOverlayItem.cursor == MARKER_CURSOR_INDEX) {
                            getBlock().handleEvent(ESMapController.this.mContext, "tapMarker", v);
                        } else {
                            // Moves the shared result cursor to the tapped POI's row before the
                            // event, so handlers of tapPOI see that row as current.
                            mQueryResults.setCursorIndex(currentOverlayItem.cursor);
                            getBlock().handleEvent(ESMapController.this.mContext, "tapPOI", v);
                        }
                    } else {
                        hide();
                    }
                }
            });
        }

        public void setTitleText(String title) {
            if (TextUtils.isEmpty(title)) {
                titleTextView.setVisibility(GONE);
            } else {
                titleTextView.setVisibility(VISIBLE);
                titleTextView.setText(title);
            }
        }

        public void setSubTitleText(String subtitle) {
            if (TextUtils.isEmpty(subtitle)) {
                subtitleTextView.setVisibility(GONE);
            } else {
                subtitleTextView.setVisibility(VISIBLE);
                subtitleTextView.setText(subtitle);
            }
        }

        /**
         * show(GeoPoint) clears currentOverlayItem, so the item must be stored after that call.
         * The item is stored even when the panel stays hidden for lack of text.
         */
        void show(ESOverlayItem item) {
            show(item.getPoint());
            currentOverlayItem = item;
        }

        /**
         * Shows the panel above the given point if it has any text
         */
        public void show(GeoPoint geoPoint) {
            hide();
            // Text views with empty text are GONE, so the panel is added only when a title or
            // subtitle exists, anchored at its bottom centre on the point.
            if ((titleTextView.getVisibility() != GONE) || (subtitleTextView.getVisibility() != GONE)) {
                // Shows a callout view at the specified location. Pass in
                // a LayoutParams specifying a location and offset
                mMapView.addView(this, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, geoPoint,
                        MapView.LayoutParams.BOTTOM_CENTER));
                isVisible = true;
                currentOverlayItem = null;
            }
        }

        void hide() {
            if (isVisible) {
                currentOverlayItem = null;
                isVisible = false;
                // Removes every child view of the MapView, not only this panel.
                mMapView.removeAllViews();
            }
        }
    }

}
