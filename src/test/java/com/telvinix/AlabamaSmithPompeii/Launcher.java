package com.telvinix.AlabamaSmithPompeii;

import com.telvinix.Host;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game as a phone would, under Robolectric, and prints its screen and what the engine
 * stand-in reported. Run alone by the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for unpacking, so the printout shows the game view and the unpacked files.
		Host.awaitGameView(activity);
		System.out.println("Screen:");
		for (String line : Host.describe(activity.findViewById(android.R.id.content)))
			System.out.println("  " + line);
		System.out.println("Files: " + java.util.Arrays.toString(activity.getExternalFilesDir().list()));
		// Lists every engine call made during the start, in order.
		System.out.println("Engine: " + Host.logs("engine"));
	}
}
