package com.hg.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Activity to display the news page as a web view.
 */

public class NewsPageActivity extends Activity
{
	/**
	 * Identifiers passed unchanged to NativeMessageHandler.fireNativeCallback; they stay 0 when
	 * the Intent lacks them.
	 */
	private int callbackObject = 0;
	private int callbackMethod = 0;
	/**
	 * Raw inputs for getNewsPageUrl; they stay null when the Intent or its extras are absent.
	 */
	private String url = null;
	private String platform = null;
	private WebView webView;

	/**
	 * Hide the action bar and enter immersive fullscreen mode.
	 */
	private void hideSystemUi()
	{
		if (getActionBar() != null)
		{
			getActionBar().hide();
		}

		// Sticky immersive mode hides the status and navigation bars, while the layout flags size
		// the content as if the bars were hidden, so the page does not shift when they briefly
		// appear.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null)
		{
			callbackObject = intent.getIntExtra("com.hg.news.extra.callbackObject", 0);
			callbackMethod = intent.getIntExtra("com.hg.news.extra.callbackMethod", 0);
			url = intent.getStringExtra("com.hg.news.extra.url");
			platform = intent.getStringExtra("com.hg.news.extra.platform");
		}

		RelativeLayout rootLayout = new RelativeLayout(this);
		rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		webView = new WebView(this);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);

		final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressParams);

		final String pageUrl = FrameworkWrapper.getNewsPageUrl(url, platform);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// Only a failure of the news page itself opens the dialog; errors for other URLs
				// are ignored.
				if (failingUrl.equals(pageUrl))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(NewsPageActivity.this);
					builder.setTitle("Error");
					builder.setMessage("Failed to load the news page!");
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod, "");
							finish();
						}
					});
					// Cancelling the dialog, for example with back, exits the same way as pressing
					// Ok.
					builder.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod, "");
							finish();
						}
					});
					builder.show();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				if (progressBar != null)
				{
					// The spinner is removed as soon as a page finishes loading.
					rootLayout.removeView(progressBar);
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				if (url.startsWith("action://", 0))
				{
					if (url.equals("action://close"))
					{
						NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod, "");
						finish();
					}
					return true;
				}
				else
				{
					// Any URL other than the news page opens through FrameworkWrapper.openURL, so
					// the WebView stays on the news page; returning false lets the WebView load
					// the news page itself.
					if (!url.equals(pageUrl))
					{
						FrameworkWrapper.openURL(url);
						return true;
					}
				}
				return false;
			}
		});

		webView.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK
						|| keyCode == KeyEvent.KEYCODE_BUTTON_B
						|| keyCode == KeyEvent.KEYCODE_BUTTON_Y)
				{
					// Acting only on key release fires the callback once per press, while
					// returning true for the down event as well keeps the WebView from handling
					// it.
					if (event.getAction() == KeyEvent.ACTION_UP)
					{
						NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod, "");
						finish();
					}
					return true;
				}
				return false;
			}
		});
		
		RelativeLayout.LayoutParams webLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(webLayoutParams);

		rootLayout.addView(webView);
		rootLayout.addView(progressBar);

		setContentView(rootLayout);

		hideSystemUi();

		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
		{
			@Override
			public void onSystemUiVisibilityChange(int visibility)
			{
				// When the fullscreen flag is cleared, for example by a swipe that shows the bars,
				// the UI is hidden again.
				if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
				{
					hideSystemUi();
				}
			}
		});

		// Focus lets the WebView's key listener receive the back and gamepad keys; onResume
		// requests it again.
		webView.requestFocus();
		webView.loadUrl(pageUrl);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (webView != null)
		{
			webView.requestFocus();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
		{
			hideSystemUi();
		}
	}
}
