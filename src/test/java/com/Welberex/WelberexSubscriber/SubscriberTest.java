/*
 * Tests the subscription form as the game opens it. Each test starts from a fresh install and a
 * local WebServer, points SUBSCRIBER_SERVER_URL at the server's /subscribe path, and starts
 * MainActivity. It then calls MainActivity.subscribe and builds SubscriberActivity from the intent
 * that call started. The tests fill both fields, press Subscribe, and check the dialogs, the
 * visible panel and what the server recorded.
 */
package com.Welberex.WelberexSubscriber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvinix.AlabamaSmithPompeii.MainActivity;
import com.telvinix.Host;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import servers.WebServer;

/** The newsletter form that the engine opens through the game MainActivity's subscribe. */
@RunWith(RobolectricTestRunner.class)
public class SubscriberTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private WebServer server;
	private SubscriberActivity form;

	@Before
	public void openTheForm() throws Exception {
		Host.freshInstall();
		server = new WebServer(Files.createTempDirectory("files").toFile());
		// send looks SUBSCRIBER_SERVER_URL up through the package manager, so the URL is put into
		// Robolectric's package info for this app.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("SUBSCRIBER_SERVER_URL", server.url("/subscribe"));
		Host.awaitGameView(Robolectric.buildActivity(MainActivity.class).setup().get());
		MainActivity.subscribe("Pompeii");
		Host.await(() -> true);
		form = Robolectric.buildActivity(SubscriberActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void subscribe(String name, String email) {
		((EditText) form.findViewById(R.id.welberex_subscriber_NameEditText)).setText(name);
		((EditText) form.findViewById(R.id.welberex_subscriber_EmailEditText)).setText(email);
		form.findViewById(R.id.welberex_subscriber_SubscribeButton).performClick();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void aSubscriptionReachesTheServerAndEndsInTheThankYou() throws Exception {
		assertEquals("E-mail", ((EditText) form.findViewById(R.id.welberex_subscriber_EmailEditText)).getHint().toString());
		subscribe("Ann", "ann@example.com");
		// ProgressDialog is an AlertDialog, so the wait text appears as the latest alert dialog
		// while the request is in flight.
		assertEquals("Please wait…", message(ShadowAlertDialog.getLatestAlertDialog()));
		// The thank-you panel is shown only by the UI-thread callback after a 200 reply, so
		// waiting on it waits for the whole round trip.
		Host.await(() -> form.findViewById(R.id.welberex_subscriber_ThankLayout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, form.findViewById(R.id.welberex_subscriber_SubscribeLayout).getVisibility());
		// The first recorded subscription holds the three form values in order; Pompeii comes from
		// MainActivity.subscribe, not from the form.
		assertArrayEquals(new String[] { "Ann", "ann@example.com", "Pompeii" }, server.subscriptions.get(0));
		assertTrue(Host.views(form.findViewById(R.id.welberex_subscriber_ThankLayout), TextView.class).stream()
				.anyMatch(t -> t.getText().toString().equals("You are subscribed to the newsletter.")));

		form.findViewById(R.id.welberex_subscriber_ThankButton).performClick();
		// Thank is wired to hide the form, and here that finishes the form activity.
		assertTrue(form.isFinishing());
	}

	@Test
	public void anInvalidEmailIsNotSent() throws Exception {
		// The address fails the pattern check, so the error dialog appears at once and no request
		// is made.
		subscribe("Ann", "ann-at-example");
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(error).getTitle().toString());
		assertEquals("Please enter a valid e-mail address.", message(error));
		assertEquals("OK", error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertTrue(server.subscriptions.isEmpty());
	}

	@Test
	public void aServerThatRefusesEndsInRequestFailedAndBackCloses() throws Exception {
		// With the server stopped the connection fails, send returns false, and the request-failed
		// alert appears.
		server.stop();
		subscribe("Ann", "ann@example.com");
		Host.await(() -> message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("The subscription failed"));
		// After a failure the form panel stays visible, so the user can try again.
		assertEquals(View.VISIBLE, form.findViewById(R.id.welberex_subscriber_SubscribeLayout).getVisibility());

		form.findViewById(R.id.welberex_subscriber_BackButton).performClick();
		assertTrue(form.isFinishing());
	}
}
