/*
 * Tests how game.xml flags change MainActivity's start. android_market binds one service and
 * welberex_payment starts the payment service. truncated and welberex_payment start no analytics
 * session, while the default and free2play starts open one. Each test writes its settings before
 * building the activity.
 */
package com.telvinix.AlabamaSmithPompeii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.telvinix.Host;
import com.telvinix.alawarpayment.WelberexPaymentService;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The flags of game.xml steer the start: billing, SMS payment and analytics sessions. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Before
	public void freshInstall() {
		Host.freshInstall();
	}

	private MainActivity start(String settings) throws Exception {
		Host.settings(settings);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.awaitGameView(activity);
		return activity;
	}

	@Test
	public void androidMarketBindsTheBillingService() throws Exception {
		start("android_market=\"true\"");
		// Exactly one bound connection, the billing service.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void welberexPaymentStartsThePaymentServiceAndNoSession() throws Exception {
		start("welberex_payment=\"true\"");
		// A non-null context from the payment service shows it was started, and no FlurryAgent
		// call is logged.
		assertNotNull(WelberexPaymentService.getApplicationContext());
		assertTrue(Host.logs("FlurryAgent").isEmpty());
	}

	@Test
	public void truncatedStartsNoSession() throws Exception {
		start("truncated=\"true\"");
		assertTrue(Host.logs("FlurryAgent").isEmpty());
		// truncated also leaves the payment service without a context.
		assertNull(WelberexPaymentService.getApplicationContext());
	}

	@Test
	public void theFullVersionStartsAndEndsASession() throws Exception {
		Host.settings("");
		// The game view is not awaited: the session has already started by the end of setup. The
		// assertion's message prints the whole log on failure.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(Host.logs("FlurryAgent").toString(), Host.logs("FlurryAgent").contains("onStartSession(flurry-api-key-placeholder)"));
		assertFalse(Host.logs("FlurryAgent").contains("enableAppCircle()"));
		// Stopping the activity ends the session.
		controller.pause().stop();
		assertTrue(Host.logs("FlurryAgent").contains("onEndSession()"));
	}

	@Test
	public void free2playStartsTheAppCircleSession() throws Exception {
		start("free2play=\"true\"");
		// free2play logs these calls in this order, setting up the app circle before init and the
		// session start.
		assertEquals(Arrays.asList("enableAppCircle()", "setCatalogIntentName(com.welberex.flurry.AlabamaSmithPompeii)",
				"setReportLocation(false)", "init(flurry-api-key-placeholder)", "onStartSession(flurry-api-key-placeholder)"),
				Host.logs("FlurryAgent"));
	}
}
