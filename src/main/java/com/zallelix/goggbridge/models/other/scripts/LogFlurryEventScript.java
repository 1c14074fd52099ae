/*
 * Sends a custom event, named by the name key, to the reporting manager registered under the
 * flurry type, with up to four key/value parameters.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.reporting.FlurryReportingMgr;
import com.zallelix.goggbridge.util.Util;

import java.util.HashMap;

public class LogFlurryEventScript extends Script {

    public String getType() {
        return "event_flurry";
    }

    @Override
    public boolean exec(Activity context, View view) {
        FlurryReportingMgr reportingMgr =
                (FlurryReportingMgr)TrackingMgr.getInstance().getReportingMgrByType("flurry");
        reportingMgr.logCustomEvent(getName(),getParameters());
        return true;
    }

    private String getName() {
        return Util.blankIfNull(expandKey("name"));
    }

    private HashMap<String,String> getParameters() {
        HashMap<String,String> map = new HashMap<String, String>();
        // Pairs are read from key1/value1 through key4/value4. A pair is kept only when its key
        // expands to non-empty text, so gaps such as key1 and key3 alone are allowed. A repeated
        // key keeps the later value, and a kept value may be null.
        for(int i=1; i<=4; i++) {
            String key = expandKey(String.format("key%d",i));
            if(!TextUtils.isEmpty(key)) {
                map.put(key,expandKey(String.format("value%d",i)));
            }
        }
        return map;
    }

}
