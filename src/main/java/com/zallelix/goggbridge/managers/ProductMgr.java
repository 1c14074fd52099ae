package com.zallelix.goggbridge.managers;

import android.app.Activity;
import android.app.Dialog;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.datasource.local.LocalDataObject;
import com.zallelix.goggbridge.models.other.Product;
import com.zallelix.goggbridge.other.inapppurchase.Consts;
import com.zallelix.goggbridge.other.inapppurchase.ProductPurchaseObserver;

import java.util.List;

public class ProductMgr {

	private static ProductMgr sharedMgr = null;

	private ProductMgr() {
	}

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static final synchronized ProductMgr getInstance() {
		if (sharedMgr == null) {
			sharedMgr = new ProductMgr();
		}
		return sharedMgr;
	}

	/**
	 * Finds the stored product by ID or creates it, and saves only when the state changed or a
	 * transaction response was given; a null response leaves the stored one unchanged.
	 */
	public static void updateProduct(final String transactionResponse, final String productID, final Product.ProductState state) {
		boolean needsUpdate = false;
		Product product = (Product) new Product(productID, null).getByExample();
		if (product == null) {
			product = new Product(productID, null);
		}
		if (product.getState() != state) {
			product.setState(state);
			needsUpdate = true;
		}
		if (transactionResponse != null) {
			product.setTransactionResponse(transactionResponse);
			needsUpdate = true;
		}

		if (needsUpdate) {
			product.save();
		}
	}

	public static void deleteProduct(final String productID) {
		final Product product = (Product) new Product(productID, null).getByExample();
		if (product != null) {
			product.delete();
		}
	}

	public static Product getFirstProduct() {
		// Empty example matches any stored product; returns null when none are stored.
		final List<LocalDataObject> list = (new Product(null, null)).queryByExampleWithLimit(1);
		return list.size() > 0 ? (Product) list.get(0) : null;
	}

	public static void registerProductPurchaseObserver(final ProductPurchaseObserver productPurchaseObserver) {

	}

	public static void unregisterProductPurchaseObserver(final ProductPurchaseObserver productPurchaseObserver) {

	}

	public void start() {
	}

	public void updateDataSourceProducts() {
	}

	public void updateDataSourceProduct(final String productId, final Product.ProductState state) {

	}

	public void restoreProducts() {
	}

	public void purchaseProduct(final Activity activity, final String productID, final String developerPayload) {

	}

	public void unbindService() {
	}

	public void handlePurchasedTransaction(final String transactionResponse, final Consts.PurchaseState purchaseState, final String productId,
	                                       final String orderId, final long purchaseTime, final String developerPayload) {

	}

	/**
	 * The failure event is sent even though purchase handling above does nothing.
	 */
	public void handleFailedTransaction() {

		AppResource.getInstance().handleAppEventUsingHandler("purchaseFailure");

	}

	/**
	 * Adjacent IDs kept apart from other dialog IDs in the activity.
	 */
	public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 21234124;
	public static final int DIALOG_BILLING_OK = 21234125;

	public static Dialog createDialogHelp(final Activity activity, final int titleId, final int messageId) {

		return null;
	}

	public static Dialog createDialog(final Activity activity, final int titleId, final int messageId) {

		return null;
	}

	public static Dialog createDialog(final Activity activity, final String title, final String message) {

		return null;
	}

	private static String replaceLanguageAndRegion(final String str) {
		return str;
	}

}
