/*
 * Holds static, process-wide payment state: the context and main-thread callback stored once by
 * onStart, and the one payment in progress. onStartPayment records that payment. Whichever comes
 * first, a success broadcast or onResume, completes and clears it, and the later one then finds
 * nothing to do. post, onResume, onPaymentSuccess and onStartPayment have no effect before onStart
 * stores a context.
 */
package com.telvinix.alawarpayment;

import android.content.Context;
import android.util.Log;

public final class WelberexPaymentService {
	private final static String LOG_TAG = "WelberexPaymentService";
	
	private static WelberexPaymentCallback callback;
	private static Context context;
	
	private static WelberexPayment currentPayment;
	
	public static void onStart(Context context, WelberexPaymentCallback callback) {
		// Only the first onStart takes effect; a later call keeps the earlier context and callback
		// and just logs.
		if (WelberexPaymentService.context != null) {
			Log.e(LOG_TAG, "Payment service already started");
		} else {
			WelberexPaymentService.context = context;
			WelberexPaymentService.callback = callback;
		}
	}
	
	public static void onResume() {
		// Coming back to the app with a payment still pending ends it as unsuccessful. If the
		// success broadcast arrived first, currentPayment is already null.
		if (context != null && currentPayment != null) {
			currentPayment.onPaymentComplete(false);
			currentPayment = null;
		}
	}

	public static void onPaymentSuccess(int gid) {
		if (context != null && currentPayment != null) {
			currentPayment.onPaymentComplete(true);
			currentPayment = null;
		}
	}
	
	public static void onStartPayment(WelberexPayment payment) {
		if (context != null) {
			currentPayment = payment;
		}
	}
	
	public static Context getApplicationContext() {
		return context;
	}
	
	public static void post(Runnable runnable) {
		if (context == null) {
			Log.e(LOG_TAG, "post: service not started");
		} else {
			callback.postToMainThread(runnable);
		}
	}

	public interface WelberexPaymentCallback {
		public void postToMainThread(Runnable runnable);
	}
}
