/*
 * Starts AppResource's shared view timer with the seconds from the expanded "seconds" attribute.
 * The value is parsed as a BigDecimal, so a fractional value such as "2.5" is kept; the Activity
 * overload just widens to Context.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zallelix.goggbridge.AppResource;

import java.math.BigDecimal;

public class StartTimerScript extends Script
{
    @Override
    public String getType()
    {
        return "view_timer_start";
    }
    
    @Override
    public boolean exec(Context context, View caller)
    {
        AppResource res = AppResource.getInstance();
        res.startViewTimer(getSeconds());
        
        return true;
    }
    
    @Override
    public boolean exec(Activity activity, View caller)
    {
        return exec((Context) activity, caller);
    }
    
    private BigDecimal getSeconds()
    {
        // The attribute must be decimal text, because the BigDecimal constructor throws on
        // anything else.
        return new BigDecimal(expandKey("seconds"));
    }
}
