// Stand-in for the comScore analytics SDK, which no registry serves: logs the start it is told of, sends nothing.
package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

public class Census {
	private static final Census INSTANCE = new Census();

	public static Census getInstance() {
		return INSTANCE;
	}

	public void notifyStart(Context context, String customerId, String secret) {
		Log.d("Census", "start " + customerId);
	}
}
