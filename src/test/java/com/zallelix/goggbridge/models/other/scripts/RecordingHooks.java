package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;

import com.zallelix.goggbridge.managers.DictMgr;

/** A hook class as an app would ship it in the scripts package; DeviceTest calls it by name. */
public class RecordingHooks {
    /**
     * Without a value, records the calling activity's class name under "hooked".
     */
    public void mark(Activity activity) {
        DictMgr.getInstance().setDictValue("hooked", activity.getClass().getSimpleName());
    }

    /**
     * With a value, writes "hookedWith" instead, so a test can tell which overload ran.
     */
    public void mark(Activity activity, String value) {
        DictMgr.getInstance().setDictValue("hookedWith", value);
    }
}
