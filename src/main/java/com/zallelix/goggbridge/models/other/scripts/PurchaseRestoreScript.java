/*
 * Asks the shared ProductMgr to restore products. exec returns true regardless of what the restore
 * does.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.zallelix.goggbridge.managers.ProductMgr;

/**
 *	 A Script object that represents a purchase restore action
 */
public class PurchaseRestoreScript extends Script {

    public String getType() {
        return "purchase_restore";
    }

    @Override
    public boolean exec(Activity context, View view) {
        boolean rval = true;
        ProductMgr.getInstance().restoreProducts();
        return rval;
    }
}
