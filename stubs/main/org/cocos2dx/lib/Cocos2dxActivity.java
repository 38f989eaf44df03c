/*
 * Stand-in for the cocos2d-x engine's activity (org.cocos2dx.lib.Cocos2dxActivity). The engine and
 * its OpenGL renderer are not part of this project; this class only gives the game activity the
 * members it uses: the game view (a), the layout holding it (b), setFixedEnabled and the hooks the
 * game view calls for input.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class Cocos2dxActivity extends Activity {

	/** The game view; a renderer would draw into it while it is running. */
	public static class Cocos2dxGLSurfaceView extends View {
		private final Cocos2dxActivity activity;
		private boolean running;

		public Cocos2dxGLSurfaceView(Cocos2dxActivity activity) {
			super(activity);
			this.activity = activity;
			this.setFocusable(true);
			this.setFocusableInTouchMode(true);
		}

		/**
		 * Only sets a flag, while the engine's GLSurfaceView resumes its render thread here.
		 */
		public void onResume() {
			this.running = true;
		}

		public void onPause() {
			this.running = false;
		}

		public boolean isRunning() {
			return this.running;
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			this.activity.onGLViewKeyDown(keyCode, event);
			return true;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event) {
			this.activity.onGLViewKeyUp(keyCode, event);
			return true;
		}

		@Override
		public boolean onGenericMotionEvent(MotionEvent event) {
			this.activity.onGLViewGenericMotionEvent(event);
			return true;
		}
	}

	protected Cocos2dxGLSurfaceView a;
	protected RelativeLayout b;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.b = new RelativeLayout(this);
		this.a = new Cocos2dxGLSurfaceView(this);
		this.b.addView(this.a, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		this.setContentView(this.b);
	}

	public void setFixedEnabled(boolean enabled) {
		// Without a renderer there is no fixed-size surface to switch.
	}

	public void onGLViewGenericMotionEvent(MotionEvent motionEvent) {
	}

	public void onGLViewKeyDown(int keyCode, KeyEvent event) {
	}

	public void onGLViewKeyUp(int keyCode, KeyEvent event) {
	}
}
