/*
 * Caption and data-source logic shared by gallery-style blocks, read from the block's attribute
 * map. Most caption getters go through expandKey, so template markup in the attribute is resolved
 * on each call. getSettingClass returns null, so these blocks declare no setting type.
 * getDataSourcePaths adds the gallery's own "dataSource" to the paths the base class gathers.
 */
package com.zallelix.goggbridge.models.blocks;

import com.zallelix.goggbridge.models.other.FontSpec;
import com.zallelix.goggbridge.util.Util;

import java.util.ArrayList;

public abstract class AbstractGalleryBlock extends Block {

    @Override
    public Class getSettingClass() {
        return null;
    }

    public boolean hasCaptions() {
        final String caption = mAttributesMap.get("caption");
        // The caption is checked raw, before template expansion, so a template that expands to
        // empty still counts as a caption. A position of "None" turns captions off even when a
        // caption is set.
        if( caption == null || caption.length() == 0 || "None".equals( getCaptionPosition() ) ) {
            return false;
        } else {
            return true;
        }
    }
    public String getCaption() {
        return Util.blankIfNull( expandKey("caption") );
    }
    public String getCaptionPosition() {
        return Util.blankIfNull(expandKey( CAPTION_POSITION ));
    }
    public FontSpec getCaptionFontSpec() {
        final String font = expandKey( CAPTION_FONT );
        // Returns null rather than a default FontSpec when no caption font is configured.
        return font != null ? new FontSpec(font) : null;
    }
    public int getCaptionBackgroundColor() {
        return Util.parseColor(expandKey( CAPTION_BACKGROUND_COLOR ));
    }
    public boolean tapToHideShowCaption() {
        return Util.getBool( expandKey("tapToHideShowCaption") );
    }
    public int getRoundCornerPx() {
        return 0;
    }
    @Override
    public ArrayList<String> getDataSourcePaths() {
        ArrayList<String> arr = super.getDataSourcePaths();
        // Appended after the base class has turned its set into a list, so this entry is not
        // deduplicated. A set "dataSource" appears twice, and a missing one adds a null entry.
        arr.add(mAttributesMap.get("dataSource"));
        return arr;
    }
}
