/*
 * Receives in-app billing callbacks through the PurchaseObserver hooks, logs them when INFO
 * logging is on, and hands results to ProductMgr. Purchased items go to
 * handlePurchasedTransaction. Failed purchase requests, other than a user cancel, go to
 * handleFailedTransaction. A successful request shows a processing dialog on the current activity,
 * if there is one.
 */
package com.zallelix.goggbridge.other.inapppurchase;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.managers.LogMgr;
import com.zallelix.goggbridge.managers.ProductMgr;
import com.zallelix.goggbridge.services.BillingService;
import com.zallelix.goggbridge.util.Util;

public class ProductPurchaseObserver extends PurchaseObserver {
	private static final String TAG = ProductPurchaseObserver.class.getSimpleName();

	public ProductPurchaseObserver(Handler handler) {
		super(handler);
	}

	@Override
	public void onBillingSupported(boolean supported) {
		// The log level is checked first so the message string is built only when it will be
		// logged.
		if (LogMgr.isLoggable(Log.INFO))
			LogMgr.info(TAG, "supported: " + supported);
		if (!supported) {
			// Unsupported billing is only logged; nothing else is blocked here.
			LogMgr.error(TAG, "Billing not supported");
		}
	}

	@Override
	public void onPurchaseStateChange(String transactionResponse,
			Consts.PurchaseState purchaseState, String itemId, String orderId,
			long purchaseTime, String developerPayload) {

		if (LogMgr.isLoggable(Log.INFO)){
			LogMgr.info(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
		}
		// Any state other than PURCHASED is only logged.
		if (purchaseState == Consts.PurchaseState.PURCHASED) {
			ProductMgr manager = ProductMgr.getInstance();
			manager.handlePurchasedTransaction(transactionResponse, purchaseState, itemId, orderId, purchaseTime, developerPayload);
		}
	}

	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request,	Consts.ResponseCode responseCode) {
		if (LogMgr.isLoggable(Log.INFO))
			LogMgr.info(TAG, request.mProductId + ": " + responseCode);
		
		if (responseCode == Consts.ResponseCode.RESULT_OK) {
			if (LogMgr.isLoggable(Log.INFO))
				LogMgr.info(TAG, "purchase was successfully sent to server");
			// RESULT_OK here means the request was sent; the purchase itself is handled later in
			// onPurchaseStateChange.
			Activity activity = AppResource.getInstance().getCurrentActivity();
			if (activity != null)
			{
				Util.showDialog(activity, 21234125,
						ProductMgr.createDialog(activity, R.string.billing_process_title, R.string.billing_process_message));
			}
		} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
			if (LogMgr.isLoggable(Log.INFO))
				LogMgr.info(TAG, "user canceled purchase");
		} else {
			// Every response code besides OK and user cancel lands here.
			ProductMgr.getInstance().handleFailedTransaction();
			
			if (LogMgr.isLoggable(Log.INFO))
				LogMgr.info(TAG, "purchase failed");
		}
	}

	@Override
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) {
		
		// Either outcome is only logged; no ProductMgr call is made for restores.
		if (responseCode == Consts.ResponseCode.RESULT_OK) {
			if (LogMgr.isLoggable(Log.INFO))
				LogMgr.info(TAG, "completed RestoreTransactions request");
		} else {
			if (LogMgr.isLoggable(Log.INFO))
				LogMgr.info(TAG, "RestoreTransactions error: " + responseCode);
		}
	}
}
