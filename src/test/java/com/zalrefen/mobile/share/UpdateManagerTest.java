/*
 * Runs UpdateManager's version check and APK download against a local HttpServer that serves a
 * config.xml built per test and a fixed APK body. checkUpdate writes the config, starts the check
 * and waits until the main looper receives what the check posts back. The tests inspect the
 * resulting AlertDialog, or null when none was shown, together with nativeNoNewVersion in
 * ShadowSDKManager.CALLS, the process kill that ShadowProcess records, and the intents the
 * activity started. The release latch lets a test hold back the config answer, which shows that
 * the check does not block the main thread.
 */
package com.zalrefen.mobile.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import com.qx.mobile.kofDK.Launcher;
import com.qx.mobile.kofDK.kof2;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
	/**
	 * Arbitrary bytes; the install test only compares them with what was saved to disk.
	 */
	private static final byte[] APK = "new game build".getBytes(StandardCharsets.UTF_8);
	/**
	 * The folder the download is expected to land in, named like the channel asset; stop() deletes
	 * it so tests do not see each other's files.
	 */
	private static final File DOWN_DIR = new File("/sdcard/sdqxz_dk_1");

	private kof2 activity;
	private HttpServer server;
	private byte[] config;
	/**
	 * A count of zero makes await return at once, so config is served immediately unless a test
	 * swaps in a latch of one.
	 */
	private CountDownLatch release = new CountDownLatch(0);

	@Before
	public void launch() throws Exception {
		activity = Launcher.start(0x20000).get();
		ShadowSDKManager.CALLS.clear();
		// These static flags outlive a test, so both are cleared first; a forced update or a
		// cancel left set by an earlier test would otherwise carry over.
		ReflectionHelpers.setStaticField(UpdateManager.class, "m_bForceUpdate", false);
		UpdateManager.m_bCancalUpdate = false;
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/config.xml", exchange -> {
			try {
				// Waits at most 5 seconds; after that the config is sent anyway, so a held request
				// cannot hang the suite.
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			// config is read when the request arrives, so each checkUpdate gets the body it just
			// wrote.
			send(exchange, config);
		});
		server.createContext("/sdqxz.apk", exchange -> send(exchange, APK));
		server.start();
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		// A positive length sends a fixed Content-Length; closing the body stream ends the
		// exchange.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@After
	public void stop() throws Exception {
		server.stop(0);
		if (DOWN_DIR.exists()) {
			// Sorting deepest paths first means each folder is already empty when it is deleted.
			Files.walk(DOWN_DIR.toPath()).sorted(Collections.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private AlertDialog checkUpdate(String version, String force, String oldVersion) throws InterruptedException {
		// Only the sdqxz_dk_1 entry should count for this build. The sdqxz_other_1 entry carries
		// version 9, so if it were read, every check would find an update. force and old_version
		// decide whether the player may wait.
		config = ("<config><config_package><sdqxz_other_1><version>9</version></sdqxz_other_1>"
				+ "<sdqxz_dk_1><version>" + version + "</version><force>" + force + "</force>"
				+ "<old_version>" + oldVersion + "</old_version><url>" + url("/sdqxz.apk") + "</url></sdqxz_dk_1>"
				+ "</config_package></config>").getBytes(StandardCharsets.UTF_8);
		UpdateManager.CheckUpdate(url("/config.xml"));
		return awaitCheck();
	}

	private static AlertDialog awaitCheck() throws InterruptedException {
		// The first idle runs whatever is already queued. The loop then polls up to 500 times, 10
		// ms apart (about 5 s), while the main looper has nothing to do, giving the background
		// request time to post its result. The last idle runs that result.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the newest dialog, or null if none was shown.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static boolean toldNoNewVersion() {
		// nativeNoNewVersion takes no arguments, so its CALLS entry is a list holding only the
		// name.
		return ShadowSDKManager.CALLS.contains(Arrays.<Object>asList("nativeNoNewVersion"));
	}

	private static void click(AlertDialog dialog, int button) {
		// performClick runs the button's handler, and idling lets anything that handler posts
		// finish before the caller asserts.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitUntilClosed(AlertDialog dialog) throws InterruptedException {
		// Polls for up to about 5 seconds, idling each time so that a dismiss posted to the main
		// thread can run. It returns quietly on timeout, so callers assert afterwards.
		for (int i = 0; i < 500 && dialog.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void nameComesFromChannelAsset() {
		// Expects the name that the channel asset of the test build gives.
		assertEquals("sdqxz_dk_1", UpdateManager.GetUpdateFileName());
	}

	@Test
	public void noNewVersionWhenNotNewerOrUnreachable() throws Exception {
		// Version 1 is not newer than the app's versionCode, which NormalTest shows is 1, so no
		// dialog appears and the game is told there is no new version.
		assertNull(checkUpdate("1", "1", "0"));
		assertTrue(toldNoNewVersion());

		ShadowSDKManager.CALLS.clear();
		// With the server stopped the request fails. An unreachable config is expected to count as
		// no new version rather than show a dialog.
		server.stop(0);
		assertNull(checkUpdate("2", "0", "0"));
		assertTrue(toldNoNewVersion());
	}

	@Test
	public void checkLeavesMainThreadFreeUntilServerAnswers() throws Exception {
		// The first check gets a dialog. The second is held by a latch of one and must leave the
		// main looper free, so after idling the newest dialog is still the first; counting down
		// lets the server answer and a new dialog appear.
		AlertDialog first = checkUpdate("2", "0", "0");
		release = new CountDownLatch(1);
		UpdateManager.CheckUpdate(url("/config.xml"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(first, ShadowAlertDialog.getLatestAlertDialog());
		release.countDown();
		assertNotSame(first, awaitCheck());
	}

	@Test
	public void optionalUpdateCanWait() throws Exception {
		// old_version 1 does not exceed the installed 1, and force is 0, so the update is expected
		// to be optional, with buttons for now and later.
		AlertDialog dialog = checkUpdate("2", "0", "1");
		assertEquals("更新", shadowOf(dialog).getTitle());
		assertEquals("立即更新", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("稍后更新", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		// Choosing later must tell the game there is no new version and keep the process alive.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(toldNoNewVersion());
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void forcedUpdateOffersOnlyExit() throws Exception {
		AlertDialog dialog = checkUpdate("2", "1", "0");
		assertEquals("退出游戏", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

		// m_bForceUpdate stays set after the forced check above. Clearing it shows the next case
		// is forced by old_version alone: 2 is above the installed 1 even though force is 0.
		ReflectionHelpers.setStaticField(UpdateManager.class, "m_bForceUpdate", false);
		dialog = checkUpdate("3", "0", "2");
		assertEquals("退出游戏", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		// Exit kills this process, which ShadowProcess records rather than carries out, and tells
		// the game nothing.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(toldNoNewVersion());
	}

	@Test
	public void downloadSavesAndInstallsApk() throws Exception {
		// The storage state is set to mounted here; downloadWithoutStorageClosesWithoutInstall
		// leaves it unset to cover the path without storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(checkUpdate("2", "0", "0"), DialogInterface.BUTTON_POSITIVE);
		// Starting the download replaces the update dialog with a progress dialog whose positive
		// button cancels. That dialog is expected to close itself when the download ends.
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("取消更新", progress.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		waitUntilClosed(progress);

		// The APK is expected under DOWN_DIR/down. It is handed to the package installer as a
		// file: URI with the APK MIME type.
		File apk = new File(DOWN_DIR, "down/sdqxz.apk");
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + apk, install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void downloadWithoutStorageClosesWithoutInstall() throws Exception {
		// Even without mounted storage the progress dialog must close, and no install intent is
		// started.
		click(checkUpdate("2", "0", "0"), DialogInterface.BUTTON_POSITIVE);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		waitUntilClosed(progress);
		assertFalse(progress.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void cancelAndExitStopTheDownload() throws Exception {
		click(checkUpdate("2", "0", "0"), DialogInterface.BUTTON_POSITIVE);
		// Cancelling an optional download sets the static cancel flag and tells the game there is
		// no new version.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(UpdateManager.m_bCancalUpdate);
		assertTrue(toldNoNewVersion());

		// Cleared so the forced case below must set it again by itself.
		UpdateManager.m_bCancalUpdate = false;
		click(checkUpdate("2", "1", "0"), DialogInterface.BUTTON_POSITIVE);
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// On a forced update the same button reads exit instead and, besides cancelling, kills the
		// process.
		assertEquals("退出游戏", progress.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		click(progress, DialogInterface.BUTTON_POSITIVE);
		assertTrue(UpdateManager.m_bCancalUpdate);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
