/*
 * Exercises Normal's static helpers, and the matching static ones on kof2, against a freshly
 * launched activity. The tests cover the app version from the manifest, the system and device
 * strings, the network check, and the intents started for a call, a browser and a restart.
 * startedBy calls a static method that takes one String, drains the main looper, then takes the
 * next intent the activity started.
 */
package com.zalrefen.mobile.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.qx.mobile.kofDK.Launcher;
import com.qx.mobile.kofDK.kof2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class NormalTest {
	private kof2 activity;

	@Before
	public void launch() {
		activity = Launcher.start(0x20000).get();
	}

	/**
	 * The looper is drained before reading because a start posted to the main thread would not
	 * have happened yet, and getNextStartedActivity would then return null.
	 */
	private Intent startedBy(String method, String arg) {
		ReflectionHelpers.callStaticMethod(Normal.class, method, ClassParameter.from(String.class, arg));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	private static boolean isConnectOK(Class<?> helper) {
		// Called by name through reflection; the generic type unboxes the result as a Boolean.
		return ReflectionHelpers.<Boolean>callStaticMethod(helper, "IsConnectOK");
	}

	@Test
	public void appVersionComesFromManifest() {
		// Expects versionCode 1 and versionName "1.0" from the test build's manifest.
		assertEquals(1, Normal.GetVerCode());
		assertEquals("1.0", Normal.GetVerName());
	}

	@Test
	public void systemAndDeviceInfo() {
		// The id set on the shadow must come back unchanged from both Normal and kof2.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		NetworkInfo net = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		String system = Build.BRAND + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE;

		// Both strings start with brand|model|release; only Normal appends |type-subtype of the
		// active network, so a network named MOBILE with subtype LTE would end Normal's string in
		// |MOBILE-LTE.
		assertEquals(system + "|" + net.getTypeName() + "-" + net.getSubtypeName(), Normal.HuiyouGetSystemVer());
		assertEquals(system, kof2.HuiyouGetSystemVer());
		assertEquals("860000000000001", Normal.HuiyouGetDeviceID());
		assertEquals("860000000000001", kof2.HuiyouGetDeviceID());
	}

	@Test
	public void networkCheck() {
		// The device starts with an active default network, as these true results require; once it
		// is made inactive, both checks must turn false.
		assertTrue(isConnectOK(Normal.class));
		assertTrue(isConnectOK(kof2.class));
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		assertFalse(isConnectOK(Normal.class));
		assertFalse(isConnectOK(kof2.class));
	}

	@Test
	public void callPhoneAndOpenBrowser() {
		// Expects ACTION_CALL with a tel: URI made by prefixing the number unchanged.
		Intent call = startedBy("CallPhone", "10086");
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:10086", call.getDataString());

		// The URL must pass through unchanged as the intent data.
		Intent view = startedBy("OpenBrowser", "http://example.com/news");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/news", view.getDataString());
	}

	@Test
	public void restartLaunchesKof2OnTop() {
		// Restart is expected to start kof2 again with FLAG_ACTIVITY_CLEAR_TOP, which makes
		// Android finish the activities above an existing kof2 rather than stack a second copy.
		Normal.Restart();
		shadowOf(Looper.getMainLooper()).idle();
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(kof2.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
