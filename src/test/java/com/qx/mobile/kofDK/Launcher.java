/*
 * Boots the kof2 activity under Robolectric after giving the shadowed ActivityManager a chosen
 * OpenGL ES version; every other test here reaches a running game through start. start returns a
 * controller that is only created when the activity finished itself during onCreate, and one that
 * is also started and resumed otherwise. launch asserts nothing: it starts on ES 2.0, then prints
 * the content view tree, the keep-screen-on flag and a pause and resume.
 */
package com.qx.mobile.kofDK;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts kof2 on the Robolectric device as Android's launcher would, and prints its screen. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	/** Gives the device OpenGL ES of the given version and launches kof2 on it. */
	public static ActivityController<kof2> start(int glEsVersion) {
		// reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means ES 2.0 and
		// 0x10000 means ES 1.0. The shadowed ActivityManager returns this info from
		// getDeviceConfigurationInfo, and it must be set before create() so that anything onCreate
		// reads already sees it.
		ConfigurationInfo info = new ConfigurationInfo();
		info.reqGlEsVersion = glEsVersion;
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setDeviceConfigurationInfo(info);
		ActivityController<kof2> controller = Robolectric.buildActivity(kof2.class).create();
		// An activity that called finish() in onCreate is not moved on to start and resume, so
		// callers check isFinishing on the returned controller.
		return controller.get().isFinishing() ? controller : controller.start().resume();
	}

	@Test
	public void launch() {
		ActivityController<kof2> controller = start(0x20000);
		kof2 activity = controller.get();
		System.out.println("kof2 started, screen:");
		// android.R.id.content is the frame that setContentView fills, so the printed tree starts
		// at the views the activity added itself.
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
		int flags = activity.getWindow().getAttributes().flags;
		System.out.println("keeps the screen on: " + ((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
		// The pause and resume only show that onPause and onResume run without throwing.
		controller.pause();
		System.out.println("paused");
		controller.resume();
		System.out.println("resumed");
	}

	/**
	 * Depth first: prints the view's class name at the current indent, then each child of a
	 * ViewGroup two spaces deeper; a leaf prints only its own line.
	 */
	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getName());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}
}
