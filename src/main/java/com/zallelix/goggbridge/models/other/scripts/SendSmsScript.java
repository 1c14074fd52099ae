/*
 * Opens the SMS app with the number and message attributes prefilled, starting it for a result
 * with request code 1235 and logging the share as requested.
 */
package com.zallelix.goggbridge.models.other.scripts;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zallelix.goggbridge.managers.TrackingMgr;
import com.zallelix.goggbridge.reporting.ReportingMgr;
import com.zallelix.goggbridge.util.Util;

public class SendSmsScript extends Script {

	@Override
	public String getType() {
		return "sms";
	}

	@Override
	public boolean exec(final Activity context, View caller) {

		// The sms_body and address extras carry the text and recipient; setType sets the MMS/SMS
		// content type on the intent.
		Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms://"));
		sendIntent.putExtra("sms_body", getMessage()); 
		sendIntent.putExtra("address", getNumber());
		sendIntent.setType("vnd.android-dir/mms-sms");
		context.startActivityForResult(sendIntent, 1235);
		TrackingMgr.getInstance().logShare("sms", getReportingValue(), ReportingMgr.ReportingLogResult.Requested);
		return true; 
	}

	private String getNumber() {
        return Util.blankIfNull(this.expandKey("number"));
	}
	
	private String getMessage() {
        return Util.blankIfNull(this.expandKey("message"));
	}

}
