/*
 * Covers the SMS key payment from the game's side. setUp starts MainActivity with welberex_payment
 * on and makes WelberexPayment(5) ask for item 9 for user player-1. It then runs the main looper
 * once. Tests build the key check screen from the application's next started intent and drive its
 * spinner, key field and buttons. They check how a wrong key, a return to the game or the
 * PAYMENT_EVENT broadcast change isPaymentComplete and isPaid.
 */
package com.telvinix.alawarpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvinix.AlabamaSmithPompeii.MainActivity;
import com.telvinix.Host;
import com.welberex.keychecker.KeyCheckAppActivity;
import com.welberex.keychecker.PaymentHelpActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** SMS key payment: WelberexPayment, its key check screen and help screen, and the payment event. */
@RunWith(RobolectricTestRunner.class)
public class WelberexPaymentTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The controller, not the activity, is kept so a test can pause and resume the game.
	 */
	private ActivityController<MainActivity> game;
	private WelberexPayment payment;

	@Before
	public void startGame() throws Exception {
		Host.freshInstall();
		Host.settings("welberex_payment=\"true\"");
		game = Robolectric.buildActivity(MainActivity.class).setup();
		payment = new WelberexPayment(5);
		payment.makePayment("player-1", 9);
		// The condition is already true, so this is one idle pass of the main looper, running
		// whatever makePayment posted.
		Host.await(() -> true);
	}

	private KeyCheckAppActivity keyCheck() {
		// The screen is started from the application context, so its intent comes from the
		// application's shadow.
		Intent intent = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(KeyCheckAppActivity.class, intent).setup().get();
	}

	private static String text(TextView view) {
		return view.getText().toString();
	}

	@Test
	public void makePaymentShowsTheCountriesSmsTextKeyAndNumber() throws Exception {
		KeyCheckAppActivity screen = keyCheck();
		List<TextView> texts = Host.views(screen.getWindow().getDecorView(), TextView.class);
		// The first text shows the user id given to makePayment.
		assertEquals("Your user id: 'player-1'", text(texts.get(0)));
		Spinner countries = Host.views(screen.getWindow().getDecorView(), Spinner.class).get(0);
		assertEquals("United Kingdom", countries.getItemAtPosition(0));
		assertEquals("Germany", countries.getItemAtPosition(1));

		// Selecting a country and idling the looper runs the spinner's listener. The SMS text is
		// then rebuilt from the country code, the 5 from the constructor and item 9, sent to that
		// country's number.
		countries.setSelection(1);
		Host.await(() -> true);
		texts = Host.views(screen.getWindow().getDecorView(), TextView.class);
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> text(t).equals(
				"Senden Sie DE 5 9 per SMS an 81002, um Ihren Schlüssel zu erhalten.")));
		countries.setSelection(0);
		Host.await(() -> true);
		texts = Host.views(screen.getWindow().getDecorView(), TextView.class);
		assertTrue(texts.stream().anyMatch(t -> text(t).equals("Send GB 5 9 by SMS to 81001 to get your key.")));
	}

	@Test
	public void aWrongKeyPaysNothingAndTheReturnCompletesThePaymentUnpaid() throws Exception {
		KeyCheckAppActivity screen = keyCheck();
		Host.views(screen.getWindow().getDecorView(), EditText.class).get(0).setText("GB-1234");
		Host.views(screen.getWindow().getDecorView(), Button.class).get(0).performClick();
		// A wrong key shows a toast and leaves both the screen and the payment open.
		assertEquals("The key is wrong.", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertFalse(payment.isPaymentComplete());

		// Coming back to the game completes the payment even without a key, leaving item 9 unpaid.
		game.pause().resume();
		assertTrue(payment.isPaymentComplete());
		assertFalse(payment.isPaid(9));
	}

	@Test
	public void thePaymentEventCompletesThePaymentAndTheStoredHashPaysOnlyItsItem() throws Exception {
		// The broadcast is sent with this permission; gid 9 names the item being bought.
		app.sendBroadcast(new Intent("com.welberex.keychecker.PAYMENT_EVENT").putExtra("gid", 9),
				"com.welberex.keychecker.permission.PAYMENT_BROADCAST_PERMISSION");
		Host.await(() -> payment.isPaymentComplete());

		// A value stored under key "9" makes isPaid(9) true; item 4 has no stored value and stays
		// unpaid.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("9", "650c0a9ecb4bf475").commit();
		assertTrue(payment.isPaid(9));
		assertFalse(payment.isPaid(4));
	}

	@Test
	public void helpShowsTheSmsNumberAndKeyAndCloses() throws Exception {
		KeyCheckAppActivity screen = keyCheck();
		// The second button opens the help screen.
		Host.views(screen.getWindow().getDecorView(), Button.class).get(1).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		PaymentHelpActivity help = Robolectric.buildActivity(PaymentHelpActivity.class, intent).setup().get();
		List<TextView> texts = Host.views(help.getWindow().getDecorView(), TextView.class);
		assertEquals("Your user id: 'player-1'", text(texts.get(0)));
		assertEquals("Send an SMS with the text GB 5 9 to the number 81001. You get a key in the reply SMS: "
				+ "enter it on the payment screen and press the check button.", text(texts.get(2)));
		// The help screen's first button closes it.
		Host.views(help.getWindow().getDecorView(), Button.class).get(0).performClick();
		assertTrue(help.isFinishing());
	}
}
