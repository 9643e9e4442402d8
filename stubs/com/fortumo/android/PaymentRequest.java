/*
 * Stand-in for Fortumo's payment request: what PaymentRequestBuilder.build() gives.
 */
package com.fortumo.android;

public class PaymentRequest {
	public final String serviceId;
	public final String inAppSecret;
	public final boolean consumable;
	public final String productName;

	PaymentRequest(String serviceId, String inAppSecret, boolean consumable, String productName) {
		this.serviceId = serviceId;
		this.inAppSecret = inAppSecret;
		this.consumable = consumable;
		this.productName = productName;
	}
}
