// Stand-in for the Facebook Android SDK, which no registry serves: no network; sign-in completes at once with a token
// made on the spot, and requests answer a plain success ("me" gives a name and an empty picture, others an id).
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	private final String mAppId;
	private String mAccessToken;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
		mAppId = appId;
	}

	public boolean isSessionValid() {
		return mAccessToken != null;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mAccessToken = UUID.randomUUID().toString();
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	/**
	 * Empty, since authorize already finished; the SDK completes single sign-on here.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void logout(Context context) {
		mAccessToken = null;
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Bundle values = new Bundle();
		values.putString("post_id", UUID.randomUUID().toString());
		listener.onComplete(values);
	}

	public String request(String graphPath, Bundle parameters) {
		return request(graphPath, parameters, "GET");
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) {
		try {
			JSONObject answer = new JSONObject();
			if ("me".equals(graphPath))
				answer.put("name", "User").put("picture", "");
			else
				answer.put("id", UUID.randomUUID().toString());
			return answer.toString();
		} catch (JSONException e) {
			throw new FacebookError(e.getMessage());
		}
	}
}
