/*
 * Map block model: each getter reads one named attribute through expandKey and converts it for a
 * map view. Coordinates and the mile span become floats. The GPS, marker and point-of-interest
 * switches become booleans, the POI counts become ints, and labels and images stay strings.
 * Nothing is cached, so every call re-reads and re-converts its attribute. getDataSourcePaths adds
 * the POI source to the base class's list of paths.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.util.Util;

import java.util.ArrayList;

/**
 * Structure for the following block types within the BlockView
 *   Map
 */
public class MapBlock extends Block {

    @Override
    public Class getSettingClass() {
        return null;
    }

    @Override
    public String getType() {
        return "map";
    }
    
    /**
     * Latitude, longitude and mile span all go through Util.zeroFloatIfNotValid, so they share one
     * conversion rule when an attribute cannot be read as a float.
     */
    public float getCenterLatitude() {
        return Util.zeroFloatIfNotValid(expandKey("centerLatitude"));
    }
    
    public float getCenterLongitude() {
        return Util.zeroFloatIfNotValid(expandKey("centerLongitude"));
    }
    
    public float getMinimumVisibleMiles() {
        return Util.zeroFloatIfNotValid(expandKey("minimumVisibleMiles"));
    }
    
    public boolean getShowsGpsLocation() {
        return Util.getBool(expandKey("showGpsLocation"));
    }
    
    /**
     * Unlike the marker and POI strings, the GPS label and detail are returned exactly as
     * expandKey gives them, without Util.blankIfNull.
     */
    public String getGpsLabel() {
        return expandKey("gpsLabel");
    }

    public String getGpsDetail() {
        return expandKey("gpsDetail");
    }

    public boolean getShowsMarker() {
        return Util.getBool(expandKey("showMarker"));
    }

    public float getMarkerLatitude() {
        return Util.zeroFloatIfNotValid(expandKey("markerLatitude"));
    }

    public float getMarkerLongitude() {
        return Util.zeroFloatIfNotValid(expandKey("markerLongitude"));
    }

    public String getMarkerLabel() {
        return Util.blankIfNull(expandKey("markerLabel"));
    }

    public String getMarkerDetail() { return Util.blankIfNull(expandKey("markerDetail")); }

    public String getMarkerImage() {
        return Util.blankIfNull(expandKey("markerImage"));
    }

    public boolean getShowsPOIs() {
        return Util.getBool(expandKey("showPoIs"));
    }
    
    public int getMinimumVisiblePOIs() {
        return Util.zeroIfNotValid(expandKey("minimumVisiblePoIs"));
    }
    
    public int getMaximumVisiblePOIs() {
        return Util.zeroIfNotValid(expandKey("maximumVisiblePoIs"));
    }
    
    public DataSourcePath getPoiDataSource() {
        return new DataSourcePath(expandKey("poiDataSource"));
    }
    
    /**
     * POI coordinates are returned as unconverted strings, while the marker coordinates are parsed
     * to float.
     */
    public String getPoiLatitude() {
        return Util.blankIfNull(expandKey("poiLatitude"));
    }
    
    public String getPoiLongitude() {
        return Util.blankIfNull(expandKey("poiLongitude"));
    }
    
    public String getPoiLabel() {
        return Util.blankIfNull(expandKey("poiLabel"));
    }
    
    public String getPoiDetail() {
        return Util.blankIfNull(expandKey("poiDetail"));
    }
    
    public String getPoiImage() {
        return Util.blankIfNull(expandKey("poiImage"));
    }

    /**
     * Builds on the base list by appending the raw poiDataSource attribute, read straight from
     * mAttributesMap rather than expanded as getPoiDataSource does.
     */
    @Override
    public ArrayList<String> getDataSourcePaths() {
        ArrayList<String> paths = super.getDataSourcePaths();
        paths.add(mAttributesMap.get("poiDataSource"));
        return paths;
    }
}
