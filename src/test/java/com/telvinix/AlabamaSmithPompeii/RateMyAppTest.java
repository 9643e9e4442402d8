/*
 * Tests the rate prompt. Each step starts the game with the given game.xml settings, has
 * MainActivity.rateMyApp open the prompt with five texts, and checks the texts, where each button
 * leads, and whether the choice is remembered at the next start.
 */
package com.telvinix.AlabamaSmithPompeii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.telvinix.Host;
import com.telvinix.R;
import com.telvinix.RateMyAppActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rate-my-app prompt that the engine asks for through the game MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class RateMyAppTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshInstall() {
		Host.freshInstall();
	}

	/** The prompt that rateMyApp opens, or null. */
	private RateMyAppActivity prompt(String settings) throws Exception {
		// Each call starts a new MainActivity, so a second call shows whether an earlier choice
		// now suppresses the prompt.
		Host.settings(settings);
		Host.awaitGameView(Robolectric.buildActivity(MainActivity.class).setup().get());
		// The five arguments fill the header, body and three buttons in this order, as the first
		// test checks.
		MainActivity.rateMyApp("Enjoying the game?", "Please rate it.", "No, thanks", "Rate it", "Remind me later");
		Host.await(() -> true);
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : Robolectric.buildActivity(RateMyAppActivity.class, intent).setup().get();
	}

	private static String text(RateMyAppActivity prompt, int id) {
		return ((TextView) prompt.findViewById(id)).getText().toString();
	}

	@Test
	public void rateOpensTheMarketAndIsRemembered() throws Exception {
		RateMyAppActivity prompt = prompt("");
		assertEquals("Enjoying the game?", text(prompt, R.id.rate_my_app_header));
		assertEquals("Please rate it.", text(prompt, R.id.rate_text));
		assertEquals("No, thanks", text(prompt, R.id.button_no_thanks));
		assertEquals("Rate it", text(prompt, R.id.button_rate_it));
		assertEquals("Remind me later", text(prompt, R.id.button_remind_me_later));

		prompt.findViewById(R.id.button_rate_it).performClick();
		Intent market = shadowOf(prompt).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.Welberex.alabamasmithfreemium", market.getDataString());
		assertTrue(prompt.isFinishing());
		assertNull(prompt(""));
	}

	@Test
	public void kindleFireRatesAtAmazon() throws Exception {
		RateMyAppActivity prompt = prompt("kindle_fire=\"true\"");
		prompt.findViewById(R.id.button_rate_it).performClick();
		assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.Welberex.alabamasmithfreemium",
				shadowOf(prompt).getNextStartedActivity().getDataString());
	}

	@Test
	public void remindMeLaterOnlyClosesAndNoThanksIsRemembered() throws Exception {
		RateMyAppActivity prompt = prompt("");
		// Remind me later closes without writing .rated to the app's files dir, so the next call
		// still gets a prompt.
		prompt.findViewById(R.id.button_remind_me_later).performClick();
		assertTrue(prompt.isFinishing());
		assertFalse(new File(app.getFilesDir(), ".rated").exists());

		prompt = prompt("");
		// No thanks is remembered like Rate it, so the third call gets null.
		prompt.findViewById(R.id.button_no_thanks).performClick();
		assertTrue(prompt.isFinishing());
		assertNull(prompt(""));
	}
}
