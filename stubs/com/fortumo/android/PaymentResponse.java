/*
 * Stand-in for Fortumo's payment response: the stand-in PaymentActivity hands one to each outcome.
 */
package com.fortumo.android;

public class PaymentResponse {
}
