/*
 * Stand-in for the Market's billing service, which the app store runs and which can't be had here.
 * It answers the billing requests and sends the Market's broadcasts (RESPONSE_CODE, IN_APP_NOTIFY,
 * PURCHASE_STATE_CHANGED) to the app. It answers unpaid: a purchase ends CANCELED unless a test's
 * own setPurchaseState marked the item otherwise; setResponseCode makes the checkout fail.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MarketBillingService extends Service {
	public static final int PURCHASED = 0;
	public static final int CANCELED = 1;
	public static final int REFUNDED = 2;

	private static final String ACTION = "com.android.vending.billing.";

	private static final Map<String, Integer> states = new LinkedHashMap<String, Integer>();
	private static int responseCode = 0;
	/** The notification ids that the app confirmed, in order. */
	public static final List<String> confirmed = new ArrayList<String>();

	private final Map<String, String> notifications = new HashMap<String, String>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long nextId = 1;

	public static void setPurchaseState(String itemId, int state) {
		states.put(itemId, state);
	}

	/** The code of the RESPONSE_CODE broadcast that ends each checkout; 0 is RESULT_OK. */
	public static void setResponseCode(int code) {
		responseCode = code;
	}

	public static void reset() {
		states.clear();
		confirmed.clear();
		responseCode = 0;
	}

	private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub() {
		@Override
		public Bundle sendBillingRequest(Bundle request) {
			return answer(request);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private synchronized Bundle answer(Bundle request) {
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		String method = request.getString("BILLING_REQUEST");
		if ("REQUEST_PURCHASE".equals(method)) {
			long requestId = nextId++;
			String itemId = request.getString("ITEM_ID");
			Intent checkout = new Intent(ACTION + "CHECKOUT").putExtra("ITEM_ID", itemId);
			response.putParcelable("PURCHASE_INTENT",
					PendingIntent.getActivity(this, (int) requestId, checkout, PendingIntent.FLAG_IMMUTABLE));
			response.putLong("REQUEST_ID", requestId);
			// The checkout runs at once with no user step, whereas the Market answers only after
			// the user completes the purchase intent.
			checkout(itemId, requestId);
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			List<String> items = new ArrayList<String>();
			for (String notifyId : request.getStringArray("NOTIFY_IDS"))
				items.add(notifications.get(notifyId));
			response.putLong("REQUEST_ID", nextId++);
			sendPurchaseState(request.getLong("NONCE"), items);
		} else if ("RESTORE_TRANSACTIONS".equals(method)) {
			List<String> items = new ArrayList<String>();
			for (Map.Entry<String, Integer> item : states.entrySet())
				if (item.getValue() != CANCELED)
					items.add(item.getKey());
			response.putLong("REQUEST_ID", nextId++);
			sendPurchaseState(request.getLong("NONCE"), items);
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			for (String notifyId : request.getStringArray("NOTIFY_IDS"))
				confirmed.add(notifyId);
		}
		return response;
	}

	/** The user's checkout, at once: its response code, then a notification unless it failed. */
	private void checkout(String itemId, long requestId) {
		String notifyId = "notify-" + requestId;
		notifications.put(notifyId, itemId);
		final int code = responseCode;
		send(new Intent(ACTION + "RESPONSE_CODE").putExtra("request_id", requestId).putExtra("response_code", code));
		if (code == 0)
			send(new Intent(ACTION + "IN_APP_NOTIFY").putExtra("notification_id", notifyId));
	}

	private void sendPurchaseState(long nonce, List<String> items) {
		try {
			JSONArray orders = new JSONArray();
			for (String itemId : items) {
				Integer state = states.get(itemId);
				orders.put(new JSONObject().put("productId", itemId)
						.put("purchaseState", state == null ? CANCELED : state.intValue()));
			}
			String signedData = new JSONObject().put("nonce", nonce).put("orders", orders).toString();
			// The signature is always empty here, unlike the Market, which signs the data.
			send(new Intent(ACTION + "PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", signedData)
					.putExtra("inapp_signature", ""));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void send(final Intent intent) {
		intent.setPackage(getPackageName());
		handler.post(new Runnable() {
			public void run() {
				sendBroadcast(intent);
			}
		});
	}
}
