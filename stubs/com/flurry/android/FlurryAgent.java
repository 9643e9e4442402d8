/*
 * Stand-in for Flurry's analytics agent, a service that can't be had here. It keeps no data and
 * sends nothing: each session and event is reported as a line of android.util.Log with the tag
 * "FlurryAgent".
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	private static final FlurryAgent agent = new FlurryAgent();
	private static AppCircle appCircle;
	static String catalogIntentName;

	/** Whether the agent has been initialised. */
	boolean u_2;
	private String apiKey;

	public static void setReportLocation(boolean reportLocation) {
		Log.i(TAG, "setReportLocation(" + reportLocation + ")");
	}

	public static void onStartSession(Context context, String apiKey) {
		agent.apiKey = apiKey;
		new d(agent, context, false).run();
	}

	static void access$1200(FlurryAgent agent, Context context) {
		agent.u_2 = true;
		Log.i(TAG, "init(" + agent.apiKey + ")");
	}

	static void access$1400(FlurryAgent agent, Context context, boolean forceRestart) {
		Log.i(TAG, "onStartSession(" + agent.apiKey + ")");
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession()");
	}

	public static void enableAppCircle() {
		appCircle = new AppCircle();
		Log.i(TAG, "enableAppCircle()");
	}

	public static void setCatalogIntentName(String intentName) {
		catalogIntentName = intentName;
		Log.i(TAG, "setCatalogIntentName(" + intentName + ")");
	}

	public static AppCircle getAppCircle() {
		return appCircle;
	}

	public static void onEvent(String eventName) {
		Log.i(TAG, "onEvent(" + eventName + ")");
	}
}
