/*
 * Stand-in for Flurry's AppCircle: opens the catalog and makes its hook views.
 */
package com.flurry.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class AppCircle {
	/** Starts the catalog by the intent name that setCatalogIntentName gave. */
	public void openCatalog(Context context, String hook) {
		Intent intent = new Intent(FlurryAgent.catalogIntentName);
		intent.putExtra("hook", hook);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** One hook view a name. */
	final List a(Context context, List hookNames, Long offerId, int count, boolean enabled) {
		List views = new ArrayList();
		for (Object name : hookNames)
			views.add(new y(context, this, (String) name));
		return views;
	}

	final void a(f event) {
		Log.i("FlurryAgent", "event(" + event.a + ", " + event.c + ")");
	}
}
