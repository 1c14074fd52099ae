/*
 * Keeps in-app purchase state in step across three places: local Product records, a configured
 * product data-source table, and the billing service. Purchase and restore requests go to
 * BillingService with the single registered observer, and a dialog is shown if the service refuses
 * them. A completed purchase is written to the local record and the data-source table, its id is
 * placed in the dictionary, and then the purchaseSuccess app event fires. start copies every
 * stored product state into the data source so the table matches the local records.
 */
package com.zallelix.goggbridge.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.R;
import com.zallelix.goggbridge.datasource.DataSource;
import com.zallelix.goggbridge.datasource.local.LocalDataObject;
import com.zallelix.goggbridge.datasource.local.LocalDataSource;
import com.zallelix.goggbridge.models.other.DataSourcePath;
import com.zallelix.goggbridge.models.other.Product;
import com.zallelix.goggbridge.other.inapppurchase.Consts;
import com.zallelix.goggbridge.other.inapppurchase.ProductPurchaseObserver;
import com.zallelix.goggbridge.services.BillingService;
import com.zallelix.goggbridge.util.Util;

import java.util.List;

public class ProductMgr {

	private static ProductMgr sharedMgr = null;
	/**
	 * Only one observer is held at a time; registering another replaces it.
	 */
	private static ProductPurchaseObserver sProductPurchaseObserver;
	/**
	 * Owned by the singleton and used for both purchase and restore requests.
	 */
	private final BillingService mBillingService = new BillingService();

	private ProductMgr() {
	}

	public static final synchronized ProductMgr getInstance() {
		if (sharedMgr == null) {
			sharedMgr = new ProductMgr();
		}
		return sharedMgr;
	}

	/**
	 * Looks up the stored record by product id and builds a new one if none exists. It saves only
	 * when the state differs or a response is supplied; for example, a stored Purchased product
	 * updated to Purchased with a null response is not written again.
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
		// Nothing happens when no record matches the id.
		if (product != null) {
			product.delete();
		}
	}

	public static Product getFirstProduct() {
		// An example with null fields and a limit of 1 fetches at most one stored product; null is
		// returned when none are stored.
		final List<LocalDataObject> list = (new Product(null, null)).queryByExampleWithLimit(1);
		return list.size() > 0 ? (Product) list.get(0) : null;
	}

	public static void registerProductPurchaseObserver(final ProductPurchaseObserver productPurchaseObserver) {
		sProductPurchaseObserver = productPurchaseObserver;
	}

	public static void unregisterProductPurchaseObserver(final ProductPurchaseObserver productPurchaseObserver) {
		// Clears the observer whatever argument is passed.
		sProductPurchaseObserver = null;
	}

	/**
	 * Writes the stored product states into the app's product data source, which a new or updated
	 * launch may have replaced.
	 */
	public void start() {
		if (AppResource.getInstance().getApp().isInAppPurchaseEnabled()) {
			updateDataSourceProducts();
		}
	}

	public void updateDataSourceProducts() {
		// Pushes the state of every stored product, so the data source reflects all local records.
		for (LocalDataObject product : new Product(null, null).queryByExample()) {
			updateDataSourceProduct(((Product) product).getProductID(), ((Product) product).getState());
		}
	}

	/**
	 * Sets the productState column of the row whose productId column holds the product.
	 */
	public void updateDataSourceProduct(final String productId, final Product.ProductState state) {
		// Only the column is taken from the id path. The table and database come from the state
		// path, so both columns must live in the same table of a local data source.
		final DataSourcePath idPath = AppResource.getInstance().getProductIDDataSourcePath();
		final DataSourcePath statePath = AppResource.getInstance().getProductStateDataSourcePath();
		final DataSource dataSource = AppResource.getDataSourceByID(statePath.getDatabase());
		// Non-local data sources are skipped. If no row matches the id, the update changes
		// nothing.
		if (dataSource instanceof LocalDataSource) {
			final ContentValues values = new ContentValues();
			// The state is stored as the enum's string form.
			values.put(statePath.getColumn(), state.toString());
			((LocalDataSource) dataSource).getDatabase().executeUpdate(statePath.getTable(), values, idPath.getColumn() + " = ?", new String[]{productId});
		}
	}

	public void restoreProducts() {
		// A false result from the billing service shows the not-supported dialog on the current
		// activity.
		if (!mBillingService.restoreTransactions(sProductPurchaseObserver)) {
			showBillingNotSupported(AppResource.getInstance().getCurrentActivity());
		}
	}

	public void purchaseProduct(final Activity activity, final String productID, final String developerPayload) {
		if (!mBillingService.requestPurchase(productID, developerPayload, sProductPurchaseObserver)) {
			showBillingNotSupported(activity);
		}
	}

	private static void showBillingNotSupported(final Activity activity) {
		Util.showDialog(activity, DIALOG_BILLING_NOT_SUPPORTED_ID,
				createDialog(activity, R.string.billing_not_supported_title, R.string.billing_not_supported_message));
	}

	public void unbindService() {
	}

	/**
	 * Stores the product as purchased, marks it in the product data source and fires purchaseSuccess
	 * with the product in the dictionary.
	 */
	public void handlePurchasedTransaction(final String transactionResponse, final Consts.PurchaseState purchaseState, final String productId,
	                                       final String orderId, final long purchaseTime, final String developerPayload) {
		// The dictionary value is set before the event fires, so purchaseSuccess handlers can read
		// the purchased id from DictMgr.
		updateProduct(transactionResponse, productId, Product.ProductState.Purchased);
		updateDataSourceProduct(productId, Product.ProductState.Purchased);
		DictMgr.getInstance().setDictValue(DictMgr.PURCHASED_PRODUCT_ID_KEY, productId);
		AppResource.getInstance().handleAppEventUsingHandler("purchaseSuccess");
	}

	public void handleFailedTransaction() {

		// A failure only fires the app event; no stored state is changed.
		AppResource.getInstance().handleAppEventUsingHandler("purchaseFailure");

	}

	public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 21234124;
	public static final int DIALOG_BILLING_OK = 21234125;

	public static Dialog createDialogHelp(final Activity activity, final int titleId, final int messageId) {

		// Always returns null.
		return null;
	}

	public static Dialog createDialog(final Activity activity, final int titleId, final int messageId) {
		// Resolves both resource ids to strings before building the dialog.
		return createDialog(activity, activity.getString(titleId), activity.getString(messageId));
	}

	public static Dialog createDialog(final Activity activity, final String title, final String message) {
		return new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.alert_dialog_ok, null)
				.create();
	}

	private static String replaceLanguageAndRegion(final String str) {
		return str;
	}

}
