package com.telvinix.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.telvinix.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Music and video that the engine plays through MediaManager, in the game MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MediaManagerTest {
	/** The data sources of the players, a file's path or a file descriptor with its offset. */
	private final List<String> media = new ArrayList<String>();
	private ActivityController<com.telvinix.AlabamaSmithPompeii.MainActivity> game;
	private View gameView;

	@Before
	public void startGame() throws Exception {
		Host.freshInstall();
		// Records every player's data source. A path starting with "/" that names no file gets no
		// media info, so it fails as a missing file would; all other sources last 5000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String name = ReflectionHelpers.getField(source, "dataSource");
			media.add(name);
			return name.startsWith("/") && !new File(name).exists() ? null : new ShadowMediaPlayer.MediaInfo(5000, 0);
		});
		game = Robolectric.buildActivity(com.telvinix.AlabamaSmithPompeii.MainActivity.class).setup();
		Host.awaitGameView(game.get());
		// Kept so that the tests can check that this same view comes back after a video.
		gameView = shownView();
	}

	private View shownView() {
		return ((ViewGroup) game.get().getView()).getChildAt(0);
	}

	@Test
	public void musicComesFromTheFilesFolderOrIsNull() throws Exception {
		File music = new File(game.get().getExternalFilesDir(), "music.ogg");
		Files.write(music.toPath(), new byte[] { 1, 2, 3 });
		MediaPlayer player = MediaManager.createMusic("music.ogg");
		assertEquals(DataSource.toDataSource(music.getAbsolutePath()), shadowOf(player).getDataSource());
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());

		assertNull(MediaManager.createMusic("missing.ogg"));
		// A missing file gives null and one log line under the tag sf.
		assertEquals(1, Host.logs("sf").size());
	}

	@Test
	public void musicFromTheGamePackIsPreparedAtItsOffset() throws Exception {
		MediaPlayer player = MediaManager.createMusicfromGamePack(100, 500);
		assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());
		// The recorded descriptor source ends with its offset, so this shows the pack is opened at
		// 100.
		assertTrue(media.get(0), media.get(0).endsWith("100"));
	}

	/** The video that createVideo shows, once its surface is there. */
	private StretchedVideoView showVideo(String path, int offset, int size) throws Exception {
		MediaManager.createVideo(path, offset, size);
		Host.await(() -> shownView() instanceof StretchedVideoView);
		StretchedVideoView video = (StretchedVideoView) shownView();
		// Robolectric creates no surface by itself, so the callbacks are called by hand; the list
		// is copied in case a callback changes it.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(video)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, MainActivity.metrics.widthPixels, MainActivity.metrics.heightPixels);
		}
		// The video counts as shown only once it has left the preparing state.
		Host.await(() -> MediaManager.videoState != MediaManager.VIDEO_STATE_PREPARING);
		return video;
	}

	@Test
	public void aVideoTakesTheGameViewsPlaceUntilItEnds() throws Exception {
		// The volume set before the video reaches its player as a left volume of 0.25.
		MediaManager.setGlobalVideoVolume(0.25f);
		StretchedVideoView video = showVideo("intro.mp4", 0, 1024);
		assertTrue(MediaManager.isVideoPlaying());
		assertEquals(5000, MediaManager.getVideoDuration());
		MediaPlayer player = ReflectionHelpers.getField(video, "mMediaPlayer");
		assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0);
		// Advancing the main looper by 1000 ms moves the video time at least that far.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
		assertTrue(MediaManager.getVideoTime() >= 1000);

		// Another 5000 ms passes the 5000 ms duration, so the video ends and the game view
		// returns.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5000));
		assertSame(gameView, shownView());
		assertFalse(MediaManager.isVideoPlaying());
	}

	@Test
	public void destroyVideoGivesTheGameViewBack() throws Exception {
		File intro = new File(game.get().getExternalFilesDir(), "intro.mp4");
		Files.write(intro.toPath(), new byte[] { 1, 2, 3 });
		// With offset -1 the video comes from the files folder: the data source is intro.mp4's
		// absolute path, not a descriptor.
		showVideo("intro.mp4", -1, 0);
		assertTrue(MediaManager.isVideoPlaying());
		assertEquals(intro.getAbsolutePath(), media.get(0));
		MediaManager.destroyVideo();
		Host.await(() -> shownView() == gameView);
		assertFalse(MediaManager.isVideoPlaying());
	}

	@Test
	public void pausingDropsTheVideoAndNoneStartsWhilePaused() throws Exception {
		showVideo("intro.mp4", 0, 1024);
		// Pausing drops the running video, and a createVideo call while paused leaves the state
		// STOPPED.
		game.pause();
		assertFalse(MediaManager.isVideoPlaying());
		MediaManager.createVideo("intro.mp4", 0, 1024);
		assertEquals(MediaManager.VIDEO_STATE_STOPPED, MediaManager.videoState);
		game.resume();
		assertSame(gameView, shownView());
	}
}
