/*
 * Checks what launching kof2 on an ES 2.0 device leaves behind, and that kof2 gives up on an ES
 * 1.0 device. The first test walks from the content view down to the frame kof2 builds. It then
 * reads fields of the stubbed Cocos2dx views, the window flags and the static oActivity field of
 * three helper classes.
 */
package com.qx.mobile.kofDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zalrefen.mobile.share.Normal;
import com.zalrefen.mobile.share.SDKManager;
import com.zalrefen.mobile.share.UpdateManager;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class kof2Test {
	@Test
	public void showsGameScreenAndHandsActivityToHelpers() {
		ActivityController<kof2> controller = Launcher.start(0x20000);
		kof2 activity = controller.get();

		ViewGroup content = activity.findViewById(android.R.id.content);
		// The frame must hold the text field first and the GL view second; any other order fails
		// these casts with ClassCastException.
		FrameLayout frame = (FrameLayout) content.getChildAt(0);
		Cocos2dxEditText edittext = (Cocos2dxEditText) frame.getChildAt(0);
		Cocos2dxGLSurfaceView glView = (Cocos2dxGLSurfaceView) frame.getChildAt(1);
		// mEGLContextClientVersion is GLSurfaceView's own field, set by
		// setEGLContextClientVersion, so a value of 2 shows that an ES 2 context was requested.
		assertEquals(2, (int) ReflectionHelpers.getField(glView, "mEGLContextClientVersion"));
		assertNotNull(glView.mRenderer);
		// The GL view must be given the very edit text that sits in the layout, not another
		// instance.
		assertSame(edittext, glView.mTextField);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// Each helper's static oActivity must point at this activity; it is read by reflection
		// whatever its access.
		for (Class<?> helper : new Class<?>[] {SDKManager.class, Normal.class, UpdateManager.class}) {
			assertSame(activity, ReflectionHelpers.getStaticField(helper, "oActivity"));
		}

		controller.pause().resume();
	}

	@Test
	public void finishesWithoutGles2() {
		// On ES 1.0 the activity is expected to call finish during create, and Launcher.start then
		// leaves it unstarted.
		assertTrue(Launcher.start(0x10000).get().isFinishing());
	}
}
