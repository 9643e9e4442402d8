/*
 * Stand-in for Flurry's catalog event: its kind, the hook, and the offer it is about, if any.
 */
package com.flurry.android;

final class f {
	final byte a;
	final String c;
	v b;

	f(byte kind, String hook) {
		a = kind;
		c = hook;
	}
}
