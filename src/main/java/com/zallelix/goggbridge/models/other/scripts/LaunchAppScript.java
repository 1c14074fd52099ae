/*
 * Starts an app's launcher activity as a new task. The Activity overload builds a MAIN/LAUNCHER
 * intent whose component comes from the identifier key in package/class form, or from this
 * package's SplashScreen when the key is blank. The Context overload ignores the identifier and
 * starts SplashScreen by class.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.zallelix.goggbridge.SplashScreen;
import com.zallelix.goggbridge.util.Util;

/**
 *	 A Script to launch the app named by the identifier, or the current App
 *	 if no identifier is defined.
 */
public class LaunchAppScript extends Script {
    public String getType() {
        return "app_launch";
    }

    @Override
    public boolean exec(Activity context, View view) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // unflattenFromString returns null for a string with no slash, which leaves the intent
        // without an explicit component.
        intent.setComponent(ComponentName.unflattenFromString(getAppIdentifier(context)));
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean exec(Context context, View view) {
        Intent intent = new Intent(context, SplashScreen.class);

        context.startActivity(intent);
        return true;
    }

    private String getAppIdentifier(Context context) {
        String appIdentifier = Util.blankIfNull(expandKey("identifier"));
        if (TextUtils.isEmpty(appIdentifier)) {
            // Example: in package p this gives p/.SplashScreen, and unflattening resolves the
            // leading dot to p.SplashScreen.
            appIdentifier = context.getPackageName() + "/.SplashScreen";
        }
        return appIdentifier;
    }

}
