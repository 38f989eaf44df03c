/*
 * Tests the more-games screen and the news page under Robolectric by checking the intents the app
 * activity starts, the web view each screen builds and the messages captured by
 * ShadowNativeMessageHandler. The more-games tests create and init a MoreGamesBackendRichMoreGames
 * module and call displayMoreGames. They build MoreGamesActivity from the started intent, drive
 * its WebViewClient and hand the result back to the app. One test runs MoreGamesCacheUpdater
 * against a temporary folder. The news-page tests open pages through FrameworkWrapper.showNewsPage
 * and close them by link, back key or error dialog.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.hg.android.cocos2dx.Application;
import com.hg.stubs.ShadowNativeMessageHandler;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
	private static final String RICH = "com.hg.framework.MoreGamesBackendRichMoreGames";
	/**
	 * A fresh temporary directory for each test, deleted afterwards; only the updater test writes
	 * into it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Application app;

	/**
	 * Builds a new app activity, configures the manager and clears captured messages, so each
	 * test's take() starts empty.
	 */
	@Before
	public void setUp() {
		app = Robolectric.buildActivity(Application.class).setup().get();
		MoreGamesManager.configure(6);
		ShadowNativeMessageHandler.clear();
	}

	/**
	 * Runs every task due now on the paused main looper without moving its clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search of the view tree that returns the first WebView found, or null if there
	 * is none. The screens' content views are searched this way because the web view's place in
	 * the tree is not fixed by the tests.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) return (WebView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * A null platform leaves moregames.platform out of the map entirely; the other tests pass a
	 * file URL with nothing behind it and an https URL.
	 */
	private static void moreGames(String module, String platform) {
		HashMap<String, String> settings = new HashMap<String, String>();
		if (platform != null) settings.put("moregames.platform", platform);
		assertTrue(MoreGamesManager.create(module, RICH, settings));
		MoreGamesManager.init(module);
	}

	@Test
	public void moreGamesFromTheCache() throws Exception {
		File cache = new File(app.getCacheDir(), "moregames");
		cache.mkdirs();
		Files.writeString(new File(cache, "index.html").toPath(), "<html>games</html>");
		moreGames("mg", null);
		MoreGamesManager.displayMoreGames("mg");

		ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		Intent intent = started.intent;
		assertEquals("file://" + cache + "/", intent.getStringExtra(MoreGamesBackendRichMoreGames.INTENT_EXTRA_WEBVIEW_URL));
		View content = app.findViewById(android.R.id.content);
		// Both size extras must match the app's content view, and the screen's web view later
		// takes the same width.
		assertEquals(content.getWidth(), intent.getIntExtra(MoreGamesBackendRichMoreGames.INTENT_EXTRA_VIEW_WIDTH, -1));
		assertEquals(content.getHeight(), intent.getIntExtra(MoreGamesBackendRichMoreGames.INTENT_EXTRA_VIEW_HEIGHT, -1));

		MoreGamesActivity screen = Robolectric.buildActivity(MoreGamesActivity.class, intent).setup().get();
		WebView web = findWebView(screen.findViewById(android.R.id.content));
		assertEquals("file://" + cache + "/index.html", shadowOf(web).getLastLoadedUrl());
		assertEquals(content.getWidth(), web.getLayoutParams().width);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "action://close");
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

		// Robolectric does not return the screen's result to app on its own, so the test delivers
		// it; one closed message, ordinal 0, is then expected.
		shadowOf(app).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(List.of("mg 0"), ShadowNativeMessageHandler.take());
		MoreGamesManager.dispose("mg");
	}

	@Test
	public void moreGamesWithoutCacheAnswersAtOnce() {
		// With this file platform URL and no cache, display starts no activity and sends the
		// closed message at once.
		moreGames("empty", "file:///nowhere/catalog");
		MoreGamesManager.displayMoreGames("empty");
		assertNull(shadowOf(app).getNextStartedActivityForResult());
		assertEquals(List.of("empty 0"), ShadowNativeMessageHandler.take());
		MoreGamesManager.dispose("empty");
	}

	@Test
	public void moreGamesUrlSettingSkipsTheCache() {
		// An https platform value sets the load-with-URL extra, and the screen loads that URL as
		// given rather than a cached file.
		moreGames("online", "https://games.example/catalog");
		MoreGamesManager.displayMoreGames("online");
		Intent intent = shadowOf(app).getNextStartedActivityForResult().intent;
		assertTrue(intent.getBooleanExtra(MoreGamesBackendRichMoreGames.INTENT_EXTRA_LOAD_WITH_URL, false));
		MoreGamesActivity screen = Robolectric.buildActivity(MoreGamesActivity.class, intent).setup().get();
		assertEquals("https://games.example/catalog", shadowOf(findWebView(screen.findViewById(android.R.id.content))).getLastLoadedUrl());
		MoreGamesManager.dispose("online");
	}

	@Test
	public void updaterUnpacksAZip() throws Exception {
		// The zip holds a file, a directory entry and a file under it. After the update both files
		// exist and the old file is gone, so the update replaces the folder's contents rather than
		// adding to them.
		File zipFile = folder.newFile("catalog.zip");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
			zip.putNextEntry(new ZipEntry("index.html"));
			zip.write("<html>new</html>".getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("img/"));
			zip.putNextEntry(new ZipEntry("img/logo.txt"));
			zip.write("logo".getBytes(StandardCharsets.UTF_8));
		}
		File cache = new File(folder.getRoot(), "moregames");
		cache.mkdirs();
		Files.writeString(new File(cache, "old.html").toPath(), "old");

		// Gets "mg", false, a file: URI for the zip and the cache folder. It runs as a thread, so
		// start and a join with a 10 s limit must come before the files are read.
		MoreGamesCacheUpdater updater = new MoreGamesCacheUpdater("mg", false, zipFile.toURI().toString(), cache);
		updater.start();
		updater.join(10000);
		assertEquals("<html>new</html>", Files.readString(new File(cache, "index.html").toPath()));
		assertEquals("logo", Files.readString(new File(cache, "img/logo.txt").toPath()));
		assertFalse(new File(cache, "old.html").exists());

		// A download that fails leaves the cache as it was.
		updater = new MoreGamesCacheUpdater("mg", false, new File(folder.getRoot(), "missing.zip").toURI().toString(), cache);
		updater.start();
		updater.join(10000);
		assertTrue(new File(cache, "index.html").exists());
	}

	/**
	 * Each call consumes the intent its own showNewsPage started from app's queue and builds the
	 * page activity from it.
	 */
	private NewsPageActivity openNewsPage() {
		FrameworkWrapper.showNewsPage(8, 2, "https://news.example/page", "android");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(NewsPageActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(NewsPageActivity.class, intent).setup().get();
	}

	@Test
	public void newsPageOpensAndCloses() {
		NewsPageActivity page = openNewsPage();
		WebView web = findWebView(page.findViewById(android.R.id.content));
		// The loaded URL must equal what getNewsPageUrl builds from the same URL and platform.
		assertEquals(FrameworkWrapper.getNewsPageUrl("https://news.example/page", "android"), shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "action://close");
		assertTrue(page.isFinishing());

		page = openNewsPage();
		web = findWebView(page.findViewById(android.R.id.content));
		// Robolectric's web view does not pass keys on to its key listener: call the listener.
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
		// Back key down is consumed (onKey returns true) but leaves the page open; only the key up
		// finishes it.
		assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(page.isFinishing());
		keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
		// Each of the two pages sends "2" as it closes: one by the close link, one by the back
		// key.
		assertEquals(List.of("2", "2"), ShadowNativeMessageHandler.take());
	}

	@Test
	public void newsPageErrorDialogAndOutsideLinks() {
		NewsPageActivity page = openNewsPage();
		WebView web = findWebView(page.findViewById(android.R.id.content));
		String pageUrl = shadowOf(web).getLastLoadedUrl();

		// The client handles a link outside the page itself and returns true, and app starts an
		// activity whose data is that link. The page's own URL returns false, so the web view
		// loads it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://shop.example/item"));
		assertEquals("https://shop.example/item", shadowOf(app).getNextStartedActivity().getDataString());
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pageUrl));

		// An error for another URL on the page shows no dialog; only an error for the page URL
		// does.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "https://news.example/image.png");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", pageUrl);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The positive button finishes the page once the looper runs, and sends the same "2" as
		// the other ways of closing.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(page.isFinishing());
		assertEquals(List.of("2"), ShadowNativeMessageHandler.take());
	}
}
