/*
 * Shows a newsletter form inside a host layout and posts it to a server. showView inflates the
 * form, wires Back and Thank to hideView and Subscribe to subscribe, and calls the optional
 * listener; hideView removes the form and calls the listener again. subscribe checks the e-mail,
 * runs send on a new thread behind a progress dialog, and goes back to the UI thread with the
 * outcome. The view field is set only by showView, so showView must run before hideView or
 * subscribe.
 */
package com.Welberex.WelberexSubscriber;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The newsletter form: fills the given layout, checks the e-mail and sends name, e-mail and game
 * name to the subscription server, whose address is the manifest's meta-data SUBSCRIBER_SERVER_URL.
 */
public class Subscriber
{
	/**
	 * A listener set after showView misses OnSubscriberShow but still gets OnSubscriberHide.
	 */
	public interface SubscriberListener
	{
		public void OnSubscriberShow();
		public void OnSubscriberHide();
	}

	private final String gameName;
	private final Activity activity;
	private final LinearLayout layout;
	private SubscriberListener listener;
	private View view;

	public Subscriber(String gameName, Activity activity, LinearLayout layout)
	{
		this.gameName = gameName;
		this.activity = activity;
		this.layout = layout;
	}

	public void setSubscriberListener(SubscriberListener listener)
	{
		this.listener = listener;
	}

	public void showView()
	{
		// attachToRoot is false, so the layout supplies the layout params but does not add the
		// view; the next line adds it.
		view = activity.getLayoutInflater().inflate(R.layout.welberex_subscriber_layout, layout, false);
		layout.addView(view);

		View.OnClickListener hide = new View.OnClickListener() {
			public void onClick(View v) {
				hideView();
			}
		};
		view.findViewById(R.id.welberex_subscriber_BackButton).setOnClickListener(hide);
		view.findViewById(R.id.welberex_subscriber_ThankButton).setOnClickListener(hide);
		view.findViewById(R.id.welberex_subscriber_SubscribeButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				subscribe();
			}
		});

		if (listener != null)
			listener.OnSubscriberShow();
	}

	private void hideView()
	{
		layout.removeView(view);
		if (listener != null)
			listener.OnSubscriberHide();
	}

	private void subscribe()
	{
		final String name = ((EditText) view.findViewById(R.id.welberex_subscriber_NameEditText)).getText().toString();
		final String email = ((EditText) view.findViewById(R.id.welberex_subscriber_EmailEditText)).getText().toString();
		// The whole text must match, so ann-at-example fails: an error dialog shows and nothing is
		// sent.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			showError(R.string.welberex_subscriber_invalid_email_text);
			return;
		}

		final ProgressDialog wait = ProgressDialog.show(activity, null, activity.getString(R.string.welberex_subscriber_wait));
		// Network I/O stays off the UI thread, and views are touched again only inside
		// runOnUiThread.
		new Thread(new Runnable() {
			public void run() {
				final boolean success = send(name, email);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						wait.dismiss();
						if (success) {
							view.findViewById(R.id.welberex_subscriber_SubscribeLayout).setVisibility(View.GONE);
							view.findViewById(R.id.welberex_subscriber_ThankLayout).setVisibility(View.VISIBLE);
						} else
							showError(R.string.welberex_subscriber_request_failed);
					}
				});
			}
		}).start();
	}

	private void showError(int message)
	{
		new AlertDialog.Builder(activity)
			.setTitle(R.string.welberex_subscriber_error_title)
			.setMessage(message)
			.setPositiveButton(R.string.welberex_subscriber_ok, null)
			.show();
	}

	private boolean send(String name, String email)
	{
		try {
			ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			// A missing meta-data bundle, a missing key or a bad URL throws here, and the catch
			// below turns any such failure into false.
			HttpURLConnection conn = (HttpURLConnection) new URL(info.metaData.getString("SUBSCRIBER_SERVER_URL")).openConnection();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			String body = "name=" + URLEncoder.encode(name, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8")
					+ "&game=" + URLEncoder.encode(String.valueOf(gameName), "UTF-8");
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			// Only status 200 counts, so a 201 or 204 reply is reported as a failed request.
			boolean success = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
			conn.disconnect();
			return success;
		} catch (Exception e) {
			return false;
		}
	}
}
