package com.telvinix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLog;

/** The phone's part in the tests: the main looper, waiting, and what the stand-ins reported. */
public class Host {
	/** What a new process on a new install has: see newProcess, and empty files folders. */
	public static void freshInstall() {
		newProcess();
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// A fixed ANDROID_ID, so every test sees the same device.
		android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// Only direct entries are deleted; File.delete leaves any folder that still holds files.
		for (java.io.File dir : new java.io.File[] { app.getExternalFilesDir(null), app.getFilesDir() })
			for (java.io.File file : dir.listFiles())
				file.delete();
	}

	/** What a new process has: no game thread (the game ends its process on destroy) nor other state. */
	public static void newProcess() {
		// Static fields outlive a test in this JVM. The game clears them only by ending its
		// process, so they are reset here.
		if (com.telvinix.sf.MainActivity.gameThread != null) {
			com.telvinix.sf.MainActivity.gameThread.requestExitAndWait();
			com.telvinix.sf.MainActivity.gameThread = null;
		}
		org.robolectric.util.ReflectionHelpers.setStaticField(com.telvinix.flurry.FlurryAgentWrapper.class, "_instance", null);
		// Fresh instances, not null, so code that reaches self always finds an object.
		org.robolectric.util.ReflectionHelpers.setStaticField(com.telvinix.AlabamaSmithPompeii.InAppBilling.class, "self",
				org.robolectric.util.ReflectionHelpers.callConstructor(com.telvinix.AlabamaSmithPompeii.InAppBilling.class));
		org.robolectric.util.ReflectionHelpers.setStaticField(com.telvinix.billing.InAppBilling.class, "self",
				org.robolectric.util.ReflectionHelpers.callConstructor(com.telvinix.billing.InAppBilling.class));
		// Cleared so no receiver reaches billing left over from an earlier test.
		com.telvinix.AlabamaSmithPompeii.BillingReceiver.billing = null;
		com.telvinix.billing.BillingReceiver.billing = null;
		org.robolectric.util.ReflectionHelpers.setStaticField(com.telvinix.alawarpayment.WelberexPaymentService.class, "context", null);
	}

	/** Makes the app's apk one that holds these assets, name and content by turns. */
	public static void apk(String... assets) throws java.io.IOException {
		java.io.File apk = java.io.File.createTempFile("game", ".apk");
		// Each asset lands under assets/ in UTF-8. Arguments come in name/content pairs, so an odd
		// count throws.
		java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(apk));
		for (int i = 0; i < assets.length; i += 2) {
			zip.putNextEntry(new java.util.zip.ZipEntry("assets/" + assets[i]));
			zip.write(assets[i + 1].getBytes("UTF-8"));
		}
		zip.close();
		Object loadedApk = org.robolectric.util.ReflectionHelpers.getField(org.robolectric.RuntimeEnvironment.getApplication().getBaseContext(), "mPackageInfo");
		// Pointing the loaded package at this zip makes the app read its assets from it.
		org.robolectric.util.ReflectionHelpers.setField(loadedApk, "mResDir", apk.getPath());
	}

	/** game.xml with these attributes and the forced start's .loadmain in the files folder. */
	public static void settings(String attributes) throws java.io.IOException {
		java.io.File files = org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		java.nio.file.Files.write(new java.io.File(files, "game.xml").toPath(), ("<settings " + attributes + "/>").getBytes());
		// .loadmain is created empty beside game.xml.
		new java.io.File(files, ".loadmain").createNewFile();
	}

	/** Runs the main looper until the condition holds; fails after 20 seconds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// 20 second deadline, checked only after a failed condition.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Posted main-thread work runs before each check. The 10 ms sleep lets other threads
			// move on.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out; engine: " + logs("engine"));
			Thread.sleep(10);
		}
	}

	/** Waits until the activity shows the game view. */
	public static void awaitGameView(final com.telvinix.sf.MainActivity activity) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// getView is null until the activity has laid out its content.
				return activity.getView() != null && ((ViewGroup) activity.getView()).getChildAt(0) instanceof com.telvinix.sf.GameView;
			}
		});
	}

	/**
	 * Waits until a line logged under tag equals line exactly.
	 */
	public static void awaitLog(final String tag, final String line) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return logs(tag).contains(line);
			}
		});
	}

	/**
	 * Messages logged under tag so far, oldest first.
	 */
	public static List<String> logs(String tag) {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			lines.add(item.msg);
		return lines;
	}

	/** The views of this class below root, in order. */
	public static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// root itself counts, and children come depth-first in child order.
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/** The views below root, each as its class name and text if it shows one. */
	public static List<String> describe(View root) {
		List<String> lines = new ArrayList<String>();
		describe(root, "", lines);
		return lines;
	}

	private static void describe(View view, String indent, List<String> lines) {
		// Two more spaces of indent for each level below root.
		String line = indent + view.getClass().getSimpleName();
		if (view instanceof android.widget.TextView)
			line += " \"" + ((android.widget.TextView) view).getText() + "\"";
		lines.add(line);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), indent + "  ", lines);
	}
}
