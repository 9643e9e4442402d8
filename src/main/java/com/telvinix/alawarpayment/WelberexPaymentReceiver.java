/*
 * Handles the payment broadcast by reading its int extra "gid" and reporting success to
 * WelberexPaymentService, which ends the current payment.
 */
package com.telvinix.alawarpayment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WelberexPaymentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		int gid=intent.getExtras().getInt("gid");
		WelberexPaymentService.onPaymentSuccess(gid);
	}
}
