/*
 * Robolectric tests of the app download and install flow against a real HTTP server on a free
 * local port. Before each test the server gets three contexts: one serves the 50,000-byte
 * APK_BYTES with Range support, one sends the first 8192 bytes and then waits on a latch, and one
 * answers 500. External storage is marked mounted and any earlier target file is deleted. A
 * download is started on the utilities, and the main looper is idled in a polling loop until an
 * expected status reaches UpdateAppPlugin's OnLoadOK. The tests then check the file, the dialogs
 * and the started intents.
 */
package com.example.u3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The app update against a server on 127.0.0.1 that serves APK_BYTES with Range support. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
	private static final byte[] APK_BYTES = new byte[50_000];
	static {
		// Byte i is the low eight bits of i*31, e.g. index 9 gives 279, stored as 23, so the
		// content is fixed and varied.
		for (int i = 0; i < APK_BYTES.length; i++) APK_BYTES[i] = (byte) (i * 31);
	}
	/**
	 * Uses the utilities' own hex helper, so the digest has the same lower-case form that they
	 * produce.
	 */
	private static final String APK_MD5 = md5(APK_BYTES);

	private HttpServer server;
	/**
	 * Holds the slow context after its first 8192 bytes; stop counts it down so a handler that is
	 * still waiting finishes.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private MainActivity activity;
	private final AndroidUtils utils = new AndroidUtils();
	private File target;

	private static String md5(byte[] data) {
		try {
			return AndroidUtils.bytesToHexString(java.security.MessageDigest.getInstance("MD5").digest(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets the slow handler block without holding up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/game/v2/mysticalCard.apk", this::serveApk);
		server.createContext("/slow/mysticalCard.apk", exchange -> {
			exchange.sendResponseHeaders(200, APK_BYTES.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(APK_BYTES, 0, 8192);
				body.flush();
				// Waits at most 10 seconds for release before sending the remaining bytes.
				release.await(10, TimeUnit.SECONDS);
				body.write(APK_BYTES, 8192, APK_BYTES.length - 8192);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.createContext("/broken/mysticalCard.apk", exchange -> {
			// A length of -1 sends the 500 with no body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The download is expected to land in this file; deleting it keeps a partial file from one
		// test from being resumed in the next.
		target = new File(Environment.getExternalStorageDirectory(), "mysticalCard/mysticalCard.apk");
		target.delete();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stop() {
		release.countDown();
		server.stop(0);
	}

	private void serveApk(HttpExchange exchange) throws java.io.IOException {
		String range = exchange.getRequestHeaders().getFirst("Range");
		// Keeps every digit of the header, so bytes=20000- gives a start of 20000; no header means
		// the whole file.
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
		// A start at or past the end gets 416 with no body, as happens when the whole file is
		// already on disk.
		if (from >= APK_BYTES.length) {
			exchange.sendResponseHeaders(416, -1);
			exchange.close();
			return;
		}
		// Sends 206 for a resumed request and 200 for a whole one, with a length equal to the
		// bytes left after from.
		exchange.sendResponseHeaders(from > 0 ? 206 : 200, APK_BYTES.length - from);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(APK_BYTES, from, APK_BYTES.length - from);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Cuts the prefix and the closing parenthesis from every logged line, so 5|50000|50000 is left
	 * of a progress line.
	 */
	private static List<String> statuses() {
		String prefix = "UnitySendMessage(UpdateAppPlugin, OnLoadOK, ";
		return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream()
				.map(l -> l.msg.substring(prefix.length(), l.msg.length() - 1)).collect(Collectors.toList());
	}

	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms for up to 10 seconds, idling the main looper each turn so work posted
		// from the download thread runs; on timeout it fails and shows the statuses sent so far.
		for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out; sent " + statuses(), System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void download(String path, String md5, String lastStatus) throws InterruptedException {
		// Runs init again and clears the log, so statuses holds only this download's lines.
		utils.initAppUpdateData(activity, "Update Downloading Installing OK Cancel");
		ShadowLog.clear();
		utils.downLoadApp(url(path), md5);
		idleUntil(() -> statuses().contains(lastStatus));
	}

	@Test
	public void goodDownloadShowsProgressThenInstalls() throws Exception {
		download("/game/v2/mysticalCard.apk", APK_MD5, "3");
		List<String> statuses = statuses();
		// A progress status with both counts at the full length is expected, and the first status
		// sent is a progress status.
		assertTrue(statuses.toString(), statuses.contains("5|" + APK_BYTES.length + "|" + APK_BYTES.length));
		assertTrue(statuses.get(0).startsWith("5|"));
		assertArrayEquals(APK_BYTES, Files.readAllBytes(target.toPath()));

		// The first dialog shown is the progress dialog; its maximum is the file length, and it is
		// closed by now.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(APK_BYTES.length, progress.getMax());
		assertFalse(progress.isShowing());

		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Update", shadowOf(install).getTitle().toString());
		assertEquals("Installing", shadowOf(install).getMessage().toString());
		// The positive button is expected to start a view intent for the file as a package archive
		// and finish the activity.
		install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("file://" + target, intent.getDataString());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wrongMd5DeletesTheFile() throws Exception {
		// A digest that does not match is expected to end with 2|0, remove the file and never send
		// 3.
		download("/game/v2/mysticalCard.apk", "0123456789abcdef0123456789abcdef", "2|0");
		assertFalse(target.exists());
		assertFalse(statuses().contains("3"));
	}

	@Test
	public void serverErrorIsReportedWithItsCode() throws Exception {
		download("/broken/mysticalCard.apk", APK_MD5, "2|500");
	}

	@Test
	public void downloadResumesAndAWholeFileGoesToInstall() throws Exception {
		target.getParentFile().mkdirs();
		// Starts with the first 20,000 bytes already on disk; the finished file must still equal
		// APK_BYTES.
		Files.write(target.toPath(), Arrays.copyOf(APK_BYTES, 20_000));
		download("/game/v2/mysticalCard.apk", APK_MD5, "3");
		assertArrayEquals(APK_BYTES, Files.readAllBytes(target.toPath()));
		assertTrue(statuses().contains("5|" + APK_BYTES.length + "|" + APK_BYTES.length));

		Dialog firstInstall = ShadowAlertDialog.getLatestAlertDialog();
		// The whole file is now present, so the server answers 416; the test expects 2|416 and yet
		// a new install dialog that is showing.
		download("/game/v2/mysticalCard.apk", APK_MD5, "2|416");
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(install != firstInstall && install.isShowing());
		assertEquals("Installing", shadowOf(install).getMessage().toString());
	}

	@Test
	public void cancelButtonAndBackKeyStopTheDownload() throws Exception {
		utils.initAppUpdateData(activity, "Update Downloading Installing OK Cancel");
		utils.downLoadApp(url("/slow/mysticalCard.apk"), APK_MD5);
		// Polls until the latest dialog is a progress dialog, while the slow context is still
		// holding back most of the bytes.
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Downloading", shadowOf(progress).getMessage().toString());
		// The negative button is expected to stop the download and send 4 while the server is
		// still held by the latch.
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleUntil(() -> statuses().contains("4"));

		ShadowLog.clear();
		utils.downLoadApp(url("/slow/mysticalCard.apk"), APK_MD5);
		// The second download must show a new progress dialog, not the cancelled one.
		idleUntil(() -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idleUntil(() -> statuses().contains("4"));
		// Lets the held response finish and runs any posted work, to check that a cancelled
		// download never reaches 3.
		release.countDown();
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(statuses().contains("3"));
	}

	@Test
	public void nothingHappensBeforeInit() {
		// initAppUpdateData was never called on this instance, so both calls are expected to send
		// 1 and no file is written.
		AndroidUtils fresh = new AndroidUtils();
		fresh.downLoadApp(url("/game/v2/mysticalCard.apk"), APK_MD5);
		fresh.installApk();
		assertEquals(List.of("1", "1"), statuses());
		assertFalse(target.exists());
	}
}
