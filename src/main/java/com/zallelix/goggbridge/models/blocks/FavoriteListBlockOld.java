/*
 * Describes the older favoritesList block on top of ListBlockBase. It adds a feed, a disclosure
 * flag, and a headline taken from a data source column.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.util.Util;

import java.util.ArrayList;

public class FavoriteListBlockOld extends ListBlockBase {

    @Override
    public String getType() {
        return "favoritesList";
    }

    @Override
    public Class getSettingClass() {
        return null;
    }

    public DataSourcePath getFeed() {
        return new DataSourcePath(expandKey("dataSource"));
    }

    public String getHeadline() {
        // Unlike the base getHeadline, this parses the expanded headline as a DataSourcePath and
        // keeps only its column part, blank when there is none.
        return Util.blankIfNull(new DataSourcePath(expandKey("headline")).getColumn());
    }

    public boolean hasDisclosureIndicators() {
        return Util.getBool(expandKey("disclosureIndicators"));
    }

    public FontSpec getFontSpec() {
        return new FontSpec(expandKey("font"));
    }

    @Override
    public ArrayList<String> getDataSourcePaths() {
        ArrayList<String> paths = super.getDataSourcePaths();
        // Appends the raw, unexpanded dataSource entry to whatever the parent collected.
        paths.add(mAttributesMap.get("dataSource"));
        return paths;
    }
}
