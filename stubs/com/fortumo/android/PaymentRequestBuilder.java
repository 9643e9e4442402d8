/*
 * Stand-in for Fortumo's payment request builder.
 */
package com.fortumo.android;

public class PaymentRequestBuilder {
	private String serviceId;
	private String inAppSecret;
	private boolean consumable = true;
	private String productName;

	public PaymentRequestBuilder setService(String serviceId, String inAppSecret) {
		this.serviceId = serviceId;
		this.inAppSecret = inAppSecret;
		return this;
	}

	public PaymentRequestBuilder setConsumable(boolean consumable) {
		this.consumable = consumable;
		return this;
	}

	public PaymentRequestBuilder setProductName(String productName) {
		this.productName = productName;
		return this;
	}

	public PaymentRequest build() {
		return new PaymentRequest(serviceId, inAppSecret, consumable, productName);
	}
}
