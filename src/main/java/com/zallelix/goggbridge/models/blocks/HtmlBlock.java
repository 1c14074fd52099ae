/*
 * Describes an HTML block that carries inline markup and a URL, along with a navigation data
 * source, a player URL key and a zoom flag.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.util.Util;

public class HtmlBlock extends Block {

    @Override
    public String getType() {
        return "html";
    }

    @Override
    public Class getSettingClass() {
        return null;
    }

    public String getMarkUp() {
        return Util.blankIfNull(expandKey("markup"));
    }

    public String getUrl() {
        return Util.blankIfNull(expandKey("url"));
    }

    public DataSourcePath getNavigationDataSource() {
        return new DataSourcePath(expandKey("navigationDataSource"));
    }

    public String getPlayerURL() {
        // Passed on as expandKey returns it, without the blankIfNull step that the markup and url
        // getters use.
        return expandKey("playerUrlKey");
    }

    public boolean enableZoom() {
        // The scaleToFit attribute is what drives enableZoom.
        return Util.getBool(expandKey("scaleToFit"));
    }


}
