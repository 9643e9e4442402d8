/*
 * Exercises FlurryAgentWrapper's static state. Events are dropped with a log line until
 * startSession and again after endSession. openCatalog starts the catalog once until onResume, and
 * checkOfferIntsall reads installs from the server named in the FLURRY_REWARDS_SERVER metadata.
 * Host.freshInstall resets the wrapper's instance and sets the device id that the install entries
 * below use. The agent's calls show up as log lines under the FlurryAgent tag.
 */
package com.telvinix.flurry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.CatalogActivity;
import com.telvinix.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.WebServer;

/** Analytics events, the AppCircle catalog and offer installs through FlurryAgentWrapper. */
@RunWith(RobolectricTestRunner.class)
public class FlurryAgentWrapperTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Activity activity;
	private File folder;
	private WebServer server;

	@Before
	public void setUp() throws Exception {
		Host.freshInstall();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		folder = Files.createTempDirectory("files").toFile();
		server = new WebServer(folder);
		// Points the rewards lookup at the test server by editing the app's metadata.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("FLURRY_REWARDS_SERVER", server.url("/rewards/Installs"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Nine events, one per wrapper hook, in the order the expected agent lines follow.
	 */
	private static void sendEvents() {
		FlurryAgentWrapper.onMoreGames();
		FlurryAgentWrapper.onNewsletter();
		FlurryAgentWrapper.onRateIt();
		FlurryAgentWrapper.onRemindMeLater();
		FlurryAgentWrapper.onNoThanks();
		FlurryAgentWrapper.onStartPurchase("sword");
		FlurryAgentWrapper.onPurchaseCompleted("sword");
		FlurryAgentWrapper.onPurchaseScreenClose();
		FlurryAgentWrapper.onButtonTellAFriend();
	}

	@Test
	public void eventsReachTheAgentOnlyInASession() {
		sendEvents();
		// Outside a session each event only logs this line, nine times in all, and nothing reaches
		// the agent.
		assertEquals(Collections.nCopies(9, "Flurry is not initiated"), Host.logs("FlurryAgentWrapper"));
		assertTrue(Host.logs("FlurryAgent").isEmpty());

		FlurryAgentWrapper.startSession(activity);
		sendEvents();
		List<String> agent = Host.logs("FlurryAgent");
		// Only the last nine lines are compared, since starting the session adds agent lines
		// before them.
		assertEquals(Arrays.asList("onEvent(ButtonMoreGames)", "onEvent(ButtonNewsletter)", "onEvent(RateMenuRateIt)",
				"onEvent(RateMenuLater)", "onEvent(RateMenuNo)", "onEvent(PurchaseScreenPurchase)",
				"onEvent(PurchaseScreenSuccess)", "onEvent(PurchaseScreenClose)", "onEvent(ButtonTellAFriend)"),
				agent.subList(agent.size() - 9, agent.size()));

		// the player leaves the game and comes back: a new session
		FlurryAgentWrapper.endSession(activity);
		FlurryAgentWrapper.onMoreGames();
		// The tenth "not initiated" line shows endSession ended the session.
		assertEquals(10, Host.logs("FlurryAgentWrapper").size());
		FlurryAgentWrapper.startSession(activity);
		// Each session start logs one onStartSession, so two sessions give two.
		assertEquals(2, Host.logs("FlurryAgent").stream().filter(line -> line.startsWith("onStartSession(")).count());
	}

	@Test
	public void theCatalogOpensOnceUntilResumeAndFoldsItsHooks() throws Exception {
		// The action and hook passed here become the catalog intent's action and its "hook" extra.
		FlurryAgentWrapper.startSession(activity, "com.welberex.flurry.AlabamaSmithPompeii", "HOOK_ALABAMA_UNLOCK_LEVEL");
		FlurryAgentWrapper.openCatalog();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("com.welberex.flurry.AlabamaSmithPompeii", intent.getAction());
		assertEquals("HOOK_ALABAMA_UNLOCK_LEVEL", intent.getStringExtra("hook"));
		FlurryAgentWrapper.openCatalog();
		// A second openCatalog before onResume starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		FlurryAgentWrapper.onResume();
		FlurryAgentWrapper.openCatalog();
		assertEquals(intent.getAction(), shadowOf(app).getNextStartedActivity().getAction());

		CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, intent).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) catalog.findViewById(android.R.id.content)).getChildAt(0);
		// The catalog shows a "More games" header followed by three hook entries.
		assertEquals(Arrays.asList("More games", "Flurry_Canvas_Hook_1", "Flurry_Canvas_Hook_2", "Flurry_Canvas_Hook_3"), texts(layout));
		// Clicking the header folds the hooks away; clicking it again brings all four rows back.
		layout.getChildAt(0).performClick();
		assertEquals(Arrays.asList("More games"), texts(layout));
		layout.getChildAt(0).performClick();
		assertEquals(4, layout.getChildCount());
	}

	private static List<String> texts(ViewGroup layout) {
		// Every child is taken as a TextView; any other view would fail the cast.
		String[] texts = new String[layout.getChildCount()];
		for (int i = 0; i < texts.length; i++)
			texts[i] = ((TextView) layout.getChildAt(i)).getText().toString();
		return Arrays.asList(texts);
	}

	@Test
	public void anOfferInstallCountsOnceWhenItIsNewerThanTheStoredOne() throws Exception {
		FlurryAgentWrapper.startSession(activity, "com.welberex.flurry.AlabamaSmithPompeii", "HOOK_ALABAMA_UNLOCK_LEVEL");
		// With no installs on the server yet, the check gives false.
		assertFalse(FlurryAgentWrapper.checkOfferIntsall());
		server.addInstall("0123456789abcdef", 150, 100);
		server.addInstall("0123456789abcdef", 90, 80);
		// Only entries with this device's id count; the other device's larger numbers are ignored.
		server.addInstall("another-device", 400, 300);
		assertTrue(FlurryAgentWrapper.checkOfferIntsall());
		// The same entries give false the second time, so the first true was stored.
		assertFalse(FlurryAgentWrapper.checkOfferIntsall());
		server.addInstall("0123456789abcdef", 200, 190);
		// An entry with larger numbers than the stored one counts once more.
		assertTrue(FlurryAgentWrapper.checkOfferIntsall());
	}

	@Test
	public void noOfferInstallOfflineOrFromAReplyThatIsNotTheXml() throws Exception {
		FlurryAgentWrapper.startSession(activity, "com.welberex.flurry.AlabamaSmithPompeii", "HOOK_ALABAMA_UNLOCK_LEVEL");
		server.addInstall("0123456789abcdef", 150, 100);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the check gives false, even though the server has an entry for
		// this device.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(FlurryAgentWrapper.checkOfferIntsall());
		// The network is restored so that only the reply format differs in the next case.
		shadowOf(connectivity).setActiveNetworkInfo(network);

		Files.write(new File(folder, "reply.txt").toPath(), "no installs".getBytes());
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("FLURRY_REWARDS_SERVER", server.url("/files/reply.txt"));
		// A reply that is not the install XML gives false.
		assertFalse(FlurryAgentWrapper.checkOfferIntsall());
	}
}
