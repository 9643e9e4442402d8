/*
 * Tests the download version of the game against a local WebServer that serves resources.pack and
 * version.txt from a temp folder. startGame builds an apk whose game.xml names the download link,
 * starts MainActivity and keeps the intent it sends to ResourceDownloaderActivity. downloader runs
 * that activity, and awaitFinish hands its result code back to the game. version rewrites the MD5
 * the downloader checks against, so a test can make the check fail and then pass mid-run.
 * Lower-level tests call FileDownload directly with a recorder that collects completions and
 * errors.
 */
package com.telvinix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.TextView;

import com.telvinix.AlabamaSmithPompeii.MainActivity;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import servers.WebServer;

/** The download version: game.pack comes from download_link through ResourceDownloaderActivity. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloaderTest {
	/**
	 * Filled in setUp from a Random seeded with 1, so the bytes and their MD5 are the same on
	 * every run.
	 */
	private final byte[] pack = new byte[3000];
	private File folder;
	private File files;
	private WebServer server;
	private MainActivity game;
	private Intent download;

	@Before
	public void setUp() throws Exception {
		Host.freshInstall();
		new Random(1).nextBytes(pack);
		folder = Files.createTempDirectory("server").toFile();
		Files.write(new File(folder, "resources.pack").toPath(), pack);
		// version.txt starts out naming the true MD5 of pack, so a download passes its check
		// unless a test writes another one.
		version(md5(pack));
		server = new WebServer(folder);
		files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// Equal total, free and available block counts let the storage check pass;
		// tooLittleStorageEndsInItsMessage overrides this.
		ShadowStatFs.registerStats(files, 100000, 100000, 100000);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void version(String md5) throws Exception {
		// written whole at once, as the server may be reading it
		File next = new File(folder, "version.next");
		// The first line, 7, matches the version in the apk's version.txt; the second line is the
		// MD5 to check.
		Files.write(next.toPath(), ("7\n" + md5 + "\n").getBytes());
		Files.move(next.toPath(), new File(folder, "version.txt").toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	private static String md5(byte[] data) throws Exception {
		// BigInteger drops leading zeros, so a digest whose first byte is 0x0a gives a
		// 31-character string starting with "a".
		return new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)).toString(16);
	}

	/** Starts the game of an apk with version.txt, a line as text files are; it asks for the download. */
	private void startGame(String link, String settings) throws Exception {
		Host.apk("version.txt", "7\n", "game.xml", "<settings download_link=\"" + link + "\" " + settings + "/>");
		game = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The game asks for the download with startActivityForResult; the intent is kept for
		// downloader and awaitFinish.
		download = shadowOf(game).getNextStartedActivityForResult().intent;
	}

	private ResourceDownloaderActivity downloader() {
		return Robolectric.buildActivity(ResourceDownloaderActivity.class, download).setup().get();
	}

	private void awaitFinish(ResourceDownloaderActivity downloader) throws Exception {
		Host.await(() -> downloader.isFinishing());
		// Hands the downloader's result code back to the game, which then starts or finishes;
		// without this the game never sees the outcome.
		shadowOf(game).receiveResult(download, shadowOf(downloader).getResultCode(), null);
	}

	@Test
	public void theGameDownloadsChecksAndStarts() throws Exception {
		startGame(server.url("/files"), "");
		assertEquals(ResourceDownloaderActivity.class.getName(), download.getComponent().getClassName());
		ResourceDownloaderActivity downloader = downloader();
		TextView progress = downloader.findViewById(R.id.textDownloadPercents);
		awaitFinish(downloader);
		// 3000 bytes is far under 0.1 MB, so the last progress text reads 0.0/0 MB in either
		// phase.
		assertTrue(progress.getText().toString(), progress.getText().toString().matches("(Downloading|Checking): 0\\.0/0 MB"));
		assertEquals(ResourceDownloaderActivity.RESULT_OK, shadowOf(downloader).getResultCode());
		assertArrayEquals(pack, Files.readAllBytes(new File(files, "game.pack").toPath()));
		// After the check the downloaded resources.pack is gone and game.pack holds its bytes.
		assertFalse(new File(files, "resources.pack").exists());
		// The server sees the pack requested twice, plain and then with gzip, before version.txt.
		assertEquals(Arrays.asList("resources.pack range=null encoding=identity", "resources.pack range=null encoding=gzip",
				"version.txt range=null encoding=identity"), server.fileRequests);
		Host.awaitGameView(game);
	}

	@Test
	public void aShorterPackIsResumedAndAWrongMd5DownloadsAgain() throws Exception {
		// A 1000-byte prefix of pack, which the downloader should resume from rather than fetch
		// again.
		Files.write(new File(files, "resources.pack").toPath(), Arrays.copyOf(pack, 1000));
		// A wrong MD5 comes first, so the first finished download fails its check.
		version("0123456789abcdef");
		startGame(server.url("/files"), "");
		ResourceDownloaderActivity downloader = downloader();
		// Once the gzip request shows up the first attempt is under way; only then does the true
		// MD5 go in, so the retry passes.
		Host.await(() -> server.fileRequests.contains("resources.pack range=null encoding=gzip"));
		version(md5(pack));
		awaitFinish(downloader);
		// The resume asks for the rest of the partial file with Range bytes=1000-.
		assertEquals("resources.pack range=bytes=1000- encoding=identity", server.fileRequests.get(1));
		assertEquals(ResourceDownloaderActivity.RESULT_OK, shadowOf(downloader).getResultCode());
		assertArrayEquals(pack, Files.readAllBytes(new File(files, "game.pack").toPath()));
	}

	private void assertErrorCancels(ResourceDownloaderActivity downloader, String message) throws Exception {
		Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		String shown = String.valueOf(shadowOf(dialog).getMessage());
		assertTrue(shown, shown.contains(message));
		// Cancelling the dialog ends the downloader with RESULT_CANCELED, and the game then
		// finishes too.
		dialog.cancel();
		awaitFinish(downloader);
		assertEquals(ResourceDownloaderActivity.RESULT_CANCELED, shadowOf(downloader).getResultCode());
		assertTrue(game.isFinishing());
	}

	@Test
	public void withoutWifiTheDownloadEndsInItsMessage() throws Exception {
		// on mobile data: Wi-Fi is there but not connected
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		startGame(server.url("/files"), "check_wifi=\"true\"");
		// With Wi-Fi present but disconnected and check_wifi on, the error names Wi-Fi.
		assertErrorCancels(downloader(), "Wi-Fi");

		// a device without Wi-Fi; the system ends the downloader with its own cancel, setting no result
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		// Clears the previous dialog so the wait below sees only the new one.
		ShadowAlertDialog.reset();
		startGame(server.url("/files"), "check_wifi=\"true\"");
		ResourceDownloaderActivity downloader = downloader();
		Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Finishing without setting a result gives the game Android's default, RESULT_CANCELED.
		downloader.finish();
		awaitFinish(downloader);
		assertTrue(game.isFinishing());
		// Neither Wi-Fi case reached the server.
		assertTrue(server.fileRequests.isEmpty());
	}

	@Test
	public void tooLittleStorageEndsInItsMessage() throws Exception {
		ShadowStatFs.registerStats(files, 100000, 0, 0);
		startGame(server.url("/files"), "");
		assertErrorCancels(downloader(), "Not enough free storage: 1 MB free, 1 MB needed. Free 1 MB more.");

		ShadowStatFs.registerStats(files, 0, 0, 0);
		ShadowAlertDialog.reset();
		startGame(server.url("/files"), "");
		assertErrorCancels(downloader(), "Not enough storage: the game needs 1 MB.");
	}

	@Test
	public void aMissingFileOrARefusingServerEndsInAnError() throws Exception {
		// Without the pack on the server, the error message names resources.pack.
		new File(folder, "resources.pack").delete();
		startGame(server.url("/files"), "");
		assertErrorCancels(downloader(), "resources.pack");

		ShadowAlertDialog.reset();
		// Binding to port 0 and closing at once yields a port nothing listens on, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		startGame("http://127.0.0.1:" + closed.getLocalPort(), "");
		assertErrorCancels(downloader(), "refused");

		ShadowAlertDialog.reset();
		Files.write(new File(folder, "resources.pack").toPath(), pack);
		version("not a hash");
		startGame(server.url("/files"), "");
		// An MD5 that can never match also ends in the error dialog; any message passes, since
		// every string contains "".
		assertErrorCancels(downloader(), "");
	}

	/**
	 * Synchronized because the recorder is called from the download thread while the test thread
	 * reads the list.
	 */
	private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Records only how a download ended: "complete" or the error message.
	 */
	private final FileDownload.DownloadState recorder = new FileDownload.DownloadState() {
		public void startDownload(long contentLength) {}
		public void downloadProgress(long position, long contentLength) {}
		public void downloadComplete() { reports.add("complete"); }
		public void downloadError(String errorMessage) { reports.add(errorMessage); }
	};

	@Test
	public void aServerThatIgnoresTheRangeReplacesThePart() throws Exception {
		Files.write(new File(files, "resources.pack").toPath(), Arrays.copyOf(pack, 1000));
		// The server answers a ranged request with the whole file, so appending would give 4000
		// bytes; the check expects exactly pack's 3000.
		server.honoursRange = false;
		FileDownload download = FileDownload.startDownload(server.url("/files/resources.pack"), files, recorder, false);
		// Joining the worker makes the reports final before they are checked.
		download.thread.join();
		assertEquals(Arrays.asList("complete"), reports);
		assertArrayEquals(pack, Files.readAllBytes(download.getTargetFile().toPath()));
	}

	@Test
	public void aCancelBeforeTheConnectionOrABadLinkEndsTheWorkerQuietly() throws Exception {
		List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		// An exception escaping the worker would land here, where the last assertion sees it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		FileDownload download = FileDownload.startDownload(server.url("/files/resources.pack"), files, recorder, true);
		download.cancel();
		// This is checked straight after cancel, so cancel must have stopped the worker before
		// returning.
		assertFalse(download.thread.isAlive());

		reports.clear();
		download = FileDownload.startDownload("resources.pack", files, recorder, false);
		download.thread.join();
		// The link has no scheme, so URL parsing fails with this message, which reaches
		// downloadError instead of escaping the thread.
		assertEquals(Arrays.asList("no protocol: resources.pack"), reports);
		assertTrue(crashes.isEmpty());
	}

	@Test
	public void backDuringTheDownloadCancelsIt() throws Exception {
		startGame(server.url("/files"), "");
		ResourceDownloaderActivity downloader = downloader();
		downloader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		awaitFinish(downloader);
		assertEquals(ResourceDownloaderActivity.RESULT_CANCELED, shadowOf(downloader).getResultCode());
		assertTrue(game.isFinishing());
	}

	@Test
	public void aBillingVersionDownloadsOnlyOnceBought() throws Exception {
		// android_market is on and the apk ships a lite game.pack.
		Host.apk("version.txt", "7", "game.pack", "lite", "game.xml", "<settings android_market=\"true\" download_link=\"" + server.url("/files") + "\"/>");
		game = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.awaitGameView(game);
		// No download was asked for; the game started on the lite pack, copied into the files
		// folder.
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertEquals("lite", new String(Files.readAllBytes(new File(files, "game.pack").toPath())));

		File saves = new File(game.getFilesDir(), "saves");
		saves.mkdirs();
		// A profile marked as bought, in the saves folder of internal storage.
		Files.write(new File(saves, "saves.xml").toPath(), "<Profiles><profile is_bought=\"true\"/></Profiles>".getBytes());
		// A new process drops static state, so the next start reads saves.xml afresh and now asks
		// for the download.
		Host.newProcess();
		game = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(ResourceDownloaderActivity.class.getName(),
				shadowOf(game).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
