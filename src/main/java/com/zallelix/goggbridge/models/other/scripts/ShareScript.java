/*
 * Shares text through the system chooser. exec logs a share request with the reporting value, then
 * sends a plain-text ACTION_SEND intent. The intent's subject, body and chooser title come from
 * the expanded "subject", "body" and "title" attributes.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.reporting.ReportingMgr;
import com.zallelix.goggbridge.util.Util;

public class ShareScript extends Script
{
    @Override
    public String getType()
    {
        return "share";
    }
    
    @Override
    public boolean exec(Activity activity, View caller)
    {
        // The share is logged as Requested before the chooser opens, because the script gets no
        // result back about which target, if any, the user picks.
        TrackingMgr.getInstance().logShare("share", getReportingValue(), ReportingMgr.ReportingLogResult.Requested);
        
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, getSubject());
        i.putExtra(Intent.EXTRA_TEXT, getBody());
        activity.startActivity(Intent.createChooser(i, getChooserTitle()));
        
        return true;
    }
    
    private String getChooserTitle()
    {
        String chooserTitle = expandKey("title");
        // A missing "title" falls back to the fixed "Share via" caption, while a missing subject
        // or body becomes blank.
        if (chooserTitle == null)
            chooserTitle = "Share via";
        
        return chooserTitle;
    }
    
    private String getSubject()
    {
        return Util.blankIfNull(expandKey("subject"));
    }
    
    private String getBody()
    {
        return Util.blankIfNull(expandKey("body"));
    }
}
