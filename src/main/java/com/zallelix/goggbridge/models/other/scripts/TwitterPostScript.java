/*
 * Posts to Twitter through a new TwitterMgr. It passes an image reference, the message, the
 * reporting value, a silent flag and a shortener name, each read from an expanded attribute, with
 * blanks for missing text values.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.managers.TwitterMgr;
import com.zallelix.goggbridge.util.Util;

public class TwitterPostScript extends Script
{
    @Override
    public String getType()
    {
        return "twitter_post";
    }
    
    @Override
    public boolean exec(Activity activity, View caller)
    {
        TwitterMgr twitter = new TwitterMgr((AppViewControllerActivity)activity);
        String imageSrc = getImageSourcePath();
        // An image source path wins, and only when it is blank does the "block" id stand in; if
        // both are blank, an empty string is passed.
        if (TextUtils.isEmpty(imageSrc))
        	imageSrc = getImageBlockId();
        
        twitter.post(imageSrc, getMessage(), getReportingValue(), isSilent(), getShortener());
        return true;
    }
        
    private boolean isSilent()
    {
        return Util.getBool(expandKey("silent"));
    }
    
    private String getMessage()
    {
        return Util.blankIfNull(expandKey("message"));
    }

    public String getShortener()
    {
        return Util.blankIfNull(expandKey("shortener"));
    }

    public String getImageBlockId()
    {
        return Util.blankIfNull(expandKey("block"));
    }

  public String getImageSourcePath() {
    return Util.blankIfNull(expandKey("imageSourcePath"));
  }
}
