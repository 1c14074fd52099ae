/*
 * Exposes the image, selected image, name, value, key and path of a remote query entry. Each is
 * the expanded attribute of the same name, returned as is with no blank substituted when missing.
 */
package com.zallelix.goggbridge.models.other.settings;

import java.util.HashMap;

public class RemoteQuerySetting extends Setting
{
    public RemoteQuerySetting(HashMap<String, String> attributesMap)
    {
        super(attributesMap);
    }
    
    public String getImage()
    {
        return expandKey("image");
    }

    public String getSelectedImage()
    {
        return expandKey("selectedImage");
    }
    
    public String getName()
    {
        return expandKey("name");
    }
    
    public String getValue()
    {
        return expandKey("value");
    }
    
    public String getKey()
    {
        return expandKey("key");
    }
    
    public String getPath()
    {
        return expandKey("path");
    }
}
