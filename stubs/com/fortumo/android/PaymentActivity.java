/*
 * Stand-in for Fortumo's payment screen, a payment service that can't be had here. makePayment
 * keeps the request and ends it at once with the outcome set by setOutcome: a failed payment
 * unless a test's own call set another.
 */
package com.fortumo.android;

import android.app.Activity;

public class PaymentActivity extends Activity {
	public enum Outcome { SUCCESS, FAILED, CANCELED, PENDING }

	private static Outcome outcome = Outcome.FAILED;
	private PaymentRequest request;

	public static void setOutcome(Outcome next) {
		outcome = next;
	}

	public PaymentRequest getPaymentRequest() {
		return request;
	}

	protected void makePayment(PaymentRequest paymentRequest) {
		request = paymentRequest;
		PaymentResponse response = new PaymentResponse();
		switch (outcome) {
		case SUCCESS: onPaymentSuccess(response); break;
		case CANCELED: onPaymentCanceled(response); break;
		case PENDING: onPaymentPending(response); break;
		default: onPaymentFailed(response); break;
		}
	}

	protected void onPaymentSuccess(PaymentResponse response) {}
	protected void onPaymentFailed(PaymentResponse response) {}
	protected void onPaymentCanceled(PaymentResponse response) {}
	protected void onPaymentPending(PaymentResponse response) {}
}
