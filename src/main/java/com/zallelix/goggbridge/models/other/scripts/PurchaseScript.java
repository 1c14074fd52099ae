/*
 * Chooses how to run a purchase from the alternateStore key. A blank store sends the product and
 * completion keys to ProductMgr, the tmobile store checks its prerequisites, and any other store
 * shows an error. Each error shows an alert built from a string resource through Util.showDialog
 * under one fixed dialog id. exec returns true on all paths, so a caller cannot tell a shown error
 * from a started purchase.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.managers.ProductMgr;
import com.zallelix.goggbridge.util.Util;

/**
 *	 A Script object that represents a purchase action
 */
public class PurchaseScript extends Script {

    private static final int DIALOG_ID = 613615;
    private static final String TMOBILE = "tmobile";

    public String getType() {
        return "purchase";
    }

    @Override
    public boolean exec(Activity context, View view) {
        boolean rval = true;
        String store = getAlternateStore();
        // TextUtils.isEmpty treats a missing, null store like an empty one, so the default
        // ProductMgr path is used.
        if(TextUtils.isEmpty(store)) {
            ProductMgr.getInstance().purchaseProduct(context,getProductId(),getCompletionString());
        } else if (store.equalsIgnoreCase(TMOBILE)) {
            String param1 = getParam1();
            if(TextUtils.isEmpty(param1)) {
                showErrorDialog(context,R.string.purchase_missing_data);
            } else {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String phoneNumber = tm.getLine1Number();
                if(TextUtils.isEmpty(phoneNumber)) {
                    showErrorDialog(context,R.string.purchase_missing_phone_number);
                } else {
                    purchaseTmobile();
                }

            }
        } else {
            showErrorDialog(context,R.string.purchase_invalid_store);
        }
        return rval;
    }

    private void purchaseTmobile() {

    }

    private String getProductId() {
        return Util.blankIfNull( expandKey("product"));
    }

    private String getCompletionString() {
        return Util.blankIfNull( expandKey("completion"));
    }

    private String getAlternateStore() {
        return expandKey("alternateStore");
    }

    private String getParam1() {
        return expandKey("param1");
    }

    @SuppressWarnings("unused")
    private String getParam2() {
        return expandKey("param2");
    }

    private void showErrorDialog(Activity context, int msgId) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(msgId)
                .create();

        Util.showDialog(context, DIALOG_ID, dialog);
    }
}
