/*
 * Tests the game MainActivity: unpacking of the game files, how keys and touches reach the engine
 * through the game thread, pausing and resuming that thread, and restarting. Each test starts from
 * a fresh install. Engine calls are checked through the engine log, whose entries name the call,
 * its arguments and the thread it ran on.
 */
package com.telvinix.AlabamaSmithPompeii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvinix.Host;
import com.telvinix.sf.GameView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The game's start, its thread, keys, touch, pause and restart, from the game MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	@Before
	public void freshInstall() {
		Host.freshInstall();
	}

	private MainActivity startGame() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.awaitGameView(activity);
		return activity;
	}

	@Test
	public void unpacksTheGameOnceAndShowsTheGameView() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.awaitGameView(activity);
		// percentsView is private, so reflection reads it; 100 % means the unpacking finished.
		TextView percents = ReflectionHelpers.getField(activity, "percentsView");
		assertEquals("100 %", percents.getText().toString());
		// The first start leaves game.xml, a 2048-byte game.pack and the .crc marker in the
		// external files dir.
		File files = activity.getExternalFilesDir();
		assertTrue(new File(files, "game.xml").exists());
		assertEquals(2048, new File(files, "game.pack").length());
		assertTrue(new File(files, ".crc").exists());

		// the same pack and .crc: no unpacking, the game view at once
		byte[] kept = new byte[2048];
		// A known fill byte makes any rewrite of the pack visible: readAllBytes must still return
		// exactly these bytes.
		Arrays.fill(kept, (byte) 7);
		Files.write(new File(files, "game.pack").toPath(), kept);
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The game view is checked right after setup, without awaiting it.
		assertTrue(((ViewGroup) second.getView()).getChildAt(0) instanceof GameView);
		assertArrayEquals(kept, Files.readAllBytes(new File(files, "game.pack").toPath()));
	}

	@Test
	public void keysReachTheEngineOnTheGameThread() throws Exception {
		MainActivity activity = startGame();
		// GameThread takes its queue first in, first out, so waiting for the last key's entry is
		// enough to compare all three.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		Host.awaitLog("engine", "onSearchButton() on GameThread");
		assertEquals(Arrays.asList("onBackButton() on GameThread", "onMenuButton() on GameThread",
				"onSearchButton() on GameThread"), Host.logs("engine"));
	}

	@Test
	public void backWhileUnpackingCancelsAndFinishes() throws Exception {
		// Built with create alone, so the game view is never awaited and Back arrives while
		// unpacking.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.isFinishing());
		// The sleep gives any leftover work time to reach the engine, and the log must still be
		// empty.
		Thread.sleep(200);
		assertEquals(0, Host.logs("engine").size());
	}

	@Test
	public void touchesReachTheEngineInOrder() throws Exception {
		MainActivity activity = startGame();
		View view = ((ViewGroup) activity.getView()).getChildAt(0);
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[0].id = 0;
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 10;
		at[0].y = 20;
		at[1].x = 30;
		at[1].y = 40;
		// DOWN with one pointer uses only ids[0] at (10, 20) and logs onTouchBegin(0, 10.0, 20.0).
		assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0)));
		// Shifting 1 by ACTION_POINTER_INDEX_SHIFT puts pointer index 1 into the action, so the
		// begin is reported for pointer 1 at (30, 40).
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		// MOVE with two pointers gives one onTouchMove per pointer, in index order.
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		// The touch handler rejects CANCEL, so GameView returns false, posts nothing, and no entry
		// appears for it.
		assertFalse(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0)));
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		Host.awaitLog("engine", "onTouchEnd(0, 10.0, 20.0) on GameThread");
		assertEquals(Arrays.asList("onTouchBegin(0, 10.0, 20.0) on GameThread", "onTouchBegin(1, 30.0, 40.0) on GameThread",
				"onTouchMove(0, 10.0, 20.0) on GameThread", "onTouchMove(1, 30.0, 40.0) on GameThread",
				"onTouchEnd(1, 30.0, 40.0) on GameThread", "onTouchEnd(0, 10.0, 20.0) on GameThread"), Host.logs("engine"));
	}

	@Test
	public void pauseStopsTheGameThreadUntilResumeAndResumeShowsTheGameView() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		Host.awaitGameView(activity);
		View gameView = ((ViewGroup) activity.getView()).getChildAt(0);
		// Another view is set as the main view before pausing; after resume the original GameView
		// must again be the first child.
		MainActivity.setGameMainView(new View(activity));

		// While paused the game thread takes no queued work, so the Menu key waits in the queue
		// and the log stays empty for 300 ms.
		controller.pause();
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Thread.sleep(300);
		assertEquals(0, Host.logs("engine").size());

		controller.resume();
		// Resume wakes the thread, and the queued Menu key is delivered.
		Host.awaitLog("engine", "onMenuButton() on GameThread");
		assertSame(gameView, ((ViewGroup) activity.getView()).getChildAt(0));
	}

	@Test
	public void restartGameStartsTheGameAgain() throws Exception {
		MainActivity activity = startGame();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			MainActivity.restartGame();
		} catch (SecurityException e) {
			// restartGame ends the process with status 0, which checkExit turns into this message.
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// Robolectric records the relaunch of MainActivity with FLAG_ACTIVITY_CLEAR_TOP that
		// restartGame started before exiting.
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
