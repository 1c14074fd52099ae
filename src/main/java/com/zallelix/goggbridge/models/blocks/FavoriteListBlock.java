/*
 * Reuses ListBlock's attribute getters for the favoritesList2 type but reports no data source
 * paths. Its getDataSourcePaths returns a fresh empty list without calling super.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.models.other.settings.ListSetting;

import java.util.ArrayList;

public class FavoriteListBlock extends ListBlock {

    @Override
    public String getType() {
        return "favoritesList2";
    }

    @Override
    public Class getSettingClass() {
        return ListSetting.class;
    }

    @Override
    public ArrayList<String> getDataSourcePaths() {
        return new ArrayList<String>();
    }
}
