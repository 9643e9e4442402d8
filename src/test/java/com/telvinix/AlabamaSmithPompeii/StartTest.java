package com.telvinix.AlabamaSmithPompeii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvinix.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void unpacksTheGameAndShowsTheGameView() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.awaitGameView(activity);
		File files = activity.getExternalFilesDir();
		assertTrue(new File(files, "game.xml").exists());
		assertEquals(2048, new File(files, "game.pack").length());
		assertTrue(new File(files, ".crc").exists());
	}
}
