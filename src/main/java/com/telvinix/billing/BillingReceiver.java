/*
 * Routes the three billing broadcast actions to the InAppBilling in the static field billing.
 * Nothing happens while that field is null or for any other action.
 */
package com.telvinix.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the Market's billing broadcasts to the InAppBilling that is started.
 */
public class BillingReceiver extends BroadcastReceiver {
	public static InAppBilling billing;

	@Override
	public void onReceive(Context context, Intent intent) {
		InAppBilling receiver = billing;
		if (receiver == null)
			return;
		String action = intent.getAction();
		// A missing request_id or response_code arrives as -1, and a missing string extra arrives
		// as null.
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action))
			receiver.onInAppNotify(intent.getStringExtra("notification_id"));
		else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
			receiver.onResponseCode(intent.getLongExtra("request_id", -1), intent.getIntExtra("response_code", -1));
		else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
			receiver.onPurchaseStateChanged(intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
	}
}
