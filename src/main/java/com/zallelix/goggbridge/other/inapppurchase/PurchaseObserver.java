/*
 * Abstract receiver of billing answers. BillingService wraps each callback in a Runnable and
 * passes it to post, which queues it on the handler given at construction, so every callback runs
 * on that handler's thread rather than the caller's, and only after the request method has already
 * returned.
 */
package com.zallelix.goggbridge.other.inapppurchase;

import android.os.Handler;

import com.zallelix.goggbridge.services.BillingService;

/**
 * Receives the answers of BillingService; they run on the handler given to the constructor.
 */
public abstract class PurchaseObserver {
	private final Handler mHandler;

	public PurchaseObserver(Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(String transactionResponse, Consts.PurchaseState purchaseState,
			String itemId, String orderId, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	public void post(Runnable runnable) {
		mHandler.post(runnable);
	}
}
