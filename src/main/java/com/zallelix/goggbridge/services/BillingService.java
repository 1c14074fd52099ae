package com.zallelix.goggbridge.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zallelix.goggbridge.other.inapppurchase.Consts;
import com.zallelix.goggbridge.other.inapppurchase.PurchaseObserver;

/**
 * In-app billing. The store's billing service cannot be reached, so every request is answered
 * RESULT_BILLING_UNAVAILABLE (billing not supported, nothing is paid). A test's RESULT_OK makes a
 * requested purchase complete as purchased.
 */
public class BillingService extends Service {
	/**
	 * Static, so it applies to every instance; the default makes billing unsupported.
	 */
	private static Consts.ResponseCode sStoreResponse = Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE;

	/**
	 * For tests only (no app code calls it): the answer the store gives from now on.
	 */
	public static void setStoreResponseForTest(Consts.ResponseCode response) {
		sStoreResponse = response;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public boolean checkBillingSupported(final PurchaseObserver observer) {
		final boolean supported = sStoreResponse == Consts.ResponseCode.RESULT_OK;
		// The answer is posted, so the return value is known before the observer's callback runs.
		observer.post(new Runnable() {
			public void run() {
				observer.onBillingSupported(supported);
			}
		});
		return supported;
	}

	public boolean requestPurchase(final String productId, final String developerPayload, final PurchaseObserver observer) {
		final RequestPurchase request = new RequestPurchase(productId, developerPayload);
		// Read once, so the posted answer and the return value agree even if a test changes it
		// meanwhile.
		final Consts.ResponseCode response = sStoreResponse;
		observer.post(new Runnable() {
			public void run() {
				observer.onRequestPurchaseResponse(request, response);
				// The purchase state change always follows the request response in the same
				// runnable; transaction response and order id are null.
				if (response == Consts.ResponseCode.RESULT_OK) {
					observer.onPurchaseStateChange(null, Consts.PurchaseState.PURCHASED, productId, null, System.currentTimeMillis(), developerPayload);
				}
			}
		});
		return response == Consts.ResponseCode.RESULT_OK;
	}

	public boolean restoreTransactions(final PurchaseObserver observer) {
		final Consts.ResponseCode response = sStoreResponse;
		observer.post(new Runnable() {
			public void run() {
				observer.onRestoreTransactionsResponse(new RestoreTransactions(), response);
			}
		});
		return response == Consts.ResponseCode.RESULT_OK;
	}

	public static class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	public static class RestoreTransactions {
	}
}
