/*
 * Stand-in for a Flurry catalog offer: its id.
 */
package com.flurry.android;

final class v {
	long a;
}
