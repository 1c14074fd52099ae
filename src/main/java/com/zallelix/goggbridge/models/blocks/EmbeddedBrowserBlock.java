/*
 * Describes an embedded browser block whose only content attribute is its markup, returned blank
 * rather than null when unset.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.util.Util;

public class EmbeddedBrowserBlock extends Block {

    @Override
    public String getType() {
        return "embeddedBrowser";
    }


    @Override
    public Class getSettingClass() {
        return null;
    }

    public String getMarkUp() {
        return Util.blankIfNull(expandKey("markup"));
    }
}
