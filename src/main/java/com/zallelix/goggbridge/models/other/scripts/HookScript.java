/*
 * Runs, by reflection, a method named by the script's attributes. exec prefixes the expanded class
 * key with this package, so a class value of Foo loads
 * com.zallelix.goggbridge.models.other.scripts.Foo. It looks up a method that Foo itself declares,
 * matching the method key, and invokes it on a new instance made with the no-argument constructor.
 * Subclasses only supply the script type.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.managers.LogMgr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class HookScript extends Script {

    static private final String CLASS_TAG = "HookScript";

    public static final String CLASS = "class";
    public static final String METHOD = "method";
    public static final String PARAM_VALUE = "paramValue";

    public String getClassName() {
        return expandKey(CLASS);
    }

    public String getMethodName() {
        return expandKey(METHOD);
    }

    public String getParamValue() {
        return expandKey(PARAM_VALUE);
    }

    public boolean exec(Activity context, View view) {
        try {
            // load the class
            Class clazz = Class.forName("com.zallelix.goggbridge.models.other.scripts."+getClassName());
            Method method = null;
            String paramValue = getParamValue();
            if (clazz != null) {
                // A null paramValue selects the (Activity) signature. Any non-null value, even an
                // empty one, selects (Activity, String), so the target must declare that exact
                // signature or getDeclaredMethod throws NoSuchMethodException, which the final
                // catch logs.
                if( paramValue != null ) {
                    method = clazz.getDeclaredMethod(getMethodName(), new Class[]{Activity.class,String.class});
                } else {
                    method = clazz.getDeclaredMethod(getMethodName(), new Class[]{Activity.class});
                }

                if (method != null) {
                    if( paramValue != null ) {
                        method.invoke(clazz.newInstance(), context, paramValue);
                    } else {
                        method.invoke(clazz.newInstance(), context);
                    }
                }

            }
        } catch (InvocationTargetException e) {
            LogMgr.error(CLASS_TAG, getClassName() + ":" + getMethodName() + " - " + e.toString());
        } catch (IllegalAccessException e) {
            LogMgr.error(CLASS_TAG, getClassName() + ":" + getMethodName() + " - " + e.toString());
        } catch (Exception e) {
            LogMgr.error(CLASS_TAG, e);
        }
        // Every failure is only logged, so the caller gets true whether or not the target method
        // ran.
        return true;
    }
}
