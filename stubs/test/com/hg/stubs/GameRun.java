/*
 * Stand-in for Android's launcher and the game's native code driving the framework: each method
 * starts the game activity under Robolectric as Android does (create, start, resume, window focus)
 * and then makes the calls the game makes for one job, printing what comes up. The game's answers
 * are printed by ShadowNativeMessageHandler. Run one with: mvn -B -q test -Dtest='GameRun#start'
 */
package com.hg.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.hg.android.cocos2dx.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GameRun {

	static Application launch() {
		ActivityController<Application> controller = Robolectric.buildActivity(Application.class).setup();
		controller.windowFocusChanged(true);
		Application app = controller.get();
		System.out.println("[run] activity " + app.getComponentName().flattenToShortString() + " resumed, focused: " + app.hasWindowFocus());
		printViews(app.getLayout(), "  ");
		return app;
	}

	static void printViews(View view, String indent) {
		System.out.println("[run]" + indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void start() {
		Application app = launch();
		System.out.println("[run] paused=" + app.paused + " suspended=" + app.suspended + " focusLost=" + app.focusLost);
	}
}
