/*
 * Stand-in for Flurry's AppCircle catalog screen: shows the layout w, its header and hook views;
 * a click on the header folds or unfolds the hooks.
 */
package com.flurry.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public final class CatalogActivity extends Activity implements View.OnClickListener {
	/** The event that opened the catalog. */
	f f;
	AppCircle e;
	private String hook;
	private w layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hook = getIntent().getStringExtra("hook");
		e = FlurryAgent.getAppCircle();
		f = new f((byte) 1, hook);
		layout = new w(this, this);
		setContentView(layout);
	}

	static String access$1400(CatalogActivity activity) {
		return activity.hook;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == 10002)
			layout.a();
	}
}
