/*
 * Wraps a key checker for one product id and tracks whether the latest purchase flow has ended.
 * The checker is created, and purchases are started, on the main thread through
 * WelberexPaymentService.post. makePayment clears the complete flag and registers this object as
 * the service's current payment. The service later calls onPaymentComplete, so callers poll
 * isPaymentComplete and then ask isPaid.
 */
package com.telvinix.alawarpayment;

import com.welberex.keychecker.WelberexPaymentKeyChecker;

import java.util.concurrent.atomic.AtomicBoolean;

public final class WelberexPayment {
	/**
	 * Assigned inside a posted runnable, so it stays null until that runnable runs. If the service
	 * had not been started when the constructor ran, post only logs and this is never assigned.
	 */
	private WelberexPaymentKeyChecker welberexPaymentKeyChecker;
	private final AtomicBoolean complete = new AtomicBoolean();
	
	public WelberexPayment(final int pid) {
		WelberexPaymentService.post(new Runnable() {
			@Override
			public void run() {
				welberexPaymentKeyChecker = new WelberexPaymentKeyChecker(pid);
			}
		});
	}

	/********************************************************************** 
	 * Makes payment request of item with gid in application appName. 
	 **/
	public void makePayment(final String appName, final int gid) {
		// Cleared before registering with the service, so a poll right after this call sees an
		// unfinished payment until the service reports an outcome.
		complete.set(false);
		WelberexPaymentService.onStartPayment(this);
		WelberexPaymentService.post(new Runnable() {
			@Override
			public void run() {
				welberexPaymentKeyChecker.makePayment(WelberexPaymentService.getApplicationContext(), appName, gid);
			}
		});
	}

	/********************************************************************** 
	 *	isPaid(gid) returns true if the user bought the item 
	 *	with gid, and false otherwise.
	 **/
	public boolean isPaid(final int gid) {
		return welberexPaymentKeyChecker.checkPayment(WelberexPaymentService.getApplicationContext(), gid);
	}
	
	public boolean isPaymentComplete() {
		return complete.get();
	}
	
	public void onPaymentComplete(boolean success) {
		// The success argument is ignored: a failure reported by onResume and a success reported
		// by the payment broadcast both just mark the flow finished.
		complete.set(true);
	}
	
	public interface WelberexPaymentCallback {
		public void postToMainThread(Runnable runnable);
	}
}
