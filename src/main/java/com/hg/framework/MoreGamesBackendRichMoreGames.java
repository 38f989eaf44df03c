package com.hg.framework;

import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.HashMap;

/**
 * This plugin manages the RichMoreGames.
 */
public class MoreGamesBackendRichMoreGames implements IActivityResultListener, MoreGamesBackend {
    // Logging
    private static           final String                  LOG_TAG                                = "MoreGamesBackend-RichMoreGames";

    // Backend properties
    private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS          = "moregames.debug.logs";
    private static final String BACKEND_KEY_PLATFORM          = "moregames.platform";

    // MoreGames cache
    private static          final String                   CACHE_SUBDIR                        = "moregames";

    // Intent
    public static     final String                  INTENT_EXTRA_LOAD_WITH_URL               = "com.hg.moregames.extra.loadwithUrl";
    public static final String INTENT_EXTRA_WEBVIEW_URL          = "com.hg.moregames.extra.url";
    public static final String INTENT_EXTRA_VIEW_WIDTH           = "com.hg.moregames.extra.view.width";
    public static final String INTENT_EXTRA_VIEW_HEIGHT           = "com.hg.moregames.extra.view.height";

    // Member variables
    private  final boolean                    mLoadFromUrl;
    private final String                   mModuleIdentifier;
    /**
     * Stays 0 until init stores the code the registry assigns.
     */
    private            int                    mMoregamesActivityRequestCode;
    private final boolean                    mEnableDebugLogs;
    private final String                         mMoreGamesPlatform;

    public MoreGamesBackendRichMoreGames(String moduleIdentifier, HashMap<String, String> backendData) {
        mModuleIdentifier = moduleIdentifier;

        // Load settings
        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendData, false);

        String moregamesPlatform = FrameworkWrapper.getStringProperty(BACKEND_KEY_PLATFORM, backendData, "android");

        // Example: a full https address sets mLoadFromUrl true and is kept as is, while the
        // default "android" sets it false and becomes an archive address ending in "android.zip".
        if (moregamesPlatform.startsWith("http://") || moregamesPlatform.startsWith("https://")) {
            mLoadFromUrl = true;
        } else {
            mLoadFromUrl = false;
            // In this mode the stored value is the archive to download, not a page to display.
            moregamesPlatform = "https://cdn.gamecatalog.example/" + moregamesPlatform + ".zip";
        }

        mMoreGamesPlatform = moregamesPlatform;

        if (mMoreGamesPlatform == null) {
            Log.e(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): init()");
            Log.e(LOG_TAG, "    ERROR initializing the plugin");

            if (mMoreGamesPlatform == null) {
                Log.e(LOG_TAG, "    Missing moregames url, use "+BACKEND_KEY_PLATFORM+" to set the url");
            }

            // Error while initializing the plugin
            throw new IllegalArgumentException("Failed to create "+LOG_TAG+" module: " + mModuleIdentifier);
        }
    }

    @Override
    public void displayMoreGames() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): displayMoreGames()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // The cache matters only in archive mode; in URL mode the activity always opens.
        if (!mLoadFromUrl && !isCacheAvailable()) {
            // The updater runs on its own after start(), so freshly fetched content can only be
            // shown on a later call.
            updateMoreGamesCache();

            // No cached content to show yet, treat it as a click on the play button
            MoreGamesManager.fireOnPlayButtonClicked(mModuleIdentifier);
        } else {
            // pass the URL of our installation of MoreGames
            String webviewUrl;

            if (mLoadFromUrl) {
                webviewUrl = mMoreGamesPlatform;
            } else {
                // Points the web view at the cache directory itself; isCacheAvailable has just
                // confirmed that index.html exists there.
                webviewUrl = "file://" + getMoreGamesCacheDir() + "/";
            }

            DisplayMetrics metrics = FrameworkWrapper.getActivity().getResources().getDisplayMetrics();
            int displayWidth = metrics.widthPixels;
            int displayHeight = metrics.heightPixels;

            // On KitKat and later, the size of the activity's content view replaces the full
            // display size whenever that view is found.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View contentView = FrameworkWrapper.getActivity().findViewById(android.R.id.content);
                if (contentView != null) {
                    // we have a valid view, use it's size
                    displayHeight = contentView.getHeight();
                    displayWidth = contentView.getWidth();
                }
            }

            Intent moregamesIntent = new Intent(FrameworkWrapper.getActivity(), MoreGamesActivity.class);

            // MoreGamesActivity reads these four extras under these public keys.
            moregamesIntent.putExtra(INTENT_EXTRA_LOAD_WITH_URL, mLoadFromUrl);
            moregamesIntent.putExtra(INTENT_EXTRA_WEBVIEW_URL, webviewUrl);
            moregamesIntent.putExtra(INTENT_EXTRA_VIEW_WIDTH, displayWidth);
            moregamesIntent.putExtra(INTENT_EXTRA_VIEW_HEIGHT, displayHeight);

            // The result comes back through onActivityResult with this same request code.
            FrameworkWrapper.getActivity().startActivityForResult(moregamesIntent, mMoregamesActivityRequestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored here.
        if (requestCode == mMoregamesActivityRequestCode) {
            if (mEnableDebugLogs) {
                Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): onActivityResult()");
                Log.i(LOG_TAG, "    Request Code: " + requestCode);
                Log.i(LOG_TAG, "    Result Code: " + resultCode);
                Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
            }

            // The refresh runs on every return, whatever resultCode is, so the cache is updated
            // even when the user just backs out.
            updateMoreGamesCache();

            // Fire the click event whenever the MoreGames activity returns
            MoreGamesManager.fireOnPlayButtonClicked(mModuleIdentifier);
        }
    }

    private static File getMoreGamesCacheDir() {
        File cacheDir = FrameworkWrapper.getActivity().getCacheDir();

        // A null cache directory is passed on, and both callers then skip any cache work.
        return cacheDir != null ? new File(cacheDir, CACHE_SUBDIR) : null;
    }

    private static boolean isCacheAvailable() {
        boolean available = false;

        File moreGamesCacheDir = getMoreGamesCacheDir();

        if (moreGamesCacheDir != null && moreGamesCacheDir.exists()) {
            // The presence of index.html is the only test of a usable cache, so a directory
            // without it counts as missing.
            File moreGamesCacheEntry = new File(moreGamesCacheDir, "index.html");

            if (moreGamesCacheEntry.exists()) {
                available = true;
            }
        }

        return available;
    }

    private void updateMoreGamesCache() {
        // In URL mode nothing is cached, so this method does nothing.
        if (!mLoadFromUrl) {
            if (mEnableDebugLogs) {
                Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): updateMoreGamesCache()");
                Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
            }

            File moreGamesCacheDir = getMoreGamesCacheDir();

            // A fresh updater is created for each call, with the archive address and the target
            // directory.
            if (moreGamesCacheDir != null) {
                // Download/update HTML content
                MoreGamesCacheUpdater cacheUpdater = new MoreGamesCacheUpdater(mModuleIdentifier, mEnableDebugLogs, mMoreGamesPlatform, moreGamesCacheDir);
                cacheUpdater.start();
            }
        }
    }

    @Override
    public void init() {
        // Ties the request code to this listener; displayMoreGames and onActivityResult both
        // depend on this value.
        mMoregamesActivityRequestCode = PluginRegistry.registerActivityResultListener(this);
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): init()");
            Log.i(LOG_TAG, "    URL: " + mMoreGamesPlatform);
            Log.i(LOG_TAG, "    Load URL: " + mLoadFromUrl);
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    }

    @Override
    public void dispose() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): dispose()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Releases the code obtained in init, after which results for it no longer reach this
        // listener.
        PluginRegistry.unregisterActivityResultListener(mMoregamesActivityRequestCode);
    }
}
