/*
 * Navigates between views. A "Back" target, in any letter case, simulates the back key, while any
 * other view id starts a new AppViewControllerActivity carrying that id and a transition resource.
 * The "history" attribute decides what happens to the stack: "push" keeps the current activity and
 * bumps AppResource's history counter, "clear" wipes AppResource's history, and any other value
 * replaces the current activity.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.AppViewControllerActivity;
import com.zallelix.goggbridge.Settings;
import com.zallelix.goggbridge.util.AnimUtils;

public class SwitchViewScript extends Script
{
    @Override
    public String getType()
    {
        return "view_change";
    }
    
    @Override
    public boolean exec(Activity activity, View caller)
    {
        String viewID = getViewID();
        
        if ("Back".equalsIgnoreCase(viewID))
        {
            if (activity instanceof AppViewControllerActivity)
                ((AppViewControllerActivity) activity).setBackBlock(null);
            
            // Only a key-up event is dispatched; no matching key-down is sent before it.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        else
        {
            Intent intent = new Intent(activity, AppViewControllerActivity.class);
            intent.putExtra("view", viewID);
            
            final Window window = activity.getWindow();
            // Window animations are set to 0 before launch, and the chosen transition travels as a
            // resource id in the "transition" extra.
            window.setWindowAnimations(0);
            intent.putExtra("transition", AnimUtils.getTransitionResId(getTransition()));
            
            boolean push = false;
            String history = attributesMap.get("history");
            if (history != null && history.equals("push"))
                push = true;
            
            // Heading to the home page overrides "push", so the current activity is finished.
            // Because the "clear" check below is an else-if on the attribute, a "push" request
            // overridden here neither pushes nor clears.
            if ((activity instanceof AppViewControllerActivity && ((AppViewControllerActivity) activity).isGoToHomePage()) || 
                    (activity instanceof Settings && ((Settings) activity).isGoToHomePage()))
                push = false;
            
            if (push)
            {
                AppResource res = AppResource.getInstance();
                res.incrementHistoryStackCounter(activity);
            }
            else if (history != null && history.equals("clear"))
            {
                AppResource res = AppResource.getInstance();
                res.clearHistory();
            }
            
            AppResource.getInstance().setCurrentActivity(null);
            
            if (activity instanceof AppViewControllerActivity)
                ((AppViewControllerActivity) activity).dismissPopup();
            else if (activity instanceof Settings)
                ((Settings) activity).dismissPopup();
            
            activity.startActivity(intent);
            
            // Only a push keeps the current activity on the back stack.
            if (!push)
                activity.finish();
        }
        
        return true;
    }
    
    private String getViewID()
    {
        return attributesMap.get("view");
    }
    
    private String getTransition()
    {
        return attributesMap.get("transition");
    }
}
