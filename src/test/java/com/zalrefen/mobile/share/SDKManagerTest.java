/*
 * Drives SDKManager's static entry points against the stubbed DkPlatform singleton, then reads
 * back what reached the stubbed native methods through ShadowSDKManager.CALLS. Each entry point is
 * expected to do its work on the main looper, so every call is followed by idle() before any
 * assert. Nothing here resets the platform singleton, so each test that logs in first sets the
 * login answer it needs, and counts are read relative to their start.
 */
package com.zalrefen.mobile.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.duoku.platform.DkPlatform;
import com.duoku.platform.DkPlatformSettings;
import com.qx.mobile.kofDK.Launcher;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SDKManagerTest {
	/**
	 * getInstance always returns the same object, so the fields that SDKManager set on the
	 * platform are read from here.
	 */
	private final DkPlatform platform = DkPlatform.getInstance();

	@Before
	public void launch() {
		Launcher.start(0x20000);
		// Cleared after launching so that calls made during startup do not count;
		// initHandsSettingsToPlatform expects exactly one entry.
		ShadowSDKManager.CALLS.clear();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<Object> lastCall() {
		// Throws IndexOutOfBoundsException when nothing was recorded, so a missing native call
		// fails the test.
		return ShadowSDKManager.CALLS.get(ShadowSDKManager.CALLS.size() - 1);
	}

	private static void assertErrorLogged(String message) {
		// Only the newest entry under the tag SDKManager is checked, so it must be the error from
		// the call just made.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SDKManager");
		ShadowLog.LogItem last = logs.get(logs.size() - 1);
		assertEquals(android.util.Log.ERROR, last.type);
		assertEquals(message, last.msg);
	}

	@Test
	public void parseStringDropsEmptyFields() {
		// Empty pieces are dropped both in the middle and at the end: "a;;b;" gives a, b and not
		// a, "", b.
		assertEquals(Arrays.asList("a", "b"), GameFunc.ParseString("a;;b;"));
	}

	@Test
	public void initHandsSettingsToPlatform() {
		// Three fields in order: app id, app key and secret.
		SDKManager.Init("appid;appkey;secret");
		idle();
		DkPlatformSettings settings = platform.mSettings;
		assertEquals(DkPlatformSettings.GameCategory.ONLINE_Game, settings.mGameCategory);
		assertEquals(Arrays.asList("appid", "appkey", "secret"), Arrays.asList(settings.mAppid, settings.mAppkey, settings.mApp_secret));
		assertEquals(DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE, platform.mScreenOrientation);
		assertNotNull(platform.mLogoutListener);
		// Success reaches the game as nativeInitResult(0, "").
		assertEquals(Arrays.asList("nativeInitResult", 0, ""), lastCall());

		// With only two fields, Init is expected to log the size error and stop. The platform
		// keeps the earlier settings object, and no second nativeInitResult is recorded.
		SDKManager.Init("appid;appkey");
		idle();
		assertErrorLogged("list size error:2");
		assertSame(settings, platform.mSettings);
		assertEquals(1, ShadowSDKManager.CALLS.size());
	}

	@Test
	public void loginSucceedsOn1021() {
		// 1021 is the stub's success code. The result string is session id;uid;user name, where
		// the session id is the one the stub generated during this login.
		platform.setLoginAnswer(1021, "10001", "player");
		SDKManager.Login("");
		idle();
		assertEquals(Arrays.asList("nativeLoginResult", 0, "", platform.dkGetSessionId() + ";10001;player"), lastCall());
		assertFalse(platform.dkGetSessionId().isEmpty());
		assertTrue(SDKManager.IsLogin());
		assertEquals("10001", SDKManager.GetID());
	}

	@Test
	public void loginFailuresTellTheirCase() {
		// Codes 1101 to 1105 map in order to these five messages. Each failure reports -1 with an
		// empty user string.
		String[] messages = {"登录失败：用户名或密码错误", "登录失败：网络错误", "登录失败：网络超时", "登录失败：数据错误", "登录失败：服务器错误"};
		for (int i = 0; i < messages.length; i++) {
			platform.setLoginAnswer(1101 + i, "", "");
			SDKManager.Login("");
			idle();
			assertEquals(Arrays.asList("nativeLoginResult", -1, messages[i], ""), lastCall());
		}
		// Any other failing code gets the generic message with the code appended, so 1001 ends in
		// 1001.
		platform.setLoginAnswer(1001, "", "");
		SDKManager.Login("");
		idle();
		assertEquals(Arrays.asList("nativeLoginResult", -1, "登录失败，错误码:1001", ""), lastCall());
		assertFalse(SDKManager.IsLogin());
	}

	@Test
	public void payChargesThroughPlatform() {
		// Pay takes amount;order id;custom data. The ratio of 10 and the coin name are expected to
		// be fixed by SDKManager, not taken from the string.
		SDKManager.Pay("600;order-1;server1");
		idle();
		assertEquals(10, platform.mPayRatio);
		assertEquals("元宝", platform.mPayCoinName);
		assertEquals("order-1", platform.mPayOrderId);
		assertEquals(600, platform.mPayAmount);
		assertEquals("server1", platform.mPayCustomData);

		// With two fields, Pay logs the size error and charges nothing, so the order id stays the
		// first one.
		SDKManager.Pay("600;order-2");
		idle();
		assertErrorLogged("list size error:2");
		assertEquals("order-1", platform.mPayOrderId);
	}

	@Test
	public void openMainOpensAccountCenter() {
		// Read before the call so the check holds whatever count earlier tests left on the shared
		// singleton.
		int opened = platform.mAccountCenterOpened;
		SDKManager.OpenMain();
		idle();
		assertEquals(opened + 1, platform.mAccountCenterOpened);
	}

	@Test
	public void accountTransLogsOutAndLogsInAgain() {
		SDKManager.Init("appid;appkey;secret");
		platform.setLoginAnswer(1021, "10001", "player");
		SDKManager.Login("");
		idle();
		String firstSession = platform.dkGetSessionId();

		// AccountTrans is expected to log out and log in again. The stub's dkLogout clears the
		// session and calls the logout listener that Init registered, and a second
		// nativeLoginResult must arrive under a new session id.
		SDKManager.AccountTrans("");
		idle();
		assertEquals(2, ShadowSDKManager.CALLS.stream().filter(call -> call.get(0).equals("nativeLoginResult")).count());
		assertFalse(firstSession.equals(platform.dkGetSessionId()));
		assertTrue(SDKManager.IsLogin());
	}

	@Test
	public void updateReportsSuccess() {
		// Update is expected to report success as nativeUpdateResult(0, "").
		SDKManager.Update();
		idle();
		assertEquals(Arrays.asList("nativeUpdateResult", 0, ""), lastCall());
	}
}
