/*
 * Checks the engine's small file helpers against a built apk and a local server. The tests cover
 * copying an asset out, reading a file or an asset as a number, and asking a server for a file's
 * length. They also cover BlockingRequest handing a result from a worker thread to the thread
 * waiting in start.
 */
package com.telvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.telvinix.AlabamaSmithPompeii.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servers.WebServer;

/** The engine's file helpers: Utils, MainActivity.getFileSize and BlockingRequest. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Test
	public void assetsAndFilesValues() throws Exception {
		// Assets are given as name and content pairs; empty.txt and line.txt cover the edge cases
		// of parsing.
		Host.apk("version.txt", "42", "empty.txt", "", "line.txt", "42\n");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File dir = Files.createTempDirectory("dest").toFile();

		Utils.unpackAssetsFile("version.txt", activity, dir);
		assertEquals("42", new String(Files.readAllBytes(new File(dir, "version.txt").toPath())));
		try {
			Utils.unpackAssetsFile("pid.txt", activity, dir);
			fail();
		} catch (IOException e) {
			// A missing asset raises IOException with this message instead of leaving an empty
			// file.
			assertEquals("apk not contains file 'pid.txt'", e.getMessage());
		}

		assertTrue(Utils.checkFileValue(new File(dir, "version.txt"), 42));
		assertFalse(Utils.checkFileValue(new File(dir, "version.txt"), 41));
		// A missing file gives false, not an exception.
		assertFalse(Utils.checkFileValue(new File(dir, "missing.txt"), 42));

		assertEquals(42, Utils.getAssetsFileValue("version.txt", activity));
		// An empty asset reads as -1, while a trailing newline, as in line.txt, still parses as
		// 42.
		assertEquals(-1, Utils.getAssetsFileValue("empty.txt", activity));
		assertEquals(42, Utils.getAssetsFileValue("line.txt", activity));
	}

	@Test
	public void getFileSizeIsTheServersLengthOrZero() throws Exception {
		File folder = Files.createTempDirectory("server").toFile();
		Files.write(new File(folder, "resources.pack").toPath(), new byte[1234]);
		WebServer server = new WebServer(folder);
		try {
			assertEquals(1234, MainActivity.getFileSize(server.url("/files/resources.pack")));
		} finally {
			server.stop();
		}
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// A refused connection gives 0 instead of an exception.
		assertEquals(0, MainActivity.getFileSize("http://127.0.0.1:" + closed.getLocalPort() + "/resources.pack"));
	}

	@Test
	public void blockingRequestWaitsForTheResult() throws Exception {
		final BlockingRequest<String> request = new BlockingRequest<String>();
		Thread worker = new Thread(() -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			request.setComplete("done");
		});
		long start = System.currentTimeMillis();
		worker.start();
		// start blocks the test thread until the worker calls setComplete, then returns its value;
		// the elapsed time shows it waited out the worker's 100 ms sleep.
		assertEquals("done", request.start());
		assertTrue(System.currentTimeMillis() - start >= 100);
	}
}
