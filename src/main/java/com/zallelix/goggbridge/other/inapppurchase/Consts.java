package com.zallelix.goggbridge.other.inapppurchase;

/**
 * States and answer codes of in-app billing.
 */
public class Consts {
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED,
	}

	/**
	 * Only RESULT_OK counts as supported billing in BillingService.
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_BILLING_UNAVAILABLE,
	}
}
