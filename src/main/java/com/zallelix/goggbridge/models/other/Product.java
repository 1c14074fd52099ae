/*
 * Persists in-app product records, each a product id, a purchase state and a transaction response,
 * as rows of the products table in products.db through ManagedDatabaseObject. The static block
 * opens the shared database once and creates the table when absent. ProductState converts between
 * enum constants and the strings stored in the state column.
 */
package com.zallelix.goggbridge.models.other;

import android.text.TextUtils;

import com.zallelix.goggbridge.AppResource;
import com.zallelix.goggbridge.Database.Database;
import com.zallelix.goggbridge.Database.ManagedDatabaseObject;
import com.zallelix.goggbridge.util.Util;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class Product extends ManagedDatabaseObject {
	public final static String DATABASE_NAME = "products.db";
	public final static String TABLE_NAME = "products";

	public final static String PRODUCT_ID_COLUMN_NAME = "productID";
	public final static String STATE_COLUMN_NAME = "state";
	public final static String TRANSACTION_RESPONSE = "transactionResponse";

	
	private static String[] columnNames = new String[]{PRODUCT_ID_COLUMN_NAME,STATE_COLUMN_NAME,TRANSACTION_RESPONSE};
	private static Database database;
	
	static {
		Product.database = new Database(AppResource.getDefaultDatabasePathForFile(Product.DATABASE_NAME));
		Product.database.open();
		if(!Product.database.hasTableWithName(Product.TABLE_NAME)) {
			Product.database.createTableWithName(Product.TABLE_NAME, columnNames);
		}
	}
	
	/**
	 * toString returns the stored name, such as "awaitingVerification", and both setState and the
	 * lookup map use it, so these strings must stay stable for saved rows to read back.
	 */
	public enum ProductState {
        Purchased ("purchased"),
        Available ("available"),
        Unavailable ("unavailable"),
        AwaitingVerification ("awaitingVerification"),
        Verifying ("verifying");
		
		@Override
		public String toString() {
			return stateName;
		}
		
		/**
		 * Returns null for any string that is not one of the five names, including an empty one.
		 */
		public static ProductState fromString(String productStr) {
		     return mProductStates.get(productStr);
		}
		 
		private String stateName;
		
		/**
		 * Declared before the static block so the map exists when the block fills it.
		 */
		private static final Map<String, ProductState> mProductStates = new HashMap<String, ProductState>();
		
		static {
		     for (ProductState ar : EnumSet.allOf(ProductState.class)) {
		          mProductStates.put(ar.toString(), ar);
		     }
		}
		
		ProductState(String stateName) {
			this.stateName = stateName;
		}
	}
	
	@Override
	public com.zallelix.goggbridge.Database.Database getDatabase() {
		return Product.database;
	}

	@Override
	public String getTableName() {
		return Product.TABLE_NAME;
	}

	@Override
	public String[] getColumnNames() {
		return Product.columnNames;
	}
	
	public Product() {
		super();
	}
	
	/**
	 * An empty id or a null state leaves that column unset.
	 */
	public Product(String productID, ProductState state) {
		super();
		if(!TextUtils.isEmpty(productID)) {
			this.setProductID(productID);
		}
		if(state != null) {
			this.setState(state);
		}
	}
	
	public String getProductID() {
		return Util.blankIfNull((String)super.getObjectForKey(PRODUCT_ID_COLUMN_NAME));
	}
	public void setProductID(String value) {
		super.setObject(PRODUCT_ID_COLUMN_NAME, value);
	}
	
	/**
	 * A stored string that is not one of the state names gives null.
	 */
	public ProductState getState() {
		String value = Util.blankIfNull((String)super.getObjectForKey(STATE_COLUMN_NAME));
		return ProductState.fromString(value);
	}
	public void setState(ProductState value) {
		super.setObject(STATE_COLUMN_NAME, value.toString());
	}
	
	public String getTransactionResponse() {
		return Util.blankIfNull((String)super.getObjectForKey(TRANSACTION_RESPONSE));
	}
	public void setTransactionResponse(String value) {
		super.setObject(TRANSACTION_RESPONSE, value);
	}
	
}
