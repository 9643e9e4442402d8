/*
 * Tests Market in-app billing against MarketBillingService, which is bound under the Market's bind
 * intent. Each test starts from a fresh install with android_market enabled and a reset service.
 * The game-side tests start MainActivity and read the engine log, whose entries name the callback,
 * its arguments and the thread it ran on. The last test drives the library's billing class
 * directly, through a BillingCallback that runs game-thread work inline.
 */
package com.telvinix.AlabamaSmithPompeii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.android.vending.billing.MarketBillingService;
import com.telvinix.Host;
import com.telvinix.billing.BillingCallback;

import java.security.Permission;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Market in-app billing: the game's InAppBilling and the library's billing.InAppBilling. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshInstall() throws Exception {
		Host.freshInstall();
		MarketBillingService.reset();
		Host.settings("android_market=\"true\"");
	}

	private void installMarket() {
		// Robolectric resolves the bind intent to this component and binder; without this call
		// nothing answers the bind, which the offline test relies on.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", MarketBillingService.class.getName()),
				Robolectric.setupService(MarketBillingService.class).onBind(null));
	}

	@Test
	public void purchasesReachTheEngineOnTheGameThread() throws Exception {
		installMarket();
		Robolectric.buildActivity(MainActivity.class).setup();
		// Billing support reaches the engine first, so waiting for it means the binding is up
		// before any purchase.
		Host.awaitLog("engine", "InAppBilling.onBillingSupported() on GameThread");
		InAppBilling billing = InAppBilling.self();

		assertTrue(billing.requestPurchase("sword"));
		// The expected codes are those the game-side class passes on; the library test expects
		// other numbers for the same steps.
		Host.awaitLog("engine", "InAppBilling.onPurchaseEvent(sword, 2) on GameThread");

		MarketBillingService.setPurchaseState("sword", MarketBillingService.PURCHASED);
		billing.requestPurchase("sword");
		Host.awaitLog("engine", "InAppBilling.onPurchaseEvent(sword, 0) on GameThread");

		MarketBillingService.setPurchaseState("shield", MarketBillingService.REFUNDED);
		billing.requestPurchase("shield");
		Host.awaitLog("engine", "InAppBilling.onPurchaseEvent(shield, 1) on GameThread");

		// 6 is not RESULT_OK's ordinal 0, so this request is refused, and its event carries no
		// product id, logged as null.
		MarketBillingService.setResponseCode(6);
		billing.requestPurchase("helmet");
		Host.awaitLog("engine", "InAppBilling.onPurchaseEvent(null, 3) on GameThread");

		// After restoreTransactions the engine gets sword and shield again with their current
		// states, which brings the log to seven entries. Waiting for that count before comparing
		// lets the asynchronous events arrive.
		billing.restoreTransactions();
		billing.sendPurchaseDelivered("sword");
		Host.await(() -> MarketBillingService.confirmed.contains("sword"));
		Host.await(() -> Host.logs("engine").size() == 7);
		assertEquals(Arrays.asList("InAppBilling.onBillingSupported() on GameThread",
				"InAppBilling.onPurchaseEvent(sword, 2) on GameThread", "InAppBilling.onPurchaseEvent(sword, 0) on GameThread",
				"InAppBilling.onPurchaseEvent(shield, 1) on GameThread", "InAppBilling.onPurchaseEvent(null, 3) on GameThread",
				"InAppBilling.onPurchaseEvent(sword, 0) on GameThread", "InAppBilling.onPurchaseEvent(shield, 1) on GameThread"),
				Host.logs("engine"));
	}

	@Test
	public void noPurchaseWithoutTheMarketOrOffline() throws Exception {
		// With no installMarket call nothing answers the bind intent, so requestPurchase refuses.
		Robolectric.buildActivity(MainActivity.class).setup();
		Host.await(() -> true);
		assertFalse(InAppBilling.self().requestPurchase("sword"));

		installMarket();
		Robolectric.buildActivity(MainActivity.class).setup();
		Host.awaitLog("engine", "InAppBilling.onBillingSupported() on GameThread");
		// With no active network requestPurchase refuses even though the Market is bound.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(InAppBilling.self().requestPurchase("sword"));
	}

	@Test
	public void destroyUnbindsTheMarket() throws Exception {
		installMarket();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The test expects destroy to call System.exit; checkExit turns that call into a
		// SecurityException, so the JVM survives and the unbinding can be checked.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}

			// Every other permission is allowed, including the later setSecurityManager(null).
			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			controller.pause().stop().destroy();
			// fail throws an AssertionError, which the catch below does not take, so a destroy
			// that returns normally fails the test.
			fail("the game ends its process");
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(null);
		}
		// Exactly one connection was unbound, the Market binding.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void libraryBillingPostsItsEventsThroughTheCallback() throws Exception {
		installMarket();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		com.telvinix.billing.InAppBilling billing = com.telvinix.billing.InAppBilling.self();
		// Game-thread work runs inline, so each library event is logged with the test thread's
		// name, which the on suffix captures.
		billing.onStart(new BillingCallback() {
			public void postToGameThread(Runnable runnable) {
				runnable.run();
			}

			public void postToMainThread(Runnable runnable) {
				new android.os.Handler(android.os.Looper.getMainLooper()).post(runnable);
			}
		}, activity);
		// Purchases are requested only once the service has reported billing as supported.
		Host.await(() -> billing.isBillingSupported());
		String on = " on " + Thread.currentThread().getName();

		billing.requestPurchase("sword");
		Host.awaitLog("engine", "billing.InAppBilling.onPurchaseEvent(sword, 0)" + on);
		MarketBillingService.setPurchaseState("sword", MarketBillingService.PURCHASED);
		billing.requestPurchase("sword");
		Host.awaitLog("engine", "billing.InAppBilling.onPurchaseEvent(sword, 2)" + on);
		MarketBillingService.setResponseCode(6);
		billing.requestPurchase("helmet");
		Host.awaitLog("engine", "billing.InAppBilling.onPurchaseEvent(helmet, 1)" + on);

		// a purchase state with a nonce that it did not make is dropped
		app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.putExtra("inapp_signed_data", "{\"nonce\":42,\"orders\":[{\"productId\":\"shield\",\"purchaseState\":0}]}"));
		// The three earlier events remain the only entries.
		Host.await(() -> true);
		assertEquals(3, Host.logs("engine").size());
	}
}
