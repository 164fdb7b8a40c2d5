/*
 * Robolectric tests of the device, asset, screenshot, browser, digest, store and toast helpers,
 * each run on a freshly set-up game activity whose update strings are set before every test.
 * Device values come from the shadowed telephony and Wi-Fi services, and messages to Unity are
 * read back from the log under UnityPlayer's tag. The instance methods act on the activity passed
 * to initAppUpdateData, while the static helpers take the activity as an argument. debugFlag is
 * static, and the toast test restores it in a finally block.
 */
package com.example.u3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MainActivity activity;
	/**
	 * JUnit makes a new test object for each test, so each test gets a fresh instance.
	 */
	private final AndroidUtils utils = new AndroidUtils();

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// AppUpdateTest reads the words Update, Downloading and Installing back as a dialog title
		// and dialog messages.
		utils.initAppUpdateData(activity, "Update Downloading Installing OK Cancel");
	}

	@Test
	public void mainActivityAnswersTheDeviceValues() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("356938035643809");
		shadowOf(telephony).setLine1Number("+15550100");
		// The shadow builds a WifiInfo and sets its MAC, and the WifiManager shadow then returns
		// it as the connection info.
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setMacAddress("02:00:00:12:34:56");
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

		assertEquals("02:00:00:12:34:56", activity.getMacAddress());
		assertEquals("356938035643809", activity.getDeviceId_2());
		assertEquals("+15550100", activity.getPhoneNumber());
	}

	@Test
	public void assetBundlesAreListedAndFound() {
		// The names come back as one comma-separated string; only containment is checked, not
		// order or count.
		List<String> names = Arrays.asList(AndroidUtils.getAssetBundleList(activity).split(","));
		assertTrue(names.containsAll(List.of("characters.unity3d", "scenes.unity3d")));
		assertTrue(AndroidUtils.checkAssetbundleExist(activity, "scenes.unity3d"));
		assertFalse(AndroidUtils.checkAssetbundleExist(activity, "missing.unity3d"));
	}

	@Test
	public void screenShotsAreTakenOfTheWindow() throws Exception {
		File png = new File(folder.getRoot(), "shot.png");
		// The file is expected to begin with the eight-byte PNG signature.
		AndroidUtils.saveScreenShot(activity, png.getPath());
		byte[] signature = Arrays.copyOf(Files.readAllBytes(png.toPath()), 8);
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, signature);

		// A path inside a folder that does not exist is expected to write nothing, and the call
		// must not throw.
		File nowhere = new File(folder.getRoot(), "missing/shot.png");
		AndroidUtils.saveScreenShot(activity, nowhere.getPath());
		assertFalse(nowhere.exists());

		View window = activity.getWindow().getDecorView();
		// The capture is expected to have the decor view's width and height.
		Bitmap bitmap = AndroidUtils.captureScreen(activity);
		assertEquals(window.getWidth(), bitmap.getWidth());
		assertEquals(window.getHeight(), bitmap.getHeight());
	}

	@Test
	public void openWebBrowserViewsTheUrl() throws Exception {
		// Unity calls in from its own thread, which has no looper.
		Executors.newSingleThreadExecutor().submit(() -> utils.OpenWebBrowser(activity, "https://example.com/news")).get();
		// Idling runs any work posted to the main looper before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.com/news", intent.getDataString());
	}

	@Test
	public void fileMd5IsLowerCaseHexOrEmpty() throws Exception {
		File file = folder.newFile("abc.txt");
		Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
		// Expected digest of the three bytes abc, in lower-case hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", AndroidUtils.getFileMD5(file));
		// A null file and a file that does not exist both give the empty string rather than an
		// exception.
		assertEquals("", AndroidUtils.getFileMD5(null));
		assertEquals("", AndroidUtils.getFileMD5(new File(folder.getRoot(), "none.apk")));
		// Each byte gives two hex digits with a leading zero, so {1, 0xff} gives 01ff; an empty
		// array gives null, not the empty string.
		assertEquals("01ff", AndroidUtils.bytesToHexString(new byte[] {1, (byte) 0xff}));
		assertNull(AndroidUtils.bytesToHexString(new byte[0]));
	}

	@Test
	public void appProcessNameIsThePackage() {
		// The process name is expected to equal the application's package name.
		assertEquals("com.laserstudio", AndroidUtils.getAppProcessName(activity));
	}

	@Test
	public void redirectToAppShopOpensTheStoreOrReportsItsAbsence() {
		// Robolectric does not check whether an activity resolves the intent by default, so the
		// store intent starts and is recorded.
		utils.redirectToAppShop();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.laserstudio", intent.getDataString());

		// With checkActivities(true), starting an intent that nothing resolves throws, and the
		// helper is then expected to send UpdateAppPlugin a message beginning 7|.
		shadowOf(activity.getApplication()).checkActivities(true);
		utils.redirectToAppShop();
		String sent = ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg;
		assertTrue(sent, sent.startsWith("UnitySendMessage(UpdateAppPlugin, OnLoadOK, 7|"));
	}

	@Test
	public void toastsShowTheTextAndLogToastsOnlyInDebug() {
		AndroidUtils.showShortToast(activity, "short");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("short", ShadowToast.getTextOfLatestToast());
		AndroidUtils.showLongToast(activity, "long");
		shadowOf(Looper.getMainLooper()).idle();
		// Only the long toast's duration is checked; the short one is checked by its text alone.
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		assertEquals("long", ShadowToast.getTextOfLatestToast());

		// While debugFlag is true, log is expected to show its message as a toast too.
		AndroidUtils.log("test", "debug on");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("debug on", ShadowToast.getTextOfLatestToast());
		AndroidUtils.debugFlag = false;
		try {
			// With debugFlag off, no new toast appears, so the latest text is still the earlier
			// one.
			AndroidUtils.log("test", "debug off");
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("debug on", ShadowToast.getTextOfLatestToast());
		} finally {
			// Restored even if an assertion fails, because the static flag outlives this test.
			AndroidUtils.debugFlag = true;
		}
	}

	@Test
	public void deleteFileDeletesIt() throws Exception {
		File file = folder.newFile("old.apk");
		utils.deleteFile(file);
		assertFalse(file.exists());
	}
}
