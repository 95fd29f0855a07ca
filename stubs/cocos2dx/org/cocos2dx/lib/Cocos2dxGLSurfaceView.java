// Stand-in for the cocos2d-x engine's Java side: not the engine, only what this project calls.
// It keeps its renderer and text field and starts no GL thread.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	public Cocos2dxRenderer mRenderer;
	public Cocos2dxEditText mTextField;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	/**
	 * Only stored; cocos2d-x passes it to GLSurfaceView.setRenderer.
	 */
	public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
		mRenderer = renderer;
	}

	public void setTextField(Cocos2dxEditText textField) {
		mTextField = textField;
	}
}
