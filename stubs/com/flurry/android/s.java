/*
 * Stand-in for Flurry's catalog header view.
 */
package com.flurry.android;

import android.content.Context;
import android.widget.TextView;

final class s extends TextView {
	s(CatalogActivity activity, Context context) {
		super(context);
		setText("More games");
	}
}
