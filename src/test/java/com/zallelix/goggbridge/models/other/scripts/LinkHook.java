package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;

import com.zallelix.goggbridge.managers.DictMgr;

/** A hook target for "hook:" links in tests: hooks are looked up in this package. */
public class LinkHook {
    /**
     * Stores the link's value under "hooked".
     */
    public void mark(Activity activity, String value) {
        DictMgr.getInstance().setDictValue("hooked", value);
    }
}
