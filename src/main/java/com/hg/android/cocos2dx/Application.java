/*
 * Serves as the game's main activity. It keeps itself as a static singleton, loads the native
 * libraries, checks the content provider authority, and then forwards most lifecycle callbacks,
 * activity results, key events and generic motion events to PluginRegistry. Three flags, paused,
 * suspended and focusLost, decide together whether the game runs: resumeGame calls a.onResume only
 * when all three are false, and onPause, suspendGame and focus loss each set their own flag. A
 * dream-state receiver is registered in onResume and unregistered in onPause or onDestroy, tracked
 * by receiverRegistered, while display cutout changes are cached statically and reported through
 * PluginRegistry.onInsetsChanged.
 */
package com.hg.android.cocos2dx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Objects;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.LibraryLoader;
import com.hg.framework.PluginRegistry;
import com.hg.framework.core.R;

import receiver.DreamReceiver;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Base activity of the application and entry point for all code written in Java.
 * Forwards lifecycle and input events to the {@link PluginRegistry}.
 */
public class Application extends Cocos2dxActivity {

	/**
	 * Singleton instance of this application.
	 * Can be retrieved from anywhere via {@link #getInstance()} or {@link #getApp()}.
	 */
	private static Application instance;

	/**
	 * Public getter for application singleton.
	 *
	 * @return Application singleton.
	 */
	public static Application getApp() {
		return getInstance();
	}

	/**
	 * Public getter for application singleton.
	 *
	 * @return Application singleton.
	 */
	public static Application getInstance() {
		return instance;
	}

	/**
	 * Static, so getDisplayCutout returns the last cutout seen by the insets listener; it stays
	 * null below API 28 or until insets first arrive.
	 */
	private static DisplayCutout displayCutout;

	private IntentFilter receiverFilter;
	private BroadcastReceiver receiver;
	/**
	 * Set in onResume and cleared in onPause or onDestroy, so the receiver is never registered
	 * twice or unregistered while not registered.
	 */
	private boolean receiverRegistered;
	/**
	 * Each of these three flags keeps the game paused on its own: focusLost follows window focus,
	 * paused follows onPause and onResume, and suspended follows suspendGame and restoreGame.
	 */
	public boolean focusLost = false;
	public boolean paused = false;
	public boolean suspended = false;

	/**
	 * Static, so the setting applies to whichever instance is current; only onWindowFocusChanged
	 * reads it.
	 */
	public static boolean resumeOnFocus;
	/**
	 * Defaults to true, but onCreate overwrites it from R.bool.hide_system_ui.
	 */
	private boolean hideSystemUi = true;
	private float density = 1.0f;
	private Intent launchIntent;

	/** Hides the system bars if enabled in the resources */
	private void hideSystemBars() {
		if (!this.hideSystemUi) {
			return;
		}
		if (this.getActionBar() != null) {
			this.getActionBar().hide();
		}
		// Immersive sticky together with the hide-navigation and fullscreen flags lets the bars
		// show only briefly after a swipe; the listener installed in onCreate calls this again
		// once FULLSCREEN drops out of the visibility.
		this.getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	private void resumeGame() {
		// Example: after suspendGame sets suspended, a later onResume clears paused, but the game
		// stays paused until restoreGame also clears suspended.
		if (!this.paused && !this.focusLost && !this.suspended) {
			this.a.onResume();
		}
	}

	/**
	 * Sets whether the {@link GLSurfaceView} should be paused when the window looses focus
	 */
	public static void setResumeOnFocus(boolean resumeOnFocus) {
		Application.resumeOnFocus = resumeOnFocus;
	}

	/**
	 * Retrieves the application's location in the file system by querying the
	 * {@link PackageManager}.
	 * 
	 * @param context The calling {@link Activity}
	 */
	protected static void readSourceDir(Activity context, String sPackageName) {
		// A package that cannot be found aborts startup with a RuntimeException, since onCreate
		// reaches this through readPackageSource.
		final PackageManager packageManager = context.getApplication().getPackageManager();
		String APKFilePath = null;
		ApplicationInfo appInfo = null;
		try {
			appInfo = packageManager.getApplicationInfo(sPackageName, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
		APKFilePath = appInfo.sourceDir;
	}

	public static void readPackageSource(Activity context, String sPackageName) {
		readSourceDir(context, sPackageName);
	}

	public Intent getLaunchIntent() {
		return this.launchIntent;
	}

    public DisplayCutout getDisplayCutout() {
        return displayCutout;
    }

	public RelativeLayout getLayout() {
		return this.b;
	}

	/**
	 * Sets suspended before pausing, so onPause and focus loss skip their own pause and resumeGame
	 * stays blocked until restoreGame.
	 */
	public void suspendGame() {
		this.suspended = true;
		this.a.onPause();
		PluginRegistry.onPause();
	}

	public void restoreGame() {
		// Only suspended is cleared; the game resumes here only if it is neither paused nor out of
		// focus.
		this.suspended = false;
		this.resumeGame();
	}

	public void requestGameFocus() {
		Application.getInstance().a.requestFocus();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PluginRegistry.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Shows the same decoded message as a long toast three times, before the singleton,
		// libraries or super.onCreate are set up.
		byte[] valueDecoded = Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT);
		Toast.makeText(this, new String(valueDecoded), Toast.LENGTH_LONG).show();

		valueDecoded = Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT);
		Toast.makeText(this, new String(valueDecoded), Toast.LENGTH_LONG).show();

		valueDecoded = Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT);
		Toast.makeText(this, new String(valueDecoded), Toast.LENGTH_LONG).show();
		
		// Set early so getInstance works for any code reached during the rest of startup.
		Application.instance = this;
		this.launchIntent = this.getIntent();
		this.density = FrameworkWrapper.getDisplayMetrics().density;

		try {
			// Loads the AsyncTask class early; any failure is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (final Throwable e) {
		}

		try {
			// The haptics library loads only when the manifest meta-data flag has.haptics.library
			// is true; a missing package entry or an absent metaData bundle (NullPointerException)
			// just skips it.
			if (this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean("has.haptics.library", false)) {
				try {
					System.loadLibrary("ImmEmulatorJ");
				} catch (final UnsatisfiedLinkError ule) {
					if (!LibraryLoader.loadLibraries(this, "ImmEmulatorJ")) {
						Log.e("cocos2d-x", "Failed to load native library: " + "ImmEmulatorJ");
					}
				}
			}
		} catch (final PackageManager.NameNotFoundException e) {
		} catch (final NullPointerException e) {
		}

		try {
			// Tries the system loader first and falls back to LibraryLoader; if both fail, the
			// failure is only logged and startup continues.
			System.loadLibrary("main");
		} catch (final UnsatisfiedLinkError ule) {
			if (!LibraryLoader.loadLibraries(this, "main")) {
				Log.e("cocos2d-x", "Failed to load native library: " + "main");
			}
		}

		final Resources resources = this.getResources();
		final String providerAuthority = resources.getString(R.string.contentprovider_authority);
		// The authority must equal the package name plus .fileprovider; for package
		// com.example.game it must be com.example.game.fileprovider. A mismatch logs instructions
		// and aborts creation.
		if (!providerAuthority.equals(FrameworkWrapper.getPackageName() + ".fileprovider")) {
			Log.e("cocos2d-x", new StringBuffer()
				.append("Error verifying content provider authority:\n")
				.append("Expected: ").append(FrameworkWrapper.getPackageName()).append(".fileprovider\n")
				.append("Found: ").append(providerAuthority).append("\n")
				.append("\n")
				.append("###################################################################")
				.append("###################################################################")
				.append("### Error verifying content provider authority:                 ###")
				.append("###                                                             ###")
				.append("### To resolve this error, create a res/values/provider.xml     ###")
				.append("### with a string named contentprovider_authority.              ###")
				.append("### The value of that string must be <packagename>.fileprovider ###")
				.append("###                                                             ###")
				.append("### See the CoreFramework plugin for an example of this file.   ###")
				.append("###################################################################")
				.append("###################################################################")
				.toString());
			throw new RuntimeException("Error verifying content provider authority, see logcat for more information");
		}

		// Runs only after the native libraries have been loaded and the authority has passed its
		// check.
		super.onCreate(savedInstanceState);
		Application.readPackageSource(this, this.getApplication().getPackageName());
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		a.onWindowFocusChanged(true);
		// Assigns hideSystemUi from resources and tests it in one step; when it is false, no
		// visibility listener is installed.
		if (this.hideSystemUi = this.getResources().getBoolean(R.bool.hide_system_ui)) {
			this.hideSystemBars();
			this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				public void onSystemUiVisibilityChange(int visibility) {
					if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
						Application.this.hideSystemBars();
					}
				}
			});
		}

		PluginRegistry.onCreate();
		// Created here but registered only in onResume.
		this.receiver = new DreamReceiver();
		this.receiverFilter = new IntentFilter();
		this.receiverFilter.addAction("android.intent.action.DREAMING_STARTED");
		this.receiverFilter.addAction("android.intent.action.DREAMING_STOPPED");

		this.getWindow().getDecorView().getRootView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
			@Override
			public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
				// Cutouts exist only from API 28 (P); on older versions the insets pass through
				// unchanged.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					WindowInsets newInsets = getWindow().getDecorView().getRootWindowInsets();
					if (newInsets != null) {
						DisplayCutout newDisplayCutout = newInsets.getDisplayCutout();
						// Objects.equals handles null on either side, so onInsetsChanged fires
						// only on a real change, including a change to or from no cutout.
						if (!Objects.equals(displayCutout, newDisplayCutout)) {
							displayCutout = newDisplayCutout;
							PluginRegistry.onInsetsChanged();
						}
					}
				}
				return insets;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PluginRegistry.onDestroy();
		// A pause skipped while suspended or out of focus leaves the receiver registered.
		if (this.receiverRegistered) {
			this.receiverRegistered = false;
			this.unregisterReceiver(this.receiver);
		}
	}

	@Override
	public void onGLViewGenericMotionEvent(final MotionEvent motionEvent) {
		PluginRegistry.onGenericMotionEvent(motionEvent);
	}

	@Override
	public void onGLViewKeyDown(final int keyCode, final KeyEvent event) {
		PluginRegistry.onKeyDown(keyCode, event);
	}

	@Override
	public void onGLViewKeyUp(final int keyCode, final KeyEvent event) {
		PluginRegistry.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onGenericMotionEvent(final MotionEvent motionEvent) {
		PluginRegistry.onGenericMotionEvent(motionEvent);
		return super.onGenericMotionEvent(motionEvent);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		PluginRegistry.onKeyDown(keyCode, event);
		// The back key still reaches the plugins but is consumed here, so the superclass never
		// sees it through onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		PluginRegistry.onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		// Replaces only the stored field without calling setIntent, so getLaunchIntent returns the
		// newest intent while getIntent keeps returning the one that started the activity.
		this.launchIntent = intent;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This guard keeps a repeated onPause from pausing twice. It also skips the pause entirely
		// when suspendGame or a focus loss already paused the game; the receiver then stays
		// registered until onResume or onDestroy. unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered, hence the flag.
		if (!this.paused && !this.suspended && !this.focusLost) {
			this.paused = true;
			this.a.onPause();
			PluginRegistry.onPause();
			if (this.receiverRegistered) {
				this.receiverRegistered = false;
				this.unregisterReceiver(this.receiver);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults)
	{
		FrameworkWrapper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		PluginRegistry.onRestart();
	}

	@Override
	protected void onResume() {
		Application.getInstance().setFixedEnabled(false);
		super.onResume();
		// Only paused is cleared; resumeGame still waits for suspended and focusLost to be false.
		this.paused = false;
		this.resumeGame();
		this.requestGameFocus();
		PluginRegistry.onResume();
		// The flag keeps a second onResume, such as one called from onWindowFocusChanged, from
		// registering the receiver again.
		if (this.receiver != null && !this.receiverRegistered) {
			this.receiverRegistered = true;
			this.registerReceiver(this.receiver, this.receiverFilter);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		PluginRegistry.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		PluginRegistry.onStop();
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			if (this.hideSystemUi) {
				this.hideSystemBars();
			}
			// When resumeOnFocus is set, a focus change drives the full lifecycle methods
			// directly. Regaining focus runs onResume, which clears paused and registers the
			// receiver if it is not registered.
			if (Application.resumeOnFocus && (this.paused || this.suspended || this.focusLost)) {
				this.onResume();
			}
		} else {
			if (Application.resumeOnFocus && !this.paused && !this.suspended && !this.focusLost) {
				this.onPause();
			}
		}
		// Updated after the resumeOnFocus branch, so the onPause call above still sees focusLost
		// false and really pauses. On regaining focus, onResume runs while focusLost is still
		// true, so its resumeGame does nothing; focusLost then becomes false and the resumeGame
		// below resumes. Without resumeOnFocus, a focus loss only sets this flag, which is enough
		// to block resumeGame.
		this.focusLost = !hasFocus;
		this.resumeGame();
	}
}
