/*
 * Stand-in for Flurry's catalog hook view: shows the hook's name.
 */
package com.flurry.android;

import android.content.Context;
import android.widget.TextView;

final class y extends TextView {
	private final AppCircle appCircle;

	y(Context context, AppCircle appCircle, String hookName) {
		super(context);
		this.appCircle = appCircle;
		setText(hookName);
	}

	AppCircle a() {
		return appCircle;
	}
}
