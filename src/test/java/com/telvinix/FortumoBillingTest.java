/*
 * Drives the Fortumo payment path of the game against engine log lines. Each test starts
 * MainActivity with fortumo_billing on and pid.txt set to 17. pay then sets a PaymentActivity
 * outcome, calls FortumoBilling.start, and builds FortumoBilling from the intent the game
 * launched. Tests check the PaymentRequest it built, whether it is finishing, and which callback
 * the engine logged, in order.
 */
package com.telvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fortumo.android.PaymentActivity;
import com.fortumo.android.PaymentRequest;
import com.telvinix.AlabamaSmithPompeii.MainActivity;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FortumoBillingTest {
	private MainActivity game;

	@Before
	public void startGame() throws Exception {
		Host.freshInstall();
		Host.apk("game.xml", "<settings fortumo_billing=\"true\"/>", "pid.txt", "17", "game.pack", "pack");
		game = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.awaitGameView(game);
	}

	/**
	 * The outcome is set first so that the FortumoBilling built below meets it.
	 */
	private FortumoBilling pay(PaymentActivity.Outcome outcome) {
		PaymentActivity.setOutcome(outcome);
		assertTrue(FortumoBilling.start(game, game.getExternalFilesDir()));
		Intent intent = shadowOf(game).getNextStartedActivity();
		return Robolectric.buildActivity(FortumoBilling.class, intent).setup().get();
	}

	/**
	 * Folds the 128-bit MD5 of the package name into 64 bits by XORing its two halves, then prints
	 * the result as unsigned hex without leading zeros; for example, halves 0x5 and 0x3 give "6".
	 */
	private static String productHash(String packageName) throws Exception {
		ByteBuffer digest = ByteBuffer.wrap(MessageDigest.getInstance("MD5").digest(packageName.getBytes()));
		return Long.toUnsignedString(digest.getLong() ^ digest.getLong(), 16);
	}

	@Test
	public void anUnpaidPaymentFailsAndReachesTheEngine() throws Exception {
		FortumoBilling payment = pay(PaymentActivity.Outcome.FAILED);
		PaymentRequest request = payment.getPaymentRequest();
		assertEquals("fortumo-service-id-placeholder", request.serviceId);
		assertEquals("fortumo-secret-placeholder", request.inAppSecret);
		assertFalse(request.consumable);
		assertEquals(productHash(game.getPackageName()) + "17", request.productName);
		assertTrue(payment.isFinishing());
		// The logged thread name equals the test's own, so the callback ran on the test thread.
		assertEquals("onPaymentFailed() on " + Thread.currentThread().getName(), Host.logs("engine").get(0));
	}

	@Test
	public void eachOutcomeReachesTheEngineAndOnlyPendingStaysOpen() throws Exception {
		assertTrue(pay(PaymentActivity.Outcome.SUCCESS).isFinishing());
		assertTrue(pay(PaymentActivity.Outcome.CANCELED).isFinishing());
		FortumoBilling pending = pay(PaymentActivity.Outcome.PENDING);
		assertFalse(pending.isFinishing());
		String on = " on " + Thread.currentThread().getName();
		assertEquals(java.util.Arrays.asList("onPaymentSuccess()" + on, "onPaymentCanceled()" + on, "onPaymentPending()" + on),
				Host.logs("engine"));

		// With pid.txt gone from the files folder, the product name ends in -1 instead of 17.
		new java.io.File(game.getExternalFilesDir(), "pid.txt").delete();
		assertTrue(pay(PaymentActivity.Outcome.FAILED).getPaymentRequest().productName.endsWith("-1"));
	}
}
