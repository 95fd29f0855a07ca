// Stand-in for the game's native library (libsdqxz): UpdateManager's call into the game is
// logged and kept in ShadowSDKManager.CALLS with the others.
package com.zalrefen.mobile.share;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UpdateManager.class)
public class ShadowUpdateManager {
	@Implementation
	protected static void nativeNoNewVersion() {
		ShadowSDKManager.told("nativeNoNewVersion");
	}
}
