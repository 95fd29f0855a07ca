// Stand-in for the cocos2d-x engine's Java side: not the engine, only what this project calls.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
	protected Cocos2dxGLSurfaceView mGLView;
	protected String mPackageName;

	protected void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	public static void terminateProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
