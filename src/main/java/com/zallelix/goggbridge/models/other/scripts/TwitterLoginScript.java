/*
 * Starts a Twitter login through a new TwitterMgr built on the current activity. The activity must
 * be an AppViewControllerActivity for the cast to succeed, and exec always returns true.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.managers.TwitterMgr;

public class TwitterLoginScript extends Script
{
    @Override
    public String getType()
    {
        return "twitter_login";
    }
        
    @Override
    public boolean exec(Activity activity, View caller)
    {
        TwitterMgr twitter = new TwitterMgr((AppViewControllerActivity)activity);
        twitter.login();
        return true;
    }
}
