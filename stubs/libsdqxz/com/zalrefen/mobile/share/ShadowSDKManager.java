// Stand-in for the game's native library (libsdqxz): what SDKManager tells the game through its
// native methods is logged and kept in CALLS, one list per call: its name, then its arguments.
package com.zalrefen.mobile.share;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SDKManager.class)
public class ShadowSDKManager {
	public static final List<List<Object>> CALLS = new ArrayList<List<Object>>();

	static void told(String name, Object... args) {
		List<Object> call = new ArrayList<Object>();
		call.add(name);
		call.addAll(Arrays.asList(args));
		Log.i("libsdqxz", call.toString());
		CALLS.add(call);
	}

	@Implementation
	protected static void nativeLoginResult(int nResult, String strSignature, String strUserID) {
		told("nativeLoginResult", nResult, strSignature, strUserID);
	}

	@Implementation
	protected static void nativeInitResult(int nResult, String strMsg) {
		told("nativeInitResult", nResult, strMsg);
	}

	@Implementation
	protected static void nativeUpdateResult(int nResult, String strMsg) {
		told("nativeUpdateResult", nResult, strMsg);
	}
}
