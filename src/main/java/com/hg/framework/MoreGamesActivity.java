package com.hg.framework;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

/**
 * Shows the more games catalogue in a web view of the size the backend passes. It closes with a
 * result on "action://close" and on the back key, as the news page does.
 */
public class MoreGamesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final boolean loadWithUrl = getIntent().getBooleanExtra(MoreGamesBackendRichMoreGames.INTENT_EXTRA_LOAD_WITH_URL, false);
		final String url = getIntent().getStringExtra(MoreGamesBackendRichMoreGames.INTENT_EXTRA_WEBVIEW_URL);
		// Missing size extras default to MATCH_PARENT.
		final int width = getIntent().getIntExtra(MoreGamesBackendRichMoreGames.INTENT_EXTRA_VIEW_WIDTH, RelativeLayout.LayoutParams.MATCH_PARENT);
		final int height = getIntent().getIntExtra(MoreGamesBackendRichMoreGames.INTENT_EXTRA_VIEW_HEIGHT, RelativeLayout.LayoutParams.MATCH_PARENT);

		final WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				if (link.equals("action://close")) {
					close();
					return true;
				}
				return false;
			}
		});
		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// The back key is consumed on both down and up, but closing happens only on
					// up, so one press closes once.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						close();
					}
					return true;
				}
				return false;
			}
		});

		final RelativeLayout rootLayout = new RelativeLayout(this);
		// A width or height of zero or less also falls back to MATCH_PARENT; for example, 600 by
		// -1 gives a view 600 pixels wide and full height.
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width > 0 ? width : RelativeLayout.LayoutParams.MATCH_PARENT,
				height > 0 ? height : RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootLayout.addView(webView, params);
		setContentView(rootLayout);

		webView.requestFocus();
		// The cache is a folder; its page is index.html.
		webView.loadUrl(loadWithUrl ? url : url + "index.html");
	}

	private void close() {
		setResult(RESULT_OK);
		finish();
	}
}
